package com.lanmetra.widgets.topBar;

import android.os.Bundle;

import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * The unread-chat badge of the top bar. The top bar is drawn by React Native (TopBarView), so the
 * count goes to JS as the event "topBarBadgeCount" with {count}.
 */
public class TopBarBadge {
    public static final String EVENT_BADGE_COUNT = "topBarBadgeCount";

    /**
     * Sent on every call, whether the count changed or not. JS receives e.g. {count: 3}.
     */
    public static void setBadgeCount(int count) {
        Bundle params = new Bundle();
        params.putInt("count", count);
        ReactPlatformBridge.Companion.sendEvent(TheChurchApp.getAppContext(), EVENT_BADGE_COUNT, params);
    }
}
