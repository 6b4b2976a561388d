/*
 * Code-entry screen: the user types an app code, which is upper-cased, stored in preferences and
 * handed to MainActivity to launch. onCreate locks phones to portrait, switches to the built-in
 * app key only when no ApplicationInstance exists yet, and wires the input field's send action to
 * the submit button's click. It also pre-fills the field with the last stored code and submits at
 * once when pending launches were loaded. When the activity is finishing, onDestroy pops an
 * instance off the ApplicationInstance stack; the two AppLoadListener callbacks do nothing.
 */
package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.api.FeedApi;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ActiveInstanceHelper;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppInitializer;
import com.lanmetra.util.DeviceUtil;

import java.util.Calendar;
import java.util.Locale;

public class AppUtilityActivity extends androidx.appcompat.app.AppCompatActivity implements AppLoadListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // lock to portrait if not tablet
        if (!DeviceUtil.isTablet())
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        // The action bar is hidden only when the theme supplies one; getSupportActionBar returns
        // null otherwise.
        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().hide();

        // initialize an application instance if it hasn't already been initialized
        if (ApplicationInstance.getInstanceCount() <= 0)
            FeedApi.getInstance().switchAppInstance(this, "YOUR_APP_KEY", this);

        // setup ui
        this.setContentView(R.layout.utility);
        // These helpers look their views up with findViewById, so they must run after
        // setContentView; called earlier they would get null views.
        this.setupKeyboard();
        this.setupSubmitButton();
        this.setupInputField();
        this.showVersion();
        this.showCopyright();

        // start initializer for this app
        AppInitializer.start();

        // submit right away if there are pending launches
        TheChurchApp.loadPendingLaunches();
        // loadPendingLaunches must run first because it fills pendingLaunches. With any pending
        // entry the screen skips user input and submits whatever the field holds, which is the
        // code restored by setupInputField.
        if(TheChurchApp.pendingLaunches.size() > 0) {
            this.submitCode();
        }
    }

    /**
     * Method called after the load has completely finished.
     * @param instance The ApplicationInstance associated with this load.
     */
    @Override
    public void onAppInstanceChanged(ApplicationInstance instance) {
    }

    /**
     * Method called after loading has failed.
     *
     * @param instance The ApplicationInstance associated with this load.
     * @param loadContext The context of the failed load.
     * @param e The exception.
     */
    @Override
    public void onAppLoadFailed(ApplicationInstance instance, AppLoadContext loadContext, Exception e) {
    }

    /**
     * onDestroy also runs on configuration changes such as a tablet rotation; the isFinishing
     * check keeps those from popping the instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // pop the utility instance off the stack
        if (this.isFinishing())
            ApplicationInstance.popInstance();
    }

    // ******************************************************************************************
    // region UI Helpers

    private void setupKeyboard() {

        ActiveInstanceHelper.configureKeyboard(this.getInputField(), this);
    }

    private void setupInputField() {

        this.getInputField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        this.getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
                // Only the send action submits, by simulating a click so the same listener runs;
                // returning true for every action consumes the others as well.
                if (id == EditorInfo.IME_ACTION_SEND) {
                    AppUtilityActivity.this.getSubmitButton().performClick();
                }
                return true;
            }
        });

        // Restores the code written by saveLastCode; before any submit the preference default
        // leaves the field empty.
        this.getInputField().setText(this.getLastCode());
    }

    private void setupSubmitButton() {

        this.getSubmitButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppUtilityActivity.this.submitCode();
            }
        });
    }

    private void showVersion() {
        TextView versionText = this.findViewById(R.id.utility_version);
        if (versionText == null)
            return;
        Resources res = this.getResources();
        String format = res.getString(R.string.utility_version);
        // The resource format takes the release version as its single argument.
        versionText.setText(String.format(format, "6.15.1"));
    }

    private void showCopyright() {
        TextView copyrightText = this.findViewById(R.id.utility_copyright);
        if (copyrightText == null)
            return;
        Resources res = this.getResources();
        String format = res.getString(R.string.utility_copyright);
        Calendar c = Calendar.getInstance();
        copyrightText.setText(String.format(format, c.get(Calendar.YEAR)));
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region Data

    private String getLastCode() {
        return TheChurchApp.getPreferences().getString("apputility_last_code", "");
    }

    private void submitCode() {
        TheChurchApp.prepareLaunch(this);
        // Upper-casing with Locale.ROOT keeps the result independent of the device language, so
        // "abc" always becomes "ABC"; the code is saved before it is passed to MainActivity.start.
        String code = this.getInputField().getText().toString().toUpperCase(Locale.ROOT);
        this.saveLastCode(code);
        MainActivity.start(code, this, 0);
    }

    private void saveLastCode(String code) {
        SharedPreferences settings = TheChurchApp.getPreferences();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("apputility_last_code", code);
        // commit writes synchronously, so the code is stored before MainActivity.start runs.
        editor.commit();
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region UI Element Getters

    private EditText getInputField() {
        // Each getter does a fresh lookup, returning null if the current layout lacks the id.
        return this.findViewById(R.id.utility_input);
    }

    private ImageButton getSubmitButton() {
        return this.findViewById(R.id.utility_submit);
    }

    // endregion
    // ******************************************************************************************
}
