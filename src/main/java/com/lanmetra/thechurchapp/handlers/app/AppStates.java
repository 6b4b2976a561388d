package com.lanmetra.thechurchapp.handlers.app;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.thechurchapp.handlers.common.NavigationItemState;

/**
 * The navigation items (title and images) an app shows in its special states, from the app's
 * states feed: {"states": {"loading": {"title": "...", "images": {...}}}}.
 */
public class AppStates {
    @Expose
    public NavigationItem loading;

    /**
     * Only LOADING has an item; every other state gives null.
     */
    public NavigationItem getNavigationItemForState(NavigationItemState state) {
        if (state == NavigationItemState.LOADING) {
            return loading;
        }
        return null;
    }
}
