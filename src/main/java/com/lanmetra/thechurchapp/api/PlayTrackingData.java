package com.lanmetra.thechurchapp.api;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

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

    /**
     * Reads tracking data saved as JSON. Tracking data that cannot be read is dropped (null), so
     * the item it belongs to is kept.
     */
    public static PlayTrackingData fromJson(String json) {
        try {
            return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(json, PlayTrackingData.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "Error: " + e);
            return null;
        }
    }
}
