package com.lanmetra.widgets.topBar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.ImageViewCompat;

/**
 * Icon used as a menu item's action view. The theme tinter sets its background, icon and ripple
 * colours to match the bar it sits in.
 */
public class TintableActionView extends AppCompatImageView {

    /**
     * 0 is fully transparent, so until these are set there is no visible background and the ripple
     * cannot be seen.
     */
    private int tintBackgroundColor = 0;
    private int rippleColor = 0;

    public TintableActionView(Context context) {
        super(context);
    }

    public TintableActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTintBackgroundColor(int color) {
        this.tintBackgroundColor = color;
        updateBackground();
    }

    public void setTintForegroundColor(int color) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color));
    }

    public void setRippleColor(int color) {
        this.rippleColor = color;
        updateBackground();
    }

    // The ripple is drawn over the background colour and limited to the view's bounds.
    private void updateBackground() {
        // Rebuilt on every colour change because both colours are fixed into the drawable. The
        // white mask only bounds the ripple; its colour is never drawn.
        ColorDrawable content = new ColorDrawable(tintBackgroundColor);
        setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), content, new ColorDrawable(0xFFFFFFFF)));
    }
}
