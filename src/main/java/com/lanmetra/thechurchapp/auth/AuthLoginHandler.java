package com.lanmetra.thechurchapp.auth;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Signs the user in with a native login form ("authLogin").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class AuthLoginHandler extends NavigationHandler {

    /**
     * Starts empty; parseJson fills it from the handler's JSON.
     */
    public AuthLoginHandler() {
        super();
    }
}
