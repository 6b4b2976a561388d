package com.reactnativecommunity.webview

import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Wraps the web view so getReactTagFromWebView() can read the holding view's id from its parent.
 */
class RNCWebViewWrapper(context: Context, webView: RNCWebView) : FrameLayout(context) {
  val webView: RNCWebView

  init {
    webView.setBackgroundColor(Color.TRANSPARENT)
    addView(webView)

    // The web view just added is the only child, so index 0 returns it.
    this.webView = getChildAt(0) as RNCWebView
  }

  companion object {
    // id of the view that holds the given web view, or -1 when it has none
    @JvmStatic
    fun getReactTagFromWebView(webView: WebView): Int {
      // Reads the parent's id, so the wrapper must hold the web view directly. A parent without an
      // id gives View.NO_ID, which is also -1.
      return (webView.parent as? View)?.id ?: -1
    }
  }
}
