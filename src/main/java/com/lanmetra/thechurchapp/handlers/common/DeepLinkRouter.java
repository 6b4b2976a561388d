package com.lanmetra.thechurchapp.handlers.common;

import android.content.Intent;
import android.net.Uri;

import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtil;

import java.util.Collections;
import java.util.List;

/**
 * Routes the deep links a launch carries (a sapk6m7qs://sap/ or lanmetra://sap/ uri, or an
 * "actions" extra) with NavigationHandler's SAP helpers. Handlers are queued for the next screen
 * (NavigationHandler.queueSapHandlers, which MainActivity drains once initialized). A link to
 * another app ({"handler": "app", "appKey": "..."}) is kept as the pending app key, which
 * MainActivity loads instead of the current app. The router remembers the link it is holding
 * until clear(), so the same link is not routed twice.
 */
public final class DeepLinkRouter {
    /**
     * On this route a uri that is no SAP link is dropped, because no named handler is built for
     * it.
     */
    private static final String ROUTE_DEFAULT = "default";

    private static Uri currentUri;
    private static String pendingAppKey;

    private DeepLinkRouter() {
    }

    /** True when this deep link was already routed and is still held. */
    public static synchronized boolean hasDeepLink(Uri uri) {
        return uri != null && uri.equals(currentUri);
    }

    /**
     * Routes a uri. On the "default" route a SAP link's handlers are queued; any other route names
     * the handler that opens a plain (non-SAP) uri.
     */
    public static synchronized void handleUri(Uri uri, String route) {
        if (uri == null) {
            return;
        }
        List<ActionHandler> handlers = NavigationHandler.getSapHandlersFromUri(uri);
        // The named route is only a fallback: a uri that parses as a SAP link always takes the SAP
        // handlers, whatever the route.
        if (handlers == null && route != null && !ROUTE_DEFAULT.equals(route)) {
            NavigationHandler handler = NavigationHandler.CreateHandler(route, uri);
            if (handler != null) {
                handlers = Collections.<ActionHandler>singletonList(handler);
            }
        }
        // When nothing can be routed, the uri is not remembered, so hasDeepLink stays false for
        // it.
        if (!StringUtil.isNotEmpty(handlers)) {
            return;
        }
        currentUri = uri;
        route(handlers);
    }

    /** Routes the handler of an intent's "actions" extra. */
    public static synchronized void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // An intent's action is routed without being remembered, so hasDeepLink never reports it
        // and it can be routed again.
        ActionHandler handler = NavigationHandler.getSapHandlerFromIntent(intent);
        if (handler != null) {
            route(Collections.singletonList(handler));
        }
    }

    private static void route(List<ActionHandler> handlers) {
        ApplicationInstance current = ApplicationInstance.getCurrentInstance();
        // Null when no app is shown; equalsIgnoreCase(null) is false, so any app link then becomes
        // pending.
        String currentAppKey = current != null ? current.getAppKey() : null;
        for (ActionHandler handler : handlers) {
            if (handler instanceof AppHandler) {
                // a link to the app already shown needs nothing more
                String appKey = ((AppHandler) handler).appKey;
                if (StringUtil.isNotEmpty(appKey) && !appKey.equalsIgnoreCase(currentAppKey)) {
                    // With several app links in one batch, only the last one stays pending.
                    pendingAppKey = appKey;
                }
                continue;
            }
            NavigationHandler.queueSapHandler(handler);
        }
    }

    public static synchronized String getPendingAppKey() {
        return pendingAppKey;
    }

    public static synchronized void clearPendingAppKey() {
        pendingAppKey = null;
    }

    /** Forgets the held link and any pending app key. */
    public static synchronized void clear() {
        currentUri = null;
        pendingAppKey = null;
    }
}
