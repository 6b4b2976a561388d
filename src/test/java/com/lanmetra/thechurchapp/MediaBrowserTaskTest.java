/*
 * Launches the app against the feed server and reads what ReactHostStandIn recorded to check two
 * headless tasks. The media browser task gets the active app's key, token URL and user token, and
 * runs again after a switch to another app. The progress task gets the playing item's title,
 * position, duration and state once playback has run past a second.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.ReactHostStandIn;
import com.facebook.react.bridge.ReadableMap;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.util.PlaybackState;
import com.lanmetra.thechurchapp.media.TrackMediaProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The media browser's headless task and the progress task, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTaskTest extends FeedServerTest {

    /**
     * Walks the records from newest to oldest, so the latest task of that name wins; returns its
     * payload, or null if no such task ran.
     */
    private static Object lastTask(String name) {
        List<ReactHostStandIn.Record> records = ReactHostStandIn.getRecords();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).kind.equals(ReactHostStandIn.KIND_TASK) && records.get(i).name.equals(name)) {
                return records.get(i).payload;
            }
        }
        return null;
    }

    @Test
    public void browserTaskFollowsTheAppAndProgressReachesItsTask() throws Exception {
        MainActivity main = launch();
        waitFor(() -> main.initialized);
        // The browser task is read only after the bound service is created.
        MediaTestSupport.bindableService().create();
        ReadableMap browser = (ReadableMap) lastTask("AndroidMediaBrowser");
        assertEquals("K6M7QS", browser.getString("appKey"));
        assertEquals("APP_KEY_PLACEHOLDER", browser.getString("rootAppKey"));
        assertEquals(server.getBase() + "/token/K6M7QS", browser.getString("tokenUrl"));
        assertNull(browser.getString("accessToken"));
        assertEquals("sap-user-k6m7qs", browser.getString("sapToken"));

        // another app becomes active: the task runs again for it
        FeedApi.getInstance().switchAppInstance(main, "M2X9PL", main);
        // Runs the main looper's pending work without moving the clock, so the switch's task gets
        // recorded.
        MediaTestSupport.idle(0);
        assertEquals("M2X9PL", ((ReadableMap) lastTask("AndroidMediaBrowser")).getString("appKey"));

        // while playing, each second of progress goes to the TrackMediaProgress task
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        manager.setPlaylistAndIndex(MediaTestSupport.playlist(server, 120000), 0, false);
        MediaTestSupport.runUntil(() -> manager.getPlaybackState() != PlaybackState.Preparing);
        manager.play();
        // Past 1500 ms, at least one whole second has played.
        MediaTestSupport.runUntil(() -> manager.getPlaybackPosition() >= 1500);
        // Takes the last TrackMediaProgress start request off the queue of started services; the
        // next line runs it so its task is recorded.
        Intent progress = MediaTestSupport.lastStartedService(TrackMediaProgress.class);
        Robolectric.buildService(TrackMediaProgress.class, progress).startCommand(0, 1);
        Bundle values = (Bundle) lastTask("TrackMediaProgress");
        assertEquals("Grace in the Storm", values.getString("title"));
        // as the last second's progress left it: the player plays on its own thread and trails the clock a little
        int position = values.getInt("position");
        assertTrue(String.valueOf(position), position > 0 && position <= manager.getPlaybackPosition());
        assertEquals(120000, values.getInt("duration"));
        assertEquals("Started", values.getString("state"));
    }
}
