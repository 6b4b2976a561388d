package com.lanmetra.thechurchapp.handlers.subtabs;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A page made of sub-tabs, each with its own handler ("subtabs").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class SubtabsHandler extends NavigationHandler {

    /**
     * Kept without arguments, as CreateHandler makes this handler from its name alone.
     */
    public SubtabsHandler() {
        super();
    }
}
