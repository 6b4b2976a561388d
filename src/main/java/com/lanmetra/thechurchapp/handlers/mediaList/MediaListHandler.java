package com.lanmetra.thechurchapp.handlers.mediaList;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Lists media items ("mediaList").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class MediaListHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public MediaListHandler() {
        super();
    }
}
