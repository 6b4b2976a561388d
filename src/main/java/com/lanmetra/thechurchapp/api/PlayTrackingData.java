package com.lanmetra.thechurchapp.api;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Play analytics kept with a playlist item: which media is tracked and how far it was played.
 * It is stored with the item, so the tracking carries on after a restart.
 */
public class PlayTrackingData {
    private static final String TAG = "PlayTrackingData";

    /** The id of the tracked media. */
    @Expose
    public String sapId;

    /** The last play position that was tracked, in milliseconds. */
    @Expose
    public int lastTrackedPosition;

    private PlayTrackingData() {
    }

    /** Tracking for the item's media, identified by its id. */
    public PlayTrackingData(PlaylistItem item) {
        // The id comes from the playlist item, so every event of this item carries it as sap_id.
        sapId = item.getIdentifier();
    }

    /** Reports how far the media has been played. */
    public void trackPlayPosition(int positionMs) {
        // Stored before logging, so the position is saved with the item even if the event is not
        // sent.
        lastTrackedPosition = positionMs;
        log("media_progress", positionMs);
    }

    /** Reports a player event ("play" or "pause") at the position. */
    public void trackEvent(String event, long positionMs) {
        // The event name is prefixed, so "play" is logged as "media_play".
        log("media_" + event, positionMs);
    }

    private void log(String name, long positionMs) {
        Map<String, Object> params = new HashMap<>();
        params.put("sap_id", sapId);
        params.put("position_ms", positionMs);
        AnalyticsTracker.shared.logEvent(name, params);
    }

    /**
     * Reads tracking data saved as JSON. Tracking data that cannot be read is dropped (null), so
     * the item it belongs to is kept.
     */
    public static PlayTrackingData fromJson(String json) {
        try {
            // Only @Expose fields are read. Null text gives null, the same as data that cannot be
            // read.
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, PlayTrackingData.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "Error: " + e);
            return null;
        }
    }
}
