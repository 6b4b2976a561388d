package com.lanmetra.thechurchapp;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows one handler outside the main tabs: the handler comes as the Parcelable extra
 * "keyHandlerParcel" (see NavigationHandler.getIntent); its title goes into the top bar and its
 * fragment, where it has one, into the content container.
 */
public class FragmentHostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationHandler handler = getCurrentNavigationHandler();
        // Without a handler there is nothing to show.
        if (handler == null) {
            finish();
            return;
        }

        String title = handler.getTitle();
        if (title != null) {
            // A null title keeps the activity's own title, which the top bar falls back to.
            setTitle(title);
        }

        setContentView(R.layout.fragment_host);
        // After setContentView, because the toolbar only exists once the layout is set.
        setupTitleView();

        // The handler's own fragment replaces any fragment restored after recreation, which
        // would not be tied to the handler.
        Fragment fragment = handler.getFragment();
        if (fragment != null) {
            // commitNow attaches the fragment before onCreate returns, so getActiveContent sees it
            // right away.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_container, fragment)
                    .commitNow();
        }
    }
}
