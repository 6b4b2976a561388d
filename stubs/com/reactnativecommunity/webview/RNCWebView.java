// Stand-in for react-native-webview's RNCWebView, whose package ships only sources that need a
// whole React Native build. It is a plain WebView; RNCWebViewWrapper uses nothing beyond that.
package com.reactnativecommunity.webview;

import android.content.Context;
import android.webkit.WebView;

public class RNCWebView extends WebView {
    public RNCWebView(Context context) {
        super(context);
    }
}
