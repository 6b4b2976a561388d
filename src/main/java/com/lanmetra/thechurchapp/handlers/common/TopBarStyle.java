package com.lanmetra.thechurchapp.handlers.common;

/**
 * How the top bar is drawn above a handler's content. The transparent styles and HIDDEN let the
 * content start under the bar; NONE means no custom style was given.
 */
public enum TopBarStyle {
    DEFAULT,
    /**
     * No custom style was given; this is not the same as DEFAULT.
     */
    NONE,
    TRANSPARENT,
    TRANSPARENT_ON_DARK,
    TRANSPARENT_ON_LIGHT,
    HIDDEN
}
