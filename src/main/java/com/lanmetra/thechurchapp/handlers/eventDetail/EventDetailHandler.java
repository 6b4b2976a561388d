package com.lanmetra.thechurchapp.handlers.eventDetail;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows the details of one event ("eventDetail").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class EventDetailHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public EventDetailHandler() {
        super();
    }
}
