package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ui.BottomBarView;

public class MainConfigurationChangeTest extends AppJobTestBase {

    @Test
    public void configurationChangeKeepsStructureAndTabAndIsBroadcast() {
        MainActivity activity = launch(false);
        selectTab(activity, 2);
        // rotation: handled in place (manifest configChanges) and broadcast
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast is the one this change sent; launching may have sent others before
        // it.
        Intent broadcast = sent.get(sent.size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(landscape.orientation, ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);

        // other changes recreate the screen with the kept structure and tab, not reloaded
        Object structure = ApplicationInstance.getCurrentInstance().getStructure();
        MainActivity recreated = controller.recreate().get();
        // the old screen's bottom bar let go of it; the new screen built its own
        assertEquals(-1, ((BottomBarView) ReflectionHelpers.getField(activity, "bottomBarController")).getCurrentIndex());
        assertSame(structure, ApplicationInstance.getCurrentInstance().getStructure());
        // The tab chosen before rotating survives the recreation; here a tab's item id equals its
        // index.
        assertEquals(2, ((BottomNavigationView) recreated.findViewById(R.id.bottom_tabbar)).getSelectedItemId());
    }
}
