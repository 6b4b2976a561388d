/*
 * Wraps the exception behind a failed load.
 */
package com.lanmetra.thechurchapp.handlers.common;

/**
 * Why a handler's data could not be loaded.
 */
public class LoadError {
    private final Exception exception;

    public LoadError(Exception exception) {
        this.exception = exception;
    }

    public String getMessage() {
        // With no exception the message is null, so toString gives "LoadError: null".
        return exception != null ? exception.getMessage() : null;
    }

    @Override
    public String toString() {
        return "LoadError: " + getMessage();
    }
}
