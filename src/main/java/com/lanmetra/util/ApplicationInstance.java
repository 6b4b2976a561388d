/*
 * Represents one loaded app in a stack of app instances, and drives its startup loading. load()
 * fires an app-states request and the setup request together. A successful setup parse fills the
 * constants, display options, cache manifest, triggers, user and auth providers, then starts the
 * root instance's session request and this instance's structure request. Static helpers forward to
 * the shared registry's stack manager, so "current", "root" and "previous" always mean positions
 * in that one stack. The guest token and setup URL template also live in that registry and are
 * shared by every instance.
 */
package com.lanmetra.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.AsyncDataUploader;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.api.FeedCallback;
import com.lanmetra.thechurchapp.auth.AuthManager;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.dataObjects.SessionConstants;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemState;
import com.lanmetra.thechurchapp.handlers.user.AppUserHandler;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.util.trigger.TriggerKey;
import com.lanmetra.util.trigger.TriggerManager;
import com.lanmetra.widgets.showcase.ShowcaseContentHandler;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import core.StructureParser;
import network.RequestCallback;
import network.NameValuePair;
import network.RequestOptions;
import showcase.ShowcaseUtil;

/**
 * Instances are normally obtained through getInstance rather than constructed directly, so that
 * the stack manager tracks them.
 */
public class ApplicationInstance extends AppHandler {

    /**
     * Filled only by a successful session response; getSessionId reads the root instance's copy,
     * not this one.
     */
    public SessionConstants sessionConstants;
    /**
     * Static, so one user object is shared by every instance, and the last setup response carrying
     * app_user replaces it for all of them.
     */
    private static AppUserHandler appUser;

    public String primaryTopBarStyle = null;
    private static final String KEY_TRIGGERS = "triggers";
    private AuthManager authManager = null;
    private ApplicationStructure structure = null;
    private TriggerManager triggerManager = null;
    public ConnectionBarData connectionBarData = new ConnectionBarData();
    private final static String TAG = "ApplicationInstance";

    /**
     * Counts guest-token refresh attempts made by downloadSetupFeed; nothing in this class resets
     * it, so an instance gets at most three refreshes over its life.
     */
    public int envDataAttemptCount;
    /**
     * Once the counter reaches this, setup proceeds without refreshing, and auth failures go to
     * the listener instead of retrying.
     */
    private static final int MAX_ENV_DATA_ATTEMPT_COUNT = 3;

    //region Keys
    private static final String KEY_CHAT_URL = "chat_url";
    /**
     * Setup constant that names the structure feed; parseJsonData rejects a setup response without
     * it.
     */
    private static final String KEY_STRUCTURE_URL = "structure_url";
    /**
     * Keys inside the cache_manifest object, read by initializeLocalCache with optString, so a
     * missing key yields null rather than an exception.
     */
    private static final String KEY_MANIFEST_URL = "url";
    private static final String KEY_MANIFEST_HASH = "hash";
    private static final String KEY_AUTH_PROVIDERS = "auth_providers";
    private static final String KEY_MANIFEST = "cache_manifest";
    private static final String KEY_APP_USER = "app_user";
    public static final String KEY_PUSH_TOKEN_URL = "push_token_url";
    //endregion

    //region Vars
    private LocalCache localCache;
    public ShowcaseContentHandler activeShowcaseHandler = null;
    public DisplayOptions displayOptions = new DisplayOptions();
    /**
     * Optional setup section; when absent, the existing display options are kept but still
     * validated.
     */
    private static final String KEY_DISPLAYOPTIONS = "displayOptions";
    /**
     * Replaced wholesale on each successful setup parse; getConstant falls back to this map before
     * any hard-coded default.
     */
    protected HashMap<String, String> constants;
    /**
     * A zero delay still defers the manifest work to a later turn of the looper rather than
     * running it inline.
     */
    private static final int DOWNLOAD_MANIFEST_DELAY = 0;

    //endregion

    //region Methods
    public ApplicationInstance(String appKey) {
        // appKey is inherited from AppHandler and identifies the instance in the stack manager and
        // in feed URLs.
        this.appKey = appKey;
        this.constants = new HashMap<>();
        this.authManager = new AuthManager();
        this.triggerManager = new TriggerManager();
    }

    public static boolean hasInstanceForKey(String appKey) {
        return InstanceRegistry.shared.getAppStackManager().hasInstance(appKey);
    }

    public static ApplicationInstance getInstance(String appKey) {
        return InstanceRegistry.shared.getAppStackManager().getOrAddInstance(appKey);
    }

    public static ApplicationInstance getCurrentInstance() {
        return InstanceRegistry.shared.getAppStackManager().getCurrentInstance();
    }

    public static ApplicationInstance getInstanceForTheming() {
        // Prefers the instance tied to the visible activity, because the current stack entry may
        // not be the one on screen.
        ApplicationInstance inst = ActiveInstanceHelper.instanceFor(TheChurchApp.getCurrentActivity());
        if (inst == null) {
            inst = getCurrentInstance();
        }
        if (inst == null) {
            return null;
        }
        // Palettes are filled in before returning so callers can ask for a named palette right
        // away.
        inst.getDisplayOptions().ensureColorPalettes();
        return inst;
    }

    public static ApplicationInstance getHomeInstance() {
        return InstanceRegistry.shared.getAppStackManager().getRootOrSubInstance();
    }

    public static ColorPalette getThemePalette() {
        ApplicationInstance inst = getInstanceForTheming();
        if (inst == null) {
            return null;
        }
        // Repeated here so the theme lookup works even when a subclass overrides getDisplayOptions
        // and returns a different object.
        inst.displayOptions.ensureColorPalettes();
        return inst.displayOptions.getPalette("theme");
    }

    public static ApplicationInstance getPrevInstance() {
        return InstanceRegistry.shared.getAppStackManager().getPreviousInstance();
    }

    public static ApplicationInstance getRootInstance() {
        return InstanceRegistry.shared.getAppStackManager().getBaseInstance();
    }

    public static ApplicationInstance getChatProviderInstance() {
        return InstanceRegistry.shared.getAppStackManager().getRootOrUtilityInstance();
    }

    public static ApplicationInstance getSearchProviderInstance() {
        return InstanceRegistry.shared.getAppStackManager().getDisplayInstance();
    }

    public static int getInstanceCount() {
        return InstanceRegistry.shared.getAppStackManager().getInstanceCount();
    }

    public static void setCurrentInstance(ApplicationInstance instance) {
        InstanceRegistry.shared.getAppStackManager().setCurrentInstance(instance);
    }

    public static void restoreSavedAppStack() {
        InstanceRegistry.shared.getAppStackManager().restoreBackup();
    }

    public static void saveStack() {
        InstanceRegistry.shared.getAppStackManager().backupInstances();
    }

    public static void removeSavedAppStack() {
        InstanceRegistry.shared.getAppStackManager().clearBackup();
    }

    public static void popTo(ApplicationInstance entry) {
        InstanceRegistry.shared.getAppStackManager().popInstancesUntil(entry);
    }

    public static ApplicationInstance popInstance() {
        return InstanceRegistry.shared.getAppStackManager().removeCurrentInstance();
    }

    protected String getSetupUrl() {
        return FeedApi.getInstance().getStartUrl(appKey);
    }

    public String getSetupUrlTemplate() {
        return InstanceRegistry.shared.getSetupUrlTemplate();
    }

    protected String getSessionUrl() {
        // Session calls always use the root instance's session_url, so a sub-app's session goes to
        // the endpoint of the app at the bottom of the stack.
        return getRootInstance().constants.get("session_url");
    }

    public String getStructureUrl() {
        return getConstants() != null ? getConstants().get(KEY_STRUCTURE_URL) : null;
    }

    public void downloadSetupFeed(final Context context, final AppLoadListener listener) {

        // Needs both a guest token and a setup URL template. If either is empty and attempts
        // remain, the counter is raised, the registry refreshes the token, and this method
        // re-enters from its callback. Example: with counter 2, a missing token makes it 3 and
        // retries once more; on the next pass the check is skipped and the request goes out
        // anyway.
        if (!(StringUtil.isNotEmpty(getGuestToken())
                && StringUtil.isNotEmpty(getSetupUrlTemplate()))) {
            if (envDataAttemptCount < MAX_ENV_DATA_ATTEMPT_COUNT) {
                envDataAttemptCount++;
                final ApplicationInstance self = this;
                InstanceRegistry.shared.refreshGuestToken(context,
                        new ActionCallback() {
                            @Override
                            public void execute() {
                                // Re-entry starts the whole check again, so a refresh that still
                                // leaves the token empty spends another attempt.
                                self.downloadSetupFeed(context, listener);
                            }
                        });
                return;
            }
        }

        Log.d(TAG, "Making API setup call: " + getSetupUrl());

        // Container apps never show their own bars; this is set before the request so the first
        // render already hides them.
        if (isContainerApp()) {
            this.displayOptions.showBottomBar = false;
            this.displayOptions.showTopBar = false;
        }

        RequestOptions options = new RequestOptions();
        // forceNetwork alongside useCache fetches fresh data while letting the response be cached;
        // the callback's last flag is passed to parseJsonData as isSecondary.
        options.useCache = true;
        options.headers = getCustomHeadersForSetupAndSession();
        options.forceNetwork = true;

        final ApplicationInstance self = this;
        RequestCallback setupRequestCallback = new RequestCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map headers, boolean isError, boolean changedInCache) {
                // Attaching the listener to the cache before any branch lets cache events reach
                // the loader even when setup then fails.
                self.getLocalCache().setDelegate(listener);
                if (NetworkUtil.isErrorCode(statusCode) || data == null) {
                    self.handleSetupCallError(context, statusCode, headers, null, listener);
                    return;
                }

                try {
                    String response = new String(data);
                    // Parsing must come first: it fills the constants that getStructureUrl and
                    // getSessionUrl read. If it throws, neither follow-up request is made.
                    self.parseJsonData(response, changedInCache);
                    ApplicationInstance rootInstance = ApplicationInstance.getRootInstance();
                    // The session always goes through the root instance, even when this instance
                    // is a sub-app, so session constants live in one place.
                    rootInstance.downloadSessionFeed(listener);
                    self.downloadStructureFeed(listener);
                } catch (JSONException e) {
                    self.handleSetupCallError(context, statusCode, headers, e, listener);
                }
            }

            @Override
            public void onError(Exception error) {
                // A status of -1 with null headers marks a transport failure, which is never an
                // auth error and so goes straight to the listener.
                self.handleSetupCallError(context, -1, null, error, listener);
            }
        };

        InstanceRegistry.createRequest(setupRequestCallback).execute(getSetupUrl(), null, options);
    }

    private void handleSetupCallError(Context context, int statusCode, Map<String, String> headers, Exception error, AppLoadListener listener) {
        String errorDescription;

        // An auth failure with attempts left clears the shared guest token and restarts setup. The
        // counter is raised only inside downloadSetupFeed's refresh branch, so the same
        // three-attempt cap covers both paths.
        if (NetworkUtil.isAuthError(statusCode) && envDataAttemptCount < MAX_ENV_DATA_ATTEMPT_COUNT) {
            InstanceRegistry.shared.setGuestToken(null);
            errorDescription = String.format("%s app setup failed. Guest token invalid|expired. Attempting to get a new guest token...", this.appKey);
            // The retry starts before the analytics event is logged, and the listener is not told
            // of this failure.
            downloadSetupFeed(context, listener);

            if (shouldLogFeedLoadError()) {
                HashMap<String, Object> params = getParamsForLogEvent();
                params.put("error_description", errorDescription);
                AnalyticsTracker.shared.logEvent("feed_load_error", params);
            }
        } else {
            // Once the cap is reached, the token is still cleared so the next load begins without
            // it, and the failure is reported as a setup failure.
            if (NetworkUtil.isAuthError(statusCode) && envDataAttemptCount >= MAX_ENV_DATA_ATTEMPT_COUNT) {
                InstanceRegistry.shared.setGuestToken(null);

                if (shouldLogFeedLoadError()) {
                    HashMap<String, Object> params = getParamsForLogEvent();
                    params.put("error_description", "Auth failed for setup call. Too many token refresh attempts.");
                    AnalyticsTracker.shared.logEvent("feed_load_error", params);
                }
            }
            listener.onAppLoadFailed(this, AppLoadContext.Setup, error);
        }
    }

    private void downloadStructureFeed(final AppLoadListener listener) {
        final ApplicationInstance self = this;

        // The URL comes from constants set by the setup parse, so this must run after
        // parseJsonData has succeeded.
        FeedApi.getInstance().loadFeed(getStructureUrl(), "setup", new FeedCallback() {
            @Override
            public void FeedLoaded(String data, int statusCode, Map headers, boolean isHit) {
                Exception error = null;
                // Parsing goes into a temporary object so a failed parse never leaves a
                // half-filled structure in place.
                ApplicationStructure structureTemp = new ApplicationStructure();
                boolean success = true;

                try {
                    // The payload format is detected from the data: XML goes to the structure's
                    // own parser, which may be absent, in which case nothing is parsed and it
                    // still counts as success. Anything else goes through Gson.
                    if (StringUtil.isXml(data)) {
                        StructureParser parser = structureTemp.getParser();
                        if (parser != null) {
                            parser.parse(data, structureTemp);
                        }
                    } else {
                        structureTemp.createGsonBuilder().create().fromJson(data, ApplicationStructure.class);
                    }
                } catch (Exception e) {
                    error = e;
                    success = false;
                }

                // Example: a first load that fails has no old structure, so the error reaches the
                // listener; the same failure after resetStructure behaves the same way.
                if (success || self.structure != null) {
                    // a reload that fails to parse keeps the structure already loaded
                    if (success) {
                        self.structure = structureTemp;
                    }

                    // Shortcuts are loaded only when analytics is off and the current stack entry
                    // is the base app.
                    if (!FeedApi.isAnalyticsEnabled() && !getCurrentInstance().getIsSubApp()) {
                        AppShortcutManager.getInstance().loadData();
                    }

                    if (listener != null) {
                        listener.onAppInstanceChanged(self);
                    }
                } else {
                    if (error == null) {
                        error = new Exception("Structure failed to load");
                    }
                    // Routed through FeedLoadError so parse failures and transport failures reach
                    // the listener the same way, tagged as a structure failure.
                    FeedLoadError(error);
                }
            }

            @Override
            public void FeedLoadError(Exception error) {
                if (listener != null) {
                    listener.onAppLoadFailed(self, AppLoadContext.Structure, error);
                }
            }

            @Override
            public void FeedNotModified(String data, Map headers) {

            }
        });
    }

    /**
     * Fetches app-state data only for a sub-app that is current, has this key and is not already
     * showing a loading state. Each guard returns silently, so load() may start no states request
     * at all.
     */
    private void downloadAppFeed() {

        ApplicationInstance currentInst = getCurrentInstance();

        if (currentInst == null) {
            return;
        }

        // The root app never loads its states feed this way.
        if (getCurrentInstance() == getRootInstance()) {
            return;
        }

        if (getCurrentInstance().appKey == null
                || !getCurrentInstance().appKey.equals(appKey)) {
            return;
        }

        // A navigation item for the LOADING state means loading UI is already defined, so no extra
        // request is made.
        if (getCurrentInstance().states != null
                && getCurrentInstance().states
                .getNavigationItemForState(NavigationItemState.LOADING) != null) {
            return;
        }

        RequestOptions options = new RequestOptions();
        options.useCache = true;

        // The URL template comes from the root instance; see getAppStatesUrl for how the key is
        // filled in.
        String url = getRootInstance().getAppStatesUrl(appKey);
        final ApplicationInstance self = this;
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onResponse(byte[] data, int statusCode,
                                   Map headers, boolean isPrimary,
                                   boolean isSecondary) {

                if (NetworkUtil.isErrorCode(statusCode)) {
                    return;
                }

                if (data == null) {
                    return;
                }

                // The user may have switched apps while the request was in flight; a stale
                // response is dropped rather than applied to another app.
                if (!self.appKey.equals(ApplicationInstance.getCurrentInstance().appKey)) {
                    return;
                }

                ApplicationInstance instance = ApplicationInstance
                        .getCurrentInstance();
                // Applied to the current instance, which the previous check has shown to have this
                // key.
                instance.safeParseJson(new String(data));

                if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
                    ((MainActivity) TheChurchApp.getCurrentActivity()).showLoadingScreen();
                }
            }

            @Override
            public void onError(Exception e) {

            }

        };

        InstanceRegistry.createRequest(callback).execute(url, null, options);
    }

    public void downloadSessionFeed(final AppLoadListener listener) {
        RequestOptions options = new RequestOptions();
        // Sessions are POSTed and never served from cache, so each load creates a fresh session.
        options.useCache = false;
        options.method = "POST";
        options.headers = getCustomHeadersForSetupAndSession();
        final ApplicationInstance self = this;
        FeedCallback feedCallback = new FeedCallback() {
            @Override
            public void FeedLoaded(String data, int statusCode, Map headers, boolean isHit) {
                // The instance may have been popped while the request was in flight; its response
                // is then ignored.
                if (!ApplicationInstance.hasInstanceForKey(self.appKey)) {
                    return;
                }
                self.localCache.setDelegate(listener);

                Exception error = null;

                if (NetworkUtil.isErrorCode(statusCode)) {
                    error = new Exception(String.format("Http status %d", statusCode));
                } else if (data == null) {
                    error = new Exception("Feed empty");
                } else {
                    try {
                        // A parse failure leaves any earlier session constants in place and is
                        // routed to FeedLoadError.
                        self.sessionConstants = SessionConstants.fromJson(data);
                    } catch (Exception e) {
                        error = e;
                    }
                }

                if (error != null) {
                    FeedLoadError(error);
                } else {
                    // Push and default-app handling use the current stack entry, which may differ
                    // from the instance that made the request.
                    ApplicationInstance instance = InstanceRegistry.shared.getAppStackManager().getCurrentInstance();
                    if (PushUtil.isRegistrationPending(instance)) {
                        PushUtil.registerDevice(instance);
                    }

                    // Container apps skip token fetching and never become the default app key.
                    if (!instance.isContainerApp()) {
                        if (PushUtil.getToken(instance) == null) {
                            PushUtil.fetchToken(instance);
                        }

                        if (!FeedApi.isCurrentApp(instance)) {
                            FeedApi.setDefaultAppKey(instance);
                        }
                    }

                    ActiveInstanceHelper.notifyChanged();
                    AsyncDataUploader.getInstance().uploadDeviceStatusMetrics();
                }
            }

            @Override
            public void FeedLoadError(Exception error) {
                // Failure is reported only when the current instance has no constants map, so a
                // session error after setup has filled the constants is not passed to the
                // listener.
                if (getCurrentInstance().constants == null) {
                    listener.onAppLoadFailed(self, AppLoadContext.Session, error);
                }
            }

            @Override
            public void FeedNotModified(String data, Map headers) {

            }
        };

        FeedApi.getInstance().loadFeedWithOptions(getSessionUrl(), "sessions", feedCallback,
                options);
    }

    /**
     * Shows the loading screen first, then starts the states and setup requests, which run side by
     * side. Neither call waits for the other.
     */
    public void load(Context context, AppLoadListener listener) {
        if (TheChurchApp.getCurrentActivity() instanceof MainActivity) {
            ((MainActivity) TheChurchApp.getCurrentActivity()).showLoadingScreen();
        }
        downloadAppFeed();
        downloadSetupFeed(context, listener);
    }

    public boolean isDefaultApp() {
        String defaultAppKey = FeedApi.getEffectiveAppKey();
        // The comparison ignores case, and an empty effective key never matches.
        return appKey != null
                && StringUtil.isNotEmpty(defaultAppKey)
                && appKey.equalsIgnoreCase(defaultAppKey);
    }

    public boolean getIsSubApp() {
        // True for any instance that is not at the base of a non-empty stack. An empty stack
        // yields false even for instances that are not in it.
        return (InstanceRegistry.shared.getAppStackManager().getInstanceCount() > 0
                && InstanceRegistry.shared.getAppStackManager().getBaseInstance() != this);
    }

    @Override
    public boolean isLaunchedFromNetworkApp() {
        // A sub-app counts as launched from the network app when nothing sits below it or the
        // entry below it is not a container.
        return getIsSubApp()
                && (getPrevInstance() == null || !getPrevInstance()
                .isContainerApp());
    }

    public boolean isContainerApp() {
        return false;
    }

    public boolean canBecomeHome() {
        return false;
    }

    @SuppressWarnings("unchecked")
    private void initializeLocalCache(JSONObject cacheData) {

        // optString with a null fallback gives null for missing keys, and those nulls are passed
        // through to the cache.
        final String url = cacheData.optString(KEY_MANIFEST_URL, null);
        final String hash = cacheData.optString(KEY_MANIFEST_HASH, null);

        final LocalCache cache = getLocalCache();

        // new Handler() needs a looper on the calling thread; one is prepared when the thread
        // lacks it, so the call does not throw.
        Looper looper = Looper.myLooper();
        if (looper == null) {
            Looper.prepare();
        }

        Handler h = new Handler();
        // The manifest work is posted instead of run inline, so setup parsing and the follow-up
        // requests go ahead first.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                cache.initializePendingManifest(url, hash);
            }
        }, DOWNLOAD_MANIFEST_DELAY);
    }

    public String getConstant(String key) {
        String result = null;
        if (key == null) {
            return null;
        }
        // A key stored with a value always wins; the app_version fallback below applies only when
        // the constants hold no value for that key.
        if (this.constants != null && this.constants.get(key) != null) {
            result = this.constants.get(key);
        } else if (key.equals("app_version")) {
            // A fixed version string used when the setup constants do not supply one.
            result = "6.15.1";
        }

        return result;
    }


    public HashMap<String, String> getConstants() {
        return constants;
    }


    @SuppressWarnings("unchecked")
    private void parseJsonData(String data, boolean isSecondary) throws JSONException {

        try {
            JSONObject json = new JSONObject(data);

            // init and parse constants
            JSONObject constantsJson = json.getJSONObject("constants");
            // getJSONObject throws when the constants section is missing, so that case ends the
            // parse as a JSONException before anything else changes.
            if (constantsJson != null && constants != null) {
                parseConstants(constantsJson);
            }

            String structureUrl = getStructureUrl();
            // Checked right after the constants are replaced, so a bad setup response fails early.
            // The display options, manifest and triggers are then left untouched.
            if (structureUrl == null) {
                throw new JSONException("Setup result for appKey \""
                        + appKey + "\" does not contain " + KEY_STRUCTURE_URL);
            }

            // set up display options
            if (json.has(KEY_DISPLAYOPTIONS)) {
                JSONObject displayOptionsJson = json
                        .getJSONObject(KEY_DISPLAYOPTIONS);
                if (displayOptionsJson != null) {
                    this.displayOptions
                            .parseJson(displayOptionsJson.toString());
                }
            }

            // Palettes are filled in and the options validated even when the response had no
            // displayOptions section, so they always pass through one validation per setup.
            displayOptions.ensureColorPalettes();

            this.displayOptions.validate();

            // parse manifest
            if (json.has(KEY_MANIFEST) && !isSecondary) {
                JSONObject manifest = json.getJSONObject(KEY_MANIFEST);

                if (manifest != null) {
                    initializeLocalCache(manifest);
                }
            }

            // initialize triggers
            if (json.has(KEY_TRIGGERS) && !json.isNull(KEY_TRIGGERS) && !isSecondary) {
                JSONArray triggers = json.getJSONArray(KEY_TRIGGERS);
                if (triggers != null) {
                    this.triggerManager.parseJson(triggers.toString());
                }
            }

            // Parse user data
            if (json.has(KEY_APP_USER)) {
                JSONObject userJson = json.getJSONObject(KEY_APP_USER);
                if (userJson != null) {
                    // Writes the static field, replacing the user for every instance.
                    this.appUser = AppUserHandler.createWithJson(userJson
                            .toString());
                }
            }

            // parse auth providers
            if (json.has(KEY_AUTH_PROVIDERS)
                    && !json.isNull(KEY_AUTH_PROVIDERS)) {
                JSONArray providers = json.getJSONArray(KEY_AUTH_PROVIDERS);
                if (providers != null) {
                    this.authManager.parseJson(providers.toString());
                }
            }
        } catch (JSONException e) {
            throw e;
        }

    }

    public boolean isSearchEnabled() {
        return getSearchUrl() != null;
    }

    public String getSearchUrl() {
        return getConstant("search_url");
    }

    public boolean isChatEnabled() {
        return getChatUrl() != null;
    }

    public String getChatUrl() {
        return getConstant(KEY_CHAT_URL);
    }

    /**
     * Uses the brand palette's primary colour. Example: "#336699" parses to that colour, while a
     * missing palette or a value ColorUtil rejects gives fully transparent, never an exception.
     */
    public int getTintColor() {
        String customBgColor = null;
        ColorPalette brandPalette = displayOptions.getPalette("brand");

        if (brandPalette != null) {
            customBgColor = brandPalette.primary;
        }

        if (ColorUtil.isValidColor(customBgColor)) {
            return Color.parseColor(customBgColor);
        } else {
            return Color.TRANSPARENT;
        }
    }

    public void showConnectionBar(boolean visible, boolean allowExpand,
                                  boolean withAction, String text) {
        // All four fields are set before a single notifyChange, so observers see one consistent
        // update.
        this.connectionBarData.setVisible(visible);
        this.connectionBarData.setExpanded(allowExpand);
        this.connectionBarData.setExpandable(withAction);
        this.connectionBarData.setText(text);
        this.connectionBarData.notifyChange();

    }

    private void parseConstants(JSONObject json) throws JSONException {

        // Cleared first, so constants from an earlier setup response do not survive a new one.
        this.constants.clear();

        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = json.getString(key);
            this.constants.put(key, value);
        }
    }

    public String getAppStatesUrl(String appKey) {
        // An empty or null key gives null instead of a malformed URL.
        if (!StringUtil.isNotEmpty(appKey)) {
            return null;
        }

        String appStatesStringUrl = getConstant("app_states_template_url");
        if (StringUtil.isNotEmpty(appStatesStringUrl)) {
            // The key is upper-cased before substitution. Example: key "abc" with template
            // ".../{appkey}/states" gives ".../ABC/states". A template with no placeholder is
            // returned unchanged.
            appStatesStringUrl = appStatesStringUrl.replace("{appkey}", appKey.toUpperCase());
        }

        return appStatesStringUrl;
    }

    public void resetStructure() {
        // After this, a failed structure reload is reported to the listener instead of quietly
        // keeping an older structure.
        this.structure = null;
    }

    public ApplicationStructure getStructure() {
        // Never returns null: an empty structure is created on demand. Use hasStructure to tell a
        // loaded structure from this placeholder.
        if (structure == null) {
            structure = new ApplicationStructure();
        }
        return structure;
    }

    public String getSessionId() {
        ApplicationInstance rootInstance = getRootInstance();
        SessionConstants rootSessionConstants = rootInstance.sessionConstants;
        return rootSessionConstants != null ? rootSessionConstants.getSessionId() : null;
    }

    public List<NameValuePair> getCustomHeadersForSetupAndSession() {
        ApplicationInstance rootInstance = getRootInstance();
        // The token is read through the root instance, and the header is built even when the token
        // is null, producing the text "Bearer null".
        String bearerVal = String.format("Bearer %s", rootInstance.getGuestToken());
        NameValuePair authNameValuePair = new NameValuePair("Authorization", bearerVal);
        // Arrays.asList returns a fixed-size list, so callers cannot add more headers to it.
        return Arrays.asList(authNameValuePair);
    }

    public void dispatchTriggers() {

        // Container apps skip the showcase, chat and overflow triggers, but fireAll below still
        // runs for them.
        if (!this.isContainerApp()) {
            // A showcase in mode 2 launches only when the root has no active showcase handler, so
            // the launch is not repeated.
            if (ShowcaseUtil.isEnabled()
                    && ShowcaseUtil.getCurrentShowcase() != null
                    && ShowcaseUtil.getCurrentShowcase().getMode() == 2
                    && getRootInstance().activeShowcaseHandler == null) {
                ShowcaseUtil.launch();
            }
            // Chat availability is taken from the chat provider instance, which may be the root or
            // a utility app rather than this one.
            if (getChatProviderInstance().isChatEnabled()) {
                getTriggerManager().fire(TriggerKey.CHAT, R.id.menuitem_chat);
            }

            getTriggerManager().fire(TriggerKey.KEBABMENU, R.id.overflow_button);
        }

        // Fired last, after the targeted triggers above have been handed their view ids.
        getTriggerManager().fireAll(TheChurchApp.getCurrentActivity());
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getPushTokenUrl() {
        HashMap<String, String> constants = this.getConstants();

        // Notifications are on only when feature_notifications is exactly "1"; any other value, or
        // a missing one, gives null.
        String notificationFeatureFlag = constants.get("feature_notifications");
        if (!"1".equals(notificationFeatureFlag)) {
            return null;
        }

        String pushTokenUrl = constants.get(KEY_PUSH_TOKEN_URL);
        return pushTokenUrl;
    }

    public String getGuestToken() {
        return InstanceRegistry.shared.getGuestToken();
    }

    public LocalCache getLocalCache() {
        // Created lazily and keyed by appKey, so the setup callback's setDelegate call always has
        // a cache to work on.
        if (localCache == null) {
            localCache = new LocalCache(appKey);
        }

        return localCache;
    }

    public void setTabVisibility(int type) {
    }

    //endregion

    public AppUserHandler getAppUser() {
        // Lazily creates an empty user in the shared static field when no setup response has
        // provided one.
        if (appUser == null) {
            appUser = new AppUserHandler();
        }

        return appUser;
    }

    public boolean hasStructure() {
        return structure != null;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public TriggerManager getTriggerManager() {
        return triggerManager;
    }


    @Override
    public String getTitle() {
        String title = getConstant("title");

        // Only the root instance gets the fixed fallback title; a sub-app without a title returns
        // null or empty.
        if (!StringUtil.isNotEmpty(title)
                && this == ApplicationInstance.getRootInstance()) {
            title = "ExampleMinistry";
        }
        return title;
    }

    @Override
    public DisplayOptions getDisplayOptions() {
        return this.displayOptions;
    }
}
