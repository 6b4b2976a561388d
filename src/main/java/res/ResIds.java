package res;

import com.lanmetra.thechurchapp.R;

/**
 * View ids of the App Utility screen and of the top bar.
 */
public class ResIds {
    public static int utility_version = R.id.utility_version;
    public static int utility_copyright = R.id.utility_copyright;
    public static int utility_input = R.id.utility_input;
    public static int utility_submit = R.id.utility_submit;
    public static int top_bar_background = R.id.top_bar_background;
    public static int collapsing_toolbar = R.id.collapsing_toolbar;
    public static int toolbar = R.id.toolbar;
}
