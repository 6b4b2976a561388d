package com.lanmetra.thechurchapp.handlers.feedback;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Sends feedback about the app ("feedback").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class FeedbackHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public FeedbackHandler() {
        super();
    }
}
