package res;

import com.lanmetra.thechurchapp.R;

/**
 * Colours of the launcher shortcut icons.
 */
public class Colors {
    public static int app_shortcut_background = R.color.app_shortcut_background;
}
