package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Signs the user in through a provider's web page ("authBrowser").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class AuthBrowserHandler extends NavigationHandler {

    /**
     * Starts empty; parseJson fills it from the handler's JSON.
     */
    public AuthBrowserHandler() {
        super();
    }
}
