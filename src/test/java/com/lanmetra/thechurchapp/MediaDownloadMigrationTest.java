/*
 * Puts audio and artwork files in a legacy storage folder, saves a playlist library naming them,
 * and launches the main screen. It then checks that the files moved to the audio track directory
 * and the saved paths were updated. An item whose files are absent keeps its old paths.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.lanmetra.thechurchapp.dataObjects.MediaSet.MediaFormat;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistUtil;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import storage.MediaStorage;

public class MediaDownloadMigrationTest extends AppJobTestBase {
    private static final String OLD = "/sdcard/Android/data/lanmetra/media/PlaylistItem/";

    @Test
    public void mainScreenMovesDownloadsOutOfTheLegacyFolders() throws Exception {
        // Dropping the first 8 characters, "/sdcard/", places the legacy path under Robolectric's
        // external storage directory.
        File legacy = new File(Environment.getExternalStorageDirectory(), OLD.substring(8));
        new File(legacy, "ChurchMedia").mkdirs();
        Files.write(new File(legacy, "a.mp3").toPath(), "audio".getBytes());
        Files.write(new File(legacy, "ChurchMedia/a.png").toPath(), "art".getBytes());
        // Only a's files exist on disk; b's paths name nothing.
        PlaylistItem moved = item("a"), missing = item("b");
        TheChurchApp.getPreferences().edit()
                .putString("PlaylistLibrary", PlaylistUtil.playlistToJson(Arrays.asList(moved, missing))).commit();

        launch(false);

        String target = MediaStorage.getDirectoryPath("AudioTrack");
        assertFalse(new File(legacy, "ChurchMedia/a.png").exists());
        assertEquals("audio", new String(Files.readAllBytes(new File(target, "a.mp3").toPath())));
        // saved: a restart reads the new paths; the missing files changed nothing
        ReflectionHelpers.setStaticField(PlaylistLibrary.class, "items", null);
        moved = PlaylistLibrary.getItem(moved);
        missing = PlaylistLibrary.getItem(missing);
        // In order: a's audio and image, now in the target directory, then b's unchanged legacy
        // paths.
        assertEquals(Arrays.asList(target + "/a.mp3", target + "/a.png", OLD + "b.mp3", OLD + "ChurchMedia/b.png"),
                Arrays.asList(moved.downloadedFilePath, moved.getAudioMediaItemImageDownloadPath(),
                        missing.downloadedFilePath, missing.getAudioMediaItemImageDownloadPath()));
    }

    /**
     * Builds an item with one audio media entry whose image path and downloaded file path both
     * point into the legacy folder.
     */
    private static PlaylistItem item(String name) throws Exception {
        PlaylistItem item = new PlaylistItem();
        item.ensureMediaSetHasAtLeastOneItem();
        item.media.get(0).url = new URL("http://127.0.0.1/" + name + ".mp3");
        item.media.get(0).format = MediaFormat.AUDIO;
        item.media.get(0).imageDownloadPath = OLD + "ChurchMedia/" + name + ".png";
        item.downloadedFilePath = OLD + name + ".mp3";
        return item;
    }
}
