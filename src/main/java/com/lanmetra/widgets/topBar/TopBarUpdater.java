package com.lanmetra.widgets.topBar;

import com.lanmetra.thechurchapp.ReactPlatformBridge;
import com.lanmetra.thechurchapp.TheChurchApp;

import java.util.HashMap;

/**
 * The top bar is drawn by React Native (see TopBarView): an update is an event asking it to redraw,
 * for example its now-playing indicator after the playlist changed.
 */
public final class TopBarUpdater {
    public static final String EVENT_UPDATE_TOP_BAR = "updateTopBar";

    private TopBarUpdater() {
    }

    public static void update() {
        // There is no payload: the event itself is the request, so each call asks for one more
        // redraw.
        ReactPlatformBridge.Companion.sendEvent(TheChurchApp.getAppContext(), EVENT_UPDATE_TOP_BAR, new HashMap<String, Object>());
    }
}
