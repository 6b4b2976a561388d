/*
 * Launches against the feed server and checks three things: the four tab titles, that a request
 * made after the session feed carries the session id, and that a structure reload with an
 * unreadable answer keeps the structure already loaded. The reload calls the instance's
 * downloadStructureFeed by name through reflection, with a listener that records instance-changed
 * callbacks.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.tabTitles;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends FeedServerTest {

    @Test
    public void launcherShowsServerTabsAndSendsSessionId() {
        MainActivity activity = launch();
        // The wait also needs a session id, so the events request below is sent after the session
        // feed.
        waitFor(() -> activity.initialized && tabTitles(activity).size() == 4
                && server.getLastSessionId() != null);
        assertEquals(Arrays.asList("Home", "Sermons", "Events", "Youth"), tabTitles(activity));

        // the next request after the session feed carries its id
        BottomNavigationView bar = activity.findViewById(R.id.bottom_tabbar);
        // Index 2 is Events, and selecting it fetches the events feed.
        bar.setSelectedItemId(2);
        waitFor(() -> lastRequestTo("/feeds/K6M7QS/events") != null);
        assertEquals(server.getLastSessionId(), lastRequestTo("/feeds/K6M7QS/events").headers.get("sap-session-id"));

        // a structure reload whose answer cannot be read keeps the structure already loaded
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        ApplicationStructure structure = instance.getStructure();
        // Pointing structure_url at a PNG makes the answer unreadable as a structure feed.
        instance.getConstants().put("structure_url", server.getBase() + "/files/K6M7QS/icon.png");
        List<ApplicationInstance> changed = new ArrayList<>();
        // Only the changed callback is recorded; a reported failure is ignored, so the wait
        // depends on the changed callback arriving.
        AppLoadListener listener = new AppLoadListener() {
            @Override
            public void onAppInstanceChanged(ApplicationInstance changedInstance) {
                changed.add(changedInstance);
            }

            @Override
            public void onAppLoadFailed(ApplicationInstance failed, AppLoadContext context, Exception error) {
            }
        };
        ReflectionHelpers.callInstanceMethod(instance, "downloadStructureFeed", ClassParameter.from(AppLoadListener.class, listener));
        waitFor(() -> !changed.isEmpty());
        // assertSame proves the very same object was kept, not an equal copy.
        assertSame(structure, instance.getStructure());
    }

    private FeedServer.Request lastRequestTo(String path) {
        List<FeedServer.Request> requests = server.getRequests();
        // Searches from the end, so the latest request to the path is returned; returns null when
        // there is none.
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }
}
