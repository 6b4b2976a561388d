package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lanmetra.util.ApplicationInstance;

import java.util.List;

import ja.c2_2;
import ja.g2_2;
import ja.q_2;
import ja.s1_2;

/**
 * Connects the media session to the player: the session's playback state follows the player, its
 * metadata comes from the metadata source (again whenever the player moves to another item), and
 * its transport commands and custom actions go to the control dispatcher and the custom action
 * providers.
 */
public class MediaSessionController implements s1_2.a_2 {

    public interface MetadataSource {
        MediaMetadataCompat getMetadata(s1_2 player);
    }

    public interface CustomActionProvider {
        PlaybackStateCompat.CustomAction getCustomAction(s1_2 player);

        void onCustomAction(s1_2 player, q_2 controlDispatcher, String action, Bundle extras);
    }

    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO;

    public final MediaSessionCompat session;

    /** The session's transport commands, as this controller handles them. */
    public final MediaSessionCompat.Callback transport = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            if (player != null) {
                controlDispatcher.k(player, true);
            }
        }

        @Override
        public void onPause() {
            if (player != null) {
                controlDispatcher.k(player, false);
            }
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (player != null) {
                controlDispatcher.g(player, 0, positionMs);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            for (CustomActionProvider provider : customActionProviders) {
                if (player != null && action.equals(provider.getCustomAction(player).getAction())) {
                    provider.onCustomAction(player, controlDispatcher, action, extras);
                }
            }
        }
    };

    private MetadataSource metadataSource;
    private q_2 controlDispatcher = new ja.r_2();
    private CustomActionProvider[] customActionProviders = new CustomActionProvider[0];
    private s1_2 player;

    public MediaSessionController(MediaSessionCompat session) {
        this.session = session;
        session.setCallback(transport);
    }

    public void setMetadataSource(MetadataSource metadataSource) {
        this.metadataSource = metadataSource;
        invalidateMetadata();
    }

    public void setControlDispatcher(q_2 controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    public void setCustomActionProviders(CustomActionProvider... providers) {
        customActionProviders = providers;
        invalidatePlaybackState();
    }

    /** Follows this player (null: none). */
    public void setPlayer(s1_2 player) {
        if (this.player instanceof c2_2) {
            ((c2_2) this.player).n(this);
        }
        this.player = player;
        if (player instanceof c2_2) {
            ((c2_2) player).q(this);
        }
        invalidatePlaybackState();
        invalidateMetadata();
    }

    /** Sets the session's metadata from the metadata source again. */
    public void invalidateMetadata() {
        if (metadataSource != null && player != null) {
            session.setMetadata(metadataSource.getMetadata(player));
        }
    }

    /**
     * A media browser client asked to play an item of the app with this key: the item at that
     * position of the loaded playlist, or of the one saved for the current app. Requests for
     * another app are ignored.
     */
    public void handleBrowserRequest(String appKey, int mediaItemId) {
        ApplicationInstance current = ApplicationInstance.getCurrentInstance();
        if (appKey != null && current != null && !appKey.equals(current.getAppKey())) {
            return;
        }
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        List items = manager.getPlaylistSize() > 0 ? manager.getPlaylist() : manager.getSavedPlaylist();
        if (items != null && mediaItemId >= 0 && mediaItemId < items.size()) {
            manager.autoPlay = true;
            manager.setPlaylistAndIndex(items, mediaItemId, manager.videoMode);
        }
    }

    @Override
    public void C(boolean playWhenReady, int playbackState) {
        invalidatePlaybackState();
    }

    @Override
    public void L(g2_2 timeline, Object manifest, int reason) {
        invalidateMetadata();
    }

    @Override
    public void h(int reason) {
        invalidatePlaybackState();
        invalidateMetadata();
    }

    private void invalidatePlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(ACTIONS);
        int state = PlaybackStateCompat.STATE_NONE;
        long position = 0;
        float speed = 1f;
        if (player instanceof c2_2) {
            c2_2 exo = (c2_2) player;
            position = exo.E();
            speed = exo.getSpeed();
            switch (exo.getPlaybackState()) {
                case 2:
                    state = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case 3:
                    state = exo.g() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case 4:
                    state = PlaybackStateCompat.STATE_STOPPED;
                    break;
                default:
                    break;
            }
            for (CustomActionProvider provider : customActionProviders) {
                builder.addCustomAction(provider.getCustomAction(player));
            }
        }
        session.setPlaybackState(builder.setState(state, position, speed).build());
    }
}
