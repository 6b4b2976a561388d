package com.lanmetra.thechurchapp.handlers.system;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Calls a phone number with the system dialer ("phone").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class PhoneHandler extends NavigationHandler {

    /**
     * Kept without arguments, as CreateHandler makes this handler from its name alone.
     */
    public PhoneHandler() {
        super();
    }
}
