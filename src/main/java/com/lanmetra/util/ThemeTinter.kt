/*
 * Applies a color palette to app bar widgets and to the window's system bars. A caller gives
 * ThemeTinter.Builder a palette, a palette name or a primary and accent pair, along with a target,
 * an optional window and a gravity. build() turns these settings into a new ThemeTinter and runs
 * it once. The tinter picks one tinting routine by the target's runtime type, and the toolbar, app
 * bar and action mode routines reuse the menu and icon routines. A non-zero gravity then styles
 * the status bar for TOP or the navigation bar for BOTTOM, and toolbar tinting ends by publishing
 * a top bar style through a local broadcast.
 */
package com.lanmetra.util

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.Gravity
import android.view.Menu
import android.view.View
import android.view.Window
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.ActionBarContextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MenuItemCompat

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanmetra.thechurchapp.BaseActivity
import com.lanmetra.thechurchapp.R
import com.lanmetra.thechurchapp.TheChurchApp
import com.lanmetra.thechurchapp.dataObjects.ColorPalette
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.util.cast.TintableMediaRouteActionProvider
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.TintableActionView

/**
 * Holds the settings for one tinting pass; the builder fills every field before any private
 * routine reads them, and each routine returns early while palette is null.
 */
class ThemeTinter {
    var palette: ColorPalette? = null
    var context: Context? = null
    /**
     * 0 skips system bar styling entirely. TOP also sends the toolbar color to the top bar
     * background view and tints the navigation icon, and BOTTOM styles the navigation bar.
     */
    var gravity: Int = 0
    /**
     * Null turns action mode tinting and window styling into no-ops.
     */
    var window: Window? = null
    /**
     * Matched by runtime type in applyToTarget; a target of any other type gets no tint.
     */
    var target: Any? = null
    /**
     * Only read on the toolbar path, with TOP gravity and a top bar background view present.
     */
    var animateBackground: Boolean = false

    /**
     * Every setter stores its argument and returns the same builder for chaining; nothing is
     * checked or applied until build().
     */
    class Builder(private val context: Context?) {
        private var gravity: Int = 0
        private var primaryColor: Int? = null
        private var primaryAccentColor: Int? = null
        private var palette: ColorPalette? = null
        private var paletteName: String? = null
        private var window: Window? = null
        private var target: Any? = null
        private var animateBackground: Boolean = false

        fun setGravity(gravity: Int): Builder {
            this.gravity = gravity
            return this
        }

        fun setPrimaryColor(primaryColor: Int?): Builder {
            this.primaryColor = primaryColor
            return this
        }

        fun setPrimaryAccentColor(primaryAccentColor: Int?): Builder {
            this.primaryAccentColor = primaryAccentColor
            return this
        }

        fun setPalette(palette: ColorPalette?): Builder {
            this.palette = palette
            return this
        }

        fun setPaletteName(paletteName: String?): Builder {
            this.paletteName = paletteName
            return this
        }

        fun setWindow(window: Window?): Builder {
            this.window = window
            return this
        }

        fun setTarget(view: Any?): Builder {
            this.target = view
            return this
        }

        fun setAnimateBackground(animateBackground: Boolean): Builder {
            this.animateBackground = animateBackground
            return this
        }

        // Applies the resolved palette to the target and returns that palette.
        fun build(): ColorPalette? {
            // A new tinter per call, so settings never carry over between builds.
            val themeTinter = ThemeTinter()
            themeTinter.animateBackground = animateBackground
            themeTinter.context = context
            themeTinter.gravity = gravity
            themeTinter.window = resolveWindow()
            themeTinter.target = target

            // Palette sources are tried in order: an explicit palette, then a named lookup, then a
            // palette made from the two colors, used only when both are set. With none of these,
            // or a failed lookup, palette stays null, nothing is tinted and build() returns null.
            if (palette != null) {
                themeTinter.palette = palette
            } else if (paletteName != null) {
                themeTinter.palette = resolvePalette()
            } else if (primaryColor != null && primaryAccentColor != null) {
                val newPalette = ColorPalette()
                newPalette.primary = primaryColor!!.unbox()
                newPalette.primaryAccent = primaryAccentColor!!.unbox()
                themeTinter.palette = newPalette
            }

            // Tinting runs synchronously inside build(), so it touches views on the calling
            // thread, which must be the UI thread.
            themeTinter.applyToTarget()
            return themeTinter.palette
        }

        /**
         * An explicit window wins, else an Activity context supplies its own window, else null.
         */
        private fun resolveWindow(): Window? {
            if (window != null) return window
            if (context is Activity) {
                return context.window
            }
            return null
        }

        // Looks the named palette up in the activity's instance, falling back to the theming instance.
        private fun resolvePalette(): ColorPalette? {
            if (paletteName == null) return null
            // An Activity context asks for its own instance; a non-Activity context, or a null
            // result, falls back to the theming instance.
            val instance = when (context) {
                is Activity -> ActiveInstanceHelper.instanceFor(context)
                else -> null
            } ?: ApplicationInstance.getInstanceForTheming()
            // A null instance or null displayOptions yields null. Otherwise the palettes are
            // ensured and validated before getPalette runs, and the inner return leaves the whole
            // function with that lookup's result.
            return instance?.let {
                instance.displayOptions?.let {
                    it.ensureColorPalettes()
                    it.validate()
                    return it.getPalette(paletteName!!)
                }
            }
        }
    }

    companion object {
        /**
         * ArgbEvaluator with Int endpoints produces Int values, which the cast relies on; each
         * animation frame writes the interpolated color straight to the view.
         */
        private fun updateBackground(view: View, valueAnimator: ValueAnimator) {
            val color = valueAnimator.animatedValue as Int
            view.setBackgroundColor(color)
        }
    }

    // Tints the target by its type, then styles the system bar on the configured side.
    private fun applyToTarget() {
        if (palette == null) return
        // At most one routine runs; a target of another type is left untinted but can still get
        // window styling below.
        when (target) {
            is Toolbar -> tintToolbar(target as Toolbar)
            is Menu -> tintMenu(target as Menu)
            is AppBarLayout -> tintAppBar(target as AppBarLayout)
            is ActionMode -> tintActionMode(target as ActionMode)
            is BottomNavigationView -> tintBottomNav(target as BottomNavigationView)
        }
        // Window styling runs after the target routine, whether or not the target matched.
        if (gravity != 0) {
            applyWindowStyle()
        }
    }

    private fun tintMenu(menu: Menu) {
        val cp = palette ?: return
        val primaryColor = cp.primaryColor
        val accentColor = cp.primaryAccentColor
        val len = menu.size()
        // Every item is handled the same way; an empty menu does nothing.
        for (i in 0 until len) {
            val mi = menu.getItem(i)
            val actionView = mi?.actionView
            // Only action views of this type take background, foreground and ripple colors; other
            // action views get only the icon tint below.
            if (actionView is TintableActionView) {
                actionView.setTintBackgroundColor(primaryColor)
                actionView.setTintForegroundColor(accentColor)
                // An accent other than white gets a white ripple at 20% alpha. A white accent gets
                // a dark ripple at 10%.
                if (!accentColor.equalsColor(Color.WHITE)) {
                    actionView.setRippleColor(parseColor("#FFFFFF").withAlpha(0.2f))
                } else {
                    actionView.setRippleColor(parseColor("#222222").withAlpha(0.1f))
                }
            }
            // A single-color list, so the accent applies in every state, disabled included.
            MenuItemCompat.setIconTintList(mi, ColorStateList.valueOf(accentColor))
            val provider = MenuItemCompat.getActionProvider(mi)
            if (provider is TintableMediaRouteActionProvider) {
                provider.setForegroundColor(accentColor)
            }
        }
    }

    private fun tintActionMode(actionMode: ActionMode) {
        val cp = palette ?: return
        // Without a window the whole routine is skipped, menu included, because the action mode
        // bar is found through the decor view.
        val window = window ?: return
        val primaryColor = cp.primaryColor
        val accentColor = cp.primaryAccentColor
        tintMenu(actionMode.menu)
        val ctv = actionMode.customView
        if (ctv is FadingTextView) {
            ctv.setForegroundColor(accentColor)
        }
        // The bar is looked up by id in the decor view rather than through the ActionMode, and
        // either it or its close button may be missing, hence the null checks.
        val actionModeBar = window.decorView.findViewById<ActionBarContextView>(R.id.action_mode_bar)
        if (actionModeBar != null) {
            actionModeBar.setBackgroundColor(primaryColor)
            val acb = actionModeBar.findViewById<ImageView>(R.id.action_mode_close_button)
            if (acb != null) {
                var drawable = acb.drawable
                if (drawable != null) {
                    // mutate() gives this view its own drawable state, so the tint does not
                    // recolor other users of the same drawable resource.
                    drawable = drawable.mutate()
                    DrawableCompat.setTint(drawable, accentColor)
                    acb.setImageDrawable(drawable)
                }
            }
        }
    }

    private fun tintToolbar(toolbar: Toolbar) {
        val cp = palette ?: return
        val primaryColor = cp.primaryColor
        // The top bar background view is looked for only when the context is a BaseActivity.
        val topBar = if (context == null) null
                     else if (context is BaseActivity) (context as BaseActivity).findViewById<View>(R.id.top_bar_background)
                     else null
        // With TOP gravity and a top bar view, the toolbar becomes transparent (0) and that view
        // carries the color; otherwise the toolbar gets the color directly.
        if (gravity == Gravity.TOP && topBar != null) {
            toolbar.setBackgroundColor(0)
            if (animateBackground) {
                val background = topBar.background as? ColorDrawable?
                val from = background?.color ?: 0
                val valueAnimator = ValueAnimator.ofObject(ArgbEvaluator(), from, primaryColor)
                valueAnimator.duration = 300
                valueAnimator.addUpdateListener { updateBackground(topBar, it) }
                valueAnimator.start()
            } else {
                topBar.setBackgroundColor(primaryColor)
            }
        } else {
            toolbar.setBackgroundColor(primaryColor)
        }
        // Icons and the broadcast follow on both branches; of all the routines, only this toolbar
        // path sends the broadcast.
        tintToolbarIcons(toolbar)
        broadcastTopBarStyle()
    }

    private fun tintAppBar(appBar: AppBarLayout) {
        val cp = palette ?: return
        val primaryColor = cp.primaryColor
        val ctl = appBar.findViewById<CollapsingToolbarLayout>(R.id.collapsing_toolbar)
        // A primary of 0 removes the scrim instead of setting a transparent one.
        if (primaryColor != 0) {
            ctl?.setContentScrimColor(primaryColor)
        } else {
            ctl?.contentScrim = null
        }
        appBar.setBackgroundColor(primaryColor)
        // Only a child with id toolbar gets icon tinting; its background is not set here.
        val toolbar = appBar.findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) tintToolbarIcons(toolbar)
    }

    private fun tintBottomNav(bottomNav: BottomNavigationView) {
        val cp = palette ?: return
        val primaryColor = cp.primaryColor
        val colors = intArrayOf(cp.primaryAccentColor, cp.secondaryAccentColor)
        // ColorStateList picks the first matching state set, so checked items take the primary
        // accent and every other item the secondary accent.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked))
        val colorStateList = ColorStateList(states, colors)
        bottomNav.itemIconTintList = colorStateList
        // Icons and labels share the same list.
        bottomNav.itemTextColor = colorStateList
        bottomNav.setBackgroundColor(primaryColor)
    }

    private fun tintToolbarIcons(toolbar: Toolbar) {
        val cp = palette ?: return
        val accentColor = cp.primaryAccentColor
        val tvTitle = toolbar.findViewById<FadingTextView>(Constants.ACTIONBAR_TITLE_ID)
        tvTitle?.setForegroundColor(accentColor)
        // Menu tinting here also covers the toolbar's custom action views and its media route
        // provider.
        if (toolbar.menu != null) {
            tintMenu(toolbar.menu!!)
        }
        // Same mutate-then-tint step as the action mode close button.
        var overflowIcon = toolbar.overflowIcon
        if (overflowIcon != null) {
            overflowIcon = overflowIcon.mutate()
            DrawableCompat.setTint(overflowIcon, accentColor)
            toolbar.overflowIcon = overflowIcon
        }
        // The navigation icon is tinted only for TOP gravity; with any other gravity it keeps its
        // own colors.
        if (gravity == Gravity.TOP) {
            var navIcon = toolbar.navigationIcon
            if (navIcon != null) {
                navIcon = navIcon.mutate()
                DrawableCompat.setTint(navIcon, accentColor)
                toolbar.navigationIcon = navIcon
            }
        }
    }

    private fun applyWindowStyle() {
        val cp = palette ?: return
        val window = window ?: return
        val primaryColor = cp.primaryColor
        // When the accent differs from white the light-bar appearance is cleared, and when it is
        // white it is set.
        val useDarkContent = !cp.primaryAccentColor.equalsColor(Color.WHITE)
        if (gravity == Gravity.TOP) {
            // On S and later the insets controller changes only the light-status-bar bit, since
            // that bit is also the mask; older releases change the same bit in systemUiVisibility
            // with and/or, keeping the other flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (useDarkContent) {
                    window.decorView.windowInsetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                } else {
                    window.decorView.windowInsetsController?.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
                }
            } else {
                var systemUiVisibility = window.decorView.systemUiVisibility
                systemUiVisibility = if (useDarkContent) {
                    systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                } else {
                    systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
                window.decorView.systemUiVisibility = systemUiVisibility
            }

            val topBar = if (context == null) null
                         else if (context is BaseActivity) (context as BaseActivity).findViewById<View>(R.id.top_bar_background)
                         else null
            // Transparent when the activity has a top bar background view; otherwise the status
            // bar takes the primary color itself.
            if (topBar != null) {
                window.statusBarColor = Color.TRANSPARENT
            } else {
                window.statusBarColor = primaryColor
            }

            // FLAG_TRANSLUCENT_STATUS would override statusBarColor, and
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for statusBarColor to take effect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

            // A non-zero primary gives a white window background; a primary of 0 removes the
            // background drawable.
            val bgColor = if (primaryColor != 0) Color.WHITE else null
            window.setBackgroundDrawable(if (bgColor != null) ColorDrawable(bgColor) else null)

            // The task's color in recent apps follows the primary. P and later build the
            // description through TaskDescriptionFactory, and earlier releases use the constructor
            // with no icon.
            if (context is Activity) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    (context as Activity).setTaskDescription(TaskDescriptionFactory.create("SampleChapel", 0, primaryColor))
                } else {
                    (context as Activity).setTaskDescription(ActivityManager.TaskDescription("SampleChapel", null, primaryColor))
                }
            }

        } else if (gravity == Gravity.BOTTOM) {
            // Below O the bottom branch does nothing; the light navigation bar flag is available
            // from O. S and later use the insets controller, and O to R use systemUiVisibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.navigationBarColor = primaryColor
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (useDarkContent) {
                        window.decorView.windowInsetsController?.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                    } else {
                        window.decorView.windowInsetsController?.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
                    }
                } else {
                    var systemUiVisibility = window.decorView.systemUiVisibility
                    systemUiVisibility = if (useDarkContent) {
                        systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
                    } else {
                        systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    }
                    window.decorView.systemUiVisibility = systemUiVisibility
                }
            }
        }
    }

    // Stores the resulting top bar style and announces it with a local broadcast.
    private fun broadcastTopBarStyle() {
        val cp = palette ?: return
        val primaryColor = cp.primaryColor
        val useDarkContent = !cp.primaryAccentColor.equalsColor(Color.WHITE)
        // Example: a primary of 0xFF1565C0 with a white accent gives light; a primary of 0 with a
        // non-white accent gives transparentOnDark.
        val style = if (primaryColor != 0) {
            if (useDarkContent) "dark" else "light"
        } else {
            if (useDarkContent) "transparentOnDark" else "transparentOnLight"
        }
        // The style is stored before sending, so a receiver that reads the current instance sees
        // the new value.
        ApplicationInstance.getCurrentInstance().primaryTopBarStyle = style
        val intent = Intent("TopBarStyleChanged")
        intent.putExtra("style", style)
        LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).sendBroadcast(intent)
    }
}
