package com.lanmetra.thechurchapp.dataObjects;

import android.graphics.Color;

import com.lanmetra.util.ColorUtil;

/**
 * A named set of theme colours from the display options: the primary (background) colour, the
 * primary accent (foreground) colour and the secondary accent (inactive foreground) colour.
 *
 * The String fields hold the colours as the feed gives them ("#RRGGBB" or "#AARRGGBB"); the Int
 * getters parse them.
 */
public class ColorPalette {

    public String primary;
    public String primaryAccent;
    public String secondaryAccent;

    /**
     * The fields stay null until they are set, and the getters then give their fallbacks.
     */
    public ColorPalette() {
    }

    public ColorPalette(String primary, String primaryAccent, String secondaryAccent) {
        this.primary = primary;
        this.primaryAccent = primaryAccent;
        this.secondaryAccent = secondaryAccent;
    }

    /** The primary colour; 0 (transparent) when it is missing or not a colour. */
    public int getPrimaryColor() {
        return toColor(primary, 0);
    }

    /** The primary accent colour; 0 (transparent) when it is missing or not a colour. */
    public int getPrimaryAccentColor() {
        return toColor(primaryAccent, 0);
    }

    /** The secondary accent colour; the primary accent colour when it is missing or not a colour. */
    public int getSecondaryAccentColor() {
        // The fallback is the primary accent colour, which itself is 0 when missing.
        return toColor(secondaryAccent, getPrimaryAccentColor());
    }

    private static int toColor(String value, int fallback) {
        // Checked first because Color.parseColor throws IllegalArgumentException for text that is
        // not a colour.
        return ColorUtil.isValidColor(value) ? Color.parseColor(value) : fallback;
    }
}
