/*
 * Shows one web page inside a WebView under the fragment's toolbar, with the URL string passed in
 * through the arguments. onCreate reads the URL. onViewCreated sets up the toolbar and then calls
 * configureWebView, which applies the WebView settings, wires a progress bar to page events,
 * rewrites the URL and loads it. goBack and canGoBack let the hosting activity send back presses
 * into the WebView's history.
 */
package app.authentication;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.log.LogUtil;
import app.policy6.BuildInfo;
import app.util.PolicyLinks;

import com.telravio.directcontrol.activity.GenericWebView;
import com.telravio.mdm.samsung.R;

public class GenericWebViewFragment extends ToolbarFragment implements GenericWebView.WebViewBackHandler {
    public static final String TAG = "x";
    private WebView webView;
    private ProgressBar progressBar;
    private String url;

    /**
     * The URL is stored under "web_url", the key onCreate reads.
     */
    public static GenericWebViewFragment newInstance(String url) {
        GenericWebViewFragment fragment = new GenericWebViewFragment();
        Bundle args = new Bundle();
        args.putString("web_url", url);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupView(View view) {
        initToolbar(view);
        setHomeAsUpVisible(true);
        setHomeAsUpEnabled(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(View view) {
        webView = view.findViewById(R.id.genericWebView);
        progressBar = view.findViewById(R.id.awv_progressBar);

        // The URL the WebView already holds is only logged and plays no further part.
        String oldUrl = webView.getUrl();
        LogUtil.info(TAG,"oldUrl->" + oldUrl);

        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // The bar's range of 0 to 100 matches the progress values WebChromeClient reports.
        // Starting at 1 shows some progress before the first callback.
        progressBar.setMax(100);
        progressBar.setProgress(1);

        settings.setBuiltInZoomControls(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Pages get JavaScript and DOM storage but no file, content-provider or geolocation
        // access, and Safe Browsing is on.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setGeolocationEnabled(false);
        settings.setSafeBrowsingEnabled(true);

        // The bar is shown when a page starts and hidden when the page finishes or a load error is
        // reported, so a failed load does not leave it visible.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // A value of 100 is not written to the bar; onPageFinished hides the bar instead.
                if (newProgress < 100) {
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // Every occurrence of the prefix is removed, leaving the URL that followed it, for example
        // the https URL after "com.telravio.directcontrol:".
        if (url != null && url.startsWith("com.telravio.directcontrol:")) {
            url = url.replace("com.telravio.directcontrol:", "");
        }
        // This check runs after the prefix is removed, so a prefixed terms-of-use URL also gets
        // 200 percent text zoom when BuildInfo.isDeviceSecure() is true.
        if (BuildInfo.isDeviceSecure() && url != null && url.equals(PolicyLinks.getTermsOfUseUrl(getContext()))) {
            settings.setTextZoom(200);
        }
        LogUtil.info(TAG,"newUrl->" + url);
        // Only HTTPS URLs are loaded
        if (URLUtil.isHttpsUrl(url)) {
            // Any URL that this check rejects is only logged, and the WebView stays blank.
            webView.loadUrl(url);
        } else {
            LogUtil.debug(TAG, "The URL format is invalid");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // url is set here, before onViewCreated passes control to configureWebView, which reads
        // it.
        url = getArguments().getString("web_url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_generic_webview, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        setupView(view);
        configureWebView(view);
    }

    @Override
    public void goBack() {
        webView.goBack();
    }

    /**
     * Returns false while webView is still null, so a caller that checks this first never reaches
     * goBack before the view is set up.
     */
    @Override
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }
}
