// Stand-in for Firebase's FirebaseMessaging (the device's push token), which is not served here.
// The token is the one last assigned by the messaging host: a run acting as Firebase calls
// assignToken, which keeps the token and tells the app's messaging service through onNewToken, as
// Firebase does when it issues a token. getToken answers at once (Firebase's answers through a
// Task); null before a token is assigned.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private volatile String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    public void assignToken(FirebaseMessagingService service, String token) {
        this.token = token;
        service.onNewToken(token);
    }
}
