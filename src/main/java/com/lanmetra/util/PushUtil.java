package com.lanmetra.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lanmetra.thechurchapp.TheChurchApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import network.NameValuePair;
import network.RequestCallback;
import network.RequestOptions;

/**
 * The device's push token and its registration with each app instance's push token URL (the
 * "push_token_url" constant, present only while the instance has notifications enabled).
 *
 * The token is the one Firebase issued (FirebaseMessaging); Firebase hands each new one to
 * PushIntentService.onNewToken, which registers it. Registration posts {"token", "platform",
 * "app_key"} as JSON; the token last registered is remembered per app key, so it is posted again
 * only when it changes.
 */
public final class PushUtil {

    private static final String TAG = "PushUtil";
    private static final String PREF_REGISTERED_TOKEN_PREFIX = "push_token_registered_";

    private PushUtil() {
    }

    /** The push token Firebase issued, or null when there is none yet. */
    public static String getToken(ApplicationInstance instance) {
        // The instance is not used: every instance gets the same device token.
        return FirebaseMessaging.getInstance().getToken();
    }

    /**
     * Obtains the push token and registers it when the instance still needs it. Without a token
     * yet nothing is posted: onNewToken registers it once Firebase issues one.
     */
    public static void fetchToken(ApplicationInstance instance) {
        String token = getToken(instance);
        if (token == null) {
            Log.d(TAG, "No push token yet");
            return;
        }
        // This check keeps a token from being posted again for an app key that already has it.
        if (isRegistrationPending(instance)) {
            registerDevice(instance);
        }
    }

    /**
     * True when there is a token, the instance has a push token URL, and that token has not been
     * registered for the instance's app key.
     */
    public static boolean isRegistrationPending(ApplicationInstance instance) {
        String token = getToken(instance);
        // An instance without notifications enabled has no push token URL, so it is never pending.
        if (instance == null || token == null || instance.getPushTokenUrl() == null) {
            return false;
        }
        String registered = TheChurchApp.getPreferences().getString(registeredKey(instance), null);
        // A token never registered reads as null, which differs from any token.
        return !token.equals(registered);
    }

    /** Same as isRegistrationPending. */
    public static boolean shouldRegisterToken(ApplicationInstance instance) {
        return isRegistrationPending(instance);
    }

    /** Same as registerDevice. */
    public static void registerToken(ApplicationInstance instance) {
        registerDevice(instance);
    }

    /** Posts the token to the instance's push token URL; does nothing without a token or URL. */
    public static void registerDevice(final ApplicationInstance instance) {
        final String token = getToken(instance);
        String url = instance == null ? null : instance.getPushTokenUrl();
        if (token == null || url == null) {
            return;
        }

        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("platform", "android");
            // A null app key makes JSONObject.put remove the key, so the body then has no app_key.
            body.put("app_key", instance.getAppKey());
        } catch (JSONException e) {
            Log.e(TAG, "Cannot build the registration: " + e);
            return;
        }

        RequestOptions options = new RequestOptions();
        options.method = "POST";
        options.headers = Collections.singletonList(new NameValuePair("Content-Type", "application/json"));
        // Taken before the request so the callback stores the token under this instance's key.
        final String preferenceKey = registeredKey(instance);
        InstanceRegistry.createRequest(new RequestCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale) {
                // The token is remembered only after a non-error status, so a failed post stays
                // pending and is tried again on the next fetchToken.
                if (NetworkUtil.isErrorCode(statusCode)) {
                    Log.w(TAG, "Push token registration failed with status " + statusCode);
                    return;
                }
                SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
                editor.putString(preferenceKey, token);
                editor.apply();
            }

            @Override
            public void onError(Exception error) {
                // Nothing is stored, so registration stays pending.
                Log.w(TAG, "Push token registration failed: " + error);
            }
        }).execute(url, body.toString(), options);
    }

    private static String registeredKey(ApplicationInstance instance) {
        String appKey = instance.getAppKey();
        // Upper-cased in Locale.ROOT so app keys that differ only in case share one entry,
        // whatever the device locale. For example "abc" gives "push_token_registered_ABC". A null
        // app key maps to the bare prefix.
        return PREF_REGISTERED_TOKEN_PREFIX + (appKey == null ? "" : appKey.toUpperCase(Locale.ROOT));
    }
}
