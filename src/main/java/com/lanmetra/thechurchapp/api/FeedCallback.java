package com.lanmetra.thechurchapp.api;

import java.util.List;
import java.util.Map;

/**
 * Result of a FeedApi feed load. Called on the main thread.
 */
public interface FeedCallback {

    /**
     * @param data       the feed, or null when the response had no body
     * @param statusCode HTTP status (-1 for a feed read straight from the cache)
     * @param headers    response headers, may be null
     * @param fromCache  true when the feed came from the cache
     */
    void FeedLoaded(String data, int statusCode, Map<String, List<String>> headers, boolean fromCache);

    /**
     * Called instead of FeedLoaded when the feed cannot be loaded; an ActionHandler then marks its
     * data as failed.
     */
    void FeedLoadError(Exception error);

    /** The server answered 304; data is the cached feed, or null. */
    void FeedNotModified(String data, Map<String, List<String>> headers);
}
