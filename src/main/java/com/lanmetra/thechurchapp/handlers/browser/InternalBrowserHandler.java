package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Opens a web page inside the app ("internalBrowser"). NavigationHandler.forceExternal() turns
 * its InternalBrowser type into ExternalBrowser.
 */
public class InternalBrowserHandler extends NavigationHandler {

    public InternalBrowserHandler() {
        super();
        // Set in the constructor; forceExternal() can later turn this into ExternalBrowser.
        type = HandlerType.InternalBrowser;
    }
}
