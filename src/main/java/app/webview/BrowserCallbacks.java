/*
 * Host-side contract that web view client code calls back into. It lets that code drive
 * navigation, show progress and full-screen content, and start downloads and file choosers. It
 * also lets it open new windows, all without depending on a concrete activity.
 */
package app.webview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public interface BrowserCallbacks {

    void handleNewWindow(boolean isDialog, Message resultMsg);

    Activity getActivity();

    void goBack();

    void reload();

    void refresh();

    void setProgressVisible(boolean visible);

    void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);

    void showCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void setRequestedOrientation(int requestedOrientation);

    /**
     * Takes the same parameters as WebChromeClient.onShowFileChooser and returns a boolean to that
     * caller.
     */
    boolean showFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    Bitmap getDefaultVideoPoster();

    View getVideoLoadingView();

    void loadUrl(String url);
}
