package com.lanmetra.thechurchapp.media;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Lists the media the user has downloaded to the device ("mediaDownloads").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class MediaDownloadsHandler extends NavigationHandler {

    /**
     * Kept without arguments, as CreateHandler makes this handler from its name alone.
     */
    public MediaDownloadsHandler() {
        super();
    }
}
