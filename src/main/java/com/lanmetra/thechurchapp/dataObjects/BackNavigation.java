package com.lanmetra.thechurchapp.dataObjects;

/**
 * Custom back navigation of a handler, the "backNavigation" object of its feed. A handler only
 * holds it (NavigationHandler.backNavigation) and drops it when its data is cleared.
 */
public class BackNavigation {

    public BackNavigation() {
    }
}
