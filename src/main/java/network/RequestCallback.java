package network;

import java.util.Map;

/**
 * Result of a request made through InstanceRegistry.createRequest(..).execute(..). Every method is
 * called on the main thread, exactly once per request.
 */
public interface RequestCallback {

    /**
     * The request was answered, by the network or from the cache.
     *
     * @param data       response body (the error body for an HTTP error status), or null
     * @param statusCode HTTP status; 200 for an answer from the cache
     * @param headers    response headers (name to values), empty for an answer from the cache
     * @param fromCache  true when the body comes from the cache
     * @param stale      true when the network call failed and the cached body is given instead
     */
    void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale);

    /** The request failed with no usable answer. */
    void onError(Exception error);

    /**
     * The server answered 304 Not Modified; data is the cached body for the request's cache key, or
     * null when there is none.
     */
    default void onNotModified(byte[] data, Map headers) {
    }
}
