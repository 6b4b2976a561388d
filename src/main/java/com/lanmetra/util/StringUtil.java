package com.lanmetra.util;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Null-safe string, collection and JSON helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && s.length() > 0;
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return c != null && !c.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return m != null && !m.isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Same as isNotEmpty(String). */
    public static boolean isNonEmpty(String s) {
        return isNotEmpty(s);
    }

    /** True when the string has at least one character that is not whitespace. */
    public static boolean hasText(String s) {
        // Whitespace-only strings count as empty: trim drops characters up to U+0020, so "  \n"
        // gives false.
        return s != null && s.trim().length() > 0;
    }

    /** Same as hasText. */
    public static boolean isNotBlank(String s) {
        return hasText(s);
    }

    /** True for a list with at least one element; false for null. */
    public static boolean hasItems(List<?> list) {
        return list != null && !list.isEmpty();
    }

    /** Same as isXml: data saved in the legacy XML form rather than JSON. */
    public static boolean isLegacyXml(String data) {
        return isXml(data);
    }

    /** True when the data is XML (its first non-blank character is '<'), as opposed to JSON. */
    public static boolean isXml(String data) {
        // Leading whitespace is skipped, so "  <feed>" is XML. Null is not.
        return data != null && data.trim().startsWith("<");
    }

    /** The string as a Uri, or null (logged under tag) when it is empty. */
    public static Uri parseUri(String tag, String url) {
        if (!hasText(url)) {
            Log.w(tag, "Cannot parse an empty uri");
            return null;
        }
        try {
            // Uri.parse does not validate, so almost any text yields a Uri. The catch only covers
            // unexpected failures.
            return Uri.parse(url.trim());
        } catch (Exception e) {
            Log.w(tag, "Cannot parse uri " + url + ": " + e);
            return null;
        }
    }

    /** The member's value as a string (JSON text for objects and arrays), or null when absent or null. */
    public static String getJsonString(JsonObject json, String key) {
        if (json == null || key == null) {
            return null;
        }
        JsonElement element = json.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Primitives give their plain value: the JSON string "a" yields a without quotes, and 5
        // yields "5".
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /** The member's value as a string, or null when the object is null or the value absent or null. */
    public static String getJsonString(JSONObject json, String key) {
        // isNull is also true for a missing key, so both an absent member and a JSON null give
        // null.
        if (json == null || key == null || json.isNull(key)) {
            return null;
        }
        // Values that are not strings come back as text; for example 5 gives "5".
        return json.optString(key, null);
    }

    /**
     * The string as a URL.
     *
     * @throws MalformedURLException (logged under tag) when it is empty or not a URL
     */
    public static URL toValidUrl(String tag, String url) throws MalformedURLException {
        if (!hasText(url)) {
            Log.w(tag, "Empty url");
            throw new MalformedURLException("Empty url");
        }
        try {
            // The trimmed text is parsed. A missing or unknown protocol throws
            // MalformedURLException.
            return new URL(url.trim());
        } catch (MalformedURLException e) {
            Log.w(tag, "Invalid url " + url + ": " + e.getMessage());
            throw e;
        }
    }

    /**
     * The string as a file path: a "file:" URI becomes its path. Null (logged under tag) when it is
     * empty or not an absolute path.
     */
    public static String toValidPath(String tag, String path) {
        if (!hasText(path)) {
            // Empty input gives null without logging.
            return null;
        }
        String result = path.trim();
        if (result.startsWith("file:")) {
            result = Uri.parse(result).getPath();
        }
        // Relative paths are rejected, so "docs/a.txt" gives null.
        if (result == null || !new File(result).isAbsolute()) {
            Log.w(tag, "Invalid path " + path);
            return null;
        }
        return result;
    }
}
