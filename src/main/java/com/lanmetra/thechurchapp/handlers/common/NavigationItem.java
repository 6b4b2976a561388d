package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;

/**
 * One tab or menu entry: a title, its images and the handler it opens. In JSON:
 * {"title": "...", "images": {...}, "action": {"handler": "list", "url": "..."}}.
 */
public class NavigationItem {
    @Expose
    public String title;

    @Expose
    public ImageSet images;

    /**
     * The JSON key is "action", not the field name, so renaming the field keeps saved data
     * readable.
     */
    @Expose
    @SerializedName("action")
    public NavigationHandler navigationHandler;

    public NavigationItem() {
    }
}
