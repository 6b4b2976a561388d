package com.lanmetra.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * Device class checks.
 */
public class DeviceUtil {

    // Android's own tablet threshold: a smallest screen width of 600dp or more.
    private static final int TABLET_MIN_WIDTH_DP = 600;

    /**
     * True on tablets. Phones are locked to portrait by the activities; tablets may rotate.
     */
    public static boolean isTablet() {
        Context context = TheChurchApp.getAppContext();
        // Before the app context exists, the system resources are read, so the check also works
        // early in startup.
        Resources resources = (context != null) ? context.getResources() : Resources.getSystem();
        Configuration configuration = resources.getConfiguration();
        // The smallest width does not change with rotation; a 411dp-wide phone gives false, 600dp
        // and above gives true.
        return configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }
}
