package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.util.Log;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plays a playlist feed, as audio (HandlerType.PlayAudio) or as video (HandlerType.PlayVideo).
 */
public class PlaylistHandler extends NavigationHandler {
    private static final String TAG = "PlaylistHandler";

    private List<PlaylistItem> items;
    /** Where the player opens once the playlist feed is loaded; null when no navigation waits. */
    private Context navigateContext;
    private int navigateErrorMessageId;
    private int navigateFlags;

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

    /**
     * Opens the player. A "playlist" feed is loaded first and plays from its first item; an
     * "audio", "video" or "rtsp" URL plays as a one-item playlist with this handler's title.
     */
    @Override
    public void navigate(Context context, int errorMessageId, int flags) {
        // A playlist feed must be loaded before anything plays, so the navigation is stored and
        // finished in onParseCompleted.
        if (feedUri != null && handlerName.contains("playlist")) {
            navigateContext = context;
            navigateErrorMessageId = errorMessageId;
            navigateFlags = flags;
            loadData();
            return;
        }
        if (feedUri != null) {
            PlaylistItem item = new PlaylistItem();
            item.title = getTitle();
            // A direct media URL becomes the first media item, marked audio or video by the
            // handler type.
            item.ensureMediaSetHasAtLeastOneItem();
            item.media.get(0).format = type == HandlerType.PlayVideo ? MediaSet.MediaFormat.VIDEO : MediaSet.MediaFormat.AUDIO;
            try {
                item.media.get(0).url = new URL(feedUri.toString());
                play(Collections.singletonList(item));
            } catch (MalformedURLException e) {
                // A malformed URL plays nothing, but the player screen is still opened below.
                Log.w(TAG, "Cannot play " + feedUri + ": " + e);
            }
        }
        super.navigate(context, errorMessageId, flags);
    }

    @Override
    protected void parseData(String data) {
        items = PlaylistUtil.playlistFromJson(data);
    }

    @Override
    protected void onParseCompleted() {
        super.onParseCompleted();
        if (navigateContext != null) {
            play(items);
            super.navigate(navigateContext, navigateErrorMessageId, navigateFlags);
            // Cleared so a later reload neither plays nor navigates again.
            navigateContext = null;
        }
    }

    /** An unchanged feed plays the items already read from it. */
    @Override
    public void FeedNotModified(String responseBody, Map<String, String> headers) {
        super.FeedNotModified(responseBody, headers);
        if (navigateContext != null) {
            // Finishes the waiting navigation with the items read from the earlier response.
            onParseCompleted();
        }
    }

    private void play(List<PlaylistItem> playlist) {
        MediaPlaybackManager manager = MediaPlaybackManager.getInstance();
        // Playback starts from index 0 as soon as the playlist is set.
        manager.autoPlay = true;
        manager.setPlaylistAndIndex(playlist, 0, type == HandlerType.PlayVideo);
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MediaActivity.class;
    }
}
