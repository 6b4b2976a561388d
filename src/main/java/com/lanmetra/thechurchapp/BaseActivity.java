package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.util.ThemeTinter;
import com.lanmetra.widgets.FadingTextView;

/**
 * Base of the app's screens. It owns the top bar (layout top_bar, included as toolbar_container):
 * its visibility, its title view and title click, and the theming of the top and bottom bars
 * through ThemeTinter builders. onContentReady runs after every setContentView.
 */
public class BaseActivity extends AppCompatActivity {

    // Display-options palette the bars are tinted with.
    protected static final String BAR_PALETTE = "theme";

    /**
     * Cached handler from the start intent; intentHandlerRead tells "not read yet" apart from
     * "read, and there was none", so a missing extra is looked up only once.
     */
    private NavigationHandler intentHandler = null;
    private boolean intentHandlerRead = false;

    // ******************************************************************************************
    // region Content

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every setContentView variant ends here so the top bar matches the layout just set; its
        // views can only be found once content exists.
        onContentReady();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onContentReady();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onContentReady();
    }

    /**
     * Called after content has been set: the top bar is brought in line with the screen.
     */
    protected void onContentReady() {
        updateTopBarLayout();
    }

    /**
     * The fragment showing the current handler's content, or null while none is shown.
     */
    public Fragment getActiveContent() {
        NavigationHandler handler = getCurrentNavigationHandler();
        if (handler == null) {
            return null;
        }
        Fragment fragment = handler.getFragment();
        // A fragment not yet added, or already removed, counts as no content, so callers never get
        // a detached fragment.
        return (fragment != null && fragment.isAdded()) ? fragment : null;
    }

    /**
     * The handler this screen shows: by default the one it was started with (NavigationHandler's
     * intent parcel), or null.
     */
    public NavigationHandler getCurrentNavigationHandler() {
        // Read only once: a later setIntent does not change the handler.
        if (!intentHandlerRead) {
            intentHandlerRead = true;
            Intent intent = getIntent();
            if (intent != null) {
                // The parcel is one of the app's own classes, so the app's class loader is needed
                // when the extras are unparceled.
                intent.setExtrasClassLoader(getClassLoader());
                Parcelable parcel = intent.getParcelableExtra(NavigationHandler.KEY_HANDLER_PARCEL);
                // Nothing under the key, or something other than a handler, leaves the handler
                // null.
                if (parcel instanceof NavigationHandler) {
                    intentHandler = (NavigationHandler) parcel;
                }
            }
        }
        return intentHandler;
    }

    public boolean isActivityAlive() {
        // A finishing activity already counts as not alive, before onDestroy.
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Called before an app instance is loaded for this screen. The screen becomes the current
     * activity, so the load's loading screen and results reach it.
     */
    protected void prepareAppLoad() {
        // Set right away instead of waiting for the next onResume, when the lifecycle tracker
        // would set it.
        TheChurchApp.setCurrentActivity(this);
    }

    // endregion
    // ******************************************************************************************

    // ******************************************************************************************
    // region Top bar

    public boolean hasBottomBar() {
        // Only screens that override this to true get their bottom bar tinted.
        return false;
    }

    /**
     * The top bar is shown unless the screen was started with the suppress-action-bar extra or
     * its handler's style hides it.
     */
    public boolean isTopBarVisible() {
        Intent intent = getIntent();
        // Only the extra's presence counts; even a false value hides the bar.
        if (intent != null && intent.hasExtra(NavigationHandler.KEY_INTENT_SUPPRESS_ACTIONBAR)) {
            return false;
        }
        NavigationHandler handler = getCurrentNavigationHandler();
        // With no handler the bar is shown.
        return handler == null || handler.topBarStyle != TopBarStyle.HIDDEN;
    }

    /**
     * Applies visibility, title and bar colours. A layout without the top bar is left alone.
     */
    public void updateTopBarLayout() {
        View topBar = findViewById(R.id.toolbar_container);
        // Without toolbar_container nothing happens, not even tinting.
        if (topBar == null) {
            return;
        }
        topBar.setVisibility(isTopBarVisible() ? View.VISIBLE : View.GONE);

        View titleView = findViewById(Constants.ACTIONBAR_TITLE_ID);
        // A title view of another type keeps its text.
        if (titleView instanceof FadingTextView) {
            ((FadingTextView) titleView).setText(getTitleText());
        }

        ThemeTinter.Builder topBarThemeBuilder = getTopBarThemeBuilder();
        if (topBarThemeBuilder != null) {
            // A subclass can return a null builder to skip tinting that bar.
            topBarThemeBuilder.build();
        }
        if (hasBottomBar()) {
            ThemeTinter.Builder bottomBarThemeBuilder = getBottomBarThemeBuilder();
            if (bottomBarThemeBuilder != null) {
                bottomBarThemeBuilder.build();
            }
        }
    }

    /**
     * Sets up the toolbar's title: its text and click listener (also on the custom title
     * container), then lets the screen attach its title views.
     */
    protected void setupTitleView() {
        ViewGroup toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        View titleView = toolbar.findViewById(Constants.ACTIONBAR_TITLE_ID);
        FadingTextView fadingTitleView = (titleView instanceof FadingTextView) ? (FadingTextView) titleView : null;
        // One listener for both the plain title and the custom container, so a tap on either
        // reports a title click.
        View.OnClickListener listener = createTitleClickListener(fadingTitleView);
        if (fadingTitleView != null) {
            fadingTitleView.setText(getTitleText());
            fadingTitleView.setOnClickListener(listener);
        }
        View customTitleContainer = toolbar.findViewById(R.id.react_container_for_title_view);
        if (customTitleContainer != null) {
            customTitleContainer.setOnClickListener(listener);
        }
        // Runs after the listeners are set, so a subclass only decides which title view is shown.
        attachTitleView(toolbar);
    }

    /**
     * Shows the plain title; the custom title container stays hidden.
     */
    protected void attachTitleView(ViewGroup inViewGroup) {
        View titleView = inViewGroup.findViewById(Constants.ACTIONBAR_TITLE_ID);
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
        View customTitleContainer = inViewGroup.findViewById(R.id.react_container_for_title_view);
        if (customTitleContainer != null) {
            // The base screen always hides the custom container; a screen that shows a custom
            // title overrides this.
            customTitleContainer.setVisibility(View.GONE);
        }
    }

    /**
     * A title tap is handed to the current handler as a click on the title item.
     */
    protected View.OnClickListener createTitleClickListener(FadingTextView view) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHandler handler = getCurrentNavigationHandler();
                if (handler != null) {
                    // A tap with no handler is dropped.
                    handler.onActionItemClicked(Constants.ACTIONBAR_TITLE_ID);
                }
            }
        };
    }

    public ThemeTinter.Builder getTopBarThemeBuilder() {
        return new ThemeTinter.Builder(this)
                .setPaletteName(BAR_PALETTE)
                .setGravity(Gravity.TOP)
                .setTarget(findViewById(R.id.toolbar));
    }

    public ThemeTinter.Builder getBottomBarThemeBuilder() {
        return new ThemeTinter.Builder(this)
                .setPaletteName(BAR_PALETTE)
                .setGravity(Gravity.BOTTOM);
    }

    // The handler's title, else the screen's own title.
    private CharSequence getTitleText() {
        NavigationHandler handler = getCurrentNavigationHandler();
        String title = (handler != null) ? handler.getTitle() : null;
        // Falls back only when the handler's title is null; an empty title is shown as is.
        return (title != null) ? title : getTitle();
    }

    // endregion
    // ******************************************************************************************
}
