package com.lanmetra.thechurchapp.handlers.giving;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The giving (donations) page ("giving").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class GivingHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public GivingHandler() {
        super();
    }
}
