/*
 * Sends device data and metrics to the server as JSON POST requests. Metrics are kept in the app
 * preferences as one JSON array string. Each entry holds its target url and the metric already
 * serialised by Gson. queue appends to that array and takeQueue reads it and then removes it. Both
 * are synchronized on the single instance, so an append cannot land between that read and that
 * remove. transmitQueuedItems drains the array and posts each entry, and any upload that fails
 * goes back through queue to wait for the next transmit; device status is posted at once and never
 * queued.
 */
package com.lanmetra.thechurchapp.api;

import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ConnectivityUtil;
import com.lanmetra.util.InstanceRegistry;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import network.NameValuePair;
import network.RequestCallback;
import network.RequestOptions;

/**
 * Sends device data to the server in the background. Metrics are queued in the app preferences,
 * each with the URL it goes to, until transmitQueuedItems posts them.
 */
public class AsyncDataUploader {

    private static final String TAG = "AsyncDataUploader";
    private static final String KEY_DEVICE_STATUS_URL = "device_status_url";
    private static final String PREF_METRIC_QUEUE = "queued_metrics";

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first callers share one
     * object and one lock for the queue.
     */
    private static AsyncDataUploader instance;

    private AsyncDataUploader() {
    }

    public static synchronized AsyncDataUploader getInstance() {
        if (instance == null) {
            instance = new AsyncDataUploader();
        }
        return instance;
    }

    /**
     * Posts the device status (device, OS, app version, connection, locale, notification setting,
     * session) as JSON to the root instance's "device_status_url" constant. Without that constant
     * nothing is sent.
     */
    public void uploadDeviceStatusMetrics() {
        ApplicationInstance root = ApplicationInstance.getRootInstance();
        String url = root.getConstant(KEY_DEVICE_STATUS_URL);
        if (!StringUtil.isNotEmpty(url)) {
            Log.d(TAG, "No " + KEY_DEVICE_STATUS_URL + ", device status not sent");
            return;
        }

        JSONObject metrics = new JSONObject();
        try {
            metrics.put("app_key", root.getAppKey());
            metrics.put("app_version", root.getConstant("app_version"));
            metrics.put("session_id", root.getSessionId());
            metrics.put("platform", "android");
            metrics.put("os_version", Build.VERSION.RELEASE);
            metrics.put("sdk_int", Build.VERSION.SDK_INT);
            metrics.put("manufacturer", Build.MANUFACTURER);
            metrics.put("model", Build.MODEL);
            metrics.put("connectivity", ConnectivityUtil.getConnectionType());
            metrics.put("locale", Locale.getDefault().toLanguageTag());
            metrics.put("time_zone", TimeZone.getDefault().getID());
            metrics.put("launch_count", TheChurchApp.getLaunchCount());
            // NotificationManagerCompat reports the app-wide notification switch, not any single
            // channel.
            metrics.put("notifications_enabled",
                    NotificationManagerCompat.from(TheChurchApp.getAppContext()).areNotificationsEnabled());
        } catch (JSONException e) {
            Log.e(TAG, "Cannot build the device status: " + e);
            return;
        }

        // The outcome is only logged: a failed device status upload is not retried, unlike queued
        // metrics.
        postJson(url, metrics.toString(), new RequestCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale) {
                if (NetworkUtil.isErrorCode(statusCode)) {
                    Log.w(TAG, "Device status upload failed with status " + statusCode);
                }
            }

            @Override
            public void onError(Exception error) {
                Log.w(TAG, "Device status upload failed: " + error);
            }
        });
    }

    /** Queues the metric for url; false when there is no url or it could not be saved. */
    public boolean queueMetric(MetricData metric, String url) {
        // The && short-circuits, so with an empty url the metric is neither serialised nor stored.
        return StringUtil.isNotEmpty(url) && queue(url, new Gson().toJson(metric));
    }

    private synchronized boolean queue(String url, String metric) {
        try {
            // With nothing stored the default "[]" gives an empty array. The new {"url", "metric"}
            // object is appended and the whole array is written back with commit, so the return
            // value tells whether saving succeeded.
            JSONArray items = new JSONArray(TheChurchApp.getPreferences().getString(PREF_METRIC_QUEUE, "[]"));
            items.put(new JSONObject().put("url", url).put("metric", metric));
            return TheChurchApp.getPreferences().edit().putString(PREF_METRIC_QUEUE, items.toString()).commit();
        } catch (JSONException e) {
            Log.e(TAG, "Cannot queue the metric: " + e);
            return false;
        }
    }

    private synchronized JSONArray takeQueue() throws JSONException {
        JSONArray items = new JSONArray(TheChurchApp.getPreferences().getString(PREF_METRIC_QUEUE, "[]"));
        // The queue is removed right after reading. A metric re-queued by a failing upload then
        // lands in a fresh array and is not posted again in this pass.
        TheChurchApp.getPreferences().edit().remove(PREF_METRIC_QUEUE).commit();
        return items;
    }

    /** Posts each queued metric as JSON to its URL; one that is not accepted is queued again. */
    public static void transmitQueuedItems() {
        final AsyncDataUploader uploader = getInstance();
        JSONArray items;
        try {
            items = uploader.takeQueue();
        } catch (JSONException e) {
            Log.e(TAG, "Dropping an unreadable metric queue: " + e);
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.optJSONObject(i);
            // Entries that are not JSON objects are skipped. Since the stored queue is already
            // removed, they are gone for good.
            if (item == null) {
                continue;
            }
            // optString yields "" for a missing key, so a damaged entry is still posted with
            // whatever it has.
            final String url = item.optString("url");
            final String metric = item.optString("metric");
            postJson(url, metric, new RequestCallback() {
                @Override
                public void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale) {
                    // An error status is routed into onError, so it is queued again like a failed
                    // request. For example, status 500 leads to onError, which calls queue(url,
                    // metric).
                    if (NetworkUtil.isErrorCode(statusCode)) {
                        onError(new Exception("Http status " + statusCode));
                    }
                }

                @Override
                public void onError(Exception error) {
                    Log.w(TAG, "Metric upload failed, queued again: " + error);
                    // The return value of queue is ignored. If saving fails here, the metric is
                    // only logged.
                    uploader.queue(url, metric);
                }
            });
        }
    }

    /**
     * Every upload sends json as the request body with a single Content-Type header. The request
     * comes from InstanceRegistry and reports to the given callback.
     */
    private static void postJson(String url, String json, RequestCallback callback) {
        RequestOptions options = new RequestOptions();
        options.method = "POST";
        options.headers = Collections.singletonList(new NameValuePair("Content-Type", "application/json"));
        InstanceRegistry.createRequest(callback).execute(url, json, options);
    }
}
