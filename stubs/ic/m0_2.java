// Stand-in for ExoPlayer's Util (renamed ic.m0_2): the user agent and the stream type of a path.
package ic;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public final class m0_2 {
    private m0_2() {
    }

    /** "appName/versionName (Linux;Android release) ExoPlayerLib". */
    public static String k0(Context context, String applicationName) {
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        return applicationName + "/" + version + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib";
    }

    /** 0 DASH (.mpd), 1 SmoothStreaming (.ism, .isml), 2 HLS (.m3u8), 3 anything else. */
    public static int m0(String fileName) {
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return 0;
        }
        if (name.endsWith(".ism") || name.endsWith(".isml")) {
            return 1;
        }
        return name.endsWith(".m3u8") ? 2 : 3;
    }
}
