package com.lanmetra.thechurchapp.handlers.debug;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The debug page ("debug").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class DebugHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public DebugHandler() {
        super();
    }
}
