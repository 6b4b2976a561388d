package com.lanmetra.util.cast;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

/**
 * Menu action provider for the cast (media route) button whose icon follows the top bar's
 * foreground colour. The media router library is not part of this build, so the button is a plain
 * image view that carries the tint.
 */
public class TintableMediaRouteActionProvider extends androidx.core.view.ActionProvider {

    /**
     * Boxed so that null can mean no colour has been set yet. Until a colour is set, the button
     * keeps its untinted icon.
     */
    private Integer foregroundColor;
    private ImageView button;

    public TintableMediaRouteActionProvider(Context context) {
        super(context);
    }

    @Override
    public View onCreateActionView() {
        button = new AppCompatImageView(getContext());
        button.setContentDescription("Cast");
        applyTint();
        return button;
    }

    /** Tints the button icon (now, and when the button is created later). */
    public void setForegroundColor(int color) {
        foregroundColor = color;
        applyTint();
    }

    private void applyTint() {
        // Works in either order: a colour set before the button exists is applied in
        // onCreateActionView, and one set afterwards tints the button at once.
        if (button != null && foregroundColor != null) {
            ImageViewCompat.setImageTintList(button, ColorStateList.valueOf(foregroundColor));
        }
    }
}
