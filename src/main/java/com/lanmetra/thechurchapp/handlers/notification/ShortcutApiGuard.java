package com.lanmetra.thechurchapp.handlers.notification;

import android.os.Build;

/**
 * Guards the launcher shortcut API, which exists from API 25 (N_MR1).
 */
public class ShortcutApiGuard {

    /**
     * @throws UnsupportedOperationException when the device is below API 25
     */
    public static void check() {
        // N_MR1 is API 25, the first level with the launcher shortcut API; lower levels throw here
        // before any shortcut call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            throw new UnsupportedOperationException("App shortcuts need API " + Build.VERSION_CODES.N_MR1
                    + ", this device has API " + Build.VERSION.SDK_INT);
        }
    }
}
