package tracking;

import android.util.Log;

import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;

import java.util.HashMap;

/**
 * Usage tracking. start is called each time app content is shown; a tracking session starts when
 * the shown app differs from the one already tracked.
 */
public class Tracker {

    private static final String TAG = "Tracker";

    private static String trackedAppKey = null;

    public static synchronized void start() {
        String appKey = ApplicationInstance.getCurrentInstance().getAppKey();
        // The same app again does nothing. Switching to another app and back starts a new session,
        // since only the last key is remembered.
        if (appKey != null && appKey.equals(trackedAppKey)) {
            return;
        }
        trackedAppKey = appKey;

        Log.d(TAG, "Tracking session started for app " + appKey);
        HashMap<String, Object> params = new HashMap<>();
        params.put("app_key", appKey);
        AnalyticsTracker.shared.logEvent("session_start", params);
    }
}
