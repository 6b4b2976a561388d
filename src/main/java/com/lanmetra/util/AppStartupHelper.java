package com.lanmetra.util;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Startup hook, run by the main screen once its first app load has started. Only the first call in
 * a process does anything: the app-wide initialisation runs and the startup is logged.
 */
public class AppStartupHelper {

    private static boolean startedUp = false;

    public static synchronized void onStartup() {
        if (startedUp) {
            return;
        }
        // Set before AppInitializer.start() runs, so a start that throws is not retried through
        // this helper.
        startedUp = true;
        AppInitializer.start();
        Logger.log("AppStartupHelper", "Startup, launch " + TheChurchApp.getLaunchCount());
    }
}
