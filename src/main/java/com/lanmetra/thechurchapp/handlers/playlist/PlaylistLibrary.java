package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.ArrayList;

/**
 * The items the app knows outside a playlist, downloads above all. They are kept as playlist JSON
 * (PlaylistUtil) in the app preferences and read on first use.
 */
public class PlaylistLibrary {
    private static final String PREF_KEY = "PlaylistLibrary";

    private static ArrayList<PlaylistItem> items;

    private static synchronized ArrayList<PlaylistItem> getItems() {
        if (items == null) {
            String json = TheChurchApp.getPreferences().getString(PREF_KEY, null);
            ArrayList<PlaylistItem> saved = json != null ? PlaylistUtil.playlistFromJson(json) : null;
            items = saved != null ? saved : new ArrayList<PlaylistItem>();
        }
        return items;
    }

    public static synchronized void saveState() {
        TheChurchApp.getPreferences().edit().putString(PREF_KEY, PlaylistUtil.playlistToJson(getItems())).apply();
    }

    /**
     * Moves the files of every item still in a legacy external-storage directory into the media
     * directory. migrateLegacyFilePaths saves the library after each move that succeeded, so a
     * failed move keeps the old path and is tried again on the next start.
     */
    public static synchronized void checkAndMigrateMediaDownloads(Context context) {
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
