package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Lists the entries of an RSS or Atom feed ("rss", "atom").
 * Created by NavigationHandler.CreateHandler from the handler name.
 */
public class RssHandler extends NavigationHandler {

    /**
     * Kept without arguments, since CreateHandler builds this handler from its name only.
     */
    public RssHandler() {
        super();
    }
}
