package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;

/**
 * Draws bitmaps on top of each other into new bitmaps.
 */
public class BitmapComposer {

    /**
     * A copy of the background with the icon drawn into dst, its pixels painted in tintColor
     * (the icon's alpha is kept). The background is left unchanged, so it can be reused.
     */
    public static Bitmap composeIcon(Bitmap background, Bitmap icon, Rect dst, int tintColor) {
        // The copy is mutable so the canvas can draw into it, whatever the background's own
        // mutability.
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // SRC_IN keeps the icon's alpha and replaces every colour with tintColor, so the glyph
        // comes out as one flat colour.
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        // The null source rect draws the whole icon scaled into dst; the filter flag smooths that
        // scaling.
        canvas.drawBitmap(icon, null, dst, paint);

        return result;
    }

    /** Artwork for the lock screen, the notification and the media session. */
    public static class Composer {
        private static final int MAX_SIZE = 512;

        /** The bitmap scaled down so that its larger side is at most 512 pixels. */
        public static Bitmap compose(Bitmap bitmap) {
            int larger = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (larger <= MAX_SIZE) {
                // Small enough bitmaps are returned as the same object, not a copy.
                return bitmap;
            }
            // Example: 2048x1024 gives scale 0.25 and 512x256; 4000x1 gives 512x1, since Math.max
            // keeps each side at least 1 pixel.
            float scale = MAX_SIZE / (float) larger;
            return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
    }
}
