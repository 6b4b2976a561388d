package com.lanmetra.thechurchapp.handlers.search;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Searches the app's content ("search").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class SearchHandler extends NavigationHandler {

    /**
     * Kept without arguments, as CreateHandler makes this handler from its name alone.
     */
    public SearchHandler() {
        super();
    }
}
