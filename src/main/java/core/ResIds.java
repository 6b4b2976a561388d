package core;

import com.lanmetra.thechurchapp.R;

/**
 * View ids that server-defined triggers are anchored to.
 */
public class ResIds {
    public static int menuitem_chat = R.id.menuitem_chat;
    public static int overflow_button = R.id.overflow_button;
}
