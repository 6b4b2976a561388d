/*
 * The constructor installs transport as the session's callback. setPlayer moves the listener from
 * the old player to the new one and then refreshes the session. After that, player events refresh
 * the playback state, the metadata or both. The setters push their change right away where it
 * alters what the session shows. transport reads the shared player field and does nothing while it
 * is null. handleBrowserRequest does not use the player at all: it hands a playlist and index to
 * the MediaPlaybackManager singleton.
 */
package com.lanmetra.thechurchapp.media;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.lanmetra.util.ApplicationInstance;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.DefaultControlDispatcher;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;

import java.util.List;

/**
 * Connects the media session to the player: the session's playback state follows the player, its
 * metadata comes from the metadata source (again whenever the player moves to another item), and
 * its transport commands and custom actions go to the control dispatcher and the custom action
 * providers.
 */
public class MediaSessionController implements Player.EventListener {

    /**
     * Called with the current player on each metadata refresh; its result goes to the session as
     * it is.
     */
    public interface MetadataSource {
        MediaMetadataCompat getMetadata(Player player);
    }

    /**
     * getCustomAction is called on every playback-state rebuild and for every incoming custom
     * action, to match the action string.
     */
    public interface CustomActionProvider {
        PlaybackStateCompat.CustomAction getCustomAction(Player player);

        void onCustomAction(Player player, ControlDispatcher controlDispatcher, String action, Bundle extras);
    }

    /**
     * The same four commands are advertised in every state, even STATE_NONE with no player.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO;

    public final MediaSessionCompat session;

    /** The session's transport commands, as this controller handles them. */
    public final MediaSessionCompat.Callback transport = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            if (player != null) {
                controlDispatcher.dispatchSetPlayWhenReady(player, true);
            }
        }

        @Override
        public void onPause() {
            if (player != null) {
                controlDispatcher.dispatchSetPlayWhenReady(player, false);
            }
        }

        @Override
        public void onSeekTo(long positionMs) {
            if (player != null) {
                // positionMs is passed as the position within window index 0.
                controlDispatcher.dispatchSeekTo(player, 0, positionMs);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            for (CustomActionProvider provider : customActionProviders) {
                // Every provider whose action string matches is called, so two providers with the
                // same action both run.
                if (player != null && action.equals(provider.getCustomAction(player).getAction())) {
                    provider.onCustomAction(player, controlDispatcher, action, extras);
                }
            }
        }
    };

    private MetadataSource metadataSource;
    private ControlDispatcher controlDispatcher = new DefaultControlDispatcher();
    /**
     * Empty until set, so the loops over providers work from the start.
     */
    private CustomActionProvider[] customActionProviders = new CustomActionProvider[0];
    private Player player;

    public MediaSessionController(MediaSessionCompat session) {
        this.session = session;
        session.setCallback(transport);
    }

    public void setMetadataSource(MetadataSource metadataSource) {
        this.metadataSource = metadataSource;
        // The new source is applied at once when a player is set.
        invalidateMetadata();
    }

    public void setControlDispatcher(ControlDispatcher controlDispatcher) {
        this.controlDispatcher = controlDispatcher;
    }

    public void setCustomActionProviders(CustomActionProvider... providers) {
        customActionProviders = providers;
        // The custom actions are part of the playback state, so it is rebuilt; a call with no
        // arguments leaves an empty array.
        invalidatePlaybackState();
    }

    /** Follows this player (null: none). */
    public void setPlayer(Player player) {
        // Detaching first stops the old player from driving this session; passing the same player
        // again leaves it registered once.
        if (this.player != null) {
            this.player.removeListener(this);
        }
        this.player = player;
        if (player != null) {
            player.addListener(this);
        }
        // With a null player the state becomes STATE_NONE at position 0, but the metadata is left
        // as it was.
        invalidatePlaybackState();
        invalidateMetadata();
    }

    /** Sets the session's metadata from the metadata source again. */
    public void invalidateMetadata() {
        // Without a source or a player the session keeps its old metadata.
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
        // A null key, or no current instance, is accepted; a key "a" while the current app is "b"
        // is ignored.
        if (appKey != null && current != null && !appKey.equals(current.getAppKey())) {
            return;
        }
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        // The loaded playlist is used when it has items, otherwise the saved one.
        List items = manager.getPlaylistSize() > 0 ? manager.getPlaylist() : manager.getSavedPlaylist();
        // With 5 items, ids 0 to 4 are played, while 5 or -1 are ignored.
        if (items != null && mediaItemId >= 0 && mediaItemId < items.size()) {
            // autoPlay is set before the playlist is handed over, and the current videoMode is
            // kept.
            manager.autoPlay = true;
            manager.setPlaylistAndIndex(items, mediaItemId, manager.videoMode);
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        invalidatePlaybackState();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        invalidateMetadata();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // A seek or a move to the next item changes the position and may change the item, so both
        // are refreshed.
        invalidatePlaybackState();
        invalidateMetadata();
    }

    private void invalidatePlaybackState() {
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder().setActions(ACTIONS);
        // Defaults that are used when there is no player.
        int state = PlaybackStateCompat.STATE_NONE;
        long position = 0;
        float speed = 1f;
        if (player != null) {
            position = player.getCurrentPosition();
            speed = player.getPlaybackParameters().speed;
            switch (player.getPlaybackState()) {
                case Player.STATE_BUFFERING:
                    state = PlaybackStateCompat.STATE_BUFFERING;
                    break;
                case Player.STATE_READY:
                    // A ready player is PLAYING or PAUSED depending on playWhenReady; for example,
                    // ready with playWhenReady false gives PAUSED.
                    state = player.getPlayWhenReady() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED;
                    break;
                case Player.STATE_ENDED:
                    state = PlaybackStateCompat.STATE_STOPPED;
                    break;
                // Idle and any other state stay at STATE_NONE.
                default:
                    break;
            }
            // Custom actions are listed only while there is a player.
            for (CustomActionProvider provider : customActionProviders) {
                builder.addCustomAction(provider.getCustomAction(player));
            }
        }
        // The position and speed are captured at the moment the state is built.
        session.setPlaybackState(builder.setState(state, position, speed).build());
    }
}
