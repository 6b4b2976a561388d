package com.lanmetra.thechurchapp.dataObjects;

/**
 * The step of loading an app instance that an AppLoadListener failure refers to.
 */
public enum AppLoadContext {
    Setup,
    Session,
    Structure
}
