// Stand-in for Firebase's RemoteMessage, which is not served here: a received message as the bundle
// of string extras Firebase delivers. toIntent gives an intent carrying them, getData the same
// extras as a map.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Intent toIntent() {
        return new Intent().putExtras(bundle);
    }

    /**
     * This keeps every string extra, whereas Firebase's getData also leaves out reserved keys such
     * as from.
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
