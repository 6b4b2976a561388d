/*
 * Checks that the app recovers when a restarted feed server no longer knows the app's guest token.
 * The app launches against one server, that server is stopped, a fresh one starts, and
 * MainActivity is started again for K6M7QS. The fresh server must see setup, a new guest token,
 * setup again, then the structure request, and the four tabs must load. Feed and session requests
 * are left out, so only this loading sequence is compared.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.tabTitles;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class GuestTokenRefreshTest {
    @Test
    public void rejectedGuestTokenIsRefreshedAndTheAppLoads() throws Exception {
        FeedServer first = FeedServer.start(FeedServer.DEFAULT_PORT);
        MainActivity firstActivity = launch();
        waitFor(() -> tabTitles(firstActivity).size() == 4);
        // Stopped outside any finally block, so a failed wait above leaves this server running.
        first.stop();

        // a restarted server no longer knows the app's guest token
        FeedServer server = FeedServer.start(FeedServer.DEFAULT_PORT);
        try {
            // The started intent is queued, not run, and the next line builds it.
            MainActivity.start("K6M7QS", firstActivity, 0);
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            waitFor(() -> activity.initialized && tabTitles(activity).size() == 4);

            List<String> calls = new ArrayList<>();
            for (FeedServer.Request request : server.getRequests()) {
                // Feed and session requests can interleave with the loading calls, so they are
                // filtered out.
                if (!request.path.startsWith("/feeds") && !request.path.startsWith("/session")) {
                    calls.add(request.path);
                }
            }
            // Only the first four calls are compared; subList throws if there are fewer than four.
            assertEquals(Arrays.asList("/setup/K6M7QS", "/guest-token", "/setup/K6M7QS", "/structure/K6M7QS"),
                    calls.subList(0, 4));
            assertEquals(Arrays.asList("Home", "Sermons", "Events", "Youth"), tabTitles(activity));
        } finally {
            server.stop();
        }
    }
}
