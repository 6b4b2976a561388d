package com.lanmetra.thechurchapp.handlers.common;

/**
 * The kind of content a handler opens, where it matters beyond the handler class.
 */
public enum HandlerType {
    /**
     * Undefined: the kind is none of the ones below.
     */
    Undefined,
    PlayAudio,
    PlayVideo,
    PDF,
    InternalBrowser,
    ExternalBrowser
}
