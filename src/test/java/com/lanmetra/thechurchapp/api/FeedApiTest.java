/*
 * Launches the main activity against the feed server and checks FeedApi's values once a session
 * exists. It checks the debug-info lines, the encoded feedback URL, the callback URL before and
 * after a constant overrides it, the wrapper URL, and how a stored screenshot key changes the
 * effective app key and the start URL.
 */
package com.lanmetra.thechurchapp.api;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanmetra.thechurchapp.FeedServerTest;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class FeedApiTest extends FeedServerTest {

    @Test
    public void debugInfoAndUrlsFollowTheAppsStateAndConstants() throws Exception {
        MainActivity activity = launch();
        // The session id is one of the debug entries, so the test waits until it is set.
        waitFor(() -> activity.initialized && ApplicationInstance.getCurrentInstance().getSessionId() != null);
        // Lines in the debug info are separated by "\r"; putting one in front lets the first line
        // match the same "\r" + entry + "\r" pattern, which pins both ends, so "launch count,1"
        // would not match "launch count,12".
        String info = "\r" + FeedApi.getDebugInfo();
        for (String entry : new String[]{"sap-active-appkey,K6M7QS", "sap-root-appkey,K6M7QS", "app key,YOUR_APP_KEY",
                "sap-session-id," + ApplicationInstance.getCurrentInstance().getSessionId(), "current app key,K6M7QS", "launch count,1"}) {
            // The entry itself is the failure message, so a failure names the missing line.
            assertTrue(entry, info.contains("\r" + entry + "\r"));
        }
        assertTrue(info.contains("\rcache entries,"));
        // Decoded so that commas and slashes can be compared literally.
        String feedback = URLDecoder.decode(FeedApi.getFeedbackUrl(), "UTF-8");
        // The push-token URL appears with every "/" removed from both the server base and the
        // path.
        assertTrue(feedback, feedback.startsWith("https://feedback.example/forms/feedback/def/field139=")
                && feedback.contains(",push_token_url," + server.getBase().replace("/", "") + "push-tokenK6M7QS,"));

        FeedApi api = FeedApi.getInstance();
        // Without a constant, the callback URL is the default one ending in the app key.
        assertEquals("https://callback.example/callback/K6M7QS/", api.getCallbackUrl());
        ApplicationInstance.getCurrentInstance().getConstants().put("callback_url", server.getBase() + "/callback");
        assertEquals(server.getBase() + "/callback", api.getCallbackUrl());

        String feed = server.getBase() + "/feeds/K6M7QS/home";
        // For this feed and the "list" type, the wrapper URL is the feed URL unchanged.
        assertEquals(feed, api.buildWrapperUrl(feed, "list"));

        // a screenshot key equal to the built-in key leaves the default key in force; another one replaces it
        TheChurchApp.getPreferences().edit().putString("SCREENSHOT_APP_KEY", "YOUR_APP_KEY").commit();
        assertEquals("K6M7QS", FeedApi.getEffectiveAppKey());
        TheChurchApp.getPreferences().edit().putString("SCREENSHOT_APP_KEY", "M2X9PL").commit();
        assertEquals("M2X9PL", FeedApi.getEffectiveAppKey());
        // The start URL follows the effective key and ends with analytics=0.
        assertEquals(server.getBase() + "/setup/M2X9PL?analytics=0", api.getStartUrl("M2X9PL"));
    }
}
