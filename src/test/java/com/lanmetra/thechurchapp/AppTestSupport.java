package com.lanmetra.thechurchapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app the way the launcher does and waits for the feed server's answers. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    public static void waitFor(BooleanSupplier condition) {
        // Gives up after 60 s (60000 ms) and fails the test.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // Network results are posted to the main looper from other threads, so it is idled
            // again on every pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // Gives the background threads time to answer before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again; the loop still runs to the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for the app");
    }

    /** The launcher intent, through SplashActivity, to the MainActivity it starts. */
    public static MainActivity launch() {
        return launch(null).get();
    }

    /** The launcher intent carrying a deep link (null for none) as its data. */
    public static ActivityController<MainActivity> launch(Uri link) {
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .setData(link);
        Robolectric.buildActivity(SplashActivity.class, launcher).create();
        // Takes the first queued start to be MainActivity.
        Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    public static List<String> tabTitles(MainActivity activity) {
        BottomNavigationView bar = activity.findViewById(R.id.bottom_tabbar);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getMenu().size(); i++) {
            titles.add(String.valueOf(bar.getMenu().getItem(i).getTitle()));
        }
        return titles;
    }
}
