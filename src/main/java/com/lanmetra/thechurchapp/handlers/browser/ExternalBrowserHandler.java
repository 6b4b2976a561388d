package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Opens a web page in the device's browser ("externalBrowser").
 */
public class ExternalBrowserHandler extends NavigationHandler {

    public ExternalBrowserHandler() {
        super();
        // Set in the constructor, so the type is known before any JSON is parsed.
        type = HandlerType.ExternalBrowser;
    }
}
