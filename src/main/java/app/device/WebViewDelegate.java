package app.device;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

/**
 * Something that takes over the loading of an IdentityWebView (IdentityWebView.setDelegate) or a
 * TelravioWebView (TelravioWebView.setDelegate).
 */
public interface WebViewDelegate {
    void attach(WebView webView);

    void loadUrl(String url);

    void loadUrlWithHeaders(String url, Map<String, String> headers);

    void setWebViewClient(WebViewClient webViewClient);
}
