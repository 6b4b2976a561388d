package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

/**
 * Tells a media set whether its items are preferred for playback on this device.
 */
public interface PreferenceDelegate {
    /**
     * False makes MediaSet.getItem take a progressive video item before an HLS one.
     */
    boolean isPreferred(MediaSet mediaSet);
}
