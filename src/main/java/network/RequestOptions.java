package network;

import java.util.List;

/**
 * Options for one request made through InstanceRegistry.createRequest(..).execute(..).
 *
 * The cache key of a request is cacheFile when set, otherwise the URL when useCache is set, otherwise
 * the request is not cached. A successful (2xx) response body is stored under that key.
 */
public class RequestOptions {

    /** Answer from the cache, without a network call, when an entry exists (unless forceNetwork). */
    public boolean useCache;

    /** Always go to the network, even when useCache finds an entry. */
    public boolean forceNetwork;

    /** HTTP method; null means GET. */
    public String method;

    /** Request headers; they go in after the shared NetworkUtil headers and win on a name clash. */
    public List<NameValuePair> headers;

    /** When the network call fails, report the error instead of answering from the cache. */
    public boolean noCacheOnFailure;

    /** Cache key under which the response body is stored (see LocalCache.getCachedFile). */
    public String cacheFile;

    /**
     * Every flag starts false and every reference null. That means GET, only the shared headers
     * and no caching.
     */
    public RequestOptions() {
    }
}
