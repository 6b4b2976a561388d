package com.lanmetra.widgets.topBar;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Host view for the custom top bar content. MainActivity puts it into the toolbar's
 * react_container_for_title_view in place of the plain title; the React Native top bar renders
 * into it.
 */
public class TopBarView extends FrameLayout {

    /**
     * There is only a code constructor, so this view cannot be inflated from XML.
     */
    public TopBarView(Context context) {
        super(context);
    }
}
