package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.annotations.Expose;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * One image in several sizes and styles. A width of 0 means the size is not known.
 */
public class ImageSet {

    private static class ImageItem {
        @Expose
        URL url;

        /**
         * An unknown width (0) fits only a request whose larger side is 0 or less; otherwise the
         * image is chosen only as the widest.
         */
        @Expose
        int width;

        @Expose
        String style;
    }

    @Expose
    private List<ImageItem> items = new ArrayList<>();

    public ImageSet() {
    }

    public void addItem(URL url, int width, String style) {
        ImageItem item = new ImageItem();
        item.url = url;
        item.width = width;
        item.style = style;
        items.add(item);
    }

    /**
     * Images of the requested style are preferred; when there is none, every image is a
     * candidate. Of those, the smallest one at least as wide as the larger requested side is
     * chosen, or else the widest one. For example, with widths 64, 128 and 512, a 96x96 request
     * gives the 128 image and a 1024x1024 request the 512 image. Null when the set is empty.
     */
    public URL getOptimalUrl(int width, int height, String style) {
        List<ImageItem> candidates = new ArrayList<>();
        if (style != null) {
            for (ImageItem item : items) {
                if (style.equals(item.style)) {
                    candidates.add(item);
                }
            }
        }
        if (candidates.isEmpty()) {
            // Every image becomes a candidate, so a missing or unknown style still gives a result.
            candidates = items;
        }

        // The larger side counts, so a 200x100 request needs an image at least 200 wide.
        int target = Math.max(width, height);
        ImageItem fitting = null;
        ImageItem widest = null;
        for (ImageItem item : candidates) {
            // Strict comparisons keep the first of equally wide images, both here and for the
            // widest.
            if (item.width >= target && (fitting == null || item.width < fitting.width)) {
                fitting = item;
            }
            if (widest == null || item.width > widest.width) {
                widest = item;
            }
        }

        ImageItem best = fitting != null ? fitting : widest;
        // Null only when there are no images at all.
        return best != null ? best.url : null;
    }
}
