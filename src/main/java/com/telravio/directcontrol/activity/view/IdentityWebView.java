/*
 * A WebView whose editor info asks the keyboard for the web password variation on every input
 * connection it creates, so the input method treats typed text as password entry. Its loadUrl and
 * setWebViewClient overrides pass straight through to WebView.
 */
package com.telravio.directcontrol.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import app.device.WebViewDelegate;

public class IdentityWebView extends WebView {
    /* (non-Javadoc)
     * @see android.webkit.WebView#WebView(android.content.Context)
     */
    public IdentityWebView(Context context) {
        super(context);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebView#WebView(android.content.Context, android.util.AttributeSet)
     */
    public IdentityWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebView#loadUrl(java.lang.String)
     */
    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    public void setDelegate(WebViewDelegate delegate) {
        throw null;
    }

    /* (non-Javadoc)
     * @see android.webkit.WebView#onCreateInputConnection(android.view.inputmethod.EditorInfo)
     */
	@Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The super call fills outAttrs first, so the change below edits WebView's own choice.
        // Because & binds tighter than |, the variation bits are masked out before the web
        // password variation is ORed in, and the input class and flags are kept.
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Replace the input variation with the web password variation
        outAttrs.inputType = outAttrs.inputType & ~EditorInfo.TYPE_MASK_VARIATION | EditorInfo.TYPE_TEXT_VARIATION_WEB_PASSWORD;
        return connection;
    }

    /* (non-Javadoc)
     * @see android.webkit.WebView#setWebViewClient(android.webkit.WebViewClient)
     */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    /* (non-Javadoc)
     * @see android.webkit.WebView#loadUrl(java.lang.String, java.util.Map)
     */
    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
    }
}
