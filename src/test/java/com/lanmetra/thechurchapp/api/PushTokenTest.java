/*
 * Launches the main activity against a feed server and waits until the server has seen a session
 * id. It then assigns the token "token-1" to a new PushIntentService and waits for the app to POST
 * it to the instance's push-token path. The server is stopped in finally.
 */
package com.lanmetra.thechurchapp.api;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lanmetra.thechurchapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    @Test
    public void newTokenIsRegisteredWithInstancePushTokenUrl() throws Exception {
        FeedServer server = FeedServer.start(FeedServer.DEFAULT_PORT);
        try {
            MainActivity activity = launch();
            // The token is only assigned once the app's session exists on the server.
            waitFor(() -> activity.initialized && server.getLastSessionId() != null);

            FirebaseMessaging.getInstance().assignToken(Robolectric.setupService(PushIntentService.class), "token-1");
            // The check polls for a POST to the app key's push-token path whose JSON body carries
            // the token.
            waitFor(() -> server.getRequests().stream().anyMatch(r -> r.path.equals("/push-token/K6M7QS")
                    && r.method.equals("POST") && r.body.contains("\"token\":\"token-1\"")));
        } finally {
            server.stop();
        }
    }
}
