package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

import feedserver.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class AppUtilityTest {
    private FeedServer server;

    @Before
    public void startServer() throws Exception {
        server = FeedServer.start(FeedServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The utility build's launcher opens the code screen. */
    static ActivityController<AppUtilityActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppUtilityActivity.class);
        return Robolectric.buildActivity(AppUtilityActivity.class, intent).setup();
    }

    static Intent submit(AppUtilityActivity activity, String code) {
        EditText input = activity.findViewById(R.id.utility_input);
        input.setText(code);
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void codeIsSavedUpperCasedAndOpenedEvenWhenEmpty() {
        ActivityController<AppUtilityActivity> controller = open();
        // a rotation keeps the utility instance
        int count = ApplicationInstance.getInstanceCount();
        controller.recreate();
        assertEquals(count, ApplicationInstance.getInstanceCount());
        AppUtilityActivity activity = controller.get();
        assertEquals("Version 6.15.1", ((TextView) activity.findViewById(R.id.utility_version)).getText().toString());
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) activity.findViewById(R.id.utility_copyright)).getText().toString());

        assertEquals("", submit(activity, "").getStringExtra("appKey"));

        Intent main = submit(activity, "ab12");
        assertEquals("AB12", TheChurchApp.getPreferences().getString("apputility_last_code", null));
        // the code opens as a sub-app of the utility's own instance
        assertEquals(SubAppMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("AB12", main.getStringExtra("appKey"));

        // leaving the screen pops the utility instance
        count = ApplicationInstance.getInstanceCount();
        activity.finish();
        controller.pause().stop().destroy();
        assertEquals(count - 1, ApplicationInstance.getInstanceCount());
    }
}
