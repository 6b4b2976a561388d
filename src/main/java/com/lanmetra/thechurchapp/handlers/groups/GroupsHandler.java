package com.lanmetra.thechurchapp.handlers.groups;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Lists the church's groups ("groups").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class GroupsHandler extends NavigationHandler {

    /**
     * Adds nothing to NavigationHandler; all behaviour comes from the base class.
     */
    public GroupsHandler() {
        super();
    }
}
