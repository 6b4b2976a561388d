package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.support.v4.media.session.MediaSessionCompat;

import java.lang.ref.WeakReference;

/**
 * The media session's callback while the browser service runs: transport commands go to the
 * session controller as before, and a browser client's request to play an item (its media id is the
 * item's position) to the service.
 */
public class ServiceCallback extends MediaSessionCompat.Callback {
    /**
     * Weak, so this callback does not keep a destroyed service alive.
     */
    private final WeakReference<?> service;

    public ServiceCallback(WeakReference<?> service) {
        this.service = service;
    }

    private static MediaSessionCompat.Callback transport() {
        // Looked up on every command, so it always reaches the manager's current session
        // controller.
        return MediaPlaybackManager.getInstance().getMediaSession().transport;
    }

    @Override
    public void onPlay() {
        transport().onPlay();
    }

    @Override
    public void onPause() {
        transport().onPause();
    }

    @Override
    public void onSeekTo(long positionMs) {
        transport().onSeekTo(positionMs);
    }

    @Override
    public void onCustomAction(String action, Bundle extras) {
        transport().onCustomAction(action, extras);
    }

    @Override
    public void onPlayFromMediaId(String mediaId, Bundle extras) {
        Object target = service.get();
        // Dropped when the service is gone or is not a browser service.
        if (target instanceof MediaBrowserServiceBase) {
            try {
                ((MediaBrowserServiceBase) target).I(Integer.parseInt(mediaId), extras != null ? extras.getString("appKey") : null);
            } catch (NumberFormatException e) {
                // Not an item of this app's browse tree.
            }
        }
    }
}
