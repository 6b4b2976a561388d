/*
 * Base class for tests that start the app from its launcher intent, through SplashActivity, and
 * keep the MainActivity's controller so subclasses can drive its lifecycle (recreate,
 * configuration change, destroy). Its helpers return the next started intent, read the current
 * instance's navigation items, and select a tab by index.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.tabTitles;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Feed server up, screens started as the launcher starts them; one test per class (fresh app). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJobTestBase extends FeedServerTest {
    /**
     * Set by launch and null before it; subclasses use it to recreate or reconfigure the screen.
     */
    protected ActivityController<MainActivity> controller;

    /** SplashActivity, then the MainActivity it starts, with its tabs loaded. */
    protected MainActivity launch(boolean debugMode) {
        // The debug flag travels to SplashActivity as an extra; the launcher action and category
        // make the intent look like a tap on the home-screen icon.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra(TheChurchApp.EXTRA_DEBUG_MODE, debugMode);
        Robolectric.buildActivity(SplashActivity.class, launcher).create();
        // setup runs create, start and resume on the MainActivity that SplashActivity queued.
        controller = Robolectric.buildActivity(MainActivity.class, started()).setup();
        MainActivity activity = controller.get();
        // Four titles is the count the feed server's root app has.
        waitFor(() -> activity.initialized && tabTitles(activity).size() == 4);
        return activity;
    }

    protected static Intent started() {
        // Each call takes one queued intent away; it returns null once none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    protected static List<NavigationItem> tabs() {
        // Reads from whichever instance is current, so after a sub-app opens this gives the
        // sub-app's tabs.
        return ApplicationInstance.getCurrentInstance().getStructure().getNavigationItems();
    }

    protected static void selectTab(MainActivity activity, int index) {
        ((BottomNavigationView) activity.findViewById(R.id.bottom_tabbar)).setSelectedItemId(index);
    }
}
