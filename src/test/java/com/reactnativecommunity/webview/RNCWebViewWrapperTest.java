/*
 * Checks under Robolectric that RNCWebViewWrapper becomes the web view's parent and that
 * getReactTagFromWebView answers the wrapper's id for a wrapped view and -1 for an unwrapped one.
 */
package com.reactnativecommunity.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNCWebViewWrapperTest {
    @Test
    public void wrapsWebViewAndAnswersHolderId() {
        Context context = RuntimeEnvironment.getApplication();
        RNCWebView webView = new RNCWebView(context);
        // Unwrapped, the view has no wrapper parent, so the lookup answers -1.
        assertEquals(-1, RNCWebViewWrapper.getReactTagFromWebView(webView));

        RNCWebViewWrapper holder = new RNCWebViewWrapper(context, webView);
        // The id is set after wrapping, so the lookup must read it at call time.
        holder.setId(4242);
        assertSame(webView, holder.getWebView());
        assertSame(holder, webView.getParent());
        assertEquals(4242, RNCWebViewWrapper.getReactTagFromWebView(webView));
        // A plain WebView that was never wrapped also answers -1.
        assertEquals(-1, RNCWebViewWrapper.getReactTagFromWebView(new WebView(context)));
    }
}
