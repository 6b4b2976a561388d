/*
 * Puts a probe fragment behind tab 2's handler, selects that tab, and checks that a permission
 * result and then a key event given to the activity both reach the probe, in that order.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandler;
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainPermissionAndKeyTest extends AppJobTestBase {
    /**
     * Codes that reach the probe, in arrival order; static so the nested fragment class can add to
     * it.
     */
    static final List<Object> seen = new ArrayList<>();

    public static class Probe extends ReactNativeHandlerFragment {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            seen.add(requestCode);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // ArrayList.add returns true, so the event counts as handled, which the assertTrue on
            // the activity's dispatch depends on.
            return seen.add(event.getKeyCode());
        }
    }

    @Test
    public void permissionResultsAndKeysReachCurrentTabFirst() {
        MainActivity activity = launch(false);
        Probe probe = new Probe();
        // Replaced before the tab is selected so the selection picks up the probe's fragment.
        tabs().get(2).navigationHandler = new ReactNativeHandler() {
            @Override
            public HandlerFragment getFragment() {
                return probe;
            }
        };
        selectTab(activity, 2);

        activity.onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(Arrays.<Object>asList(7, KeyEvent.KEYCODE_VOLUME_UP), seen);
    }
}
