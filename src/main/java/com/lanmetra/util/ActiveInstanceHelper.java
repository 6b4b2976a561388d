package com.lanmetra.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Binds activities to the ApplicationInstance they show, announces instance/session changes, and
 * holds small user-facing helpers (messages, keyboard, user ids).
 */
public class ActiveInstanceHelper {

    /**
     * Sent as a local broadcast, with the new instance's key in the "appKey" extra.
     */
    public static final String ACTION_ACTIVE_INSTANCE_CHANGED = "ActiveInstanceChanged";

    private static final String KEY_SUIID = "suiid";
    private static final String CONSTANT_USER_ID = "user_id";

    // Weak keys: a destroyed activity drops out on its own.
    private static final Map<Activity, ApplicationInstance> instances = new WeakHashMap<>();

    /**
     * Binds the activity to the instance that is current now.
     */
    public static void attach(Activity activity) {
        if (activity == null) {
            return;
        }
        // WeakHashMap is not thread-safe, so every access locks the map.
        synchronized (instances) {
            // Binds the instance current at attach time. Later changes reach it only through
            // notifyChanged.
            instances.put(activity, ApplicationInstance.getCurrentInstance());
        }
    }

    /**
     * The instance the activity shows, or null when it was never attached.
     */
    public static ApplicationInstance instanceFor(Activity activity) {
        if (activity == null) {
            return null;
        }
        synchronized (instances) {
            return instances.get(activity);
        }
    }

    /**
     * Called once an instance has (re)loaded its session. The current activity, when attached, is
     * rebound to the current instance, and receivers of "ActiveInstanceChanged" are told the key.
     */
    public static void notifyChanged() {
        ApplicationInstance current = ApplicationInstance.getCurrentInstance();
        Activity activity = TheChurchApp.getCurrentActivity();
        if (activity != null) {
            synchronized (instances) {
                // Only activities attached before are rebound. An unattached activity is not added
                // here.
                if (instances.containsKey(activity)) {
                    instances.put(activity, current);
                }
            }
        }

        Context context = TheChurchApp.getAppContext();
        if (context != null) {
            Intent intent = new Intent(ACTION_ACTIVE_INSTANCE_CHANGED);
            // Requires a current instance, because getAppKey is called on it without a null check.
            intent.putExtra("appKey", current.getAppKey());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Shows a message over the current screen (or the app when no screen is up).
     */
    public static void showMessage(String message) {
        Context context = TheChurchApp.getCurrentActivity();
        if (context == null) {
            context = TheChurchApp.getAppContext();
        }
        showMessage(context, message);
    }

    public static void showMessage(Context context, String message) {
        if (context == null || message == null) {
            return;
        }
        // A null context or message shows nothing and raises no error.
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Gives the field focus with the soft keyboard shown, and lets the window resize above it.
     */
    public static void configureKeyboard(EditText editText, Activity activity) {
        // activity must not be null. editText may be null, and then only the input mode is set.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (editText != null) {
            editText.requestFocus();
        }
    }

    /**
     * The signed-in user's id, sent by the server in the root app's setup constants; null when
     * there is none.
     */
    public static String getUserId() {
        ApplicationInstance root = ApplicationInstance.getRootInstance();
        // Read from the root instance rather than the current one, so it does not change when
        // another instance becomes current.
        return (root != null) ? root.getConstant(CONSTANT_USER_ID) : null;
    }

    /**
     * This installation's id: made once, then kept in the preferences.
     */
    public static String getSuiid() {
        SharedPreferences preferences = TheChurchApp.getPreferences();
        // The lock covers the read and the write, so two threads cannot create two different ids.
        // apply() updates the preferences in memory at once, so later reads see the id before the
        // disk write finishes.
        synchronized (ActiveInstanceHelper.class) {
            String suiid = preferences.getString(KEY_SUIID, null);
            if (suiid == null) {
                suiid = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_SUIID, suiid).apply();
            }
            return suiid;
        }
    }
}
