package com.lanmetra.thechurchapp.handlers.dynamicMedia;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Media content whose items are resolved when it is opened ("dynamicMedia").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class DynamicMediaHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all of its behaviour comes from the base class.
     */
    public DynamicMediaHandler() {
        super();
    }
}
