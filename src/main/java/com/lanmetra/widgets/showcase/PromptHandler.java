package com.lanmetra.widgets.showcase;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows a prompt screen ("prompt"), e.g. a step of the onboarding showcase.
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class PromptHandler extends NavigationHandler {

    /**
     * All behaviour comes from NavigationHandler; this type only gives prompts a class of their
     * own.
     */
    public PromptHandler() {
        super();
    }
}
