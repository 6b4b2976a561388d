package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.util.PathUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;

import java.net.URL;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import cast.CastManager;

/**
 * One entry of a playlist or of the playlist library. Only the fields marked @Expose are saved
 * (see PlaylistUtil.getGsonBuilderForPlaylist).
 */
public class PlaylistItem {
    /**
     * Width and height asked of the artwork when no downloaded file exists.
     */
    private static final int ART_SIZE = 512;

    /**
     * Saved by name, in JSON and in legacy XML, so names must not change.
     */
    public enum DownloadState {
        UNKNOWN,
        /** Streamed, not downloaded. */
        ONLINE_FILE,
        DOWNLOAD_COMPLETE
    }

    @Expose
    public String title;

    @Expose
    public String subtitle;

    @Expose
    public String appTitle;

    @Expose
    public MediaSet media;

    @Expose
    public String downloadedFilePath;

    @Expose
    public Date date;

    /** In milliseconds. */
    @Expose
    public int lastPlayedPosition;

    @Expose
    public PlayTrackingData playTrackingData;

    /**
     * Stays UNKNOWN when saved JSON has no downloadState, since Gson builds the item with the
     * no-argument constructor.
     */
    @Expose
    public DownloadState downloadState = DownloadState.UNKNOWN;

    @Expose
    public List<String> extraSubtitles;

    @Expose
    public SharingData sharingData;

    /** The live broadcast this item shows, if any ({"status": "live", ...}). */
    @Expose
    public JsonElement broadcast;

    /** The colour (#RRGGBB) the player shows this item in. */
    @Expose
    public String activeColor;

    /** The media item chosen for the current mode; see getActiveMediaItem. */
    private transient MediaItem activeMediaItem;

    public PlaylistItem() {
    }

    /**
     * Creates the media set and its first item when they are missing.
     */
    public void ensureMediaSetHasAtLeastOneItem() {
        if (media == null) {
            media = new MediaSet();
        }
        if (media.isEmpty()) {
            media.add(new MediaItem());
        }
    }

    /**
     * The media item for the playback manager's mode (audio or video), chosen once and kept until
     * resetActiveMediaItem. Null when the item has none for that mode.
     */
    public MediaItem getActiveMediaItem() {
        if (activeMediaItem == null && media != null) {
            // The mode is read only once; after a switch between audio and video,
            // resetActiveMediaItem must be called. Without a playback manager the audio item is
            // chosen.
            activeMediaItem = media.getItem(MediaPlaybackManager.isInstanceCreated() && MediaPlaybackManager.getInstance().videoMode);
        }
        return activeMediaItem;
    }

    public void resetActiveMediaItem() {
        activeMediaItem = null;
    }

    public String getActiveMediaItemUrlString() {
        MediaItem item = getActiveMediaItem();
        return item != null && item.url != null ? item.url.toExternalForm() : null;
    }

    public MediaFormat getActiveMediaItemFormat() {
        MediaItem item = getActiveMediaItem();
        return item != null ? item.format : null;
    }

    public MediaItem getVideoMediaItem() {
        return media != null ? media.getItem(true) : null;
    }

    public URL getAudioUrl() {
        MediaItem audio = getAudioMediaItem();
        return audio != null ? audio.url : null;
    }

    public String getAudioUrlString() {
        URL url = getAudioUrl();
        return url != null ? url.toExternalForm() : null;
    }

    /** The downloaded file's path once the download is complete, else the audio URL. */
    public String getAudioSource() {
        // A completed download whose file has gone falls back to streaming.
        return isDownloadComplete() ? downloadedFilePath : getAudioUrlString();
    }

    /** The downloaded artwork's path when the file is there, else the active item's image URL. */
    public String getAlbumArtSource() {
        String path = getAudioMediaItemImageDownloadPath();
        // Downloaded artwork is used even when the active item is the video.
        if (PathUtil.fileExists(path)) {
            return path;
        }
        MediaItem item = getActiveMediaItem();
        URL url = item != null && item.images != null ? item.images.getOptimalUrl(ART_SIZE, ART_SIZE, null) : null;
        return url != null ? url.toExternalForm() : null;
    }

    public String getActiveColorHex() {
        return activeColor;
    }

    /** The subtitle, or the app's title when there is none. */
    public String getSubtitle() {
        return StringUtil.isNotEmpty(subtitle) ? subtitle : appTitle;
    }

    /** The media's id, else its URL, else the title: stable while the playlist is replaced. */
    public String getIdentifier() {
        MediaItem first = getFirstMediaItem();
        // An empty sapId is passed over like a missing one.
        if (first != null && StringUtil.isNotEmpty(first.sapId)) {
            return first.sapId;
        }
        return first != null && first.url != null ? first.url.toExternalForm() : title;
    }

    /** The active item's length in milliseconds, 0 when unknown. */
    public int getDurationMsec() {
        MediaItem item = getActiveMediaItem();
        // The duration is in seconds: 90 gives 90000 ms.
        return item != null && item.duration > 0 ? (int) (item.duration * 1000) : 0;
    }

    /** True when the last position is in the last twentieth of a known duration. */
    public boolean isNearEnd() {
        int duration = getDurationMsec();
        // Example: a duration of 200000 ms counts as near the end from position 190000.
        return duration > 0 && lastPlayedPosition >= duration * 0.95;
    }

    public boolean isDownloadComplete() {
        return downloadState == DownloadState.DOWNLOAD_COMPLETE && PathUtil.fileExists(downloadedFilePath);
    }

    /** The item as last saved with saveState, or null. */
    public PlaylistItem getSavedState() {
        return MediaPlaybackManager.getInstance().getSavedItem(getSavedStateKey());
    }

    /** Saves the item (its position and tracking above all) under getSavedStateKey. */
    public void saveState() {
        TheChurchApp.getStatePreferences().edit()
                .putString(getSavedStateKey(), PlaylistUtil.getGsonBuilderForPlaylist().create().toJson(this))
                .commit();
    }

    public String getSavedStateKey() {
        // Items with the same identifier share one saved state.
        return "PlaylistItemState_" + getIdentifier();
    }

    /** Forgets the downloaded file: the item plays online again. */
    public void clearOfflineData() {
        downloadedFilePath = null;
        downloadState = DownloadState.ONLINE_FILE;
    }

    /** Loads the item on the connected cast device. */
    public void cast() {
        CastManager.load(this);
    }

    /**
     * The first media item in audio format, or null.
     */
    public MediaItem getAudioMediaItem() {
        return media != null ? media.getItem(false) : null;
    }

    public String getAudioMediaItemImageDownloadPath() {
        MediaItem audio = getAudioMediaItem();
        return audio != null ? audio.imageDownloadPath : null;
    }

    /**
     * True when both items stand for the same media: the same id when both first media items
     * have one, otherwise the same media URL. Items without media match on the title. Null never
     * matches.
     */
    public boolean matches(PlaylistItem other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        MediaItem mine = getFirstMediaItem();
        MediaItem theirs = other.getFirstMediaItem();
        if (mine == null || theirs == null) {
            // Both without media match on equal titles; only one of them without media never
            // matches.
            return mine == theirs && Objects.equals(title, other.title);
        }
        if (mine.sapId != null && theirs.sapId != null) {
            return mine.sapId.equals(theirs.sapId);
        }
        // compared as strings: URL.equals resolves host names
        return Objects.equals(mine.url != null ? mine.url.toExternalForm() : null,
                theirs.url != null ? theirs.url.toExternalForm() : null);
    }

    private MediaItem getFirstMediaItem() {
        return media != null && !media.isEmpty() ? media.get(0) : null;
    }
}
