package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Lists the user's notes ("notes").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class NoteListHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public NoteListHandler() {
        super();
    }
}
