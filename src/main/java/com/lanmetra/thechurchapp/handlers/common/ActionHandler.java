package com.lanmetra.thechurchapp.handlers.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Parcel;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonIOException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonWriter;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.auth.AuthSession;
import com.lanmetra.util.NetworkUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Base of every object described by JSON: a handler name ("handler"), a feed uri ("url") and the
 * {@code @Expose} fields of the concrete class. loadData() fetches the feed (or the cached feed
 * under a cache key) through FeedApi, fills this object's {@code @Expose} fields from it and then
 * calls onParseCompleted(). The handler also reloads its data when an auth broadcast says the
 * user signed in or out.
 */
public class ActionHandler {
    private static final String TAG = "ActionHandler";

    /**
     * Local broadcast (LocalBroadcastManager) that an auth session changed. Its extra
     * {@link #EXTRA_AUTH_EVENT} holds the name of an {@link AuthSession.AuthEvent}.
     */
    public static final String ACTION_AUTH_EVENT = "AuthEvent";
    public static final String EXTRA_AUTH_EVENT = "authEvent";

    static final String KEY_HANDLER = "handler";
    static final String KEY_URL = "url";

    protected String handlerName;
    protected Uri feedUri;
    protected String feedCacheKey;
    /**
     * NONE until loadData(); DOWNLOADING makes another loadData() return false; then LOADED,
     * FAILED or INVALIDATED.
     */
    protected DataState dataState = DataState.NONE;

    /** False for deep-link actions that must open on top of the current screen. */
    @Expose
    protected boolean popToMainTabsBeforeDeepLink = true;

    /** What a silent push asks of this action, such as "refresh"; it extends the push's collapse key. */
    @Expose
    public String command;

    /**
     * Set only by a successful parse or by a parcel that held parsed data. It decides whether a
     * 304 parses the body it gets.
     */
    private boolean hasParsedData = false;
    /**
     * Registered on the first load that starts, and removed by destroy().
     */
    private BroadcastReceiver authReceiver;

    public ActionHandler() {
    }

    // region Creation and JSON

    /**
     * Creates the handler a JSON object describes, or the first one an array describes. Null for
     * null text or when no handler matches.
     */
    public static ActionHandler CreateHandler(String json) {
        if (json == null) {
            return null;
        }
        // Malformed text throws JsonSyntaxException from JsonParser; it is not caught here.
        return fromJsonElement(JsonParser.parseString(json));
    }

    static ActionHandler fromJsonElement(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            // Depth first: nested arrays are searched too, and the first element that yields a
            // handler wins.
            for (JsonElement element : json.getAsJsonArray()) {
                ActionHandler handler = fromJsonElement(element);
                if (handler != null) {
                    return handler;
                }
            }
            return null;
        }
        // A bare string, number or boolean gives no handler.
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        NavigationHandler handler = NavigationHandler.CreateHandler(object);
        if (handler != null) {
            // The new handler is filled from the same object its name was read from.
            handler.parseJson(object);
        }
        return handler;
    }

    /**
     * A Gson builder that fills this very object when asked for an instance of its class, and
     * reads only {@code @Expose} fields.
     */
    public GsonBuilder createGsonBuilder() {
        final ActionHandler self = this;
        return new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapter(getClass(), new InstanceCreator<ActionHandler>() {
                    @Override
                    public ActionHandler createInstance(Type type) {
                        return self;
                    }
                })
                .registerTypeAdapterFactory(HandlerTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(ModelTypeAdapters.FACTORY)
                .registerTypeAdapterFactory(NestedTypeAdapters.FACTORY);
    }

    /** The plain field adapter for this class, past the polymorphic handler adapter. */
    @SuppressWarnings("unchecked")
    private TypeAdapter<Object> selfAdapter(Gson gson) {
        TypeToken<?> type = TypeToken.get(getClass());
        // Skipping HandlerTypeAdapters.FACTORY gives the adapter that comes after it, so this
        // object's own fields are read and written.
        return (TypeAdapter<Object>) gson.getDelegateAdapter(HandlerTypeAdapters.FACTORY, type);
    }

    /** Fills this object's {@code @Expose} fields from the JSON. */
    protected void parseJson(JsonElement json) {
        // The result is not needed, because the InstanceCreator makes Gson write into this object.
        selfAdapter(createGsonBuilder().create()).fromJsonTree(json);
    }

    /** Parses JSON into this object; errors are logged and give false. */
    public boolean safeParseJson(String json) {
        try {
            // Any exception, malformed or null text included, gives false. Fields already set
            // before the error keep their new values.
            parseJson(JsonParser.parseString(json));
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Could not parse JSON into " + getClass().getSimpleName() + ": " + e);
            return false;
        }
    }

    JsonObject toJsonTree() {
        StringWriter text = new StringWriter();
        JsonWriter writer = new JsonWriter(text);
        // Null fields are left out, so parsing the result back never overwrites a value with null.
        writer.setSerializeNulls(false);
        try {
            selfAdapter(createGsonBuilder().create()).write(writer, this);
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
        JsonElement tree = JsonParser.parseString(text.toString());
        // A result that is not an object is replaced by an empty one, so handler and url can still
        // be added.
        JsonObject json = tree.isJsonObject() ? tree.getAsJsonObject() : new JsonObject();
        // Added after the fields, so they replace any @Expose field written under the same key.
        if (handlerName != null) {
            json.addProperty(KEY_HANDLER, handlerName);
        }
        if (feedUri != null) {
            json.addProperty(KEY_URL, feedUri.toString());
        }
        return json;
    }

    /** The JSON that CreateHandler turns back into an equal handler. */
    public String toJson() {
        return toJsonTree().toString();
    }

    // endregion

    // region Properties

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    public Uri getFeedUri() {
        return feedUri;
    }

    public void setFeedUri(Uri feedUri) {
        this.feedUri = feedUri;
    }

    public boolean shouldPopToMainTabsBeforeDeepLink() {
        return popToMainTabsBeforeDeepLink;
    }

    // endregion

    // region Loading

    public boolean loadData() {
        // Uses the handler's own cache key, which may be null.
        return loadData(feedCacheKey);
    }

    /**
     * Starts fetching the feed at feedUri (cached under cacheKey), or, without a feed uri, the feed
     * cached under cacheKey. False when a download is already running or there is nothing to load.
     */
    public boolean loadData(String cacheKey) {
        // A running load is not restarted; its callback still arrives.
        if (dataState == DataState.DOWNLOADING) {
            return false;
        }
        // With nothing to fetch or read, the state and the receiver stay untouched.
        if (feedUri == null && cacheKey == null) {
            return false;
        }
        // Registered before the request. The receiver reloads only LOADED data, so it does nothing
        // while the download runs.
        registerAuthReceiver();
        // Set before the request, so another loadData() in the meantime returns false.
        dataState = DataState.DOWNLOADING;
        FeedCallback callback = new FeedAdapter();
        if (feedUri != null) {
            FeedApi.getInstance().loadFeed(feedUri.toString(), cacheKey, callback);
        } else {
            FeedApi.getInstance().loadCachedFeed(cacheKey, cacheKey, callback);
        }
        return true;
    }

    /** Turns feed text into this object's data. */
    protected void parseData(String data) throws Exception {
        // Subclasses may override this. Any exception thrown here is reported through
        // loadDataFailed.
        parseJson(JsonParser.parseString(data));
    }

    private void parseFeed(String data) {
        try {
            parseData(data);
        } catch (Exception e) {
            // onParseCompleted is skipped, so hasParsedData and the state stay as they were until
            // loadDataFailed sets FAILED.
            loadDataFailed(new LoadError(e));
            return;
        }
        onParseCompleted();
    }

    protected void onParseCompleted() {
        // Overrides should call this; otherwise dataState stays DOWNLOADING and every later
        // loadData() returns false.
        hasParsedData = true;
        dataState = DataState.LOADED;
    }

    public void loadDataFailed(LoadError loadError) {
        // FAILED lets the next loadData() run. Data parsed earlier and hasParsedData are kept.
        dataState = DataState.FAILED;
        Log.w(TAG, "Loading " + handlerName + " (" + feedUri + ") failed: " + loadError);
    }

    /**
     * The server says the feed did not change. Data already parsed stays; a handler without data
     * parses the cached body it gets here.
     */
    public void FeedNotModified(String responseBody, Map<String, String> headers) {
        // With no parsed data and no body, the handler still becomes LOADED, with nothing parsed.
        if (!hasParsedData && responseBody != null) {
            parseFeed(responseBody);
            return;
        }
        dataState = DataState.LOADED;
    }

    public void clearData() {
        // Parsed fields are kept; only the flags are reset, so the next 304 parses its body again.
        hasParsedData = false;
        // NONE also lets loadData() start another request while an earlier one is still running.
        dataState = DataState.NONE;
    }

    public void destroy() {
        // Unregistering needs the application context; without it, the reference is still dropped.
        if (authReceiver != null) {
            Context context = TheChurchApp.getAppContext();
            if (context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(authReceiver);
            }
            authReceiver = null;
        }
    }

    /**
     * Keeps the first value of each header, and a header with no values maps to null. For example,
     * {"ETag": ["a", "b"]} gives {"ETag": "a"}. Null headers give null.
     */
    private static Map<String, String> firstValues(Map<String, List<String>> headers) {
        if (headers == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            List<String> values = entry.getValue();
            result.put(entry.getKey(), values == null || values.isEmpty() ? null : values.get(0));
        }
        return result;
    }

    /** Passes FeedApi's results to this handler. */
    private class FeedAdapter implements FeedCallback {
        @Override
        public void FeedLoaded(String data, int statusCode, Map<String, List<String>> headers, boolean fromCache) {
            // An error status fails the load even when a body came with it.
            if (NetworkUtil.isErrorCode(statusCode)) {
                loadDataFailed(new LoadError(new Exception(String.format(Locale.US, "Http status %d", statusCode))));
            } else if (data == null) {
                // A success status without a body is also a failure.
                loadDataFailed(new LoadError(new Exception("Feed empty")));
            } else {
                parseFeed(data);
            }
        }

        @Override
        public void FeedLoadError(Exception error) {
            loadDataFailed(new LoadError(error));
        }

        @Override
        public void FeedNotModified(String data, Map<String, List<String>> headers) {
            // Goes through the handler's own method, so overrides in subclasses receive the 304.
            ActionHandler.this.FeedNotModified(data, firstValues(headers));
        }
    }

    // endregion

    // region Auth events

    private void registerAuthReceiver() {
        // One receiver per handler, however often loadData runs.
        if (authReceiver != null) {
            return;
        }
        Context context = TheChurchApp.getAppContext();
        // Without an application context the handler does not hear auth changes; the next
        // loadData() tries again.
        if (context == null) {
            return;
        }
        authReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onReceiveAuthEvent(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(authReceiver, new IntentFilter(ACTION_AUTH_EVENT));
    }

    /**
     * Reads the event of an auth broadcast (NONE when it names none). A sign-in or sign-out
     * invalidates loaded data and fetches it again, keeping the old data on screen meanwhile.
     */
    protected AuthSession.AuthEvent onReceiveAuthEvent(Intent intent) {
        AuthSession.AuthEvent event = AuthSession.AuthEvent.NONE;
        // A missing intent or extra gives NONE.
        String name = intent != null ? intent.getStringExtra(EXTRA_AUTH_EVENT) : null;
        if (name != null) {
            try {
                // valueOf is case-sensitive, so "logged_in" is unknown and gives NONE.
                event = AuthSession.AuthEvent.valueOf(name);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown auth event " + name);
            }
        }
        // Only LOADED data is reloaded; a running, failed or never-started load is left alone.
        // LOADING and FAILED events are only returned to subclasses.
        if ((event == AuthSession.AuthEvent.LOGGED_IN || event == AuthSession.AuthEvent.LOGGED_OUT)
                && dataState == DataState.LOADED) {
            // Stays INVALIDATED if loadData() finds nothing to load.
            dataState = DataState.INVALIDATED;
            loadData();
        }
        return event;
    }

    // endregion

    // region Parcel

    public int describeContents() {
        return 0;
    }

    /**
     * Writes handlerName and the feed uri string first (NavigationHandler.createParceledHandler
     * reads those two to create the handler), then what readFromParcel reads.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(handlerName);
        dest.writeString(feedUri != null ? feedUri.toString() : null);
        // After the two creation strings, the order must match readFromParcel: cache key, parsed
        // flag, JSON.
        dest.writeString(feedCacheKey);
        dest.writeInt(hasParsedData ? 1 : 0);
        // The JSON also repeats handler and url; reading it back fills only @Expose fields.
        dest.writeString(toJsonTree().toString());
    }

    /** Reads what writeToParcel wrote after the handler name and feed uri. */
    public void readFromParcel(Parcel source) {
        feedCacheKey = source.readString();
        boolean parsed = source.readInt() == 1;
        String json = source.readString();
        if (json != null) {
            // JSON that cannot be parsed is logged by safeParseJson, and the fields keep their
            // defaults.
            safeParseJson(json);
        }
        // LOADED is restored only when data had been parsed. A restored handler that never loaded
        // starts at NONE and loads again; DOWNLOADING is never carried over.
        if (parsed) {
            hasParsedData = true;
            dataState = DataState.LOADED;
        }
    }

    // endregion

    /** Handlers are equal when they are of one class and open the same handler name and feed. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ActionHandler other = (ActionHandler) o;
        // A handler without a name equals only itself, which matches the identity fallback of
        // hashCode.
        return handlerName != null && handlerName.equals(other.handlerName)
                && Objects.equals(feedUri, other.feedUri);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: named handlers hash by name and feed uri, and unnamed
        // ones by identity.
        return handlerName == null ? System.identityHashCode(this) : Objects.hash(handlerName, feedUri);
    }
}
