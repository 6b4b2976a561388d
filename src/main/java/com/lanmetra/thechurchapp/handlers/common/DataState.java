package com.lanmetra.thechurchapp.handlers.common;

/**
 * Where a feed-backed handler's data stands. INVALIDATED means the data was loaded but has to be
 * fetched again (for example after a sign-in); it stays on screen while that happens.
 */
public enum DataState {
    NONE,
    /**
     * DOWNLOADING makes HandlerFragment show the spinner and not start another load.
     */
    DOWNLOADING,
    LOADED,
    INVALIDATED,
    FAILED
}
