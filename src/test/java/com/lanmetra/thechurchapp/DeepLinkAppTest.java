/*
 * Checks that a launch carrying a deep link with the "app" handler and key M2X9PL ends on that
 * app's tabs, Meetups and Camp, instead of the root's. It starts and stops its own feed server.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.tabTitles;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkAppTest {
    @Test
    public void appLinkSwitchesToThatApp() throws Exception {
        FeedServer server = FeedServer.start(FeedServer.DEFAULT_PORT);
        try {
            // The link's path is the URL-safe Base64 of the JSON.
            MainActivity main = launch(DeepLinkTest.sapLink("{\"handler\": \"app\", \"appKey\": \"M2X9PL\"}")).get();
            waitFor(() -> main.initialized && tabTitles(main).equals(Arrays.asList("Meetups", "Camp")));
        } finally {
            server.stop();
        }
    }
}
