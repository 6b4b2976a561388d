/*
 * Checks that tapping the root app's Youth tab opens a SubAppMainActivity, and that this screen
 * first shows a loading view and then the sub-app's own tabs. It then checks that finishing that
 * screen, or pressing its cancel button, leaves the root instance on top with its four tabs. A
 * local broadcast receiver records every active-app-key change. The feed server's recorded
 * requests show which app keys the sub-app's structure request carried. ApplicationInstance's
 * stack is the shared state: opening the sub-app takes its count from 1 to 2, and leaving brings
 * it back to 1. openYouth reads the tab bar of root, so launch must run first.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.tabTitles;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.InstanceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppInstancesTest extends FeedServerTest {
    /**
     * The root app's tab titles in order, compared each time control returns to the root.
     */
    private static final List<String> ROOT_TABS = List.of("Home", "Sermons", "Events", "Youth");
    /**
     * One entry per "ActiveAppKeyChanged" broadcast, holding the previous key; after opening the
     * sub-app it must hold exactly the root's key.
     */
    private final List<String> keyChanges = new ArrayList<>();
    /**
     * Set by launch; openYouth needs it to find the tab bar.
     */
    private MainActivity root;

    @Test
    public void subAppShowsLoadingViewThenTabsAndLeavingOrCancelReturnsToRoot() {
        // Registered before launch so that no key-change broadcast sent during startup or on
        // opening the sub-app is missed.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                keyChanges.add(intent.getStringExtra("prevAppKey"));
            }
        }, new IntentFilter("ActiveAppKeyChanged"));
        root = launch();
        // Four tabs means the root structure has loaded; openYouth selects index 3, so that tab
        // must exist.
        waitFor(() -> root.initialized && tabTitles(root).size() == 4);

        // the loading view (title and icon from the app-states feed) until the sub-app's tabs replace it
        var sub = openYouth();
        TextView title = sub.get().findViewById(R.id.loading_text_view);
        ImageView icon = sub.get().findViewById(R.id.loading_image_view);
        // The icon drawable is set later than the text, so the wait also covers the icon's
        // download.
        waitFor(() -> sub.get().initialized && icon.getDrawable() != null);
        assertEquals("Opening Youth Group", title.getText().toString());
        assertEquals(List.of("Meetups", "Camp"), tabTitles(sub.get()));
        assertEquals(List.of("K6M7QS"), keyChanges);
        // findFirst().get() throws if the sub-app's structure was never requested.
        Map<String, String> headers = server.getRequests().stream()
                .filter(r -> r.path.equals("/structure/M2X9PL")).findFirst().get().headers;
        // The sub-app's request names itself as active and the launching app as root.
        assertEquals("M2X9PL", headers.get("sap-active-appkey"));
        assertEquals("K6M7QS", headers.get("sap-root-appkey"));

        // A cookie and a user token are set first, so the asserts can show that
        // clearCookiesAndData removes both: the cookie lookup returns null and the user's JSON no
        // longer holds the token.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setCookie(server.getBase(), "member=1");
        ApplicationInstance.getCurrentInstance().getAppUser().setSapToken("sap-1");
        InstanceRegistry.shared.getAppStackManager().clearCookiesAndData();
        assertNull(cookies.getCookie(server.getBase()));
        assertFalse(ApplicationInstance.getCurrentInstance().getAppUser().toJson().contains("sap-1"));

        // Finishing before destroy makes this a real leave, so the sub-app's instance is popped
        // and the root becomes current again.
        sub.get().finish();
        sub.pause().stop().destroy();
        assertEquals(1, ApplicationInstance.getInstanceCount());
        assertEquals("K6M7QS", ApplicationInstance.getCurrentInstance().getAppKey());
        assertEquals(ROOT_TABS, tabTitles(root));

        // opened again, its loading view's cancel button restores the saved stack
        var again = openYouth();
        // Opening the sub-app a second time pushes a new instance, so the count is 2 again.
        assertEquals(2, ApplicationInstance.getInstanceCount());
        // The cancel button is pressed while the loading view is still up; it pops back to 1
        // instance, and this same screen shows the root's tabs.
        again.get().findViewById(R.id.loading_cancel_button).performClick();
        assertEquals(1, ApplicationInstance.getInstanceCount());
        assertEquals(ROOT_TABS, tabTitles(again.get()));
    }

    /** Selects the root's Youth tab (app M2X9PL): Home stays checked; creates the activity it starts. */
    private ActivityController<SubAppMainActivity> openYouth() {
        BottomNavigationView bar = root.findViewById(R.id.bottom_tabbar);
        bar.setSelectedItemId(3);
        assertEquals(0, bar.getSelectedItemId());
        // Robolectric hands back the intent that the tab selection started instead of running it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SubAppMainActivity.class.getName(), intent.getComponent().getClassName());
        // Only create is run, so the test can drive the rest of the lifecycle itself.
        return Robolectric.buildActivity(SubAppMainActivity.class, intent).create();
    }
}
