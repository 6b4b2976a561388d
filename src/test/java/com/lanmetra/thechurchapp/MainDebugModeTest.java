/*
 * Launches the main screen with a debug-mode request and checks that debug mode is switched on and
 * announced with a single toast.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainDebugModeTest extends AppJobTestBase {

    @Test
    public void debugModeRequestIsShownOnceAndEnabled() {
        launch(true);
        assertEquals("Debug mode is ON", ShadowToast.getTextOfLatestToast());
        assertTrue(TheChurchApp.getPreferences().getBoolean("debug_mode", false));

        // A full pause-to-resume cycle must not show the toast again, so the count stays at one.
        controller.pause().stop().start().resume();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
