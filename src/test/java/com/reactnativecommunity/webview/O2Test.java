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
public class O2Test {
    @Test
    public void wrapsWebViewAndAnswersHolderId() {
        Context context = RuntimeEnvironment.getApplication();
        RNCWebView webView = new RNCWebView(context);
        assertEquals(-1, o_2.a(webView));

        o_2 holder = new o_2(context, webView);
        holder.setId(4242);
        assertSame(webView, holder.getWebView());
        assertSame(holder, webView.getParent());
        assertEquals(4242, o_2.a(webView));
        assertEquals(-1, o_2.a(new WebView(context)));
    }
}
