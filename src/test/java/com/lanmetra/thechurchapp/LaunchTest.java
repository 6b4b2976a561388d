package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.tabTitles;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends FeedServerTest {

    @Test
    public void launcherShowsServerTabsAndSendsSessionId() {
        MainActivity activity = launch();
        waitFor(() -> activity.initialized && tabTitles(activity).size() == 4
                && server.getLastSessionId() != null);
        assertEquals(Arrays.asList("Home", "Sermons", "Events", "Youth"), tabTitles(activity));

        // the next request after the session feed carries its id
        BottomNavigationView bar = activity.findViewById(R.id.bottom_tabbar);
        bar.setSelectedItemId(2);
        waitFor(() -> lastRequestTo("/feeds/K6M7QS/events") != null);
        assertEquals(server.getLastSessionId(), lastRequestTo("/feeds/K6M7QS/events").headers.get("sap-session-id"));
    }

    private FeedServer.Request lastRequestTo(String path) {
        List<FeedServer.Request> requests = server.getRequests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }
}
