package com.lanmetra.thechurchapp.handlers.system;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Writes an email with the system mail app ("email").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class EmailHandler extends NavigationHandler {

    /**
     * Kept without arguments, as CreateHandler makes this handler from its name alone.
     */
    public EmailHandler() {
        super();
    }
}
