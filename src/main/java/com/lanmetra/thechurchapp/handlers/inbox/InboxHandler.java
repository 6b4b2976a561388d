package com.lanmetra.thechurchapp.handlers.inbox;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Lists the messages of the user's inbox ("inbox").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class InboxHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public InboxHandler() {
        super();
    }
}
