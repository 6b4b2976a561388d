package com.lanmetra.thechurchapp.handlers.browser;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Opens a web page ("browser").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class BrowserHandler extends NavigationHandler {

    public BrowserHandler() {
        super();
    }
}
