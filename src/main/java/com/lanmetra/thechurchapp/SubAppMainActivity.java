package com.lanmetra.thechurchapp;

import com.lanmetra.util.ApplicationInstance;

/**
 * Main screen of a sub-app (an app opened from another app; MainActivity.start picks this class
 * for sub-app instances). When it really goes away, the sub-app's instance is taken off the
 * instance stack, so the app below it becomes current again.
 */
public class SubAppMainActivity extends MainActivity {

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A destroy without finishing, as on a configuration change, is followed by a new screen,
        // so the instance stays.
        if (!isFinishing()) {
            return;
        }
        String appKey = getIntent().getStringExtra("appKey");
        ApplicationInstance current = ApplicationInstance.getCurrentInstance();
        // Pops only while this sub-app is still the current instance (key compared ignoring case);
        // otherwise the stack is left alone.
        if (appKey != null && current.getIsSubApp() && appKey.equalsIgnoreCase(current.getAppKey())) {
            ApplicationInstance.popInstance();
        }
    }
}
