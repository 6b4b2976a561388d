package res;

import com.lanmetra.thechurchapp.R;

/**
 * Sizes of the launcher shortcut icons.
 */
public class Dimen {
    public static int app_shortcut_size = R.dimen.app_shortcut_size;
    public static int app_shortcut_circle_size = R.dimen.app_shortcut_circle_size;
    public static int app_shortcut_icon_size = R.dimen.app_shortcut_icon_size;
}
