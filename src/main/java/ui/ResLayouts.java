package ui;

import com.lanmetra.thechurchapp.R;

/**
 * Layouts used by the main screen.
 */
public class ResLayouts {
    public static int main_activity = R.layout.main_activity;
    public static int splash = R.layout.splash;
    public static int app_loading_view = R.layout.app_loading_view;
}
