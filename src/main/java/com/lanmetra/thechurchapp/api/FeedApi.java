/*
 * Singleton that builds request URLs for the current ApplicationInstance, fetches feeds through
 * InstanceRegistry requests, and routes their outcomes to a FeedCallback, while static helpers
 * manage app keys in shared preferences. loadFeed and loadFeedWithOptions funnel network responses
 * into onFeedLoaded, onFeedError or onFeedNotModified, and loadCachedFeed serves a copy stored in
 * LocalCache. The effective app key prefers a screenshot key over the saved default key.
 * switchAppInstance makes an instance current, broadcasts ActiveAppKeyChanged when the key
 * changes, and starts that instance's load. Debug helpers gather key-value pairs for export and
 * for a feedback URL.
 */
package com.lanmetra.thechurchapp.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ActiveInstanceHelper;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ConnectivityUtil;
import com.lanmetra.util.InstanceRegistry;
import com.lanmetra.util.NetworkUtil;
import com.lanmetra.util.ObjectUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.cache.LocalCache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import network.RequestCallback;
import network.RequestOptions;

public class FeedApi {
    // ******************************************************************************************
    // region Static Variables

    // make the class a singleton
    static private FeedApi instance;

    // ISO 8601 style date format
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    // endregion
    // ****************************************************************************************

    // ******************************************************************************************
    // region Constructor, Getters, and Setters

    private FeedApi() {
        // The shared date format is set to the device time zone whenever the constructor runs,
        // which happens when getInstance finds no instance.
        FeedApi.dateFormat.setTimeZone(TimeZone.getDefault());

        // report device details
        Log.d("AppCore", "android.os.Build.DEVICE: " + Build.DEVICE);
        Log.d("AppCore", "android.os.Build.MANUFACTURER: " + Build.MANUFACTURER);
        Log.d("AppCore", "android.os.Build.MODEL: " + Build.MODEL);
        // The product name is logged with spaces replaced by underscores, the same form wrapper
        // URLs send as the device parameter.
        Log.d("AppCore", "android.os.Build.PRODUCT: " + this.getProductName());
        Log.d("AppCore", "android.os.Build.BRAND: " + Build.BRAND);
        Log.d("AppCore", "android.os.Build.DISPLAY: " + Build.DISPLAY);
        Log.d("AppCore", "android.os.Build.VERSION.RELEASE: " + Build.VERSION.RELEASE);
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region Default App Key Helpers

    public static void setDefaultAppKey(AppHandler app) {
        // A null app stores a null key; for SharedPreferences, putString with null removes the
        // entry, so getEffectiveAppKey then falls back to an empty string.
        String appKey = null;
        if (app != null)
            appKey = app.appKey;
        FeedApi.saveDefaultAppKey(appKey);
    }

    public static void saveDefaultAppKey(String appKey) {
        SharedPreferences settings = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("defaultAppKey", appKey);
        // commit writes synchronously, so a following getEffectiveAppKey already sees the new key.
        editor.commit();
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region API Feed Calls

    private void onFeedLoaded(String feed, int feedDate, Map<String, List<String>> headers, FeedCallback callback, boolean fromCache) {

        Log.d("AppCore", "Downloaded feed: \n" + feed);

        // callback to listener
        callback.FeedLoaded(feed, feedDate, headers, fromCache);
    }

    private void onFeedError(Exception e, String feedUrl, String cacheFile, FeedCallback callback) {

        Log.d("AppCore", "Failed to download feed: " + feedUrl + " ERROR: " + e.toString());

        String message = e.getMessage();
        // Only messages that contain one of the three connection or certificate phrases are
        // reported to the React side as a "sentry" command with the URL and the current app key; a
        // null message skips the report.
        if ( (message != null) && ( (message.contains("Failed to connect")) || (message.contains("Chain validation failed")) || (message.contains("Cleartext HTTP traffic")) ) )
        {
            Bundle bundleToSend = new Bundle();
            bundleToSend.putString("name", "sentry");
            bundleToSend.putString("error", String.format("SSL error: %s for %s", message, feedUrl));
            bundleToSend.putString("appKey", ApplicationInstance.getCurrentInstance().appKey);
            ReactPlatformBridge.dispatchCommonModuleCommand(bundleToSend);
        }

        // The callback receives the error whether or not a report was dispatched.
        callback.FeedLoadError(e);
    }

    private void onFeedNotModified(String cacheFile, Map<String, List<String>> headers, FeedCallback callback) {
        // loadFeedWithOptions passes the decoded body of the not-modified response here, or null
        // when it has none.
        callback.FeedNotModified(cacheFile, headers);
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region Helpers

    // adds app data to the key-value pair list (mostly used for exporting debug data)
    public static void addAppInfo(List<Pair<String, String>> pairs) {

        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        String appKey = instance.getAppKey();

        // Despite its label, this pair carries the Android OS release string.
        pairs.add(Pair.create("app build version", Build.VERSION.RELEASE));
        pairs.add(Pair.create("app release version", "6.15.1"));
        pairs.add(Pair.create("app key", "YOUR_APP_KEY"));
        // The current key is listed only when it differs from the built-in key, so after a switch
        // both keys appear.
        if (!appKey.equals("YOUR_APP_KEY"))
            pairs.add(Pair.create("current app key", appKey));
        HashMap<String, String> constants = ApplicationInstance.getCurrentInstance().getConstants();
        if (constants.containsKey("push_token_url"))
            pairs.add(Pair.create("push_token_url", constants.get("push_token_url")));
    }

    private String urlEncode(String url) {
        try {
            url = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        // If encoding throws, the input comes back unencoded; Java guarantees UTF-8 support, so
        // encoding normally succeeds.
        return url;
    }

    public static ArrayList<Pair<String, String>> collectDebugInfo() {

        ArrayList<Pair<String, String>> debugInfo = new ArrayList<Pair<String, String>>();

        // Order is kept in the export: session headers, then app info, app debug data, then cache
        // data, and getDebugInfo writes them in that order.
        NetworkUtil.addSessionHeaders(debugInfo);
        FeedApi.addAppInfo(debugInfo);
        TheChurchApp.appendDebugInfo(debugInfo);
        LocalCache.debugAppendCacheData(debugInfo);

        return debugInfo;
    }

    public static String getDebugInfo() {
        ArrayList<Pair<String, String>> debugInfo = FeedApi.collectDebugInfo();
        StringBuilder b = new StringBuilder();
        // Each pair becomes "first,second" followed by a carriage return, e.g. ("app key","K")
        // gives "app key,K\r".
        for (Pair<String, String> pair : debugInfo) {
            b.append(pair.first);
            b.append(',');
            b.append(pair.second);
            b.append('\r');
        }
        return b.toString();
    }

    public static String getEffectiveAppKey() {
        String screenshotAppKey = FeedApi.getScreenshotAppKey();
        // A screenshot key wins unless it is null or equals the built-in key, e.g. a stored "DEMO"
        // is returned even when a default key was saved.
        if (screenshotAppKey != null && !screenshotAppKey.equals("YOUR_APP_KEY"))
            return screenshotAppKey;
        SharedPreferences settings = TheChurchApp.getPreferences();
        String defaultAppKey = settings.getString("defaultAppKey", "");
        // Gives an empty string when no default key is stored, which isCurrentApp treats as no
        // current app.
        return defaultAppKey;
    }

    public static String getFeedbackUrl() {
        // Slashes are stripped and carriage returns turned into commas before URL-encoding, so
        // "a,b\rc,d" becomes "a,b,c,d".
        return String.format("https://feedback.example/forms/feedback/def/field139=%s",
                NetworkUtil.urlEncode(FeedApi.getDebugInfo().replaceAll("/", "").replaceAll("\r", ",")));
    }


    // make the class a singleton
    public static FeedApi getInstance() {
        // The first call creates the instance, which runs the constructor's time-zone setup and
        // device logging.
        if (instance == null)
            instance = new FeedApi();

        return instance;
    }

    private String getOfflineSetupFile() {
        String offlinePath = String.format("%s/%s", "", "");
        Log.d("AppCore", "Checking to see if offline setup file exists: " + offlinePath);
        // The path is returned only when the file exists; otherwise null makes getStartUrl fall
        // back to the remote config.
        if (ConnectivityUtil.fileExists(offlinePath))
            return offlinePath;
        return null;
    }

    private String getOfflineFile(String fileName) {
        String offlinePath = String.format("%s/%s", "", fileName);
        // buildWrapperUrl returns this local path in place of a network URL when the file exists.
        if (ConnectivityUtil.fileExists(offlinePath))
            return offlinePath;
        return null;
    }

    private String getProductName() {
        return Build.PRODUCT.replaceAll(" ", "_");
    }

    public static String getScreenshotAppKey() {
        return TheChurchApp.getPreferences().getString("SCREENSHOT_APP_KEY", null);
    }

    private String getUserTrackingParams() {

        String uid = ActiveInstanceHelper.getUserId();
        String suiid = ActiveInstanceHelper.getSuiid();

        // The user id is optional, while suiid is always included; with uid "7" and suiid "s" this
        // gives "uid=7&suiid=s".
        if (uid != null)
            return String.format("uid=%s&suiid=%s", uid, suiid);
        else
            return String.format("suiid=%s", suiid);
    }

    // Build setting: true when this build is the App Utility code-entry launcher.
    public static boolean isAppUtility() {
        // Read from resources, so the value follows the build's resource setting.
        return TheChurchApp.getAppContext().getResources().getBoolean(R.bool.is_app_utility);
    }

    public static Boolean isAnalyticsEnabled() {
        return Boolean.FALSE;
    }

    public static boolean isCurrentApp(AppHandler app) {
        String currentAppKey = FeedApi.getEffectiveAppKey();
        // The match ignores case and needs a non-empty effective key, so with no saved or
        // screenshot key no app is current.
        return ((app != null) && (app.appKey != null) && StringUtil.isNotEmpty(currentAppKey) && app.appKey.equalsIgnoreCase(currentAppKey));
    }

    public void loadFeed(final String feedUrl, final String cacheFile, final FeedCallback callback) {

        RequestOptions requestOptions = new RequestOptions();
        // loadFeed always requests noCacheOnFailure; callers that need other options call
        // loadFeedWithOptions directly.
        requestOptions.noCacheOnFailure = true;

        this.loadFeedWithOptions(feedUrl, cacheFile, callback, requestOptions);
    }

    public void loadFeedWithOptions(final String feedUrl, final String cacheFile, final FeedCallback callback, RequestOptions requestOptions) {

        // check if the feed url is empty
        if ( (feedUrl == null) || (feedUrl.equals("")) ) {
            // An empty URL goes through the same error path, so the callback gets the error
            // synchronously and no request is made.
            this.onFeedError(new Exception("Feed URL cannot be empty!"), feedUrl, cacheFile, callback);
            return;
        }

        // set cache info
        requestOptions.cacheFile = cacheFile;

        Log.d("AppCore", "Making API feed call: " + feedUrl);

        // get the current app key
        final String currentAppKey = ApplicationInstance.getCurrentInstance().appKey;

        // capture reference to instance for use in anonymous class
        final FeedApi feedApi = this;

        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onResponse(byte[] data, int feedDate, Map headers, boolean fromCache, boolean stale) {

                String feed = null;
                // A null body stays a null feed; bytes are decoded with the platform default
                // charset.
                if (data != null)
                    feed = new String(data);

                feedApi.onFeedLoaded(feed, feedDate, headers, callback, fromCache);
            }

            @Override
            public void onError(final Exception e) {

                feedApi.onFeedError(e, feedUrl, cacheFile, callback);
            }

            @Override
            public void onNotModified(byte[] data, Map headers) {

                String feed = null;
                if (data != null)
                    feed = new String(data);

                feedApi.onFeedNotModified(feed, headers, callback);
            }
        };

        // make the call
        InstanceRegistry.createRequest(requestCallback).execute(feedUrl, null, requestOptions);
    }

    public String getCallbackUrl() {

        String url = ApplicationInstance.getCurrentInstance().getConstants().get("callback_url");

        // Falls back when the constant is missing or empty, building the URL from the effective
        // key, or from the current instance's key when that is empty.
        if (!StringUtil.isNotEmpty(url)) {

            String appKey = FeedApi.getEffectiveAppKey();

            if (StringUtil.isNotEmpty(appKey))
                url = String.format("https://callback.example/callback/%s/", appKey);
            else
                url = String.format("https://callback.example/callback/%s/", ApplicationInstance.getCurrentInstance().appKey);
        }

        return url;
    }

    public String buildWrapperUrl(String feedUrl, String handler) {

        // check if we can use an offline file
        String url = getOfflineFile(feedUrl);
        if (url != null)
            return url;

        // without a wrapper url the feed url is used directly
        String wrapperUrl = ApplicationInstance.getCurrentInstance().getConstants().get("wrapper_url");
        // Without a wrapper constant the feed URL is returned as is, unencoded.
        if (wrapperUrl == null)
            return feedUrl;

        // The destination and handler are URL-encoded while the other values are inserted
        // unchanged; the key parameter joins two built-in keys with an underscore.
        return String.format("%s?destination=%s&device=%s&v=android_tca_%s&%s&appkey=%s&key=%s_%s&os_v=%s&handler=%s",
                wrapperUrl,
                this.urlEncode(feedUrl),
                this.getProductName(),
                "6.15.1",
                this.getUserTrackingParams(),
                "YOUR_APP_KEY",
                "YOUR_API_KEY",
                "YOUR_APP_KEY",
                Build.VERSION.RELEASE,
                this.urlEncode(handler));
    }

    public String getSettingsUrl() {

        String url = ApplicationInstance.getCurrentInstance().getConstants().get("settings_url");

        return url;
    }

    public String getStartUrl(String appKey) {

        // check if we can use an offline file
        String startUrl = getOfflineSetupFile();

        // get the start url from the remote config
        String configStartUrl = InstanceRegistry.config.getStartUrl();

        // just use the start url for the provided app
        if ( (startUrl == null) && (configStartUrl != null) ) {
            // Replaces the {app_key} placeholder, e.g. "start/{app_key}" with "ABC" gives
            // "start/ABC"; a screenshot key adds analytics=0 to the result.
            startUrl = configStartUrl.replace("{app_key}", appKey);

            // if we are using a screenshot app key, just disable analytics
            if (FeedApi.getScreenshotAppKey() != null)
                startUrl = String.format("%s?analytics=0", startUrl);
        }

        // Null when there is neither an offline setup file nor a config template.
        return startUrl;
    }

    public void switchAppInstance(Context context, String appKey, AppLoadListener listener) {

        // check if an app key exists first
        if (StringUtil.isEmpty(appKey)) {
            // Without a key nothing changes and the listener is never called.
            Log.d("AppCore", "App Key Missing");
            return;
        }

        // The previous key is read before setCurrentInstance so the broadcast can report it.
        String prevAppKey = ApplicationInstance.getCurrentInstance().appKey;

        // get the instance for the provided app key and make it active
        ApplicationInstance instance = ApplicationInstance.getInstance(appKey);

        ApplicationInstance.setCurrentInstance(instance);

        // notify any active components that the active app has changed
        if ((prevAppKey != null) && (!ObjectUtil.equal(prevAppKey, instance.appKey)) && (!ObjectUtil.equal(prevAppKey, "YOUR_APP_KEY")) && (!ObjectUtil.equal(instance.appKey, "YOUR_APP_KEY"))) {
            // Sent only when the previous key is non-null, differs from the new one, and neither
            // key is the built-in key.
            Intent intent = new Intent("ActiveAppKeyChanged");
            intent.putExtra("prevAppKey", prevAppKey);
            LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent);
        }

        // load the instance
        instance.load(context, listener);
    }

    public void loadCachedFeed(String itemCacheFile, String cacheFile, final FeedCallback callback) {

        // try to get the cached file
        byte[] data = null;
        // A null key skips the lookup and yields the "key" message; a key with no cached data
        // yields the "file" message.
        if (itemCacheFile != null)
            data = LocalCache.getCachedFile(itemCacheFile);

        // check if the feed cache exists
        if (data != null) {

            // report success
            this.onFeedLoaded(new String(data), -1, null, callback, false);
        }

        // report that there was no cache
        else {

            String error = itemCacheFile == null ? "key" : "file";
            String message = String.format("Feed cache %s should not be empty!", error);

            // This error goes straight to the callback, bypassing onFeedError, so it is not logged
            // or reported; on success the feed date is -1 and headers are null.
            callback.FeedLoadError(new Exception(message));
            return;
        }
    }

    // endregion
    // ******************************************************************************************

}
