package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows or edits one note ("note").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class NoteHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public NoteHandler() {
        super();
    }
}
