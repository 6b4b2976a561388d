package com.lanmetra.thechurchapp.handlers.nativeShell;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A screen hosted by the native shell ("nativeShell").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class NativeShellHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public NativeShellHandler() {
        super();
    }
}
