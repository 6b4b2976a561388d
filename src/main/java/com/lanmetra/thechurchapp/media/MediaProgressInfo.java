/*
 * Packs the playback state into a map for a JavaScript task. The one shared INSTANCE holds no data
 * of its own: every call to toReadableMap reads the playback manager and the current application
 * instance at that moment. Values that depend on a missing item or instance are null.
 */
package com.lanmetra.thechurchapp.media;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ApplicationInstance;

/**
 * The playback progress the TrackMediaProgress task receives: a snapshot of the playback manager.
 */
public final class MediaProgressInfo {
    /**
     * Shared and stateless, so every call reflects playback at the moment it is made.
     */
    public static final MediaProgressInfo INSTANCE = new MediaProgressInfo();

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private MediaProgressInfo() {
    }

    /** appKey, itemId, title, position and duration (ms), state and isPlaying. */
    public ReadableMap toReadableMap() {
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        PlaylistItem item = manager.getCurrentItem();
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        JavaOnlyMap map = new JavaOnlyMap();
        // Null when no application instance is current.
        map.putString("appKey", instance != null ? instance.getAppKey() : null);
        map.putString("itemId", item != null ? item.getIdentifier() : null);
        map.putString("title", item != null ? item.title : null);
        map.putInt("position", manager.getPlaybackPosition());
        map.putInt("duration", manager.getDuration());
        // The state is sent as its toString text.
        map.putString("state", manager.getPlaybackState().toString());
        map.putBoolean("isPlaying", manager.isPlaying());
        return map;
    }
}
