package com.lanmetra.thechurchapp.handlers.settings;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The app's settings page ("settings").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class SettingsHandler extends NavigationHandler {

    /**
     * Kept without arguments, as CreateHandler makes this handler from its name alone.
     */
    public SettingsHandler() {
        super();
    }
}
