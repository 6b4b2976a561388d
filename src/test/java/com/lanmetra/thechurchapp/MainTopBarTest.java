/*
 * Checks the main screen's top bar: by default it is visible, holds a TopBarView title, and has
 * the content anchored below it. A transparent tab moves the content to the screen top, and a
 * title tap reaches the tab's handler. Turning the display option off hides the bar.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lanmetra.thechurchapp.dataObjects.Constants;
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle;
import com.lanmetra.thechurchapp.handlers.table.TableHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.topBar.TopBarView;

import org.junit.Test;

public class MainTopBarTest extends AppJobTestBase {
    private int clicked;

    @Test
    public void topBarFollowsDisplayOptionsAndTabStyleAndPassesTitleTaps() {
        MainActivity activity = launch(false);
        View topBar = activity.findViewById(R.id.toolbar_container);
        ViewGroup title = activity.findViewById(R.id.react_container_for_title_view);
        ConstraintLayout.LayoutParams content = (ConstraintLayout.LayoutParams) activity.findViewById(R.id.viewPager).getLayoutParams();
        assertEquals(View.VISIBLE, topBar.getVisibility());
        assertTrue(title.getChildAt(0) instanceof TopBarView);
        assertEquals(R.id.toolbar_container, content.topToBottom);

        tabs().get(1).navigationHandler = new TableHandler() {
            @Override
            public boolean onActionItemClicked(int id) {
                clicked = id;
                return true;
            }
        };
        // Set before selecting tab 1, since the layout is checked right after the selection.
        tabs().get(1).navigationHandler.topBarStyle = TopBarStyle.TRANSPARENT;
        selectTab(activity, 1);
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, content.topToTop);
        // -1 means the constraint is unset, so the content no longer hangs below the bar.
        assertEquals(-1, content.topToBottom);
        title.performClick();
        assertEquals(Constants.ACTIONBAR_TITLE_ID, clicked);

        // The bar is checked only after the next tab selection, which applies the changed option.
        ApplicationInstance.getCurrentInstance().displayOptions.showTopBar = false;
        selectTab(activity, 0);
        assertEquals(View.GONE, topBar.getVisibility());
    }
}
