package com.lanmetra.thechurchapp;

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

import java.util.Arrays;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityPendingLaunchTest {

    @Test
    public void pendingLaunchSubmitsLastCodeAtOnceAndOpensItsTabs() throws Exception {
        FeedServer server = FeedServer.start(FeedServer.DEFAULT_PORT);
        try {
            // a launch cut short before the main screen came up
            AppUtilityTest.submit(AppUtilityTest.open().get(), "m2x9pl");

            AppUtilityTest.open();
            Intent main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("M2X9PL", main.getStringExtra("appKey"));
            MainActivity activity = Robolectric.buildActivity(SubAppMainActivity.class, main).setup().get();
            waitFor(() -> activity.initialized && tabTitles(activity).size() == 2);
            assertEquals(Arrays.asList("Meetups", "Camp"), tabTitles(activity));
        } finally {
            server.stop();
        }
    }
}
