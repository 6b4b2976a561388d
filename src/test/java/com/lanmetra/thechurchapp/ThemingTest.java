/*
 * Two tests start a FeedServer on the default port and launch the main activity, then wait until
 * it is initialized and shows four tabs before reading any colour. The first test records each
 * "TopBarStyleChanged" broadcast and checks, tab by tab, the top bar, title, bottom bar and system
 * bar colours, together with the light or dark status bar appearance. It then opens the sub-app
 * tab and checks the sub-app screen. The second test reads a palette straight from the display
 * options. assertBars and statusAppearance are shared by both.
 */
package com.lanmetra.thechurchapp;

import static com.lanmetra.thechurchapp.AppTestSupport.launch;
import static com.lanmetra.thechurchapp.AppTestSupport.tabTitles;
import static com.lanmetra.thechurchapp.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanmetra.util.ActiveInstanceHelper;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import feedserver.FeedServer;

/** The setup feed's palettes tint the main screen's bars and window (a sub-app's, its own), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ThemingTest {
    /**
     * State sets for ColorStateList.getColorForState: the checked set gives the selected tab's
     * colour, and the empty set gives the colour used for unselected tabs.
     */
    private static final int[] CHECKED = {android.R.attr.state_checked};
    private static final int[] UNCHECKED = {};

    @Test
    public void barsTakeTheTabPaletteFromTheSetupFeed() throws Exception {
        // Holds every broadcast style in arrival order, so the last element is the current one.
        List<String> styles = new ArrayList<>();
        // Registered before the launch so that styles broadcast while the activity starts up are
        // recorded too.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                styles.add(intent.getStringExtra("style"));
            }
        }, new IntentFilter("TopBarStyleChanged"));
        // The class does not extend FeedServerTest, so each test starts its own server and stops
        // it in finally so that the next test can bind the same port.
        FeedServer server = FeedServer.start(FeedServer.DEFAULT_PORT);
        try {
            MainActivity activity = launch();
            // Four tabs mean the setup feed has been applied; colours read before that would not
            // yet come from it.
            waitFor(() -> activity.initialized && tabTitles(activity).size() == 4);

            // Home names the "brand" palette: navy bars, white (-1) foreground, orange inactive tabs
            int navy = Color.parseColor("#1E3A5F");
            assertBars(activity, navy, Color.WHITE, Color.parseColor("#D9822B"));
            // The coloured background view has to cover exactly the app bar's height.
            assertEquals(activity.findViewById(R.id.app_bar).getHeight(), activity.findViewById(R.id.top_bar_background).getHeight());
            assertEquals("light", styles.get(styles.size() - 1));
            // statusAppearance keeps only the light-status bit, so a non-zero value means dark
            // status icons.
            assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, statusAppearance(activity));

            // Events names none: the instance's "theme" palette
            BottomNavigationView bar = activity.findViewById(R.id.bottom_tabbar);
            // Item id 2 is the Events tab described above.
            bar.setSelectedItemId(2);
            // Selecting a tab posts its work to the main looper, so the looper is drained before
            // the colours are read.
            shadowOf(Looper.getMainLooper()).idle();
            // Compared with Home, primary and accent have swapped: white bars with a navy
            // foreground, and the same orange for inactive tabs.
            assertBars(activity, Color.WHITE, navy, Color.parseColor("#D9822B"));
            assertEquals("dark", styles.get(styles.size() - 1));
            assertEquals("dark", ApplicationInstance.getCurrentInstance().primaryTopBarStyle);
            // Zero means the light-status bit is cleared, which matches the "dark" style.
            assertEquals(0, statusAppearance(activity));

            // the Youth tab's sub-app, whose session answers after its structure (here not at all): its
            // screen is bound to the sub-app when its content shows, and takes the sub-app's palette
            ApplicationInstance.getRootInstance().getConstants().put("session_url", server.getBase() + "/session-later");
            bar.setSelectedItemId(3);
            // The tab starts a SubAppMainActivity; Robolectric only records the intent, so the
            // screen is built from it with create() alone.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            SubAppMainActivity sub = Robolectric.buildActivity(SubAppMainActivity.class, intent).create().get();
            waitFor(() -> sub.initialized);
            assertEquals("M2X9PL", ActiveInstanceHelper.instanceFor(sub).getAppKey());
            // SubAppMainActivity is passed where assertBars expects a MainActivity, so it is a
            // subtype; it gets green and amber here rather than the root's colours.
            assertBars(sub, Color.WHITE, Color.parseColor("#2E7D32"), Color.parseColor("#F9A825"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anEmptyColourInAPaletteTakesItsFallback() throws Exception {
        FeedServer server = FeedServer.start(FeedServer.DEFAULT_PORT);
        try {
            MainActivity activity = launch();
            waitFor(() -> activity.initialized && tabTitles(activity).size() == 4);

            // "broken" has an empty primary accent: the theme palette's stands in for it
            assertEquals("#1E3A5F", ApplicationInstance.getCurrentInstance().getDisplayOptions().getPalette("broken").primaryAccent);
        } finally {
            server.stop();
        }
    }

    /**
     * Checks one palette against the screen: primary is the background of the top bar, the bottom
     * bar and the navigation bar; accent is the title colour and the checked tab's text colour;
     * secondary is the unchecked tab's text colour. The status bar must be transparent in every
     * case.
     */
    private static void assertBars(MainActivity activity, int primary, int accent, int secondary) {
        View topBar = activity.findViewById(R.id.top_bar_background);
        // The cast assumes the background is a plain ColorDrawable; any other drawable fails the
        // test with a ClassCastException.
        assertEquals(primary, ((ColorDrawable) topBar.getBackground()).getColor());
        assertEquals(accent, ((TextView) activity.findViewById(R.id.actionbar_title)).getCurrentTextColor());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());

        BottomNavigationView bar = activity.findViewById(R.id.bottom_tabbar);
        assertEquals(primary, ((ColorDrawable) bar.getBackground()).getColor());
        // The 0 passed in is only returned when the state list does not match the given state set.
        assertEquals(accent, bar.getItemTextColor().getColorForState(CHECKED, 0));
        assertEquals(secondary, bar.getItemTextColor().getColorForState(UNCHECKED, 0));
        assertEquals(primary, activity.getWindow().getNavigationBarColor());
    }

    private static int statusAppearance(MainActivity activity) {
        // Masks out every appearance bit except APPEARANCE_LIGHT_STATUS_BARS, so callers compare
        // against that constant or 0.
        return activity.getWindow().getDecorView().getWindowInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
    }
}
