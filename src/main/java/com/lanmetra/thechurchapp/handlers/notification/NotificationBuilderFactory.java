package com.lanmetra.thechurchapp.handlers.notification;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.os.Build;

/**
 * Creates the builders for what the app posts to the system launcher.
 */
public class NotificationBuilderFactory {

    /**
     * A launcher shortcut builder with the given id; the caller sets label, icon and intent.
     * Needs API 25 (N_MR1): call ShortcutApiGuard.check() first.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static ShortcutInfo.Builder createShortcutBuilder(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
