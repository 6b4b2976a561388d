package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import diagnostics.Diagnostics;

/**
 * The application: process-wide state behind static accessors. It tracks the current activity,
 * the launch sequence (count, timing, launches still pending, whether a main screen is up), the
 * one-shot debug-mode request, and deep-link handlers queued until the main screen is ready.
 */
public class TheChurchApp extends Application {

    private static final String TAG = "TheChurchApp";

    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String KEY_LAST_LAUNCH_TIME = "last_launch_time";
    private static final String KEY_LAST_LAUNCH_DURATION = "last_launch_duration_ms";
    private static final String KEY_PENDING_LAUNCHES = "pending_launches";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    private static final String KEY_DEBUG_MODE_REQUESTED = "debug_mode_requested";

    // Intent extra (boolean) or deep-link query parameter ("1"/"true") that asks for debug mode.
    public static final String EXTRA_DEBUG_MODE = "debugMode";

    private static TheChurchApp application;
    /**
     * Held weakly so this static does not keep a destroyed screen alive; null until the first
     * screen is created.
     */
    private static WeakReference<Activity> currentActivity = new WeakReference<>(null);
    // elapsedRealtime of the last prepareLaunch; 0 once the launch screen has stopped.
    private static long launchStartTime = 0;
    // Main screens (MainActivity and subclasses) between init() and release().
    private static int mainScreenCount = 0;

    // Deep-link handlers waiting for MainActivity to finish initialising its content.
    public static List<ActionHandler> pendingHandlers = new ArrayList<>();

    // Launches prepared from a screen (see prepareLaunch(Activity)) that no main screen has taken
    // up yet; filled by loadPendingLaunches.
    public static List<String> pendingLaunches = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The static accessors all go through this field, so calling them before onCreate throws
        // NullPointerException.
        application = this;
        registerActivityLifecycleCallbacks(new CurrentActivityTracker());
    }

    // ******************************************************************************************
    // region Accessors

    public static Application getApplication() {
        return application;
    }

    public static Context getAppContext() {
        return application;
    }

    public static SharedPreferences getPreferences() {
        // Package name plus "_preferences", the file Android's default shared preferences also
        // use.
        return application.getSharedPreferences(application.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Same as getAppContext. */
    public static Context getContext() {
        return application;
    }

    /** The saved playback state of each media item, apart from the app preferences. */
    public static SharedPreferences getStatePreferences() {
        // A separate file, so clearing one leaves the other alone.
        return application.getSharedPreferences(application.getPackageName() + "_state", Context.MODE_PRIVATE);
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(application, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks the user for the permission over the current screen; without a screen nothing is asked. */
    public static void requestPermission(String permission) {
        Activity activity = getCurrentActivity();
        if (activity != null) {
            // Request code 0; the answer reaches that activity's onRequestPermissionsResult with
            // code 0.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, 0);
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity.get();
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public static int getLaunchCount() {
        return getPreferences().getInt(KEY_LAUNCH_COUNT, 0);
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region Main screen

    /**
     * A main screen has been created. The launch it was started for is no longer pending.
     */
    public static void init() {
        // A count rather than a flag, so when one of two main screens is destroyed the other still
        // counts as up.
        mainScreenCount++;
        // Every pending launch is settled, in memory and in the preferences, not only the one this
        // screen was started for.
        pendingLaunches.clear();
        getPreferences().edit().remove(KEY_PENDING_LAUNCHES).apply();
    }

    /**
     * A main screen has been destroyed.
     */
    public static void release() {
        // Keeps the count from going below zero on a release without a matching init.
        if (mainScreenCount > 0) {
            mainScreenCount--;
        }
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region Launch

    /**
     * Starts a launch from the launch screen: counts it and starts its timing.
     */
    public static void prepareLaunch() {
        prepareLaunch(null);
    }

    /**
     * Starts a launch: counts it and starts its timing. A launch prepared from a screen (the App
     * Utility's submit) is also kept as pending until a main screen comes up (init), so a launch
     * cut short is found again by loadPendingLaunches.
     */
    public static void prepareLaunch(Activity activity) {
        // elapsedRealtime is not moved by wall-clock changes, so the recorded duration stays
        // correct.
        launchStartTime = SystemClock.elapsedRealtime();

        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_LAUNCH_COUNT, preferences.getInt(KEY_LAUNCH_COUNT, 0) + 1);
        if (activity != null) {
            // The set from getStringSet must not be changed, so a copy is edited.
            Set<String> pending = new HashSet<>(preferences.getStringSet(KEY_PENDING_LAUNCHES, Collections.<String>emptySet()));
            // Stored by class name in a set, so repeated launches from the same screen class leave
            // one entry.
            pending.add(activity.getClass().getName());
            editor.putStringSet(KEY_PENDING_LAUNCHES, pending);
        }
        // commit: the launch is recorded before the next screen starts.
        editor.commit();
    }

    /**
     * Finishes the launch setup: records the first and the latest launch time.
     */
    public static void completeLaunchSetup() {
        SharedPreferences preferences = getPreferences();
        // Wall-clock milliseconds, because these are shown as dates in the debug info.
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = preferences.edit();
        // Written only on the first call; later calls only move the last launch time.
        if (!preferences.contains(KEY_FIRST_LAUNCH_TIME)) {
            editor.putLong(KEY_FIRST_LAUNCH_TIME, now);
        }
        editor.putLong(KEY_LAST_LAUNCH_TIME, now);
        editor.apply();
    }

    /**
     * The launch screen is routing onward. Its intent may ask for debug mode (extra "debugMode"
     * true, or a deep link with debugMode=1/true); the request is kept until a main screen takes
     * it up (shouldEnableDebugMode / clearDebugModeRequest).
     */
    public static void onLaunch(Activity activity) {
        // Only ever sets the request; an intent without it leaves an earlier request in place.
        if (isDebugModeRequested(activity.getIntent())) {
            getPreferences().edit().putBoolean(KEY_DEBUG_MODE_REQUESTED, true).apply();
        }
    }

    /**
     * Whether the launch screen should start a main screen: only when none is up. Otherwise the
     * running one is brought forward by navigating home.
     */
    public static boolean shouldLaunchMainActivity() {
        // release never lets the count drop below zero, so this means no main screen is up.
        return mainScreenCount <= 0;
    }

    /**
     * The launch screen has stopped, so the launch is over: its duration is recorded.
     */
    public static void onActivityStopped() {
        // 0 means nothing is being timed, so a stop without prepareLaunch records nothing. Started
        // at 10000 ms and stopped at 12500 ms stores 2500.
        if (launchStartTime > 0) {
            long duration = SystemClock.elapsedRealtime() - launchStartTime;
            getPreferences().edit().putLong(KEY_LAST_LAUNCH_DURATION, duration).apply();
            // Reset so each launch records its duration once.
            launchStartTime = 0;
        }
    }

    /**
     * Loads the launches still pending from the preferences into pendingLaunches.
     */
    public static void loadPendingLaunches() {
        Set<String> pending = getPreferences().getStringSet(KEY_PENDING_LAUNCHES, Collections.<String>emptySet());
        pendingLaunches.clear();
        // The list is replaced by what is stored; in-memory entries are not kept.
        pendingLaunches.addAll(pending);
        // A HashSet has no stable order; sorting lists the class names alphabetically.
        Collections.sort(pendingLaunches);
    }

    private static boolean isDebugModeRequested(Intent intent) {
        if (intent == null) {
            return false;
        }
        if (intent.getBooleanExtra(EXTRA_DEBUG_MODE, false)) {
            return true;
        }
        Uri data = intent.getData();
        // getQueryParameter throws on opaque URIs such as mailto:, so those are rejected first.
        if (data == null || !data.isHierarchical()) {
            return false;
        }
        String value = data.getQueryParameter(EXTRA_DEBUG_MODE);
        // "1" must match exactly, "true" in any case; "TRUE" enables debug mode, "yes" does not.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region Debug mode

    public static boolean shouldEnableDebugMode() {
        // Reads the pending request, not debug mode itself; it stays true until
        // clearDebugModeRequest.
        return getPreferences().getBoolean(KEY_DEBUG_MODE_REQUESTED, false);
    }

    public static void enableDebugMode() {
        // Nothing in this class sets debug mode back to off.
        getPreferences().edit().putBoolean(KEY_DEBUG_MODE, true).apply();
        Log.i(TAG, "Debug mode enabled");
    }

    public static void clearDebugModeRequest() {
        getPreferences().edit().remove(KEY_DEBUG_MODE_REQUESTED).apply();
    }

    /**
     * Adds the app's launch and debug state to the exported debug info.
     */
    public static void appendDebugInfo(List<Pair<String, String>> pairs) {
        SharedPreferences preferences = getPreferences();
        // A new formatter on each call, as SimpleDateFormat is not thread-safe; Locale.US keeps
        // digits ASCII, and Z adds an offset such as +0200.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        pairs.add(Pair.create("launch count", String.valueOf(preferences.getInt(KEY_LAUNCH_COUNT, 0))));
        // Missing times are left out rather than shown as the epoch (0).
        if (preferences.contains(KEY_FIRST_LAUNCH_TIME)) {
            pairs.add(Pair.create("first launch", format.format(new Date(preferences.getLong(KEY_FIRST_LAUNCH_TIME, 0)))));
        }
        if (preferences.contains(KEY_LAST_LAUNCH_TIME)) {
            pairs.add(Pair.create("last launch", format.format(new Date(preferences.getLong(KEY_LAST_LAUNCH_TIME, 0)))));
        }
        if (preferences.contains(KEY_LAST_LAUNCH_DURATION)) {
            pairs.add(Pair.create("last launch duration ms", String.valueOf(preferences.getLong(KEY_LAST_LAUNCH_DURATION, 0))));
        }
        pairs.add(Pair.create("debug mode", preferences.getBoolean(KEY_DEBUG_MODE, false) ? "on" : "off"));

        // The crash record lives in Diagnostics' own preferences, not the app's.
        String lastCrash = Diagnostics.getPreferences(application).getString(Diagnostics.KEY_LAST_CRASH, null);
        if (lastCrash != null) {
            pairs.add(Pair.create("last crash", lastCrash));
        }
    }

    // endregion
    // ******************************************************************************************

    // Keeps getCurrentActivity pointing at the activity being created or shown.
    private static class CurrentActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Set on create and on resume, so the newest visible screen wins.
            setCurrentActivity(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            setCurrentActivity(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Cleared only when the destroyed screen is the current one, so a newer screen is kept
            // when an older one goes.
            if (currentActivity.get() == activity) {
                currentActivity.clear();
            }
        }
    }
}
