package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Network state and URI helpers.
 */
public final class ConnectivityUtil {

    private static final String TAG = "ConnectivityUtil";

    private ConnectivityUtil() {
    }

    /** True when the path names an existing file (not a directory), such as an offline feed. */
    public static boolean fileExists(String path) {
        // Null or empty paths give false without touching the file system; directories and missing
        // paths give false too.
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    /**
     * The kind of the active network: "wifi", "cellular", "ethernet", "other", "none" when there is
     * no connected network, or "unknown" when it cannot be read.
     */
    public static String getConnectionType() {
        Context context = TheChurchApp.getAppContext();
        // Before the application context is set, nothing can be read.
        if (context == null) {
            return "unknown";
        }
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) {
                return "unknown";
            }
            Network network = manager.getActiveNetwork();
            // Having no active network and having no capabilities for it both count as "none".
            NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
            if (capabilities == null) {
                return "none";
            }
            // Order matters: a network with several transports reports the first that matches,
            // wifi before cellular before ethernet.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            }
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            }
            return "other";
        } catch (SecurityException e) {
            // Reading the network state needs ACCESS_NETWORK_STATE.
            Log.w(TAG, "Cannot read the network state: " + e);
            return "unknown";
        }
    }

    /**
     * The descriptor of the packaged asset a URL names ("file:///android_asset/a.mp3" or
     * "asset:///a.mp3"), or null when it names none or the asset is missing. The caller closes it.
     */
    public static AssetFileDescriptor getAssetDescriptor(Context context, String url) {
        // Only the two asset prefixes count; http URLs and plain paths give null.
        String path = getAssetPath(url);
        if (path == null) {
            return null;
        }
        try {
            // openFd throws IOException for missing assets and also for assets packed compressed;
            // both give null.
            return context.getAssets().openFd(path);
        } catch (IOException e) {
            Log.w(TAG, "No asset " + path + ": " + e);
            return null;
        }
    }

    /** The asset:/// URI of the packaged asset a URL names, or null. */
    public static Uri getAssetUri(String url) {
        String path = getAssetPath(url);
        return path == null ? null : Uri.parse("asset:///" + path);
    }

    private static String getAssetPath(String url) {
        if (url == null) {
            return null;
        }
        for (String prefix : new String[]{"file:///android_asset/", "asset:///"}) {
            // A bare prefix with nothing after it names no asset.
            if (url.startsWith(prefix) && url.length() > prefix.length()) {
                return url.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * The URI without surrounding blanks and with its scheme in lower case ("HTTP://x" becomes
     * "http://x"), the form activities compare and open.
     */
    public static Uri normalizeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String text = uri.toString();
        String trimmed = text.trim();
        // A new Uri is parsed only when trimming changed the text.
        Uri result = trimmed.equals(text) ? uri : Uri.parse(trimmed);
        // Only the scheme is lower-cased; the case of host, path and query is kept.
        return result.normalizeScheme();
    }

    /** The string as a URL, or null when it is null or not a URL. */
    public static URL toUrl(String url) {
        if (url == null) {
            return null;
        }
        try {
            // Surrounding blanks are trimmed before parsing; the log shows the text as given.
            return new URL(url.trim());
        } catch (MalformedURLException e) {
            Log.w(TAG, "Invalid url " + url + ": " + e.getMessage());
            return null;
        }
    }
}
