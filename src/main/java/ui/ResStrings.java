package ui;

import com.lanmetra.thechurchapp.R;

/**
 * Strings used by the main screen.
 */
public class ResStrings {
    public static int error_content_is_unavailable = R.string.error_content_is_unavailable;
}
