package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.util.ApplicationInstance;

/**
 * Told how loading an app instance (setup, session, structure) turns out.
 */
public interface AppLoadListener {

    /** The instance has new content (its structure loaded, or its cached assets changed). */
    void onAppInstanceChanged(ApplicationInstance instance);

    /** One load step failed; error may be null when the step only got an unusable answer. */
    void onAppLoadFailed(ApplicationInstance instance, AppLoadContext loadContext, Exception error);
}
