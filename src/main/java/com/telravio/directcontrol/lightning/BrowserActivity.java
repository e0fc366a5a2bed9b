package com.telravio.directcontrol.lightning;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.browser.CbeUtils;
import app.log.LogUtil;

import java.util.Map;

/**
 * The built-in browser: opens a web app or a bookmarked URL (extra appUrl, or the intent data)
 * in a WebView with the web app's cookies (extra cookie_string). Extra ClearAll clears the
 * browser's cookies and storage instead.
 */
public class BrowserActivity extends Activity {
    private static final String TAG = "BrowserActivity";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("ClearAll", false)) {
            CookieManager.getInstance().removeAllCookies(null);
            WebStorage.getInstance().deleteAllData();
            finish();
            return;
        }
        String url = getIntent().getStringExtra("appUrl");
        if (TextUtils.isEmpty(url)) {
            url = getIntent().getDataString();
        }
        String appName = getIntent().getStringExtra("appName");
        if (appName != null) {
            setTitle(appName);
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (getIntent().getBooleanExtra("desktopView", false)) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setLoadWithOverviewMode(true);
        }
        webView.getSettings().setUserAgentString(
                webView.getSettings().getUserAgentString() + " " + CbeUtils.buildUserAgent());
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (!TextUtils.isEmpty(url)) {
            setCookies(url);
            LogUtil.info(TAG, "open " + appName);
            webView.loadUrl(url);
        }
    }

    @SuppressWarnings("unchecked")
    private void setCookies(String url) {
        Object cookies = getIntent().getSerializableExtra("cookie_string");
        if (cookies instanceof Map) {
            CookieManager manager = CookieManager.getInstance();
            for (Map.Entry<String, String> cookie : ((Map<String, String>) cookies).entrySet()) {
                manager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
            }
            manager.flush();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
