package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanmetra.thechurchapp.R;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ThemeTinter;

/**
 * Shows a NavigationHandler's content. The view is the layout of getLayoutResourceId() with a
 * loading spinner and an error text laid over it; showContent/showLoading/showError switch
 * between them. When the view is created, the handler's data is loaded if it is not yet, and
 * initializeContent() runs once the data is there.
 */
public abstract class HandlerFragment extends Fragment {
    private static final String TAG = "HandlerFragment";

    protected NavigationHandler handler;

    private View contentView;
    private ProgressBar loadingView;
    private TextView errorView;

    /**
     * The framework recreates fragments through this constructor. The handler is then null, and
     * onViewCreated shows the content without loading anything.
     */
    public HandlerFragment() {
    }

    public HandlerFragment(NavigationHandler handler) {
        this.handler = handler;
    }

    /** The content layout; 0 when createContentView builds the content in code. */
    public abstract int getLayoutResourceId();

    /** The content view: the inflated layout of getLayoutResourceId(), or an empty frame for 0. */
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        int layout = getLayoutResourceId();
        if (layout != 0) {
            return inflater.inflate(layout, parent, false);
        }
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Content, spinner and error text are added in this order, so the spinner and the error
        // draw over the content.
        FrameLayout root = new FrameLayout(context);

        contentView = createContentView(inflater, root);
        root.addView(contentView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        loadingView = new ProgressBar(context);
        loadingView.setVisibility(View.GONE);
        root.addView(loadingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        errorView = new TextView(context);
        errorView.setGravity(Gravity.CENTER);
        errorView.setVisibility(View.GONE);
        root.addView(errorView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded data is shown at once; otherwise the download's end calls initializeContent
        // (NavigationHandler.onParseCompleted). Without anything to download, what there is is shown.
        if (handler != null && handler.dataState == DataState.DOWNLOADING) {
            showLoading();
        } else if (handler == null || handler.dataState == DataState.LOADED || !handler.loadData()) {
            initializeContent();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The views are dropped with the view, so a show call that comes after this (for example
        // from a download that ends late) is a no-op and does not touch a detached view.
        contentView = null;
        loadingView = null;
        errorView = null;
    }

    /** Fills the view from the handler's data. The base just shows the content. */
    public void initializeContent() {
        showContent();
    }

    public void showContent() {
        setStates(View.VISIBLE, View.GONE, View.GONE);
    }

    public void showLoading() {
        // INVISIBLE rather than GONE keeps the content's layout space while the spinner or the
        // error is shown.
        setStates(View.INVISIBLE, View.VISIBLE, View.GONE);
    }

    public void showError(LoadError loadError) {
        // The text on screen is always the same generic string. The LoadError, which may be null,
        // is only logged.
        Log.w(TAG, "Showing error: " + loadError);
        if (errorView != null) {
            errorView.setText(R.string.error_content_is_unavailable);
        }
        setStates(View.INVISIBLE, View.GONE, View.VISIBLE);
    }

    private void setStates(int content, int loading, int error) {
        if (contentView != null) {
            contentView.setVisibility(content);
        }
        if (loadingView != null) {
            loadingView.setVisibility(loading);
        }
        if (errorView != null) {
            errorView.setVisibility(error);
        }
    }

    /** Shows the title in the hosting activity. */
    public void setTitle(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    /** True when the fragment consumed the back key. */
    public boolean onBackKeyPressed() {
        return false;
    }

    /** Passes a permission result that reached the hosting activity on to this fragment. */
    @SuppressWarnings("deprecation")
    public void handleRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * A tinter for the activity's toolbar in the handler's theme palette, or null when it names
     * none or the fragment is not shown in an activity yet.
     */
    public ThemeTinter.Builder getThemeBuilderForTopBar() {
        ThemeTinter.Builder builder = createThemeBuilder(Gravity.TOP);
        // createThemeBuilder returns null when there is no activity, so getActivity() is non-null
        // here.
        return builder == null ? null : builder.setTarget(getActivity().findViewById(R.id.toolbar));
    }

    /** A tinter for the bottom bar in the handler's theme palette (the caller sets the target), or null. */
    public ThemeTinter.Builder getThemeBuilderForBottomBar() {
        return createThemeBuilder(Gravity.BOTTOM);
    }

    private ThemeTinter.Builder createThemeBuilder(int gravity) {
        // An empty theme name counts as no theme.
        if (handler == null || getActivity() == null || !StringUtil.isNotEmpty(handler.theme)) {
            return null;
        }
        return new ThemeTinter.Builder(getActivity()).setPaletteName(handler.theme).setGravity(gravity);
    }
}
