package com.lanmetra.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * Text view used as the top bar title (and as an action mode title). Its foreground colour is set
 * by the theme tinter.
 */
public class FadingTextView extends AppCompatTextView {

    public FadingTextView(Context context) {
        super(context);
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Colours the text and any compound drawables (icons beside the title).
     */
    public void setForegroundColor(int color) {
        setTextColor(color);
        // Compound drawables are tinted too, so icons beside the title match the text. A
        // one-colour list applies in every state.
        TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color));
    }
}
