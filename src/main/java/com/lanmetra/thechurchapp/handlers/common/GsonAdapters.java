package com.lanmetra.thechurchapp.handlers.common;

import com.google.gson.TypeAdapterFactory;

/**
 * The adapters added to the playlist Gson builder to read saved state written by older versions:
 * the legacy shapes (LegacyTypeAdapters).
 */
public final class GsonAdapters {
    /**
     * This is the same instance as LegacyTypeAdapters.FACTORY, so registering both adds nothing.
     */
    public static final TypeAdapterFactory FACTORY = LegacyTypeAdapters.FACTORY;

    private GsonAdapters() {
    }
}
