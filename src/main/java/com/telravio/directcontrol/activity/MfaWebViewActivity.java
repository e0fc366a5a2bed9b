package com.telravio.directcontrol.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telravio.mdm.samsung.R;

import org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.Map;

import activity.behavior.AppLockBaseActivity;
import app.log.LogUtil;
import app.prefs.PrefUtils;

/**
 * Runs the cloud's MFA challenge (extra EXTRA_CHALLENGE_ID) in a WebView on the pod. When the page
 * redirects to "loginresult:" the challenge is passed: the activity returns RESULT_OK with the challenge id
 * (PasswordDialogFragment, UserPasswordAuth and AuthenticationFragment retry their request with it); back
 * returns RESULT_CANCELED.
 */
public class MfaWebViewActivity extends AppLockBaseActivity {
    public static final String EXTRA_CHALLENGE_ID = "com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID";
    private static final String TAG = "MfaWebViewActivity";

    private String challengeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        challengeId = getIntent().getStringExtra(EXTRA_CHALLENGE_ID);
        if (StringUtils.isBlank(challengeId)) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (StringUtils.equals(uri.getScheme(), "loginresult")) {
                    LogUtil.debug(TAG, "challenge completed");
                    setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_CHALLENGE_ID, challengeId));
                    finish();
                    return true;
                }
                return false;
            }
        });
        String podUrl = StringUtils.removeEnd(PrefUtils.getString("POD_URL", ""), "/");
        Map<String, String> headers = new HashMap<>();
        headers.put("X-TELRAVIO-NO-CNAME-REDIRECT", "true");
        webView.loadUrl(podUrl + getString(R.string.mfa_challenge_path_b) + Uri.encode(challengeId), headers);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
