package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The page header shown above a handler's content: its title and how it is drawn. Filled from the
 * handler's feed ("header") or by NavigationHandler.setTitle.
 */
public class Header {

    public enum HeaderStyle {
        @SerializedName("none")
        NONE,
        @SerializedName("title")
        TITLE,
        @SerializedName("image")
        IMAGE
    }

    @Expose
    public String title;

    @Expose
    public HeaderStyle style;

    public Header() {
    }

    /** The header's style; NONE when the feed gave none (or one this build does not know). */
    public HeaderStyle getStyle() {
        // Gson reads a style with no matching @SerializedName value as null, so an unknown style
        // counts as NONE.
        return style != null ? style : HeaderStyle.NONE;
    }

    /** Drops the header's content when its handler is destroyed. */
    public void destroy() {
        // After this, getStyle() gives NONE.
        title = null;
        style = null;
    }
}
