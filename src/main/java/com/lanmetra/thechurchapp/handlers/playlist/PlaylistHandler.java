package com.lanmetra.thechurchapp.handlers.playlist;

import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;

/**
 * Plays a playlist feed, as audio (HandlerType.PlayAudio) or as video (HandlerType.PlayVideo).
 */
public class PlaylistHandler extends NavigationHandler {

    public PlaylistHandler(HandlerType type) {
        this.type = type;
    }

    /** A handler that opens the player on the playlist the playback manager has loaded. */
    public static PlaylistHandler createHandlerForLoadedPlaylist() {
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        PlaylistHandler handler = new PlaylistHandler(manager.videoMode ? HandlerType.PlayVideo : HandlerType.PlayAudio);
        PlaylistItem item = manager.getCurrentItem();
        if (item != null) {
            handler.setTitle(item.title);
        }
        return handler;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MediaActivity.class;
    }
}
