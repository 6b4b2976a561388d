package com.lanmetra.thechurchapp.handlers.table;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;

import java.net.URL;

/**
 * One row of a table feed: {"name": "...", "sapId": "...", "images": {...}, "action": {...}},
 * where "action" is the handler the row opens.
 */
public class TableRow {
    @Expose
    private String name;

    /**
     * Public, unlike the other fields; read from the feed's "sapId".
     */
    @Expose
    public String sapId;

    @Expose
    private ImageSet images;

    /**
     * Read from the JSON key "action". getHandler gives null for a row without one.
     */
    @Expose
    @SerializedName("action")
    private ActionHandler handler;

    public String getName() {
        return name;
    }

    public ActionHandler getHandler() {
        return handler;
    }

    /** The cache key of the row image best fitting the size: its url, or null without images. */
    public String getOptimalKey(int width, int height, String style) {
        if (images == null) {
            return null;
        }
        URL url = images.getOptimalUrl(width, height, style);
        // Also null when the image set has no url for this size and style.
        return url != null ? url.toString() : null;
    }
}
