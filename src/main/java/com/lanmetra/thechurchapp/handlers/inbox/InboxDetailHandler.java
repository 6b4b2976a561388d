package com.lanmetra.thechurchapp.handlers.inbox;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows one message of the user's inbox ("inboxDetail").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class InboxDetailHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public InboxDetailHandler() {
        super();
    }
}
