package com.lanmetra.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File path helpers.
 */
public final class PathUtil {

    private static final String TAG = "PathUtil";

    private PathUtil() {
    }

    /** Decodes %-escapes in a path ("a%20b" becomes "a b"); null stays null. */
    public static String decode(String path) {
        return path == null ? null : Uri.decode(path);
    }

    /** True when the path names an existing file (not a directory). */
    public static boolean fileExists(String path) {
        // An empty path is rejected before the file system is checked. A directory gives false.
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    /**
     * Moves the file into the target directory (created when missing), keeping its name. Returns the
     * new path, or null when the move failed; the source is removed only after a successful move.
     */
    public static String moveFile(String sourcePath, String targetDirectory) {
        if (sourcePath == null || targetDirectory == null) {
            return null;
        }
        File source = new File(sourcePath);
        File directory = new File(targetDirectory);
        // Fails when the source is missing or is a directory, or when the target directory neither
        // exists nor can be created.
        if (!source.isFile() || (!directory.isDirectory() && !directory.mkdirs())) {
            return null;
        }
        File target = new File(directory, source.getName());
        // Moving a file onto itself succeeds without change. Were the rename to fail, the copy
        // below would open the source for writing and empty it.
        if (target.getAbsolutePath().equals(source.getAbsolutePath())) {
            return target.getAbsolutePath();
        }
        if (source.renameTo(target)) {
            return target.getAbsolutePath();
        }
        // renameTo fails across file systems, so the file is copied and the source deleted.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot move " + sourcePath + " to " + targetDirectory + ": " + e);
            // The partial copy is removed so no truncated file is left behind.
            target.delete();
            return null;
        }
        // The copy is complete here, so a failed delete still counts as a move and returns the new
        // path. The source then remains as a duplicate.
        if (!source.delete()) {
            Log.w(TAG, "Moved " + sourcePath + " but could not delete it");
        }
        return target.getAbsolutePath();
    }

    /**
     * The app's download directory (its external Downloads files directory, or "downloads" in its
     * internal files directory when there is no external storage), created when missing.
     */
    public static File getDownloadDirectory() {
        Context context = TheChurchApp.getAppContext();
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (directory == null) {
            directory = new File(context.getFilesDir(), "downloads");
        }
        // A creation failure is only logged: the directory is still returned and may not exist.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Log.w(TAG, "Cannot create " + directory);
        }
        return directory;
    }
}
