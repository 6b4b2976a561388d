package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * Plays a playlist feed, as audio (HandlerType.PlayAudio) or as video (HandlerType.PlayVideo).
 */
public class PlaylistHandler extends NavigationHandler {

    public PlaylistHandler(HandlerType type) {
        this.type = type;
    }
}
