package com.lanmetra.util;

import android.net.Uri;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    /** The path as a file:// URL, for example "/data/a b.mp3" gives "file:///data/a%20b.mp3". */
    public static String toFileUrl(String path) {
        // A null path throws NullPointerException from the File constructor.
        return Uri.fromFile(new File(path)).toString();
    }
}
