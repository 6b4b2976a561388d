/*
 * Runs with ShadowXml so that android.util.Xml.parse works under Robolectric. The first test
 * stores one fully filled PlaylistItem as JSON under "PlaylistLibrary", loads and saves it through
 * PlaylistLibrary across a simulated restart, and expects identical JSON; then it stores
 * unreadable JSON and checks that the library starts empty. The second test stores a Base64 XML
 * playlist under the app key's now-playing preference and checks that MediaPlaybackManager reads
 * back only the first of three tracks, with every field decoded.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.ShadowXml;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaItem;
import com.lanmetra.thechurchapp.media.MediaPlaybackManager;
import com.lanmetra.util.ApplicationInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class PlaylistLibraryTest {

    /** The process ends. */
    private static void restart() {
        // Clearing the static "items" cache by reflection makes the next PlaylistLibrary call load
        // from preferences again; the string must match the field's name.
        ReflectionHelpers.setStaticField(PlaylistLibrary.class, "items", null);
    }

    @Test
    public void libraryItemsAreSavedAndReadBackAcrossARestart() throws Exception {
        PlaylistItem sermon = new PlaylistItem();
        // Ensures the media list has an item, so get(0) below does not fail.
        sermon.ensureMediaSetHasAtLeastOneItem();
        MediaItem media = sermon.media.get(0);
        media.url = new URL("http://127.0.0.1/a.mp3");
        media.format = MediaFormat.AUDIO;
        media.images = new ImageSet();
        media.images.addItem(new URL("http://127.0.0.1/a.png"), 256, null);
        // The same milliseconds value as the <date> in the XML test.
        sermon.date = new Date(1700000000000L);
        sermon.broadcast = JsonParser.parseString("{\"status\":\"live\"}");
        List<PlaylistItem> items = Arrays.asList(sermon);
        String json = PlaylistUtil.playlistToJson(items);
        SharedPreferences prefs = TheChurchApp.getPreferences();
        // commit() writes synchronously, so the library reads this value on its next load.
        prefs.edit().putString("PlaylistLibrary", json).commit();

        // read, saved, and read back after a restart
        PlaylistLibrary.saveState();
        restart();
        PlaylistLibrary.saveState();
        String saved = prefs.getString("PlaylistLibrary", null);
        // The saved text must equal the original JSON exactly, not only describe the same items.
        assertEquals(json, saved);
        assertTrue(PlaylistUtil.comparePlaylist(items, PlaylistUtil.playlistFromJson(saved)));

        // a library that cannot be read starts empty
        prefs.edit().putString("PlaylistLibrary", "[{").commit();
        restart();
        // With the library empty, getItem hands back the very instance it was given.
        assertSame(sermon, PlaylistLibrary.getItem(sermon));
    }

    @Test
    public void legacyXmlPlaylistKeepsOnlyTheGoodTrack() {
        // Three tracks: the first has percent-encoded title, URL and rows plus every field; the
        // second has only a title; the third has a non-numeric duration and an empty rows element.
        // Only the first is expected back.
        String xml = "<playlist><audioTrack><title>Grace%20Alone</title><audioUrl>http%3A%2F%2F127.0.0.1%2Fa.mp3</audioUrl>"
                + "<albumArtUrl>http://127.0.0.1/a.png</albumArtUrl><duration>61.5</duration><date>1700000000000</date>"
                + "<downloadedFilePath>/data/a.mp3</downloadedFilePath><playTrackingData>{\"lastTrackedPosition\":1000}</playTrackingData>"
                + "<alternativeRows><alternativeRow>Part%201</alternativeRow><alternativeRow>Notes</alternativeRow></alternativeRows>"
                + "</audioTrack><audioTrack><title>No rows</title></audioTrack>"
                + "<audioTrack><duration>long</duration><alternativeRows/></audioTrack></playlist>";
        // as an older version saved it
        ApplicationInstance.setCurrentInstance(ApplicationInstance.getInstance("K6M7QS"));
        TheChurchApp.getPreferences().edit().putString("K6M7QS_now_playing_playlist",
                Base64.encodeToString(xml.getBytes(), 0)).commit();

        List<PlaylistItem> items = MediaPlaybackManager.getInstance().getSavedPlaylist();
        assertEquals(1, items.size());
        PlaylistItem item = items.get(0);
        MediaItem media = item.media.get(0);
        // Expected and actual values are compared as two lists in one assertion, so a failure
        // shows every field at once; the title, URL and rows come back percent-decoded, the stored
        // file path goes with DOWNLOAD_COMPLETE, and the play tracking JSON is parsed into its
        // position.
        assertEquals(Arrays.asList("Grace Alone", "/data/a.mp3", PlaylistItem.DownloadState.DOWNLOAD_COMPLETE, new Date(1700000000000L),
                        1000, Arrays.asList("Part 1", "Notes"), "http://127.0.0.1/a.mp3", MediaFormat.AUDIO, 61.5, "http://127.0.0.1/a.png"),
                Arrays.asList(item.title, item.downloadedFilePath, item.downloadState, item.date, item.playTrackingData.lastTrackedPosition,
                        item.extraSubtitles, media.url.toString(), media.format, media.duration, media.images.getOptimalUrl(0, 0, null).toString()));
    }
}
