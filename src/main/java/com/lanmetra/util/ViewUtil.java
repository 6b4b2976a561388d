package com.lanmetra.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Small view helpers.
 */
public class ViewUtil {

    /**
     * Inflates a layout. The view is never attached to the parent (which only supplies layout
     * params), so it can be set as content or added elsewhere later.
     */
    public static View inflate(int layoutId, ViewGroup parent, Context context) {
        // With a null parent, the layout params on the layout's root element are not applied.
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    /**
     * Shows the view, or removes it from the layout (GONE). A null view is ignored.
     */
    public static void setVisible(View view, boolean visible) {
        if (view == null) {
            return;
        }
        // GONE rather than INVISIBLE, so the view takes no space and its neighbours close the gap.
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the text. With hideWhenEmpty, a view with no text is hidden (GONE) and shown again
     * once it has text.
     */
    public static void setText(TextView textView, CharSequence text, boolean hideWhenEmpty) {
        if (textView == null) {
            return;
        }
        textView.setText(text);
        if (hideWhenEmpty) {
            // TextUtils.isEmpty treats null and "" as empty. Whitespace counts as text, so " "
            // keeps the view shown. Without hideWhenEmpty the visibility is left as it is.
            setVisible(textView, !TextUtils.isEmpty(text));
        }
    }
}
