package com.lanmetra.thechurchapp

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.DisplayMetrics
import com.lanmetra.thechurchapp.api.FeedApi
import com.lanmetra.thechurchapp.handlers.common.DeepLinkRouter
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler
import com.lanmetra.util.Logger
import com.lanmetra.util.DeviceUtil
import com.lanmetra.util.StringUtil

class SplashActivity : Activity() {
  private fun initialize() {
    logDisplayMetrics()

    // set proper background format
    window.setFormat(PixelFormat.RGBA_8888)

    TheChurchApp.prepareLaunch()
    TheChurchApp.completeLaunchSetup()
  }

  private fun launchAppUtility() {
    // Once this activity is finishing, no further activity is started from it.
    if (isFinishing) return
    val intent = Intent(this@SplashActivity, AppUtilityActivity::class.java)
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    startActivity(intent)
    finish()
  }

  private fun proceedToMain() {
    if (isFinishing) return

    TheChurchApp.onLaunch(this@SplashActivity)

    routeFromIntent()

    // Finish after routing so the splash screen does not stay in the back stack.
    finish()
  }

  private fun routeFromIntent() {
    // Starting the main activity takes precedence; home navigation is considered only when it is
    // not launched.
    if (TheChurchApp.shouldLaunchMainActivity()) {
      MainActivity.start("K6M7QS", this@SplashActivity, Intent.FLAG_ACTIVITY_CLEAR_TOP)
    } else if (shouldNavigateHome()) {
      NavigationHandler.navigate("home", null as String?, TheChurchApp.getAppContext())
    }

    val data = intent.data

    // check for deep link in the intent
    val hasDeepLink = DeepLinkRouter.hasDeepLink(data)
    // Both run only when the intent data carries no deep link that was routed before (one still
    // held by DeepLinkRouter); "default" is passed as the route for the bare URI.
    if (!hasDeepLink) {
      DeepLinkRouter.handleUri(data, "default")
    }
    if (!hasDeepLink) {
      DeepLinkRouter.handleIntent(intent)
    }
  }

  private fun logDisplayMetrics() {
    Logger.log(TAG, packageName)

    val dm = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(dm)
    Logger.log(TAG, "${dm.widthPixels}x${dm.heightPixels}")
    Logger.log(TAG, dm.toString()) // xdpi, ydpi etc
  }

  private fun shouldNavigateHome(): Boolean {
    // check for deep links in the intent
    var sapHandlers = NavigationHandler.getSapHandlersFromUri(intent.data)
    // When the URI yields no handlers, fall back to the single handler the intent itself may
    // carry.
    if (!StringUtil.isNotEmpty(sapHandlers)) {
      val handler = NavigationHandler.getSapHandlerFromIntent(intent)
      if (handler != null) sapHandlers = listOf(handler)
    }
    if (StringUtil.isNotEmpty(sapHandlers)) {
      for (sapHandler in sapHandlers!!) {
        // Home is chosen only when every handler allows popping to the main tabs; a single refusal
        // returns false.
        if (!sapHandler.shouldPopToMainTabsBeforeDeepLink()) {
          return false
        }
      }
      return true
    }
    return true // if no deep links, default to home
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Launch setup runs before orientation and routing so onLaunch sees a prepared app.
    initialize()

    if (!DeviceUtil.isTablet()) {
      // lock portrait orientation on phones
      requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    }

    if (FeedApi.isAppUtility()) {
      launchAppUtility()
    }
    else {
      proceedToMain()
    }
  }

  override fun onStop() {
    super.onStop()
    TheChurchApp.onActivityStopped()
  }

  companion object {
    private const val TAG = "SplashActivity"
  }
}
