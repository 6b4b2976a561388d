package res;

import com.lanmetra.thechurchapp.R;

/**
 * Layouts of the App Utility screen.
 */
public class ResLayouts {
    public static int utility = R.layout.utility;
}
