package com.lanmetra.thechurchapp.handlers.schedule;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The user's serving schedule and volunteer requests ("schedule", "volunteerRequests").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class ScheduleHandler extends NavigationHandler {

    /**
     * Kept without arguments, so CreateHandler can build this handler for either of its names.
     */
    public ScheduleHandler() {
        super();
    }
}
