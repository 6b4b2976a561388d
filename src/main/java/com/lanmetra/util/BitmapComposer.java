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
        Bitmap result = background.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(icon, null, dst, paint);

        return result;
    }
}
