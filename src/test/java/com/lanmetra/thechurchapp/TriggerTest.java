/*
 * Opens the Youth tab from the main activity, builds the sub-app screen from the intent that was
 * started, and waits for the trigger's welcome toast. It then recreates the screen through the
 * same controller and checks that the toast count has not grown, so the trigger is shown only
 * once.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TriggerTest extends FeedServerTest {

    @Test
    public void setupTriggerIsShownOnceTheContentShowsAndNotAgainOnRecreation() {
        MainActivity root = launch();
        waitFor(() -> root.initialized);
        // the Youth sub-app's setup feed carries a trigger without a key
        ((BottomNavigationView) root.findViewById(R.id.bottom_tabbar)).setSelectedItemId(3);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() brings the screen to resumed, and the controller is kept because recreate()
        // below needs it.
        ActivityController<SubAppMainActivity> sub = Robolectric.buildActivity(SubAppMainActivity.class, intent).setup();
        waitFor(() -> sub.get().initialized);
        // The toast appears some time after initialization, so it is waited for separately.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.showedToast("Welcome to Youth Group: meetups and camp are a tab away"));
        // The count after the first showing is the baseline for the check after recreation.
        int shown = ShadowToast.shownToastCount();

        // recreate() replaces the instance; waiting for the new one to initialize gives a repeated
        // trigger the chance to fire before the count is compared.
        SubAppMainActivity recreated = sub.recreate().get();
        waitFor(() -> recreated.initialized);
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
