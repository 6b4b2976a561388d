package com.lanmetra.thechurchapp.dataObjects;

import com.lanmetra.thechurchapp.R;

/**
 * App-wide constants.
 */
public class Constants {

    // View id of the toolbar title (a FadingTextView in the top bar layout). It is also the item
    // id handed to NavigationHandler.onActionItemClicked when the title is tapped.
    public static int ACTIONBAR_TITLE_ID = R.id.actionbar_title;
}
