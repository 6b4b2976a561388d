package com.lanmetra.thechurchapp.handlers.common;

/**
 * How a handler's screen is presented when navigated to.
 */
public enum PresentationStyle {
    /**
     * The only value this enum defines.
     */
    DEFAULT
}
