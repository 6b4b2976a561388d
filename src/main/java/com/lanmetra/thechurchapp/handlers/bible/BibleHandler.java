package com.lanmetra.thechurchapp.handlers.bible;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * The Bible reader ("bible").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class BibleHandler extends NavigationHandler {

    public BibleHandler() {
        super();
    }
}
