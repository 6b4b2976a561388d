package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest {
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        server = FeedServer.start(FeedServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void playsThePlaylistThroughAndEndsTheSession() throws Exception {
        MainActivity main = launch();
        waitFor(() -> main.initialized);
        List<PlaylistItem> items = MediaTestSupport.playlist(server.getBase(), 2000);
        ServiceController<MediaPlaybackService> service = MediaTestSupport.bindableService();
        List<PlaybackState> states = new ArrayList<>();
        MediaPlaybackManager.addListener(new StateRecorder(states));
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        service.create();

        // as the React Native module does: hand over the playlist, then open the player
        manager.setPlaylistAndIndex(items, 0, false);
        PlaylistHandler.createHandlerForLoadedPlaylist().navigate(main);
        Application app = RuntimeEnvironment.getApplication();
        Intent player = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), player.getComponent().getClassName());
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, player).setup().get();

        waitFor(() -> manager.getPlaybackState() == PlaybackState.Prepared);
        manager.play();
        assertEquals(PlaybackState.Started, manager.getPlaybackState());
        assertEquals(Arrays.asList(PlaybackState.Preparing, PlaybackState.Prepared, PlaybackState.Started), states);

        // the manager starts its service, which shows the item in the foreground
        service.withIntent(nextStartedService(app, MediaPlaybackService.class)).startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Grace in the Storm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", notification.actions[0].title.toString());

        // the first item ends and the second plays on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitFor(() -> manager.getPlaylistIndex() == 1 && manager.getPlaybackState() == PlaybackState.Started);

        // the last item ends with repeat off: the session is over
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        waitFor(() -> manager.getPlaylistSize() == 0);
        assertEquals(PlaybackState.Idle, manager.getPlaybackState());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    private static Intent nextStartedService(Application app, Class<?> type) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + type.getSimpleName());
    }

    private static class StateRecorder implements MediaPlaybackManager.PlaybackListener {
        private final List<PlaybackState> states;

        StateRecorder(List<PlaybackState> states) {
            this.states = states;
        }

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
