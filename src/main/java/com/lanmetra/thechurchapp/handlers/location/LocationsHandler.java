package com.lanmetra.thechurchapp.handlers.location;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Lists the church's locations ("locations").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class LocationsHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public LocationsHandler() {
        super();
    }
}
