/*
 * Checks how deep links and push actions are routed. A link given at launch selects the matching
 * tab and adds its header to later requests. While the tabs are up, a link or action with
 * popToMainTabsBeforeDeepLink false opens its own screen. An undecodable link, or one with an
 * unknown handler, only brings MainActivity forward. relaunch sends each intent to SplashActivity
 * while the main screen is paused and returns what was started.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.handlers.chat.ChatHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends FeedServerTest {

    static Uri sapLink(String json) {
        return Uri.parse("sapk6m7qs://sap/" + Base64.getUrlEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void linksOpenTheirTabOrScreen() {
        // a link to a tab's handler selects that tab once the tabs are up; its header is sent from then on
        ActivityController<MainActivity> main = launch(sapLink("{\"handler\": \"list\", \"url\": \""
                + server.getBase() + "/feeds/K6M7QS/events\", \"headers\": {\"X-Link\": \"on\"}}"));
        // A request for the events feed shows that the linked tab's handler has loaded.
        waitFor(() -> main.get().initialized && server.getRequests().stream().anyMatch(r -> r.path.endsWith("/events")));
        // Item id 2 is the Events tab.
        assertEquals(2, ((BottomNavigationView) main.get().findViewById(R.id.bottom_tabbar)).getSelectedItemId());
        // The recorded header names are looked up in lower case, as "x-link".
        assertEquals("on", server.getRequests().stream().filter(r -> r.path.endsWith("/events")).findFirst().get().headers.get("x-link"));

        // with the tabs up, a link that must not pop to them opens its own screen, home not first
        List<Intent> started = relaunch(main, view(sapLink("{\"handler\": \"list\", \"url\": \"" + server.getBase()
                + "/feeds/M2X9PL/meetups\", \"popToMainTabsBeforeDeepLink\": false, \"header\": {\"title\": \"Meetups\"}}")));
        // Exactly one intent, and not MainActivity first, shows that the tabs were not popped to.
        assertEquals(1, started.size());
        // The host is set up so the asserts can read the title taken from the link's header and
        // the fragment it shows.
        FragmentHostActivity host = Robolectric.buildActivity(FragmentHostActivity.class, started.get(0)).setup().get();
        assertEquals("Meetups", String.valueOf(host.getTitle()));
        assertTrue(host.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof TableHandler.TableFragment);

        // so does a push action
        started = relaunch(main, new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("actions", "{\"handler\": \"chat\", \"popToMainTabsBeforeDeepLink\": false}"));
        assertEquals(1, started.size());
        assertTrue(started.get(0).getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL) instanceof ChatHandler);

        // a link that is not Base64, or names no handler, only brings home forward
        for (Uri link : new Uri[]{Uri.parse("sapk6m7qs://sap/%%%"), sapLink("{\"handler\": \"nothing\"}")}) {
            started = relaunch(main, view(link));
            assertEquals(1, started.size());
            assertEquals(MainActivity.class.getName(), started.get(0).getComponent().getClassName());
        }
    }

    private static Intent view(Uri link) {
        return new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
    }

    /** The launch screen over the running tabs, then back to them: the activities started meanwhile. */
    private static List<Intent> relaunch(ActivityController<MainActivity> main, Intent intent) {
        main.pause();
        Robolectric.buildActivity(SplashActivity.class, intent).create();
        // A condition that is already true runs the main looper once, so the work SplashActivity
        // posted finishes before resume.
        waitFor(() -> true);
        main.resume();
        List<Intent> started = new ArrayList<>();
        // Each call takes the most recently started intent, so inserting at 0 puts the list back
        // in start order; the loop ends when the queue is empty.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(0, i);
        }
        return started;
    }
}
