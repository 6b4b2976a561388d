package com.lanmetra.thechurchapp.handlers.app;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ActiveInstanceHelper;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * A link to an app by key ({"handler": "app", "appKey": "..."}); navigating to it opens that app.
 * Its JSON may also carry request headers to use ("headers"), the app's state items ("states")
 * and its push token url ("push_token_url"). ApplicationInstance specialises it into a loadable
 * app instance.
 */
public class AppHandler extends NavigationHandler {
    @Expose
    public String appKey;

    @Expose
    public Map<String, String> headers;

    @Expose
    public AppStates states;

    /**
     * Read from and written to the key "push_token_url", not the field name.
     */
    @Expose
    @SerializedName("push_token_url")
    private String pushTokenUrl;

    public AppHandler() {
        super();
    }

    public AppHandler(String appKey) {
        super();
        this.appKey = appKey;
    }

    /** Opens the app this handler names. */
    @Override
    public void navigate(Context context, int errorMessageId, int flags) {
        // Falls back to the application context when the caller gives none; with neither, nothing
        // happens.
        if (context == null) {
            context = TheChurchApp.getAppContext();
        }
        if (context == null) {
            return;
        }
        // A missing or empty key shows the errorMessageId string instead of opening anything.
        if (!StringUtil.isNotEmpty(appKey)) {
            ActiveInstanceHelper.showMessage(context, context.getString(errorMessageId));
            return;
        }
        // The flags are passed on unchanged to the activity start.
        MainActivity.start(appKey, context, flags);
    }

    /** Whether the app was opened from a network (non-container) app. A plain link was not opened. */
    public boolean isLaunchedFromNetworkApp() {
        return false;
    }

    public String getPushTokenUrl() {
        return pushTokenUrl;
    }

    /** The display options of the linked app, once it has an instance; null before. */
    public DisplayOptions getDisplayOptions() {
        if (StringUtil.isNotEmpty(appKey) && ApplicationInstance.hasInstanceForKey(appKey)) {
            return ApplicationInstance.getInstance(appKey).getDisplayOptions();
        }
        return null;
    }

    /** Feed load errors are reported only for a known app. */
    protected boolean shouldLogFeedLoadError() {
        return StringUtil.isNotEmpty(appKey);
    }

    /** The base parameters of an analytics event about this app. */
    protected HashMap<String, Object> getParamsForLogEvent() {
        HashMap<String, Object> params = new HashMap<>();
        // app_key is always put, even when null; handler and url are put only when they are set.
        params.put("app_key", appKey);
        if (handlerName != null) {
            params.put("handler", handlerName);
        }
        if (feedUri != null) {
            params.put("url", feedUri.toString());
        }
        return params;
    }
}
