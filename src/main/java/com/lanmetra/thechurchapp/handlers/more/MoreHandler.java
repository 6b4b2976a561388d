package com.lanmetra.thechurchapp.handlers.more;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The "more" page listing the tabs that do not fit the bottom bar ("more").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class MoreHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public MoreHandler() {
        super();
    }
}
