package com.lanmetra.thechurchapp.handlers.blockPage;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A page built from content blocks ("blockPage").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class BlockPageHandler extends NavigationHandler {

    public BlockPageHandler() {
        super();
    }
}
