/*
 * Checks the app's dynamic launcher shortcuts. A first start caches the shortcut feed and its
 * icon. A second start turns the cached rows that have a navigation handler into two shortcuts.
 * Tapping the guide shortcut while the app is closed then ends in a FragmentHostActivity carrying
 * a PDFHandler for the guide's feed. The order matters, because shortcuts are built from what the
 * first start cached. start runs SplashActivity with an intent and skips queued intents until it
 * reaches the MainActivity.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.pdf.PDFHandler;
import com.lanmetra.util.cache.LocalCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShortcutsTest extends FeedServerTest {
    /**
     * The context used both for ShortcutManager and for reading the started-activity queue.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cachedShortcutFeedBecomesShortcutsThatOpenTheirHandlers() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The icon's URL is also its cache key, which the wait below checks.
        String icon = server.getBase() + "/files/K6M7QS/icon.png";
        // the first start caches the feed and its icon (the setup feed's cache manifest) ...
        ActivityController<MainActivity> first = start(launcher);
        waitFor(() -> first.get().initialized && LocalCache.getCachedFile("app_shortcuts") != null
                && LocalCache.getCachedFile(icon) != null);
        // The first screen is torn down, so the second start is a new launch.
        first.pause().stop().destroy();

        // ... the next start's structure load makes the rows with a navigation handler shortcuts
        ActivityController<MainActivity> second = start(launcher);
        ShortcutManager manager = app.getSystemService(ShortcutManager.class);
        // The shortcuts appear only after the second start's structure load, so the test waits for
        // exactly two.
        waitFor(() -> manager.getDynamicShortcuts().size() == 2);
        List<String> shortcuts = new ArrayList<>();
        ShortcutInfo guide = null;
        // Collects "id:label" strings and keeps the guide shortcut for the tap that follows.
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            shortcuts.add(shortcut.getId() + ":" + shortcut.getShortLabel());
            guide = "guide".equals(shortcut.getId()) ? shortcut : guide;
        }
        // containsAll is used so the test does not depend on the order getDynamicShortcuts
        // returns.
        assertTrue(shortcuts.containsAll(Arrays.asList("events:Events", "guide:Guide")));
        // guide is not null here, because the assert above found the "guide" id.
        Intent link = guide.getIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(SplashActivity.class.getName(), link.getComponent().getClassName());
        // The link uses the app's own scheme and host, which SplashActivity receives.
        assertEquals("sapk6m7qs://sap", link.getScheme() + "://" + link.getData().getHost());

        // the shortcut, tapped with the app closed, opens its handler's screen
        second.pause().stop().destroy();
        // start sets the link's component to SplashActivity, so the shortcut's intent runs the
        // same way a tap would.
        start(link);
        Intent[] host = new Intent[1];
        // The handler's screen is started after MainActivity, once loading finishes, so the queue
        // is polled; any intent that is not FragmentHostActivity is read and dropped.
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(FragmentHostActivity.class.getName())) {
                host[0] = next;
            }
            return host[0] != null;
        });
        // The handler travels as a parcelable extra under the host's key.
        NavigationHandler handler = host[0].getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
        assertTrue(handler instanceof PDFHandler);
        assertEquals(server.getBase() + "/files/K6M7QS/guide.pdf", handler.getFeedUri().toString());
    }

    /** SplashActivity with the intent, and the MainActivity it starts. */
    private ActivityController<MainActivity> start(Intent intent) {
        // setClass changes the caller's intent object itself.
        Robolectric.buildActivity(SplashActivity.class, intent.setClass(app, SplashActivity.class)).create();
        Intent main;
        // Skips intents queued ahead of MainActivity; if the queue runs empty first, getComponent
        // is called on null and throws.
        do {
            main = shadowOf(app).getNextStartedActivity();
        } while (!main.getComponent().getClassName().equals(MainActivity.class.getName()));
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }
}
