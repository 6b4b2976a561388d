package com.lanmetra.util;

import android.app.ActivityManager;

import androidx.annotation.RequiresApi;

/**
 * Builds the recents-screen task description with the API 28 constructor, kept out of ThemeTinter
 * so that class still verifies on older devices.
 */
public final class TaskDescriptionFactory {

    private TaskDescriptionFactory() {
    }

    @RequiresApi(28)
    public static ActivityManager.TaskDescription create(String label, int iconRes, int primaryColor) {
        // This constructor exists only from API 28. Callers must check Build.VERSION before
        // calling, as the annotation requires.
        return new ActivityManager.TaskDescription(label, iconRes, primaryColor);
    }
}
