package res;

import com.lanmetra.thechurchapp.R;

/**
 * Strings of the App Utility screen.
 */
public class ResStrings {
    // format with one %s: the app version
    public static int utility_version = R.string.utility_version;
    // format with one %d: the current year
    public static int utility_copyright = R.string.utility_copyright;
}
