package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.view.KeyEvent;
import android.view.View;

/**
 * Hosts a React Native module's root view. Its content is an empty container built in code that
 * the React host fills. Key events reach the focused view inside it before the activity handles
 * them.
 */
public class ReactNativeHandlerFragment extends HandlerFragment {

    public ReactNativeHandlerFragment() {
        super();
    }

    @SuppressLint("ValidFragment")
    public ReactNativeHandlerFragment(ReactNativeHandler handler) {
        super(handler);
    }

    @Override
    public int getLayoutResourceId() {
        // No layout resource: the content is the container built in code.
        return 0;
    }

    /** Shows the content and hands the handler's module command to JS. */
    @Override
    public void initializeContent() {
        super.initializeContent();
        if (handler != null) {
            ((ReactNativeHandler) handler).dispatchModuleCommand();
        }
    }

    /** True when a focused view inside the React content consumed the key event. */
    public boolean dispatchKeyEvent(KeyEvent event) {
        View view = getView();
        // A detached or paused fragment consumes nothing, so the activity handles the key.
        if (view == null || !isResumed()) {
            return false;
        }
        View focused = view.findFocus();
        // No focused view means the event is not consumed.
        return focused != null && focused.dispatchKeyEvent(event);
    }
}
