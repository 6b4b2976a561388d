/*
 * Hosts the app's main screen. It starts on a splash or bare root view, asks FeedApi to load an
 * application instance by key, and builds its content when the load reports back through the
 * AppLoadListener callbacks. initializeContent is where every successful path ends: it takes the
 * current instance's structure, rebuilds the top bar, shows the root view, launches the React
 * module with an app_launch command, fills the bottom bar, then sets initialized and drains the
 * pending handlers. The structure survives configuration changes as the retained non-configuration
 * instance, and the selected tab index survives through the saved-instance bundle. Key, back and
 * permission events go to the current tab's fragment first.
 */
package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.navigation.NavigationBarView
import com.lanmetra.thechurchapp.api.AppLoadListener
import com.lanmetra.thechurchapp.api.FeedApi
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext
import com.lanmetra.thechurchapp.dataObjects.Constants
import com.lanmetra.thechurchapp.handlers.common.ActionHandler
import com.lanmetra.thechurchapp.handlers.common.DeepLinkRouter
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.thechurchapp.handlers.common.NavigationItem
import com.lanmetra.thechurchapp.handlers.common.NavigationItemState
import com.lanmetra.thechurchapp.handlers.common.ReactNativeHandlerFragment
import com.lanmetra.thechurchapp.handlers.common.TopBarStyle
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistLibrary
import com.lanmetra.util.ActiveInstanceHelper
import com.lanmetra.util.AppStartupHelper
import com.lanmetra.util.ApplicationInstance
import com.lanmetra.util.DeviceUtil
import com.lanmetra.util.StringUtil
import com.lanmetra.util.ThemeTinter
import com.lanmetra.util.ViewUtil
import com.lanmetra.widgets.FadingTextView
import com.lanmetra.widgets.topBar.TopBarView

import java.net.URL
import java.util.ArrayList

import diagnostics.Diagnostics
import tracking.Tracker
import ui.BottomBarView

open class MainActivity : BaseActivity(), AppLoadListener {

    companion object {
        @JvmStatic
        fun start(appKey: String, context: Context, uiFlags: Int) {
            ApplicationInstance.saveStack()
            val appInstance = ApplicationInstance.getInstance(appKey)
            // Sub-app instances open in SubAppMainActivity and all others in MainActivity, so both
            // share this code.
            val activityClass: Class<*> = (if (appInstance.isSubApp) SubAppMainActivity::class.java else MainActivity::class.java)

            val intent = Intent(context, activityClass)
            intent.addFlags(uiFlags)
            intent.putExtra("appKey", appKey)
            context.startActivity(intent)
            // overridePendingTransition exists only on Activity, so when started from another
            // Context the default animation stays.
            if (context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }

        @JvmStatic
        private fun onLoadingCancelClicked(view: View) {
            ApplicationInstance.restoreSavedAppStack()
        }
        @JvmStatic
        private fun onTitleClicked(context: MainActivity, view: View) {
            // A title tap is forwarded to the current tab's handler as an action-item click with
            // ACTIONBAR_TITLE_ID. Nothing happens when no tab item is current.
            val navigationItem = context.bottomBarController?.getCurrentNavigationItem()
            if (navigationItem != null) {
                navigationItem.navigationHandler?.onActionItemClicked(Constants.ACTIONBAR_TITLE_ID)
            }
        }
    }

    /**
     * Navigation items of the loaded instance. This is null until content is loaded or retained,
     * and it is returned from onRetainCustomNonConfigurationInstance so that recreation can skip
     * loading.
     */
    private var structure: ApplicationStructure? = null
    private lateinit var rootView: View

    private var topBarView: TopBarView? = null
    private var bottomBarController: BottomBarView? = null
    /**
     * Set to true only at the end of initializeContent. It releases the pre-draw hold and turns
     * showLoadingScreen into a no-op.
     */
    @JvmField
    var initialized: Boolean = false
    /**
     * Tab index restored from saved state and passed to the bottom bar.
     * getCurrentNavigationHandler falls back to it when the bar reports a negative index.
     */
    private var selectedIndex: Int = 0

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Every configuration change is rebroadcast as an "onConfigurationChanged" intent carrying
        // the new Configuration, so receivers outside the activity can react.
        val intent = Intent("onConfigurationChanged")
        intent.putExtra("newConfig", newConfig)
        sendBroadcast(intent)
    }

    override fun onCreate(bundle: Bundle?) {
        val decorView = window.decorView
        // The window flags are set before super.onCreate so content lays out edge to edge. API S
        // and above use setDecorFitsSystemWindows, and older versions use the layout-stable and
        // fullscreen system UI flags.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            window.setDecorFitsSystemWindows(false)
        } else {
            decorView.systemUiVisibility = decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        Log.i("MainActivity", "starting onCreate()")
        super.onCreate(bundle)

        try {
            // A failing diagnostics setup is swallowed so that startup continues.
            Diagnostics.init(this)
        } catch (ignored: Exception) {
        }

        this.initialized = false

        TheChurchApp.init()

        overridePendingTransition(0, 0)

        window.setFormat(PixelFormat.RGBA_8888)

        // Inflated once with no parent and reused: it may be shown at once or only later, by
        // initializeContent.
        this.rootView = ViewUtil.inflate(R.layout.main_activity, null, this)

        // on a fresh start, show the splash layout before Android 12
        if (bundle == null) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S) {
                DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.splash)
            } else {
                setContentView(rootView)
            }
        } else {
            // A recreated activity restores the tab chosen before, as saved by
            // onSaveInstanceState, and shows the root view directly without a splash.
            this.selectedIndex = bundle.getInt("selected_index")
            setContentView(rootView)
        }


        // migrate existing media downloads
        PlaylistLibrary.checkAndMigrateMediaDownloads(this)

        // Attached here for the loading phase and again in initializeContent once the instance is
        // current.
        ActiveInstanceHelper.attach(this)

        // create bottom tab bar controller
        this.bottomBarController =
            BottomBarView(this, rootView)
        // Non-null only after recreation when a structure was retained. The as? cast yields null
        // for anything else.
        this.structure = lastCustomNonConfigurationInstance as? ApplicationStructure

        // Registered before the early return below, so both the retained path and the fresh path
        // hold the first draw until initialized is set.
        waitForFirstDraw()

        val s = this.structure
        // Retained content makes a load unnecessary. initializeContent still re-reads the
        // structure from the current ApplicationInstance.
        if (s != null && s.hasContent()) {
            initializeContent()
            return
        }

        // no retained structure: load the app instance
        if (!DeviceUtil.isTablet()) {
            // Phones are locked to sensor portrait, while tablets keep free rotation.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        // The key may be null. It is passed to FeedApi unchanged, and the result comes back
        // through the listener callbacks.
        loadAppByKey(resolveAppKey())
        AppStartupHelper.onStartup()
        Log.i("MainActivity", "finishing onCreate()")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the top bar from its container so that the view does not stay in the destroyed
        // hierarchy.
        clearTopBar()
        // The bottom bar is not kept across a configuration change: onCreate builds a new one.
        this.bottomBarController?.destroy()
        // Pairs with TheChurchApp.init() in onCreate.
        TheChurchApp.release()
    }

    override fun onStart() {
        super.onStart()
        // A debug-mode request is consumed once: the message is shown, the mode is enabled and the
        // request cleared, so later starts do not repeat it.
        if (TheChurchApp.shouldEnableDebugMode()) {
            showDebugModeMessage()
            TheChurchApp.enableDebugMode()
            TheChurchApp.clearDebugModeRequest()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val fragment =
            (this.bottomBarController?.getCurrentIndex()?.let { bottomBarController?.at(it) } as? HandlerFragment)
        // Only a HandlerFragment on the current tab receives permission results. Other fragments,
        // or a missing bottom bar, leave them unhandled here.
        fragment?.handleRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun hasBottomBar(): Boolean {
        return true
    }

    override fun updateTopBarLayout() {
        super.updateTopBarLayout()

        // applying Bottom Alignment ```topToBottom```
        // if the TopBar is not Transparent
        val contentView =
            findViewById<View>(R.id.viewPager)
        // When the viewPager view is missing or its params are not ConstraintLayout params,
        // layoutParams stays null and every change below is skipped.
        val params = contentView?.layoutParams
        val layoutParams: ConstraintLayout.LayoutParams? =
            if (params is ConstraintLayout.LayoutParams) params else null
        val navigationHandler =
            getCurrentNavigationHandler()
        // With no current handler the style is null, which falls into the else branch and puts
        // content below toolbar_container.
        val topBarStyle =
            if (navigationHandler != null) navigationHandler.topBarStyle else null
        // Transparent and hidden bar styles let content start at the parent's top, under the bar.
        // Other styles place content below toolbar_container. UNSET clears the other top
        // constraint, so only one applies.
        if (topBarStyle == TopBarStyle.TRANSPARENT || topBarStyle == TopBarStyle.TRANSPARENT_ON_DARK || topBarStyle == TopBarStyle.TRANSPARENT_ON_LIGHT || topBarStyle == TopBarStyle.HIDDEN) {

            // align content to the top of the parent
            layoutParams?.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            layoutParams?.topToBottom = ConstraintLayout.LayoutParams.UNSET
        } else {
            layoutParams?.topToTop = ConstraintLayout.LayoutParams.UNSET
            layoutParams?.topToBottom = R.id.toolbar_container
        }

        // apply updated layout params
        layoutParams?.let {
            // Reassigning layoutParams makes the view request a new layout, so the constraint
            // edits take effect.
            contentView?.layoutParams = it
        }
    }

    override fun setContentView(view: View) {
        // The top bar is taken out of its old container before each content swap, because a view
        // can have only one parent and attachTitleView adds it to the new container.
        detachRootView()
        super.setContentView(view)
    }

    override fun onContentReady() {
        val container = findViewById<View>(R.id.content_container)
        // Layouts without content_container, such as the splash, skip the base content-ready
        // handling.
        if (container == null) {
            return
        }

        super.onContentReady()
    }

    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return structure
    }

    private fun detachRootView() {
        (topBarView?.parent as? ViewGroup)?.removeAllViews()
    }

    private fun resetTopBar() {
        detachRootView()
        // Each initialization gets a fresh TopBarView, which is attached later by attachTitleView.
        topBarView = createTopBar()
    }

    private fun clearTopBar() {
        detachRootView()
        topBarView = null
    }

    private fun createTopBar(): TopBarView {
        val topBarView = TopBarView(this)
        // Match-parent in both dimensions, so the bar fills react_container_for_title_view.
        topBarView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return topBarView
    }

    private fun resolveAppKey(): String? {
        // Returns null when content already exists. Otherwise it returns the extra from start(),
        // or the fixed fallback key when that extra is missing and analytics is disabled. If
        // analytics is enabled and there is no extra, the result is null.
        if (this.structure != null && structure?.hasContent() == true) {
            return null
        }

        var appKey = intent.getStringExtra("appKey")
        if (appKey == null && !FeedApi.isAnalyticsEnabled()) {
            appKey = "K6M7QS" // use default church key
        }
        return appKey
    }

    private fun showDebugModeMessage() {
        ActiveInstanceHelper.showMessage("Debug mode is ON")
    }

    override fun createTitleClickListener(view: FadingTextView?): View.OnClickListener {
        // The clicked view is handed on, but onTitleClicked only uses this activity to find the
        // current tab.
        return View.OnClickListener { clickedView -> MainActivity.onTitleClicked(this, clickedView) }
    }

    override fun getBottomBarThemeBuilder(): ThemeTinter.Builder? {
        var builder: ThemeTinter.Builder? = null
        // The current tab fragment's builder wins over the base one. Either way it is aimed at the
        // bottom navigation view; when neither exists the result is null.
        val themeBuilderForBottomBar = getCurrentNavigationHandler()?.fragment?.themeBuilderForBottomBar
            ?: super.getBottomBarThemeBuilder()
        if (themeBuilderForBottomBar != null) {
            builder = themeBuilderForBottomBar
                .setTarget(bottomBarController?.bottomNavigationView)
        }
        return builder
    }

    override fun getTopBarThemeBuilder(): ThemeTinter.Builder? {
        // Same preference order as the bottom bar: the fragment's top-bar builder first, then the
        // base one.
        return (getCurrentNavigationHandler()?.fragment?.themeBuilderForTopBar
            ?: super.getTopBarThemeBuilder())
    }

    override fun getCurrentNavigationHandler(): NavigationHandler? {
        // The index comes from the bottom bar, then from selectedIndex, then defaults to 0. For
        // example, a bar reporting -1 with selectedIndex 2 yields item 2.
        var index = -1
        if (bottomBarController != null) {
            bottomBarController?.getCurrentIndex()?.let {
                index = it
            }
        }

        if (index < 0) {
            index = selectedIndex
        }
        if (index < 0) {
            index = 0
        }

        val navigationItems =
            structure?.navigationItems
        var handler: NavigationHandler? = null
        // Without a structure there is no handler, so callers get null until content is loaded.
        if (navigationItems != null) {
            handler =
                navigationItems[index]?.navigationHandler
        }
        return handler
    }

    override fun onAppInstanceChanged(appInstance: ApplicationInstance) {
        // Callbacks for an instance that is no longer current are dropped, for example an earlier
        // load that a later switch superseded.
        if (appInstance !== ApplicationInstance.getCurrentInstance()) {
            return
        }

        initializeContent()
    }

    override fun onAppLoadFailed(
        instance: ApplicationInstance,
        loadContext: AppLoadContext,
        e: Exception?
    ) {
        val message = e?.toString() ?: "unknown"
        Log.e("MainActivity", "App Key Resolver Error: $message")

        // A destroyed activity or a superseded instance ends the handling after logging.
        if (!isActivityAlive()) {
            return
        }

        if (instance !== ApplicationInstance.getCurrentInstance()) {
            return
        }

        when (loadContext) {
            AppLoadContext.Setup -> {
                // A setup failure is ignored when the instance already holds constants, and a
                // structure failure when it already has content, because the cached data is enough
                // to run.
                if (StringUtil.isNotEmpty(instance.constants)) {
                    return
                }
            }
            AppLoadContext.Structure -> {
                if (instance.structure != null && instance.structure?.hasContent() == true) {
                    return
                }
            }
            else -> {}
        }

        // Otherwise content is built anyway and the navigation is replaced with placeholder "list"
        // tabs.
        initializeContent()

        val navigationItems = ArrayList<NavigationItem>()

        // 0..3 is inclusive, so four placeholder tabs are created.
        for (i in 0..3) {
            val item = NavigationItem()
            item.navigationHandler = NavigationHandler.CreateHandler("list", null as String?)
            navigationItems.add(item)
            this.structure = ApplicationStructure()
            this.structure?.navigationItems = navigationItems
        }

        // The bottom bar shows the placeholders and keeps the previously selected index.
        this.bottomBarController?.setNavigationItems(
            this.structure?.navigationItems,
            selectedIndex
        )
    }

    override fun attachTitleView(inViewGroup: ViewGroup) {
        // replace title view
        val titleView: View? = inViewGroup.findViewById(Constants.ACTIONBAR_TITLE_ID)
        // The default title view is hidden, and the top bar is hosted in the React title container
        // instead.
        titleView?.visibility = View.GONE

        val reactContainerForAppTitle =
            inViewGroup.findViewById<FrameLayout?>(R.id.react_container_for_title_view)

        if (topBarView != null && reactContainerForAppTitle != null) {
            // The childCount check keeps the bar from being added twice when the container already
            // holds a view.
            if (reactContainerForAppTitle.childCount <= 0) {
                reactContainerForAppTitle.addView(this.topBarView)
            }
        }

        // The container is made visible even when there is no top bar to put in it.
        reactContainerForAppTitle?.visibility = View.VISIBLE
    }

    override fun onKeyDown(keyCode: Int, keyEvent: KeyEvent): Boolean {
        // BACK
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // The back key is offered to the current tab's HandlerFragment first. Only an explicit
            // true consumes it; otherwise the base activity handles it.
            if (getActiveContent() != null) {
                val controller = this.bottomBarController
                if (controller != null) {
                    val index = controller.getCurrentIndex()
                    val fragment: Fragment? = bottomBarController?.at(index)
                    if (fragment is HandlerFragment) {
                        val handled =
                            fragment.onBackKeyPressed()
                        if (handled == true) return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, keyEvent)
    }

    override fun isTopBarVisible(): Boolean {
        // Both the base check and the instance's showTopBar option must agree. A null
        // displayOptions or a null flag hides the bar.
        return super.isTopBarVisible() &&
                ApplicationInstance.getCurrentInstance().displayOptions?.showTopBar == true
    }

    override fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean {
        var handled = false

        // Every key event goes to a React Native tab fragment first. The base dispatch, which in
        // turn calls onKeyDown, runs only when that fragment does not handle the event.
        val fragment: Fragment? = bottomBarController?.getCurrentIndex()?.let {
            bottomBarController?.at(it)
        }
        if (fragment is ReactNativeHandlerFragment) {
            handled = fragment.dispatchKeyEvent(keyEvent)
        }
        return handled || super.dispatchKeyEvent(keyEvent)
    }

    private fun loadAppByKey(key: String?) {
        prepareAppLoad()

        // This activity is the listener, so results arrive in onAppInstanceChanged or
        // onAppLoadFailed.
        FeedApi.getInstance().switchAppInstance(this, key, this)
    }

    // on Android 12+, hold the first draw until the content is initialized
    private fun waitForFirstDraw() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            val contentView = findViewById<View>(android.R.id.content)

            contentView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Returning false cancels the frame. Once initialized, the listener removes
                    // itself so later frames are not checked.
                    return if (initialized) {
                        contentView.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    } else {
                        false
                    }
                }
            })
        }
    }

    fun initializeContent() {
        Log.i("MainActivity", "initializeContent()")
        structure =
            ApplicationInstance.getCurrentInstance().structure
        // The screen shows the current instance from here on: bound to it before anything is themed.
        ActiveInstanceHelper.attach(this)
        // The load has succeeded, so the stack saved by start() is dropped and a cancel can no
        // longer restore it.
        ApplicationInstance.removeSavedAppStack()
        // The alive check comes after attaching and dropping the stack, so those steps happen even
        // for a finishing activity.
        if (!isActivityAlive()) {
            return
        }
        if (!DeviceUtil.isTablet()) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }

        val nextAppKey = DeepLinkRouter.getPendingAppKey()
        // A pending deep-link key takes precedence. That instance is loaded and this method
        // returns, leaving initialized false until that load completes and calls back in.
        if (nextAppKey != null) {
            DeepLinkRouter.clearPendingAppKey()
            loadAppByKey(nextAppKey)
            return
        }
        DeepLinkRouter.clear()

        // reset top bar
        resetTopBar()

        // Goes through the overridden setContentView, which detaches the top bar first so
        // setupTitleView can place it again.
        setContentView(rootView)

        // set up title views
        setupTitleView()

        val defaultAppKey = FeedApi.getEffectiveAppKey()
        // An empty effective key falls back to the fixed key, and rootAppKey is always that fixed
        // key.
        val effectiveAppKey: String = if (StringUtil.hasText(defaultAppKey)
        ) defaultAppKey else "K6M7QS"

        var bundle = Bundle()
        bundle.putString("appKey", effectiveAppKey)
        bundle.putString("rootAppKey", "K6M7QS")
        bundle.putString("screenshotAppKey", FeedApi.getScreenshotAppKey())

        var commandBundle = Bundle()
        commandBundle.putString("name", "app_launch")

        bundle.putBundle("moduleCommand", commandBundle)

        // Launches the React module with an app_launch command carrying the keys above.
        ReactPlatformBridge.startModule(this, bundle)

        val displayOptions =
            ApplicationInstance.getCurrentInstance().displayOptions

        // set bottom bar visibility
        ViewUtil.setVisible(
            rootView.findViewById(R.id.bottom_tabbar),
            displayOptions.showBottomBar
        )

        // create bottom nav
        bottomBarController?.setNavigationItems(this.structure?.navigationItems, selectedIndex)

        Tracker.start()
        // Runs after the tabs exist, so the current tab's top-bar style decides where content
        // starts.
        updateTopBarLayout()
        // Setting the flag lets the held first draw go ahead and makes showLoadingScreen a no-op.
        this.initialized = true
        // Pending handlers run in queue order. The size is checked on every pass, so a handler
        // queued while draining also runs.
        while (TheChurchApp.pendingHandlers.size > 0) {
            val actionHandler = TheChurchApp.pendingHandlers[0]
            TheChurchApp.pendingHandlers.remove(actionHandler)
            navigateToHandler(actionHandler)
        }
        // Triggers are dispatched last, once content and tabs are in place.
        ApplicationInstance.getCurrentInstance().dispatchTriggers()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        var index = 0
        val controller: BottomBarView? = this.bottomBarController

        if (controller != null) {
            index = controller.getCurrentIndex()
        }
        // A negative index from the bar is clamped, so -1 is saved as 0. The field is updated too,
        // so it matches what is saved.
        if (index < 0) {
            index = 0
        }

        this.selectedIndex = index

        bundle.putInt("selected_index", index)
    }

    fun navigateToHandler(actionHandler: ActionHandler?) {
        // Only NavigationHandlers are handled; any other action handler is ignored.
        if (actionHandler is NavigationHandler) {
            val navigationItems =
                structure?.navigationItems
            var tabIndex = -1

            if (navigationItems != null && actionHandler != null) {
                var i = 0
                val len: Int = navigationItems.size
                while (true) {
                    if (i >= len) {
                        break
                    }

                    val item: NavigationItem? = navigationItems[i]
                    // The tab is matched by equals against each item's handler, and the first
                    // match wins.
                    if (actionHandler == item?.navigationHandler) {
                        tabIndex = i
                        break
                    }

                    i++
                }
            }

            if (tabIndex >= 0) {
                if (bottomBarController != null) {
                    var navView: NavigationBarView? = null
                    // The tab index is written as the menu item id, and only while the bottom bar
                    // is shown.
                    if (ApplicationInstance.getCurrentInstance().displayOptions.showBottomBar) {
                        navView = bottomBarController?.bottomNavigationView
                        navView?.selectedItemId = tabIndex
                    }
                    // selectTab runs even with a hidden bar, so the content still switches.
                    bottomBarController?.selectTab(tabIndex)
                }
                return
            }

            // A handler that is not one of the tabs is navigated to directly, showing the
            // unavailable-content error if that fails.
            NavigationHandler.navigateOrShowError(
                actionHandler,
                this,
                R.string.error_content_is_unavailable,
                0
            )
        }
    }

    fun applyAppInstance(instance: ApplicationInstance?) {
        // A null instance is ignored.
        if (instance == null) {
            return
        }

        // With content present, every tab handler's fragment is reset so the tabs are rebuilt for
        // this instance before initialization. Without content, the instance is loaded by its key.
        if (instance.structure != null && instance.structure?.hasContent() == true) {
            this.structure =
                instance.structure
            for (navigationItem: NavigationItem? in this.structure?.navigationItems
                ?: emptyList()) {
                navigationItem?.navigationHandler?.resetFragment()
            }
            this.initializeContent()
        } else {
            loadAppByKey(instance.appKey)
        }
    }

    fun showLoadingScreen() {
        // Does nothing once content is initialized.
        if (this.initialized) {
            return
        }

        val currentInstance: ApplicationInstance = ApplicationInstance.getCurrentInstance()
        val layout: Int = if (currentInstance.isSubApp) {
            R.layout.app_loading_view
        } else {
            R.layout.splash
        }

        // Only sub-apps get the loading view. The main app returns here and keeps whatever layout
        // is showing.
        if (layout == R.layout.splash) {
            return
        }

        val loadingImageView: View? = findViewById(R.id.loading_image_view)
        // A present loading_image_view means app_loading_view is already showing, so the layout is
        // not inflated again.
        val currentLayout: Int = if (loadingImageView != null) {
            R.layout.app_loading_view
        } else {
            R.layout.splash
        }
        if (currentLayout != layout) {
            DataBindingUtil.setContentView<ViewDataBinding?>(this, layout)
        }
        // Builds white-on-black tints for the top and bottom, as given by the gravity.
        ThemeTinter.Builder(this)
            .setPrimaryColor(Color.WHITE)
            .setPrimaryAccentColor(Color.BLACK)
            .setGravity(Gravity.TOP)
            .build()
        ThemeTinter.Builder(this)
            .setPrimaryColor(Color.WHITE)
            .setPrimaryAccentColor(Color.BLACK)
            .setGravity(Gravity.BOTTOM)
            .build()
        // The loading-state item comes from the instance's states. When there are no states the
        // item is null, and then no image is loaded and the text is cleared.
        val item =
            ApplicationInstance.getCurrentInstance().states
                ?.let {
                    ApplicationInstance.getCurrentInstance().states
                        .getNavigationItemForState(
                            NavigationItemState.LOADING
                        )
                }

        val imageView = findViewById<ImageView>(R.id.loading_image_view)

        if (imageView != null) {
            val size =
                resources.getDimensionPixelSize(R.dimen.app_loading_view_image_size)

            // Requests the URL best suited to a square of size pixels in the "icon_circle"
            // variant.
            val url: URL? = item?.images?.getOptimalUrl(size, size, "icon_circle")
            if (url != null) {
                val requestManager = Glide.with(this)

                requestManager.load(url.toString())
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // The image container becomes visible only once an image has loaded,
                            // so a failed load leaves it hidden.
                            ViewUtil.setVisible(
                                findViewById(R.id.loading_image_view_container),
                                true
                            )
                            // Returning false lets Glide put the drawable into imageView itself.
                            return false
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false leaves failure handling to Glide; the container
                            // stays hidden.
                            return false
                        }
                    })
                    .into(imageView)
            }
        }
        val textView = findViewById<TextView?>(R.id.loading_text_view)
        if (textView != null) {
            // The title is shown only when the item has images; otherwise null is passed.
            ViewUtil.setText(
                textView,
                (if (item?.images != null) item.title else null),
                true
            )
        }

        val cancelButton =
            findViewById<Button?>(R.id.loading_cancel_button)
        // Cancelling restores the app stack saved by start().
        cancelButton?.setOnClickListener { view -> onLoadingCancelClicked(view) }
    }
}
