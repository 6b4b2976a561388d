package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.net.URL;
import java.util.ArrayList;

/**
 * The media of one playlist item: the same content in one or more formats. Gson reads and writes
 * it as a JSON array of MediaItem objects.
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem> {

    public enum MediaFormat {
        AUDIO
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
    }
}
