package com.lanmetra.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.cache.LocalCache;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import network.RequestCallback;
import network.RequestOptions;

/**
 * Process-wide registry: the app instance stack, the instance factory, the remote config (start URL),
 * the guest token with the setup URL template that come with it, and the HTTP requests.
 */
public class InstanceRegistry {

    private static final String TAG = "InstanceRegistry";

    public static final InstanceRegistry shared = new InstanceRegistry();
    public static final InstanceFactory factory = new InstanceFactory();
    public static final RemoteConfig config = new RemoteConfig();

    private static final String KEY_TOKEN = "token";
    private static final String KEY_SETUP_URL_TEMPLATE = "setup_url_template";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    /**
     * Idle threads are reused and new ones are made as needed, with no cap on concurrent requests.
     * Threads are named for stack traces and do not hold up exit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "InstanceRegistry-request");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final AppStackManager appStackManager = new AppStackManager();
    /**
     * volatile, since these are written and read on different threads without a lock.
     */
    private volatile String guestToken;
    private volatile String setupUrlTemplate;

    private InstanceRegistry() {
    }

    // region Instances

    /** The one stack of app instances. */
    public AppStackManager getAppStackManager() {
        return appStackManager;
    }

    /** Creates the app instances, one per app key (case-insensitive). */
    public static class InstanceFactory {

        private final Map<String, ApplicationInstance> instances = new HashMap<>();

        private InstanceFactory() {
        }

        /**
         * The instance for the app key: the one created before for that key, or a new instance of the
         * type the stack manager names (ApplicationInstance or a subclass with a (String) constructor).
         */
        public synchronized ApplicationInstance getOrCreate(String appKey) {
            // Locale.ROOT keeps the upper-casing the same on every device locale, so "abc" and
            // "ABC" share one instance; all null keys share one as well.
            String key = appKey == null ? null : appKey.toUpperCase(Locale.ROOT);
            ApplicationInstance instance = instances.get(key);
            if (instance == null) {
                // Built with the key as passed, so the instance keeps the casing of the first call
                // for that key.
                instance = create(appKey);
                instances.put(key, instance);
            }
            return instance;
        }

        private static ApplicationInstance create(String appKey) {
            Type type = shared.getAppStackManager().getInstanceType();
            // Only a Class that is a proper subclass of ApplicationInstance is built by
            // reflection; any other type gives a plain ApplicationInstance.
            if (type instanceof Class && type != ApplicationInstance.class
                    && ApplicationInstance.class.isAssignableFrom((Class<?>) type)) {
                try {
                    // getConstructor finds only public constructors; a missing or failing one is
                    // logged and the plain type is used.
                    Constructor<?> constructor = ((Class<?>) type).getConstructor(String.class);
                    return (ApplicationInstance) constructor.newInstance(appKey);
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "Cannot create a " + type + ", using ApplicationInstance: " + e);
                }
            }
            return new ApplicationInstance(appKey);
        }
    }

    // endregion

    // region Remote config and guest token

    /** The app's remote configuration. */
    public static class RemoteConfig {

        private RemoteConfig() {
        }

        /**
         * The setup (start) URL template, with "{app_key}" where the app key goes: the one that came
         * with the guest token, or the built-in config_start_url before one came.
         */
        public String getStartUrl() {
            String template = shared.getSetupUrlTemplate();
            // An empty template counts as none, so the built-in URL is used.
            if (StringUtil.isNotEmpty(template)) {
                return template;
            }
            Context context = TheChurchApp.getAppContext();
            // Null before the application context exists.
            return context == null ? null : context.getString(R.string.config_start_url);
        }
    }

    /** The setup URL template from the last guest token response; null before one arrived. */
    public String getSetupUrlTemplate() {
        return setupUrlTemplate;
    }

    /** The guest token sent as the bearer token of setup and session calls; null when there is none. */
    public String getGuestToken() {
        return guestToken;
    }

    public void setGuestToken(String guestToken) {
        this.guestToken = guestToken;
    }

    /**
     * Fetches a new guest token, and the setup URL template that comes with it, from the
     * config_guest_token_url, whose answer is {"token": "...", "setup_url_template": "..."}. The
     * callback runs on the main thread when the request is over, whether it succeeded or not.
     */
    public void refreshGuestToken(Context context, final ActionCallback callback) {
        Context ctx = context != null ? context : TheChurchApp.getAppContext();
        String url = ctx.getString(R.string.config_guest_token_url);
        Log.d(TAG, "Refreshing guest token: " + url);

        RequestOptions options = new RequestOptions();
        // forceNetwork skips the stored copy before the request; noCacheOnFailure keeps a stored
        // answer from standing in after a failure.
        options.forceNetwork = true;
        options.noCacheOnFailure = true;
        createRequest(new RequestCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map headers, boolean fromCache, boolean stale) {
                // An error status or an empty answer keeps the previous token and template.
                if (NetworkUtil.isErrorCode(statusCode) || data == null) {
                    Log.w(TAG, "Guest token request failed with status " + statusCode);
                } else {
                    try {
                        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                        // Each key is updated only when present and not JSON null; a missing key
                        // keeps the previous value.
                        if (!json.isNull(KEY_TOKEN)) {
                            setGuestToken(json.optString(KEY_TOKEN, null));
                        }
                        if (!json.isNull(KEY_SETUP_URL_TEMPLATE)) {
                            setupUrlTemplate = json.optString(KEY_SETUP_URL_TEMPLATE, null);
                        }
                    } catch (Exception e) {
                        // A malformed body is logged and the previous values are kept; the
                        // callback still runs.
                        Log.w(TAG, "Invalid guest token response: " + e);
                    }
                }
                // Both the response path and the error path end here.
                done();
            }

            @Override
            public void onError(Exception error) {
                Log.w(TAG, "Guest token request failed: " + error);
                done();
            }

            private void done() {
                if (callback != null) {
                    callback.execute();
                }
            }
        }).execute(url, null, options);
    }

    // endregion

    // region Requests

    /** A request whose result goes to the callback. */
    public static Request createRequest(RequestCallback callback) {
        return new Request(callback);
    }

    /**
     * One HTTP request. execute() returns at once; the request runs on a background thread and its
     * result reaches the callback on the main thread.
     */
    public static final class Request {

        private final RequestCallback callback;
        /**
         * Bound to the main looper, so results reach the callback on the main thread whichever
         * thread calls execute.
         */
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        private Request(RequestCallback callback) {
            this.callback = callback;
        }

        /**
         * Runs the request.
         *
         * @param url     the URL
         * @param body    the request body (a String, sent as UTF-8, or a byte[]), or null
         * @param options method, headers and caching (see RequestOptions); null for a plain GET
         */
        public void execute(final String url, final Object body, RequestOptions options) {
            // Null options act as a plain GET.
            final RequestOptions opts = options != null ? options : new RequestOptions();
            // Headers are gathered here, on the caller's thread, because the shared session headers
            // read the instance stack.
            final Map headers = NetworkUtil.buildHeaders(opts);
            // An explicit cacheFile wins; otherwise the URL is the key when useCache is set;
            // otherwise nothing is cached.
            final String cacheKey = opts.cacheFile != null ? opts.cacheFile : (opts.useCache ? url : null);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    perform(url, body, opts, headers, cacheKey);
                }
            });
        }

        private void perform(String url, Object body, RequestOptions opts, Map headers, String cacheKey) {
            // A stored copy is delivered as a 200 with fromCache true and no network call. With a
            // cacheFile but without useCache, nothing is read here, yet successful responses are
            // still stored below.
            if (opts.useCache && !opts.forceNetwork && cacheKey != null) {
                byte[] cached = LocalCache.getCachedFile(cacheKey);
                if (cached != null) {
                    deliverResponse(cached, HttpURLConnection.HTTP_OK, emptyHeaders(), true, false);
                    return;
                }
            }

            HttpURLConnection connection = null;
            try {
                // A null URL becomes an IOException, so it takes the same fallback and error path
                // as a network failure.
                if (url == null) {
                    throw new IOException("No URL");
                }
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(READ_TIMEOUT_MS);
                // Upper-cased so a method given as "post" still matches the POST and PUT checks
                // below.
                String method = opts.method != null ? opts.method.toUpperCase(Locale.ROOT) : "GET";
                connection.setRequestMethod(method);
                if (headers != null) {
                    for (Object entry : headers.entrySet()) {
                        Map.Entry header = (Map.Entry) entry;
                        // Entries with a null name or value are skipped; setRequestProperty throws
                        // on a null name.
                        if (header.getKey() != null && header.getValue() != null) {
                            connection.setRequestProperty(header.getKey().toString(), header.getValue().toString());
                        }
                    }
                }
                byte[] bodyBytes = toBytes(body);
                if (bodyBytes != null || "POST".equals(method) || "PUT".equals(method)) {
                    // A POST or PUT without a body is sent with an empty one (Content-Length: 0).
                    byte[] bytes = bodyBytes != null ? bodyBytes : new byte[0];
                    connection.setDoOutput(true);
                    // Sends Content-Length up front and streams the body without buffering it;
                    // exactly bytes.length bytes must be written.
                    connection.setFixedLengthStreamingMode(bytes.length);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                }

                int status = connection.getResponseCode();
                Map<String, List<String>> responseHeaders = copyHeaders(connection.getHeaderFields());
                // For statuses of 400 and up the body is in the error stream, which may be null;
                // then data is null.
                InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                byte[] data = in == null ? null : readAll(in);

                // The stored copy, or null when there is none or no key, goes to onNotModified
                // with the fresh headers.
                if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    deliverNotModified(cacheKey != null ? LocalCache.getCachedFile(cacheKey) : null, responseHeaders);
                    return;
                }
                // Only 2xx responses with a body are stored; error bodies are passed on but never
                // stored.
                if (status >= 200 && status < 300 && data != null && cacheKey != null) {
                    LocalCache.storeFile(cacheKey, data);
                }
                // Statuses outside 2xx also arrive here through onResponse, not onError; callers
                // check the status.
                deliverResponse(data, status, responseHeaders, false, false);
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "Request failed: " + url + ": " + e);
                // A failure is answered from the stored copy as a 200 marked fromCache and stale,
                // unless noCacheOnFailure is set or there is no key.
                byte[] cached = (cacheKey != null && !opts.noCacheOnFailure) ? LocalCache.getCachedFile(cacheKey) : null;
                if (cached != null) {
                    deliverResponse(cached, HttpURLConnection.HTTP_OK, emptyHeaders(), true, true);
                } else {
                    deliverError(e);
                }
            } finally {
                if (connection != null) {
                    // Runs on every path, after the body has been read.
                    connection.disconnect();
                }
            }
        }

        private static byte[] toBytes(Object body) {
            if (body == null) {
                return null;
            }
            if (body instanceof byte[]) {
                return (byte[]) body;
            }
            // Anything other than byte[] is sent as its toString() in UTF-8.
            return body.toString().getBytes(StandardCharsets.UTF_8);
        }

        private static byte[] readAll(InputStream in) throws IOException {
            // The stream is closed even when reading fails.
            try (InputStream input = in) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }

        // The status line comes with a null name; it is left out.
        private static Map<String, List<String>> copyHeaders(Map<String, List<String>> fields) {
            // Keeps the order in which the server sent the headers.
            Map<String, List<String>> headers = new LinkedHashMap<>();
            if (fields != null) {
                for (Map.Entry<String, List<String>> field : fields.entrySet()) {
                    if (field.getKey() != null) {
                        headers.put(field.getKey(), field.getValue());
                    }
                }
            }
            return headers;
        }

        private static Map<String, List<String>> emptyHeaders() {
            // Immutable, so callbacks cannot add to the headers of a stored response.
            return Collections.emptyMap();
        }

        private void deliverResponse(final byte[] data, final int status, final Map<String, List<String>> headers,
                                     final boolean fromCache, final boolean stale) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResponse(data, status, headers, fromCache, stale);
                }
            });
        }

        private void deliverNotModified(final byte[] data, final Map<String, List<String>> headers) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onNotModified(data, headers);
                }
            });
        }

        private void deliverError(final Exception error) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    // endregion
}
