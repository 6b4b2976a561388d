package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.PlaybackState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import feedserver.FeedServer;

/** The playlist the feed server serves, and the playback service bound the way the system binds it. */
public final class MediaTestSupport {
    private MediaTestSupport() {
    }

    /** The feed server's playlist, each item's audio durationMs long. */
    public static List<PlaylistItem> playlist(FeedServer server, int durationMs) throws Exception {
        // Always the K6M7QS playlist feed.
        try (InputStream in = new URL(server.getBase() + "/feeds/K6M7QS/playlist").openStream()) {
            List<PlaylistItem> items = PlaylistUtil.playlistFromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (PlaylistItem item : items) {
                // Each item's audio is registered before returning, so preparing finds it.
                audio(server, item.getAudioUrlString(), durationMs);
            }
            return items;
        }
    }

    /** The feed server serves durationMs of audio at url. */
    public static void audio(FeedServer server, String url, int durationMs) {
        // Only the URL's path is used; its host and port are ignored.
        server.serveAudio(URI.create(url).getPath(), durationMs);
    }

    /** The service that binding MediaPlaybackService (as the manager does) connects to; not yet created. */
    public static ServiceController<MediaPlaybackService> bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class);
        Intent bind = new Intent(app, MediaPlaybackService.class);
        // service.get() builds the instance without onCreate; any bindService with this intent
        // receives its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MediaPlaybackService.class), service.get().onBind(bind));
        return service;
    }

    /** The service of that class started last. */
    public static Intent lastStartedService(Class<?> type) {
        Intent last = null;
        // Drains the queue of started services, so a later call sees only services started after
        // this one.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                last = intent;
            }
        }
        return last;
    }

    /** Runs the main looper through ms of clock time. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the clock on, 10 ms at a time, until the condition holds: the player loads and plays on its own threads. */
    public static void runUntil(BooleanSupplier condition) {
        // Each poll moves the clock on by 10 ms before testing the condition.
        AppTestSupport.waitFor(() -> {
            idle(10);
            return condition.getAsBoolean();
        });
    }

    /**
     * Ends the session, as when another app takes the audio focus and this one closes, so the manager
     * lets its player go: a player's threads do not outlive the test.
     */
    public static void release() {
        // Playback stops before the focus loss and the release.
        MediaPlaybackManager.getInstance().stopAndClear();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Only when focus was ever requested; otherwise there is no listener to tell.
        if (shadowOf(audio).getLastAudioFocusRequest() != null) {
            shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        }
        // After the loss, the manager holds no session, so its player can be released.
        MediaPlaybackManager.releaseIfUnused();
    }

    /** Records the states the manager reports. */
    public static class StateRecorder implements MediaPlaybackManager.PlaybackListener {
        public final List<PlaybackState> states = new ArrayList<>();

        @Override
        public void onPlayerStateChanged(PlaybackState state) {
            states.add(state);
        }

        @Override
        public void onPositionChanged(PlaylistItem item, int position, int duration) {
        }

        @Override
        public void onBufferedChanged(int percent) {
        }

        @Override
        public void onScan(MediaPlaybackManager manager) {
        }

        @Override
        public void onSeekComplete(MediaPlaybackManager manager) {
        }

        @Override
        public void onLocalAudioItemDeleted(PlaylistItem item, MediaPlaybackManager manager) {
        }
    }
}
