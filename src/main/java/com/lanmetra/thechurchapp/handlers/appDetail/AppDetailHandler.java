package com.lanmetra.thechurchapp.handlers.appDetail;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Shows the details of another app in the network ("appDetail").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class AppDetailHandler extends NavigationHandler {

    public AppDetailHandler() {
        super();
    }
}
