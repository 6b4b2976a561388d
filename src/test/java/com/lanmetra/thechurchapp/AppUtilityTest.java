package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;

public class AppUtilityTest extends AppJobTestBase {

    @Test
    public void codeIsSavedUpperCasedAndOpenedEvenWhenEmpty() {
        // as a utility build's launcher opens it
        ActivityController<AppUtilityActivity> utility = Robolectric.buildActivity(AppUtilityActivity.class).setup();
        AppUtilityActivity activity = utility.get();
        assertEquals("Version 6.15.1", ((TextView) activity.findViewById(R.id.utility_version)).getText().toString());
        // The year comes from the device clock, so the expected text follows the calendar.
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR),
                ((TextView) activity.findViewById(R.id.utility_copyright)).getText().toString());

        // An empty code still starts a screen, with an empty appKey.
        assertEquals("", submit(activity, "").getStringExtra("appKey"));
        Intent main = submit(activity, "ab12");
        // Typed "ab12" is stored as "AB12".
        assertEquals("AB12", TheChurchApp.getPreferences().getString("apputility_last_code", null));
        // a sub-app of the utility's own instance
        assertEquals(SubAppMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("AB12", main.getStringExtra("appKey"));

        // no main screen came up: the rotated screen submits the pending launch at once
        int count = ApplicationInstance.getInstanceCount();
        activity = utility.recreate().get();
        // The new screen starts the same "AB12" launch at once, with no typing.
        assertEquals("AB12", started().getStringExtra("appKey"));
        assertEquals(count, ApplicationInstance.getInstanceCount());

        // leaving pops the utility instance
        activity.finish();
        utility.pause().stop().destroy();
        // Destroying the finished screen removes exactly one instance.
        assertEquals(count - 1, ApplicationInstance.getInstanceCount());
    }

    private static Intent submit(AppUtilityActivity activity, String code) {
        EditText input = activity.findViewById(R.id.utility_input);
        // Masking keeps only the input class, so flags such as caps modes do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, input.getInputType() & InputType.TYPE_MASK_CLASS);
        input.setText(code);
        // The send action triggers submission just as the keyboard's send key would.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        return started();
    }
}
