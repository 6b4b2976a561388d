package com.lanmetra.util;

import android.graphics.Color;

public final class ColorUtil {

    private ColorUtil() {
    }

    /** True when the string is a colour Color.parseColor accepts ("#RRGGBB", "#AARRGGBB" or a colour name). */
    public static boolean isValidColor(String color) {
        if (color == null) {
            return false;
        }
        try {
            Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return false;
        }
    }
}
