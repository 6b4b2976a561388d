package com.lanmetra.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;

public final class AlertUtil {

    private AlertUtil() {
    }

    /**
     * Shows the message in an alert with the default error title over the current screen, or as a
     * short message when no screen is up.
     */
    public static void showMessage(String message) {
        Activity activity = TheChurchApp.getCurrentActivity();
        // A finishing activity is handled like no activity at all: the message goes to
        // ActiveInstanceHelper instead of a dialog.
        if (activity == null || activity.isFinishing()) {
            ActiveInstanceHelper.showMessage(message);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_default_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
