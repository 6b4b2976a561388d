package com.lanmetra.thechurchapp.handlers.playlist;

import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;

import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * One entry of a playlist or of the playlist library. Only the fields marked @Expose are saved
 * (see PlaylistUtil.getGsonBuilderForPlaylist).
 */
public class PlaylistItem {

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

    @Expose
    public DownloadState downloadState = DownloadState.UNKNOWN;

    @Expose
    public List<String> extraSubtitles;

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
     * The first media item in audio format, or null.
     */
    public MediaItem getAudioMediaItem() {
        if (media == null) {
            return null;
        }
        for (MediaItem item : media) {
            if (item != null && item.format == MediaFormat.AUDIO) {
                return item;
            }
        }
        return null;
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
