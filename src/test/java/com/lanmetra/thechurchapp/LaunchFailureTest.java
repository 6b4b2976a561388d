/*
 * Checks that a launch with no feed server running still finishes initializing with four tabs,
 * each backed by the list handler. It does not extend FeedServerTest, so nothing listens on the
 * server's port.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.tabTitles;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchFailureTest {
    @Test
    public void serverDownEndsInFourPlaceholderListTabs() {
        // no feed server runs: the guest token, then the setup call fail
        MainActivity activity = launch();
        waitFor(() -> activity.initialized && tabTitles(activity).size() == 4);

        BottomNavigationView bar = activity.findViewById(R.id.bottom_tabbar);
        // Selects each of the four indexes and checks the current handler after each one.
        for (int i = 0; i < 4; i++) {
            bar.setSelectedItemId(i);
            assertEquals("list", activity.getCurrentNavigationHandler().getHandlerName());
        }
    }
}
