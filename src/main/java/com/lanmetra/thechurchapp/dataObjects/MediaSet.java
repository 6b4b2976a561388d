package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.PreferenceDelegate;

import java.net.URL;
import java.util.ArrayList;

/**
 * The media of one playlist item: the same content in one or more formats. Gson reads and writes
 * it as a JSON array of MediaItem objects.
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem> {

    public enum MediaFormat {
        AUDIO,
        VIDEO,
        /** An HLS stream (video). */
        M3U8
    }

    /** Set by the playback manager while the set is in its playlist; not saved. */
    public PreferenceDelegate preferenceDelegate;

    /**
     * The first audio item, or in video mode the first video item. Where the delegate says the
     * set is not preferred for playback on this device (it is cast), a progressive video item is
     * taken before an HLS one. Null when there is none.
     */
    public MediaItem getItem(boolean video) {
        // Without a delegate the set counts as preferred, so the first matching item is taken.
        boolean local = preferenceDelegate == null || preferenceDelegate.isPreferred(this);
        MediaItem found = null;
        for (MediaItem item : this) {
            // Null items and items without a format are skipped. Every format other than AUDIO
            // counts as video, M3U8 included.
            if (item != null && item.format != null && (item.format != MediaFormat.AUDIO) == video) {
                if (local || item.format != MediaFormat.M3U8) {
                    return item;
                }
                // The first HLS item is kept in case no progressive video follows. For example,
                // [M3U8, VIDEO] gives VIDEO when the set is not preferred, and [M3U8] gives M3U8.
                found = found != null ? found : item;
            }
        }
        return found;
    }

    /**
     * One playable form of the content, with its artwork and its download information.
     */
    public static class MediaItem {
        /** Length in seconds. */
        @Expose
        public double duration;

        @Expose
        public ImageSet images;

        /** Local path of the downloaded artwork, if any. */
        @Expose
        public String imageDownloadPath;

        @Expose
        public URL url;

        @Expose
        public MediaFormat format;

        @Expose
        public boolean downloadable;

        @Expose
        public String sapId;

        public boolean isDownloadable() {
            // A downloadable flag without a url does not count.
            return downloadable && url != null;
        }
    }
}
