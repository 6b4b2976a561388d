package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.PlaybackState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest extends FeedServerTest {

    @Test
    public void playsThePlaylistThroughAndEndsTheSession() throws Exception {
        MainActivity main = launch();
        waitFor(() -> main.initialized);
        List<PlaylistItem> items = MediaTestSupport.playlist(server.getBase(), 2000);
        ServiceController<MediaPlaybackService> service = MediaTestSupport.bindableService();
        MediaTestSupport.StateRecorder recorder = new MediaTestSupport.StateRecorder();
        MediaPlaybackManager.addListener(recorder);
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
        assertEquals(Arrays.asList(PlaybackState.Preparing, PlaybackState.Prepared, PlaybackState.Started), recorder.states);

        // the manager starts its service, which shows the item in the foreground
        service.withIntent(MediaTestSupport.lastStartedService(MediaPlaybackService.class)).startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Grace in the Storm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Pause", notification.actions[0].title.toString());

        // the first item ends and the second plays on
        MediaTestSupport.idle(2100);
        waitFor(() -> manager.getPlaylistIndex() == 1 && manager.getPlaybackState() == PlaybackState.Started);

        // the last item ends with repeat off: the session is over
        MediaTestSupport.idle(2100);
        waitFor(() -> manager.getPlaylistSize() == 0);
        assertEquals(PlaybackState.Idle, manager.getPlaybackState());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
