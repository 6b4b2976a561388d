package com.lanmetra.util;

/**
 * A callback with no arguments, run when an asynchronous action has finished (successfully or not).
 */
public interface ActionCallback {
    /**
     * Receives no result or error, so callers needing the outcome must check it themselves.
     */
    void execute();
}
