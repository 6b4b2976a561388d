/*
 * Builds a BaseActivity with the top_bar layout and applies ThemeTinter with a transparent primary
 * and a white accent to three targets. On the toolbar it checks the recorded top bar style, the
 * missing window background and the ripple colour on a menu action view. On the app bar it checks
 * that a content scrim set beforehand is removed, and on a bare AppBarLayout that an opaque
 * primary simply becomes its background colour.
 */
package com.lanmetra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.widgets.topBar.TintableActionView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ThemeTinterTest {

    // A primary of 0 gives the transparent styles and no scrim or window background; an accent
    // of -1 (white) gives a dark ripple (its light appearance is in ThemingTest).
    @Test
    public void transparentPrimaryWithWhiteAccent() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.setContentView(R.layout.top_bar);
        // A primary with zero alpha, a white accent, and no third colour.
        ColorPalette palette = new ColorPalette("#00000000", "#FFFFFF", null);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TintableActionView action = new TintableActionView(activity);
        // The action view is put in the toolbar's menu before tinting, so the tinter reaches it
        // through the menu.
        toolbar.getMenu().add("Search").setActionView(action);
        new ThemeTinter.Builder(activity).setPalette(palette).setGravity(Gravity.TOP).setTarget(toolbar).build();
        assertEquals("transparentOnLight", ApplicationInstance.getCurrentInstance().primaryTopBarStyle);
        assertNull(activity.getWindow().getDecorView().getBackground());
        // The ripple's colour is only reachable through the drawable's internal "mState" and
        // "mColor" fields, read by reflection.
        Object ripple = ReflectionHelpers.getField(action.getBackground(), "mState");
        assertEquals(0x1A222222, ((ColorStateList) ReflectionHelpers.getField(ripple, "mColor")).getDefaultColor());

        CollapsingToolbarLayout collapsing = activity.findViewById(R.id.collapsing_toolbar);
        // A red scrim is set first, so a null scrim afterwards shows the tinter removed it.
        collapsing.setContentScrimColor(Color.RED);
        AppBarLayout appBar = activity.findViewById(R.id.app_bar);
        new ThemeTinter.Builder(activity).setPalette(palette).setTarget(appBar).build();
        assertNull(collapsing.getContentScrim());

        // an app bar without a collapsing toolbar only takes the colour
        AppBarLayout plainBar = new AppBarLayout(activity);
        // This target has no collapsing toolbar inside, and its palette has an opaque primary.
        new ThemeTinter.Builder(activity).setPalette(new ColorPalette("#FF112233", "#FFFFFF", null)).setTarget(plainBar).build();
        assertEquals(0xFF112233, ((ColorDrawable) plainBar.getBackground()).getColor());
    }
}
