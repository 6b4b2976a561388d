package com.lanmetra.util;

import android.content.Context;

import com.lanmetra.thechurchapp.TheChurchApp;

import diagnostics.Diagnostics;

/**
 * One-time, process-wide initialisation of the app: crash diagnostics and this installation's id
 * (which requests send as "suiid"). Safe to call from every entry screen; only the first call does
 * the work.
 */
public class AppInitializer {

    private static boolean started = false;

    public static synchronized void start() {
        if (started) {
            return;
        }
        Context context = TheChurchApp.getAppContext();
        Diagnostics.init(context);
        ActiveInstanceHelper.getSuiid();
        started = true;
        Logger.log("AppInitializer", "App initialized");
    }
}
