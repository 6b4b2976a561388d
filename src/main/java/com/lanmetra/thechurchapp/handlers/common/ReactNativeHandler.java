package com.lanmetra.thechurchapp.handlers.common;

/**
 * Opens a React Native module screen; the module is named by the handler name. Its content is a
 * ReactNativeHandlerFragment.
 */
public class ReactNativeHandler extends NavigationHandler {
    private ReactNativeHandlerFragment fragment;

    public ReactNativeHandler() {
        super();
    }

    @Override
    public HandlerFragment getFragment() {
        if (fragment == null) {
            fragment = new ReactNativeHandlerFragment(this);
        }
        return fragment;
    }

    @Override
    public void resetFragment() {
        fragment = null;
    }
}
