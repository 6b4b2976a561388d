package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.SharingData;

import java.util.ArrayList;

/**
 * The items the app knows outside a playlist, downloads above all. They are kept as playlist JSON
 * (PlaylistUtil) in the app preferences and read on first use.
 */
public class PlaylistLibrary {
    private static final String PREF_KEY = "PlaylistLibrary";
    private static final String SHARING_KEY_PREFIX = "SharingData_";

    /**
     * Null until getItems first reads the preferences.
     */
    private static ArrayList<PlaylistItem> items;

    private static synchronized ArrayList<PlaylistItem> getItems() {
        if (items == null) {
            String json = TheChurchApp.getPreferences().getString(PREF_KEY, null);
            ArrayList<PlaylistItem> saved = json != null ? PlaylistUtil.playlistFromJson(json) : null;
            // With no saved JSON, or none read from it, the library starts empty.
            items = saved != null ? saved : new ArrayList<PlaylistItem>();
        }
        return items;
    }

    /** The library's copy of the item (a download of it, say), or the item itself. */
    public static synchronized PlaylistItem getItem(PlaylistItem item) {
        for (PlaylistItem known : getItems()) {
            // The first match wins, so a later duplicate in the library is never returned.
            if (known.matches(item)) {
                return known;
            }
        }
        return item;
    }

    /** The key an item's sharing data is saved under. */
    public static String getSharingDataKey(PlaylistItem item) {
        return item.getIdentifier();
    }

    /** Saves the sharing data under the key; null removes it. */
    public static void saveSharingData(String key, SharingData data) {
        TheChurchApp.getPreferences().edit()
                .putString(SHARING_KEY_PREFIX + key, data != null ? new Gson().toJson(data) : null)
                .apply();
    }

    public static SharingData getSavedSharingData(String key) {
        String json = TheChurchApp.getPreferences().getString(SHARING_KEY_PREFIX + key, null);
        return json != null ? new Gson().fromJson(json, SharingData.class) : null;
    }

    public static synchronized void saveState() {
        // apply writes in the background; a failed write is not reported here.
        TheChurchApp.getPreferences().edit().putString(PREF_KEY, PlaylistUtil.playlistToJson(getItems())).apply();
    }

    /**
     * Moves the files of every item still in a legacy external-storage directory into the media
     * directory. migrateLegacyFilePaths saves the library after each move that succeeded, so a
     * failed move keeps the old path and is tried again on the next start.
     */
    public static synchronized void checkAndMigrateMediaDownloads(Context context) {
        // Without legacy directories no item can need a move.
        if (PlaylistUtil.getLegacyDirectories().isEmpty()) {
            return;
        }
        for (PlaylistItem item : getItems()) {
            if (PlaylistUtil.hasLegacyFilePaths(item)) {
                PlaylistUtil.migrateLegacyFilePaths(item);
            }
        }
    }
}
