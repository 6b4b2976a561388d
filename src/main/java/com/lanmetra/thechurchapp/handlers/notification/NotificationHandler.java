package com.lanmetra.thechurchapp.handlers.notification;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A notification received by push ("notification").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class NotificationHandler extends NavigationHandler {

    public NotificationHandler() {
        super();
    }
}
