package com.lanmetra.thechurchapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.PlaybackState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The playlist the feed server serves, and the playback service bound the way the system binds it. */
public final class MediaTestSupport {
    private MediaTestSupport() {
    }

    /** The feed server's playlist; the device's decoder reads each item as durationMs long. */
    public static List<PlaylistItem> playlist(String base, int durationMs) throws Exception {
        try (InputStream in = new URL(base + "/feeds/K6M7QS/playlist").openStream()) {
            List<PlaylistItem> items = PlaylistUtil.playlistFromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (PlaylistItem item : items) {
                duration(item.getAudioUrlString(), durationMs);
            }
            return items;
        }
    }

    /** The device's decoder reads the media at url as durationMs long. */
    public static void duration(String url, int durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    /** The service that binding MediaPlaybackService (as the manager does) connects to; not yet created. */
    public static ServiceController<MediaPlaybackService> bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<MediaPlaybackService> service = Robolectric.buildService(MediaPlaybackService.class);
        Intent bind = new Intent(app, MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MediaPlaybackService.class), service.get().onBind(bind));
        return service;
    }

    /** The service of that class started last. */
    public static Intent lastStartedService(Class<?> type) {
        Intent last = null;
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
