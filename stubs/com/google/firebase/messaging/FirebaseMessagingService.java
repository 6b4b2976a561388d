// Stand-in for Firebase's FirebaseMessagingService, which is not served here. On a device Firebase
// runs the service and calls onMessageReceived for each message and onNewToken for each new token;
// that host cannot run here, so a run builds a RemoteMessage and calls the service itself, and
// FirebaseMessaging.assignToken delivers a new token. The callbacks are there to be overridden.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
