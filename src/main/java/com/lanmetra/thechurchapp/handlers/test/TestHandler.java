package com.lanmetra.thechurchapp.handlers.test;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A handler used for testing navigation ("test").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class TestHandler extends NavigationHandler {

    public TestHandler() {
        super();
    }
}
