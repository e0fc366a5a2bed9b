/*
 * WebView that sends both loadUrl forms and setWebViewClient to a WebViewDelegate once one is set,
 * and otherwise uses the normal WebView behaviour. Each method reads the delegate field once into
 * a local, and that local decides which path the call takes.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import app.device.WebViewDelegate;

public class TelravioWebView extends WebView {

    private WebViewDelegate delegate;

    public TelravioWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void loadUrl(String url) {
        WebViewDelegate delegate = this.delegate;
        if (delegate == null) {
            super.loadUrl(url);
        } else {
            delegate.loadUrl(url);
        }
    }

    public void setDelegate(WebViewDelegate delegate) {
        this.delegate = delegate;
        // The delegate must be non-null because attach is called on it; there is no way to clear
        // it through this method.
        delegate.attach(this);
    }

    @Override
    public void setWebViewClient(WebViewClient webViewClient) {
        WebViewDelegate delegate = this.delegate;
        // The order of calls matters: a client set before setDelegate goes to the WebView itself,
        // and one set afterwards goes to the delegate.
        if (delegate == null) {
            super.setWebViewClient(webViewClient);
        } else {
            delegate.setWebViewClient(webViewClient);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        WebViewDelegate delegate = this.delegate;
        if (delegate == null) {
            super.loadUrl(url, headers);
        } else {
            delegate.loadUrlWithHeaders(url, headers);
        }
    }
}
