package ui;

import com.lanmetra.thechurchapp.R;

/**
 * Dimensions used by the main screen.
 */
public class ResDimens {
    public static int app_loading_view_image_size = R.dimen.app_loading_view_image_size;
}
