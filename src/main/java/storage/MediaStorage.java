package storage;

import android.content.Context;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;

/**
 * Where downloaded media is kept: a directory per kind under "media" in the app's own external
 * files directory (internal files when no external storage is mounted).
 */
public class MediaStorage {

    /**
     * The absolute path of the directory for that name, created when missing. For example,
     * "AudioTrack" gives ".../files/media/AudioTrack".
     */
    public static String getDirectoryPath(String name) {
        Context context = TheChurchApp.getAppContext();
        // Null when external storage is not available; internal files then take its place.
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File directory = new File(new File(root, "media"), name);
        // The result is ignored: mkdirs also returns false for a directory that already exists,
        // and the path is returned either way.
        directory.mkdirs();
        return directory.getAbsolutePath();
    }
}
