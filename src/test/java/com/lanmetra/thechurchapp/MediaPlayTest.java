/*
 * Launches the app against the feed server and plays media through the app's own paths. The Home
 * tab's Sermon audio row loads a playlist feed, opens the player and plays both items through to
 * an ended session. A missing feed plays nothing, and an audio handler plays a single URL under
 * the title it was given.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static com.lanmetra.thechurchapp.MediaTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.thechurchapp.media.MediaPlaybackService;
import com.lanmetra.util.PlaybackState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayTest extends FeedServerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearPlayer() {
        MediaTestSupport.release();
    }

    @Test
    public void homeRowPlaysThePlaylistFeedThroughAndEndsTheSession() throws Exception {
        MainActivity main = launch();
        waitFor(() -> main.initialized);
        // Each item is only 2000 ms long, so both end within the test.
        MediaTestSupport.audio(server, server.getBase() + "/media/K6M7QS/grace-in-the-storm.mp3", 2000);
        MediaTestSupport.audio(server, server.getBase() + "/media/K6M7QS/bread-for-the-road.mp3", 2000);
        // Bound before create so the manager's bind reaches this service.
        ServiceController<MediaPlaybackService> service = MediaTestSupport.bindableService();
        MediaTestSupport.StateRecorder recorder = new MediaTestSupport.StateRecorder();
        MediaPlaybackManager.addListener(recorder);
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        service.create();

        // the Home tab's "Sermon audio" row names the playlist feed: the app loads it and opens the player
        View[] row = new View[1];
        // One-element array so the lambda can hand back the row it found while polling.
        waitFor(() -> (row[0] = findText(main.getWindow().getDecorView(), "Sermon audio")) != null);
        row[0].performClick();
        Intent player = nextStartedActivity();
        assertEquals(MediaActivity.class.getName(), player.getComponent().getClassName());
        MediaActivity activity = Robolectric.buildActivity(MediaActivity.class, player).setup().get();
        assertEquals("Grace in the Storm", ((TextView) activity.findViewById(R.id.media_title)).getText().toString());

        runUntil(() -> manager.getPlaybackState() == PlaybackState.Started);
        // The recorder sees exactly these three states, in this order, from the first item's
        // start.
        assertEquals(Arrays.asList(PlaybackState.Preparing, PlaybackState.Prepared, PlaybackState.Started), recorder.states);

        // the manager starts its service, which shows the item in the foreground
        service.withIntent(MediaTestSupport.lastStartedService(MediaPlaybackService.class)).startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Grace in the Storm", notification.extras.getString(Notification.EXTRA_TITLE));
        // While playing, the notification's first action is Pause.
        assertEquals("Pause", notification.actions[0].title.toString());

        // the first item ends and the second plays on
        runUntil(() -> manager.getPlaylistIndex() == 1 && manager.getPlaybackState() == PlaybackState.Started);

        // the last item ends with repeat off: the session is over
        runUntil(() -> manager.getPlaylistSize() == 0);
        assertEquals(PlaybackState.Idle, manager.getPlaybackState());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void missingPlaylistFeedPlaysNothing() {
        MainActivity main = launch();
        waitFor(() -> main.initialized);
        String feed = server.getBase() + "/feeds/K6M7QS/missing";
        NavigationHandler.CreateHandler("playlist", feed).navigate(main);
        // A log from ActionHandler naming the feed URL marks the failed load as done.
        waitFor(() -> ShadowLog.getLogsForTag("ActionHandler").stream().anyMatch(log -> log.msg.contains(feed)));

        // No player activity was started and nothing was queued.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, MediaPlaybackManager.getInstance().getPlaylistSize());
    }

    @Test
    public void audioHandlerPlaysItsUrlUnderItsTitle() {
        MainActivity main = launch();
        waitFor(() -> main.initialized);
        String url = server.getBase() + "/media/K6M7QS/bread-for-the-road.mp3";
        // 120000 ms, so the item is still playing when checked.
        MediaTestSupport.audio(server, url, 120000);
        MediaTestSupport.bindableService().create();
        // The "audio" handler takes the URL as its value; the title set here becomes the playlist
        // item's title.
        NavigationHandler handler = NavigationHandler.CreateHandler("audio", url);
        handler.setTitle("Evening prayer");
        handler.navigate(main);

        assertEquals(MediaActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        runUntil(() -> manager.getPlaybackState() == PlaybackState.Started);
        // A single-URL handler makes a one-item playlist.
        assertEquals(1, manager.getPlaylistSize());
        assertEquals("Evening prayer", manager.getCurrentItem().title);
        assertEquals(url, manager.getCurrentItem().getActiveMediaItemUrlString());
    }

    private Intent nextStartedActivity() {
        Intent[] next = new Intent[1];
        // Polls until the application reports a started activity and takes it off the queue.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Depth-first search, children in order, for the first TextView whose text equals the given
     * string; null if none matches.
     */
    private static View findText(View view, String text) {
        // contentEquals compares by characters, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
