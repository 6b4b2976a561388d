package com.lanmetra.thechurchapp.handlers.detail;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows the details of one media item ("detail", "mediaDetail").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class MediaDetailHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public MediaDetailHandler() {
        super();
    }
}
