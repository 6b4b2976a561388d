package com.lanmetra.util;

import android.util.Log;

import com.lanmetra.thechurchapp.api.FeedApi;

import java.util.Map;

/**
 * Sink for analytics events. This build has no analytics service: events are written to the log,
 * marked as dropped while analytics is disabled (FeedApi.isAnalyticsEnabled()).
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";

    public static final AnalyticsTracker shared = new AnalyticsTracker();

    private AnalyticsTracker() {
    }

    public void logEvent(String name, Map<String, Object> params) {
        // A null answer counts as disabled, so an event is logged as sent only when the flag is
        // true.
        if (!Boolean.TRUE.equals(FeedApi.isAnalyticsEnabled())) {
            Log.d(TAG, "Analytics disabled, event not sent: " + name + " " + params);
            return;
        }
        Log.i(TAG, "Event: " + name + " " + params);
    }
}
