package com.lanmetra.thechurchapp.handlers.common;

/**
 * App states that have their own navigation item (title and images) in an app's states feed.
 */
public enum NavigationItemState {
    /**
     * Each constant names a state that has its own entry in the states feed.
     */
    LOADING
}
