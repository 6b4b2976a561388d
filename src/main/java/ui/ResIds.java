package ui;

import com.lanmetra.thechurchapp.R;

/**
 * View ids used by the main screen.
 */
public class ResIds {
    public static int viewPager = R.id.viewPager;
    public static int toolbar_container = R.id.toolbar_container;
    public static int content_container = R.id.content_container;
    public static int react_container_for_title_view = R.id.react_container_for_title_view;
    public static int bottom_tabbar = R.id.bottom_tabbar;
    public static int loading_image_view = R.id.loading_image_view;
    public static int loading_image_view_container = R.id.loading_image_view_container;
    public static int loading_text_view = R.id.loading_text_view;
    public static int loading_cancel_button = R.id.loading_cancel_button;
}
