package com.lanmetra.thechurchapp.handlers.reader;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows an article in a reading view ("reader").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class ReaderHandler extends NavigationHandler {

    /**
     * Kept without arguments, as CreateHandler makes this handler from its name alone.
     */
    public ReaderHandler() {
        super();
    }
}
