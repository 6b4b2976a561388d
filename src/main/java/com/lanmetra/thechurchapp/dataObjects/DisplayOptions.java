package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.util.ColorUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How an app instance is displayed: whether the top and bottom bars show, and its colour palettes
 * by name ("theme" for the bars, "brand" for the brand colour, and any others the feed names).
 *
 * Filled from the setup feed's "displayOptions" object:
 * <pre>
 * {"showTopBar": true, "showBottomBar": true,
 *  "palettes": {"theme": {"primary": "#FFFFFF", "primaryAccent": "#222222", "secondaryAccent": "#8A8A8A"},
 *               "brand": {...}}}
 * </pre>
 */
public class DisplayOptions {

    /** Layout style of a table handler. */
    public enum Style {
        Grid,
        Grouped,
        Plain
    }

    /**
     * A palette stored under these names is what ensureColorPalettes and validate treat specially.
     */
    private static final String PALETTE_THEME = "theme";
    private static final String PALETTE_BRAND = "brand";

    // Used for the theme palette when the feed gives none, and for colours it gives that are not
    // colours.
    private static final String DEFAULT_PRIMARY = "#FFFFFF";
    private static final String DEFAULT_PRIMARY_ACCENT = "#222222";
    private static final String DEFAULT_SECONDARY_ACCENT = "#8A8A8A";

    private static final String KEY_SHOW_TOP_BAR = "showTopBar";
    private static final String KEY_SHOW_BOTTOM_BAR = "showBottomBar";
    private static final String KEY_PALETTES = "palettes";
    private static final String KEY_PRIMARY = "primary";
    private static final String KEY_PRIMARY_ACCENT = "primaryAccent";
    private static final String KEY_SECONDARY_ACCENT = "secondaryAccent";

    /**
     * Both bars show unless the feed turns them off.
     */
    public boolean showTopBar = true;
    public boolean showBottomBar = true;

    private final Map<String, ColorPalette> palettes = new LinkedHashMap<>();

    public DisplayOptions() {
    }

    /**
     * Applies a "displayOptions" object. Keys it does not contain keep their current values; a
     * palette it names replaces the palette of that name.
     *
     * @throws JSONException when the data is not a JSON object
     */
    public void parseJson(String data) throws JSONException {
        JSONObject json = new JSONObject(data);

        if (json.has(KEY_SHOW_TOP_BAR)) {
            // getBoolean throws JSONException for a value it cannot read as a boolean; values
            // already applied by this call stay.
            showTopBar = json.getBoolean(KEY_SHOW_TOP_BAR);
        }
        if (json.has(KEY_SHOW_BOTTOM_BAR)) {
            showBottomBar = json.getBoolean(KEY_SHOW_BOTTOM_BAR);
        }

        // A "palettes" value that is not an object is ignored, and every palette is kept.
        JSONObject palettesJson = json.optJSONObject(KEY_PALETTES);
        if (palettesJson != null) {
            Iterator<String> names = palettesJson.keys();
            while (names.hasNext()) {
                String name = names.next();
                // A name whose value is not an object is skipped and keeps any earlier palette of
                // that name.
                JSONObject paletteJson = palettesJson.optJSONObject(name);
                if (paletteJson == null) {
                    continue;
                }
                // The colours are stored unchecked; validate() replaces the ones that are not
                // colours.
                palettes.put(name, new ColorPalette(
                        optColor(paletteJson, KEY_PRIMARY),
                        optColor(paletteJson, KEY_PRIMARY_ACCENT),
                        optColor(paletteJson, KEY_SECONDARY_ACCENT)));
            }
        }
    }

    private static String optColor(JSONObject json, String key) {
        // isNull is checked first because optString would turn a JSON null into the text "null"; a
        // missing key also gives null.
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * Makes sure the "theme" and "brand" palettes exist: a missing theme gets the default colours,
     * a missing brand gets the theme's colours.
     */
    public void ensureColorPalettes() {
        if (palettes.get(PALETTE_THEME) == null) {
            palettes.put(PALETTE_THEME, new ColorPalette(DEFAULT_PRIMARY, DEFAULT_PRIMARY_ACCENT, DEFAULT_SECONDARY_ACCENT));
        }
        if (palettes.get(PALETTE_BRAND) == null) {
            // This runs after the theme check, so the theme is never null here.
            ColorPalette theme = palettes.get(PALETTE_THEME);
            // The colour strings are copied into a new palette, so later changes to one palette
            // leave the other unchanged.
            palettes.put(PALETTE_BRAND, new ColorPalette(theme.primary, theme.primaryAccent, theme.secondaryAccent));
        }
    }

    /**
     * Replaces colours that are missing or not colours: in the theme palette by the defaults, in
     * every other palette by the theme's. A missing secondary accent becomes the palette's primary
     * accent.
     */
    public void validate() {
        ColorPalette theme = palettes.get(PALETTE_THEME);
        if (theme != null) {
            // The theme is fixed first, so the fallbacks read below are valid colours.
            fill(theme, DEFAULT_PRIMARY, DEFAULT_PRIMARY_ACCENT);
        }
        // Without a theme palette, the other palettes fall back to the defaults.
        String fallbackPrimary = theme != null ? theme.primary : DEFAULT_PRIMARY;
        String fallbackAccent = theme != null ? theme.primaryAccent : DEFAULT_PRIMARY_ACCENT;
        for (ColorPalette palette : palettes.values()) {
            // An identity check, so a palette with the same colours as the theme is still filled.
            if (palette != theme) {
                fill(palette, fallbackPrimary, fallbackAccent);
            }
        }
    }

    private static void fill(ColorPalette palette, String primary, String primaryAccent) {
        if (!ColorUtil.isValidColor(palette.primary)) {
            palette.primary = primary;
        }
        if (!ColorUtil.isValidColor(palette.primaryAccent)) {
            palette.primaryAccent = primaryAccent;
        }
        if (!ColorUtil.isValidColor(palette.secondaryAccent)) {
            // This reads primaryAccent after it was fixed above. For example, a brand palette
            // {"primaryAccent": "bad"} with theme accent "#222222" ends with both accents
            // "#222222".
            palette.secondaryAccent = palette.primaryAccent;
        }
    }

    /** The palette of that name, or null. */
    public ColorPalette getPalette(String name) {
        // A null name gives null without a lookup.
        return name == null ? null : palettes.get(name);
    }
}
