/*
 * Runs the web sign-in page that enrolls the device. onCreate plays a splash animation, sets up a
 * WebView and loads a login URL built from stored preferences or from passwordless enrollment data
 * in the launching intent. LoginWebViewClient catches navigation: "newtab:" links open in a
 * separate screen, and "loginresult" redirects carry a JSON result whose auth token, or a cookie
 * fallback, starts enrollment. While the activity is started, enrollment updates arrive as local
 * broadcasts, and updateUi reads shared status keys from KeyValueStore and PrefUtils to pick
 * numbered dialogs from showEnrollDialog. If the device is neither provisioned nor a device owner,
 * a four-second timer then launches system provisioning.
 */
package com.telravio.directcontrol.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.util.AppLockUtils;
import app.util.ProgressDialogHelper;
import app.util.DialogUtils;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.ClientController;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.MdmRetrieveService;
import com.telravio.directcontrol.activity.view.IdentityWebView;
import com.telravio.directcontrol.cbe.AndroidJsInterface;
import com.telravio.directcontrol.enrollment.AuthenticationService;
import com.telravio.directcontrol.umc.UmcUtils;
import com.telravio.mdm.samsung.R;

import activity.behavior.AppLockBaseActivity;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.policy6.BuildInfo;
import app.policy6.KeyValueStore;
import app.policy6.MdmSettings;
import app.di2.ComponentHolder;
import app.security.AfwUtils;
import app.cipher.CipherController;
import afw.AfwManager;
import identity.sdk.ServiceIdRegistry;
import identity.sdk.SdkReleaseManager;
import app.broadcast.LocalBroadcaster;
import app.knoxlicense.KnoxLicenseChecker;
import splash.StartupScreen;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate fills the view and receiver fields below, and the other lifecycle callbacks and
 * handlers assume it has already run.
 */
public class LoginMfaActivity extends AppLockBaseActivity {

    /**
     * Set to null in onDestroy. handleSmsIntent and hideSoftKeyboard check for null before using
     * it.
     */
    private IdentityWebView webView;
    /**
     * Assigned by every buildLoginUrl call, either the stored login URL or a cloud or pod URL from
     * passwordless data. handleLoginAuthResult uses it as the first cookie source and as the pod
     * URL when the result carries no PodFqdn.
     */
    private String baseUrl;
    /**
     * Holds the last JSON that handleLoginAuthResult accepted, so onSslRetry can replay it. It
     * stays null until one login succeeds, and a replay of null returns false.
     */
    private JSONObject loginResult;
    /**
     * Registered on the page under the name "AndroidJsInterface" in setUpWebView.
     */
    private AndroidJsInterface jsInterface = new AndroidJsInterface();
    /**
     * Registered with broadcastManager in onStart and unregistered in onStop. It listens for both
     * actions added to statusIntentFilter in onCreate.
     */
    private AppStatusReceiver statusReceiver;
    private LocalBroadcaster broadcastManager;
    private IntentFilter statusIntentFilter;
    private RelativeLayout webLoginLayout;
    private ScrollView splashScrollView;
    private RelativeLayout webRelativeLayout;
    private LinearLayout transitionLayout;
    /**
     * The intent captured at the end of onCreate. It is not updated by onNewIntent.
     */
    private Intent launchIntent;
    /**
     * Read from a boolean resource. When false, the end of the splash fade-out shows the login
     * layout at once. When true, the logo and tagline animations chain into switchToWebView and
     * then the cross-fade.
     */
    private boolean loginAnimationEnabled;

    /**
     * Intercepts navigation, page completion and load errors for the login WebView. Both
     * URL-loading overloads share one decision routine.
     */
    private class LoginWebViewClient extends WebViewClient {

        /**
         * Used on newer platforms. Like the string overload below, it hands the URI to
         * shouldOverrideUri, so both paths behave the same.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            LogUtil.info("LoginMfaActivity", "shouldOverrideUrlLoading new API called");
            return shouldOverrideUri(request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtil.info("LoginMfaActivity", "shouldOverrideUrlLoading old API called");
            return shouldOverrideUri(Uri.parse(url));
        }

        private boolean shouldOverrideUri(Uri uri) {
            String requestUrl = uri.toString();
            if (StringUtils.startsWith(requestUrl, "javascript://")) {
                return true;
            }
            boolean overrideing = false;
            LogUtil.debug("LoginMfaActivity", "Overloading uri is " + requestUrl);
            // Query lookups on an opaque URI throw UnsupportedOperationException, so the pod check
            // only runs for hierarchical URIs.
            if (uri.isHierarchical()) {
                if (uri.getBooleanQueryParameter("new_mobile_design",  false)) {
                    String nextAction = uri.getQueryParameter("NextAction");
                    if ("nativeAppEnrollment".equalsIgnoreCase(nextAction)) {
                        String fqdn = uri.getScheme() + "://" + uri.getHost();
                        LogUtil.debug("LoginMfaActivity", "overrideUriLoading:setting fqdn " + fqdn);
                        PrefUtils.setString("POD_URL", AppLockUtils.normalizeUrl(fqdn));
                    }
                }
            }
            if (StringUtils.startsWith(requestUrl, "newtab:")) {
                overrideing = true;
                openNewTab(requestUrl);
            } else if (StringUtils.equals(uri.getScheme(), "loginresult")) {
                overrideing = true;
                // Adds the stored pod URL to the Result JSON before it is parsed, so
                // handleLoginAuthResult has a PodFqdn for its cookie fallback.
                uri = addFqdnIfNotPresent( uri);
                handleLoginRedirect(uri);
            }
            return overrideing;
        }

        /**
         * Clears stored credentials and the keyboard, then tries to start enrollment from the
         * Result JSON. A missing Result, invalid JSON or a result with no usable auth all lead to
         * dialog 6. Cookies are cleared only at the end, after handleLoginAuthResult has had a
         * chance to read the .ASPXAUTH cookie fallback. Clearing them earlier would remove that
         * fallback.
         */
        private void handleLoginRedirect(Uri uri) {
            AppLockUtils.clearCredentials();
            hideSoftKeyboard();

            // Process the login result
            String loginResultString = uri.getQueryParameter("Result");
            if (StringUtils.isNotBlank(loginResultString)) {
                try {
                    JSONObject jsonResult = new JSONObject(loginResultString);
                    if (!handleLoginAuthResult(jsonResult)) {
                        LogUtil.info("LoginMfaActivity", "No Auth or cookie found, aborting enrollment");
                        showEnrollDialog(6);
                    }
                } catch (JSONException e) {
                    LogUtil.error("LoginMfaActivity", "JSON exception during web auth:" + e.toString());
                    showEnrollDialog(6);
                }
            } else {
                showEnrollDialog(6);
            }

            clearCookies();
        }

        /**
         * StringUtils.remove strips every occurrence of the marker, not only the leading one,
         * before the rest is opened in GenericWebView.
         */
        private void openNewTab(String requestUrl) {
            String realUrl = StringUtils.remove(requestUrl, "newtab:");
            startActivity(new Intent(LoginMfaActivity.this, GenericWebView.class).setData(Uri.parse(realUrl)));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * The script runs 2 s after the page finishes, and it waits another 2 s before rewriting
         * links. Links present about four seconds after load therefore get the "newtab:" prefix.
         * Links added to the page later are not rewritten.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtil.debug("LoginMfaActivity", "onPageFinished url:" + System.currentTimeMillis()+ " url:" + url);

            // Inject java script to convert all popup links to new tabs
            view.postDelayed(() -> injectPopupScript(view), 2000);
        }

        /**
         * Every certificate error cancels the load and shows dialog 10, a message dialog with no
         * button handler. The page is never loaded past a certificate error.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            LogUtil.debug("LoginMfaActivity", "SSL cert is not trusted, cancel loading");
            handler.cancel();
            showEnrollDialog(10);
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            LogUtil.info("LoginMfaActivity",
                    "onReceivedError new API Called mainFrame: " + request.isForMainFrame() + " error code: "
                            + error.getErrorCode() + " description: " + error.getDescription());
            if (request.isForMainFrame()) {
                showLoginError();
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            LogUtil.info("LoginMfaActivity",
                    "onReceivedHttpError url: " + request.getUrl() + " error status: " + errorResponse.getStatusCode());
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * The older callback gives no main-frame flag, so any reported error leaves the login
         * screen.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LogUtil.info("LoginMfaActivity", "onReceivedError old API called description: " + description + " failingUrl: "
                    + failingUrl);
            showLoginError();
        }

        /**
         * Finishes this activity after starting the error screen, so Back does not return to the
         * failed page.
         */
        private void showLoginError() {
            startActivity(new Intent(LoginMfaActivity.this, LoginMfaErrorActivity.class));
            finish();
        }

        /**
         * Rewrites each anchor with target "_blank" to open in the same frame, with its href
         * prefixed by "newtab:". Tapping such a link then reaches shouldOverrideUri, which opens
         * it in a separate screen. The page's result value is ignored.
         */
        private void injectPopupScript(WebView view) {
            String script = "function changePupupUrlLinks() { "
                    + "var allLinks = document.getElementsByTagName('a'); "
                    + "if (allLinks) {"
                    + "var i;" + "for (i=0; i<allLinks.length; i++) {"
                    + "var link = allLinks[i];"
                    + "var target = link.getAttribute('target'); "
                    + "if (target && target == '_blank') {"
                    + "link.setAttribute('target','_self');"
                    + "link.href = 'newtab:'+link.href;"
                    + "}" + "}" + "}"
                    + "} setTimeout( changePupupUrlLinks, 2000 );";
            view.evaluateJavascript(script, null);
        }
    }

    /**
     * Re-evaluates the enrollment state on each enrollment or unenrollment broadcast. It skips the
     * work once the activity is finishing, so no dialogs are raised on a closing screen.
     */
    private class AppStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent i) {
            LogUtil.info("LoginMfaActivity", "app status changed, action="
                    + ((i != null) ? i.getAction() : null));
            if (!isFinishing()) {
                updateUi();
            }
        }
    }

    /**
     * Drops behavior ids 6, 7, 8 and 10 from those kept by AppLockBaseActivity. This runs at
     * construction, before onCreate.
     */
    public LoginMfaActivity() {
        removeBehaviorId(6);
        removeBehaviorId(7);
        removeBehaviorId(8);
        removeBehaviorId(10);
    }

    /**
     * The animated path to the login page. The web container slides up from the bottom. When the
     * slide ends, the splash scroll view is hidden, and 500 ms later crossFadeLayouts fades the
     * login layout in.
     */
    private synchronized void switchToWebView() {
        LogUtil.info("LoginMfaActivity", "switch to Web view called:");
        Animation slideInBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_mfa_webview);
        slideInBottom.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                splashScrollView.setVisibility(View.GONE);
                transitionLayout.postDelayed(this::runCrossFade, 500);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            private void runCrossFade() {
                crossFadeLayouts();
            }
        });
        webRelativeLayout.startAnimation(slideInBottom);
        webRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The non-animated path, used when loginAnimationEnabled is false. It sets the final
     * visibility of all four containers at once.
     */
    private synchronized void showWebLoginLayout() {
        splashScrollView.setVisibility(View.GONE);
        transitionLayout.setVisibility(View.GONE);
        webLoginLayout.setVisibility(View.VISIBLE);
        webRelativeLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts unenrollment. The error keys are removed first so a later updateUi does not show the
     * error dialog again. ESMESSAGE must be stored before showEnrollDialog(1), because the
     * progress dialog reads its text from that key. The retrieve service then runs with the
     * "unenrollment" extra, through BaseJobService, under the job id registered for the service's
     * simple class name.
     */
    private void unenrollOnCancel() {
        LogUtil.debug("LoginMfaActivity", "unenrollELMCancel-begin");
        KeyValueStore.remove("ENROLLMENT_ERROR_TYPE");
        KeyValueStore.remove("ESERRORMESSAGE");
        KeyValueStore.put("ESMESSAGE", this.getString(R.string.resetting_to_original_settings));

        // configuring device to original settings using service call
        showEnrollDialog(1);
        Intent retrieveServiceIntent = new Intent(getApplicationContext(), MdmRetrieveService.class);
        retrieveServiceIntent.putExtra("unenrollment", true);
        Context context = getApplicationContext();
        String serviceName = MdmRetrieveService.class.getSimpleName();
        BaseJobService.startService(context,
                MdmRetrieveService.class,
                ServiceIdRegistry.serviceIds.get(serviceName),
                retrieveServiceIntent);
        LogUtil.debug("LoginMfaActivity", "unenrollELMCancel-end");
    }

    /**
     * The checks below are not exclusive, so one call can show several dialogs and also leave the
     * screen. For example, with no KeyValueStore STATUS, ESERRORMESSAGE set and error type
     * NETWORK_ERROR, the progress dialog is dismissed twice and dialog 5 is shown. If PrefUtils
     * STATUS is "LOGGED IN SETTINGS", the main drawer also opens. Note that KeyValueStore STATUS
     * (in progress) and PrefUtils STATUS (completed) are separate stores.
     */
    private void updateUi() {
        String intermediateStatus = (String) KeyValueStore.get("STATUS");
        LogUtil.info("LoginMfaActivity", "UpdateUI, intermediateStatus: " + intermediateStatus);

        // A non-null intermediate status means enrollment is still running, so the progress dialog
        // is kept up. Otherwise any leftover progress dialog is dismissed.
        if (intermediateStatus != null) {
            showEnrollDialog(1);
        } else {
            try {
                resetDeviceEnrollment();
            } catch (Exception e) {
                LogUtil.error("LoginMfaActivity", e.toString());
            }
        }
        String enrollmentErrorMessage = (String) KeyValueStore.get("ESERRORMESSAGE");

        //check if there are ELM network error if so pop up network error dialog
        String errorType = (String) KeyValueStore.get("ENROLLMENT_ERROR_TYPE");
        // The error type only matters when an error message exists. An ELM network error offers
        // retry or cancel. A plain network error first dismisses progress and then offers dialog
        // 5. Any other type falls back to the generic error dialog.
        if (enrollmentErrorMessage != null) {
            if (errorType != null && errorType.equals("ELM_NETWORK_ERROR")) {
                showEnrollDialog(4);
            } else if (errorType != null && errorType.equals("NETWORK_ERROR")) {
                resetDeviceEnrollment();
                showEnrollDialog(5);
            } else {
                showEnrollDialog(2);
            }
        }

        // Check for enrollment complete
        String status = PrefUtils.getString("STATUS", "");
        // Enrollment already completed, so the user goes to the main drawer and this screen
        // closes. The code below still runs during this call.
        if (status.equals("LOGGED IN SETTINGS")) {
            openMainDrawer();
            finish();
        }

        // Block enrollment when a work profile is already configured, unless it was just removed
        String action = getIntent() == null ? null : getIntent().getAction();

        LogUtil.debug("LoginMfaActivity", "Action: " + action);
        boolean isAfwRemovedScenario = StringUtils.equals(action, "com.telravio.directcontrol.afw.removed");
        // The work-profile block applies only when nothing is in progress, no error is pending,
        // and the launch was not the profile-removed action.
        if (!isAfwRemovedScenario && intermediateStatus == null && StringUtils.isEmpty(enrollmentErrorMessage)) {
            if (AfwUtils.isWorkProfileConfigured(this)) {
                LogUtil.info("LoginMfaActivity", "AFW enabled show block");
                blockEnrollment();
            }
        }
        // Unenrollment reason 1 shows dialog 7. Reason 3 dismisses progress and shows the license
        // failure dialog. Other reasons show nothing.
        if (ClientController.getUnenrollmentReason() == 1) {
            showEnrollDialog(7);
        }

        if (ClientController.getUnenrollmentReason() == 3) {
            resetDeviceEnrollment();
            showEnrollDialog(9);
        }
        LogUtil.debug("LoginMfaActivity", "updateUI-end");
    }

    private Uri addFqdnIfNotPresent(Uri uri) {
        String podFqdn = PrefUtils.getString("POD_URL", "");
        if(StringUtils.isEmpty(podFqdn)) {
            return uri;
        }
        try {
            String resultData = uri.getQueryParameter("Result");
            if (!StringUtils.isNotBlank(resultData)) {
                return uri;
            }
            JSONObject dataObj = new JSONObject(resultData);
            if (!dataObj.has("PodFqdn")) {
                LogUtil.debug("LoginMfaActivity", "addFqdnIfNotPresent: podfdqn Not preset so added : " + podFqdn);
                dataObj.put("PodFqdn", podFqdn);
            } else {
                LogUtil.debug("LoginMfaActivity", "addFqdnIfNotPresent: podfdqn already present  : " + dataObj.get("PodFqdn"));
            }
            return Uri.parse("loginresult://?Result="+ Uri.encode(dataObj.toString()));
        } catch (Exception ex) {
            LogUtil.debug("LoginMfaActivity", "addFdqnIfNotPresent: Exception " + ex.getLocalizedMessage());
        }
        return uri;
    }

    /**
     * removeAllCookies runs asynchronously, and a null callback means completion is not awaited.
     */
    private void clearCookies() {
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    /**
     * Chooses the drawer's start action. Pending work-profile policy wins over profile mode, and
     * from Android Q onward profile mode also discards the stored one-time code. CLEAR_TOP reuses
     * an existing drawer instance in the task.
     */
    private void openMainDrawer() {
        Intent intent = new Intent(this, MainDrawerActivity.class);
        if (AfwUtils.shouldApplyAfwPolicy(this)) {
            intent.setAction("com.telravio.directcontrol.action.AUTO_AFW_PROFILE");
        } else if (AfwUtils.isAfwMode(this)) {
            intent.setAction("com.telravio.directcontrol.afw.ACTION_AFW_SETUP_COMPLETE");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                PrefUtils.remove("prefs_otp");
            }
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Returns the stored LOGINURL, or the resource default if none is stored. For the MDM package,
     * a stored URL whose host matches a fixed default cloud host, ignoring case, is replaced by
     * the resource login URL, which is also saved. A malformed URL is logged and the stored value
     * is returned unchanged.
     */
    private String getLoginUrl() {
        Context context = IdentityApplication.getInstance();
        String mLoginUrl = PrefUtils.getString("LOGINURL",this.getResources().getString(R.string.loginpage_url));
        try {
            if (SdkReleaseManager.isMdmPackage(context)) {
                URL cloudUrl = new URL(mLoginUrl);
                URL defaultCloudUrl = new URL("https://cloud.vendor.example");
                if (cloudUrl.getHost().equalsIgnoreCase(defaultCloudUrl.getHost())) {
                    String tempURL = context.getString(R.string.loginpage_url);
                    PrefUtils.setString("LOGINURL", tempURL);
                    mLoginUrl = tempURL;
                    LogUtil.info("LoginMfaActivity", " updated cloudurl to vendor");
                }
            }
        } catch(MalformedURLException e) {
            LogUtil.warnWithCause("LoginMfaActivity", "Failed to reset cloud url ",e);
        }
        return mLoginUrl;
    }

    /**
     * Splits the cookie header on ";" and takes the first segment that contains the name anywhere.
     * It returns only the text between that segment's first and second "=". Example: "a=1;
     * .ASPXAUTH=tok; b=2" gives "tok". A blank header, no matching segment, or a segment without
     * "=" returns null.
     */
    private String getAuthFromCookie( String cookieString , String cookieName) {
        LogUtil.info("LoginMfaActivity", "Trying to fetch auth from cookie as cloud did not send auth.");
        String ntoken = null;
        if (StringUtils.isNotBlank(cookieString)) {
            String[] cookies = cookieString.split(";");
            if ((cookies != null) &&  (cookies.length > 0)) {
                for (String singleCookie : cookies) {
                    if (StringUtils.isNotBlank(singleCookie) && singleCookie.contains(cookieName)) {
                        String[] keyValue = singleCookie.split("=");
                        LogUtil.info("LoginMfaActivity", "Cookie retrieved, using it for enrollment");
                        if ((keyValue != null) && (keyValue.length >= 2)) {
                            ntoken = keyValue[1];
                        }
                        break;
                    }
                }
            }
        }
        return ntoken;
    }

    /**
     * Builds a script that fills the code into the first input of a visible answerInputForm
     * element and clicks its first button after clearing that button's classes. It yields true
     * when the form is found and false otherwise, and that value reaches onSmsFillResult.
     */
    private String buildSmsAutoFillScript(String smsCode) {
        // Escape the code so it stays inside the single-quoted JavaScript string
        String escapedCode = smsCode.replace("\\", "\\\\").replace("'", "\\'");
        String script =
                "function getAnswerContainer() {\n"  +
                "    var answer = document.getElementById('answerInputForm');\n" +
                "    if ( answer != null && answer != undefined ) {\n" +
                "        if(answer.className.indexOf('hidden') < 0) {\n" +
                "           return answer; \n" +
                "        }\n" +
                "    }\n" +
                "    return null;\n" +
                "}\n" +
                "function TelravioAutoFillInSms(smsCode) {\n" +
                "    var answerContainer = getAnswerContainer();\n" +
                "    if ( answerContainer != null && answerContainer != undefined ) {\n" +
                "        answerContainer.getElementsByTagName('input')[0].value=smsCode;\n" +
                "        var nextButton = answerContainer.getElementsByTagName('button')[0];\n" +
                "        nextButton.className='';\n" +
                "        nextButton.click();\n" +
                "        return true;\n" +
                "    } \n" +
                "    return false;\n" +
                "}\n" +
                "TelravioAutoFillInSms('" + escapedCode + "');\n";
        return script;
    }

    /**
     * Resets the pending PIN, then builds baseUrl plus the relative login path plus any
     * passwordless parameters. Example: with UserName u and OneTimePass o, the result is baseUrl +
     * path + "&username=u&OneTimePass=o". A valid PodFqdn overrides CloudUrl as baseUrl, but only
     * CloudUrl is saved as LOGINURL.
     */
    private String buildLoginUrl() {
        String passwordLess = "";
        AppLockUtils.setPendingPin("");
        baseUrl = getLoginUrl();
        Intent intent = getIntent();
        String otp = intent != null ? intent.getStringExtra("EnrollmentData") : null;
        if (StringUtils.isNotBlank(otp)) {
            LogUtil.info("LoginMfaActivity", "Passwordless enrollment flow triggered.");
            try {
                JSONObject jsonObject = new JSONObject(otp);
                String cloudVal = jsonObject.optString("CloudUrl");
                if (StringUtils.isNotBlank(cloudVal)) {
                    String cloudurl = AppLockUtils.normalizeUrl(cloudVal);
                    if (AppLockUtils.isValidUrl(cloudurl)) {
                        PrefUtils.setString("LOGINURL", cloudurl);
                        baseUrl = cloudurl;
                        LogUtil.info("LoginMfaActivity", "Cloud url received as part of passwordless enrollment:" + cloudurl);
                    }
                }
                String podUrlVal = jsonObject.optString("PodFqdn");
                if (StringUtils.isNotBlank(podUrlVal)) {
                    String podUrl = AppLockUtils.normalizeUrl(podUrlVal);
                    if (AppLockUtils.isValidUrl(podUrl)) {
                        baseUrl = podUrl;
                        LogUtil.info("LoginMfaActivity", "Pod url received as part of passwordless enrollment:" + podUrl);
                    }
                }
                String userNameVal = jsonObject.optString("UserName");
                if (StringUtils.isNotBlank(userNameVal)) {
                    passwordLess = "&username=" + userNameVal;
                }
                String otpVal = jsonObject.optString("OneTimePass");
                if (StringUtils.isNotBlank(otpVal)) {
                    passwordLess += "&OneTimePass=" + otpVal;
                }
                String invitation = jsonObject.optString("EnrollInviteId");
                if (StringUtils.isNotBlank(invitation)) {
                    AppLockUtils.setPendingPin(invitation);
                }
            } catch (JSONException e) {
                LogUtil.error("LoginMfaActivity", "password less enrollment data exception: " + e);
            }
            // The extra is consumed so that later reloads, such as a retry or a settings-driven
            // recreate, build the plain login URL without passwordless data.
            intent.removeExtra("EnrollmentData");
        }
        return String.format("%s%s%s", baseUrl, getString(R.string.mfa_login_relative_path), passwordLess);
    }

    /**
     * Copies the one-time code saved in preferences into the intent as user_otp_code and delegates
     * to the profile handler. Nothing happens when no code is stored.
     */
    private void handleAfwOtpEnrollment(Intent intent) {
        LogUtil.info("LoginMfaActivity", "handleAfwEnrollmentInQ ");
        if (!TextUtils.isEmpty(PrefUtils.getString("prefs_otp", ""))) {
            LogUtil.info("LoginMfaActivity", "handleAfwEnrollmentInQ otp is there");
            intent.putExtra("user_otp_code", PrefUtils.getString("prefs_otp", ""));
            handleAfwProfileEnrollment(intent);
        }
    }

    /**
     * Starts OneTimePass enrollment when the intent carries a code. On test builds it also turns
     * on screen capture, whether or not a code was present.
     */
    private void handleAfwProfileEnrollment(Intent intent) {
        LogUtil.info("LoginMfaActivity", "handleAfwProfileEnrollment");
        if (StringUtils.isNotEmpty(intent.getStringExtra("user_otp_code"))) {
            LogUtil.info("LoginMfaActivity", "handleAfwProfileEnrollment otp is there");
            AuthenticationService.startEnrollment("OneTimePass", intent.getStringExtra("user_otp_code"));
        }
        if (BuildInfo.isTestBuild()) {
            // Enable screen capture by default
            PrefUtils.setBoolean("pref_enable_screen_capture", true);
            AppLockUtils.applyScreenCaptureFlag(this);
        }
    }

    /**
     * Alpha is set to 0 before the layout becomes visible, so it does not flash at full opacity.
     * The login layout fades in over 200 ms while the transition layout fades out over 1000 ms.
     */
    private void crossFadeLayouts() {
        webLoginLayout.setAlpha(0f);
        webLoginLayout.setVisibility(View.VISIBLE);
        webLoginLayout.animate().alpha(1f).setDuration(200);
        transitionLayout.animate().alpha(0f).setDuration(1000);
    }

    /**
     * Finds an auth token in three steps: the result's Auth field, then the .ASPXAUTH cookie for
     * baseUrl, then that cookie for the result's PodFqdn. It returns false if all are blank or the
     * result is null. Example: {"PodFqdn":"P"} with no Auth and no cookie on baseUrl uses the
     * cookie found for P. On success it saves the result for retries and stores the user, user id
     * and pod URL, which falls back to baseUrl. It then starts "auth" enrollment.
     */
    private boolean handleLoginAuthResult(JSONObject jsonResult) {
        LogUtil.info("LoginMfaActivity", "handleLoginAuthResult");

        if (jsonResult == null) {
            LogUtil.info("LoginMfaActivity", "handleLoginAuthResult is null");
            return false;
        }

        String auth = jsonResult.optString("Auth");
        if (StringUtils.isBlank(auth)) {
            String cookies = CookieManager.getInstance().getCookie(baseUrl);
            auth = getAuthFromCookie(cookies, ".ASPXAUTH");
        }

        if(StringUtils.isBlank(auth)) {
            if (jsonResult.has("PodFqdn")) {
                String cUrl = jsonResult.optString("PodFqdn");
                String cookies = CookieManager.getInstance().getCookie(cUrl);
                auth = getAuthFromCookie(cookies,".ASPXAUTH");
            }
        }
        if (StringUtils.isBlank(auth)) {
            LogUtil.error("LoginMfaActivity", "auth is blank");
            return false;
        }

        loginResult = jsonResult;
        MdmSettings settings = MdmSettings.getInstance(getApplicationContext());
        settings.loginUrl = jsonResult.optString("User");
        PrefUtils.setString("LI_USERID",jsonResult.optString("UserId"));
        String podFqdn = jsonResult.optString("PodFqdn");
        if (StringUtils.isBlank(podFqdn)) {
            podFqdn = baseUrl;
        }
        // With a single argument this is the same as isNotBlank. baseUrl can still be blank if the
        // stored login URL is blank.
        if (StringUtils.isNoneBlank(podFqdn)) {
            PrefUtils.setString("POD_URL",
                    AppLockUtils.normalizeUrl(podFqdn));
            settings.resolvePodUrl();
        }

        AuthenticationService.startEnrollment("auth", auth);
        LogUtil.info("LoginMfaActivity", "Login Successful for " + settings.loginUrl + ". Continue enrollment.");

        return true;
    }

    // Auto-fills an SMS code delivered by intent into the login page
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void handleSmsIntent(Intent intent) {
        String intentAction = intent == null ? null : intent.getAction();
        boolean isExpectedIntent =
                StringUtils.equals(intentAction, "com.telravio.directcontrol.activity.action.RECEIVED_TELRAVIO_SMS");
        if(isExpectedIntent) {
            LogUtil.info("LoginMfaActivity", "SMS intent received " + webView);
            String smsCode =
                    intent.getStringExtra("com.telravio.directcontrol.activity.extra.SMS_CODE");
            LogUtil.info("LoginMfaActivity", "SMS code received");
            if(null != webView && StringUtils.isNoneBlank(smsCode)) {
                webView.evaluateJavascript(buildSmsAutoFillScript(smsCode), value -> onSmsFillResult(intent, value));
            }
        }
    }

    /**
     * Does nothing after onDestroy has cleared the WebView.
     */
    private void hideSoftKeyboard() {
        if(null != webView) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(webView.getWindowToken(), 0);
        }
    }

    /**
     * Only dismisses the progress dialog. No enrollment data is changed here.
     */
    private void resetDeviceEnrollment() {
        ProgressDialogHelper.Companion.dismissProgressDialog(this);
    }

    /**
     * The value is the script's result as a string. Only "true", in any case, counts as success,
     * so "false" or "null" also falls back. The fallback opens the SMS link in another app as a
     * new task, and a missing handler is only logged.
     */
    private void onSmsFillResult(Intent intent, String value) {
        LogUtil.info("LoginMfaActivity", "onReceiveValue: " + value);
        if(Boolean.valueOf(value)) {
            LogUtil.info("LoginMfaActivity", "Auto fill in SMS successfully");
        } else {
            LogUtil.info("LoginMfaActivity", "Failed to fill in the SMS open link for user action");
            String smsLink =
                    intent.getStringExtra("com.telravio.directcontrol.activity.extra.SMS_LINK");
            LogUtil.info("LoginMfaActivity", "sms url " + smsLink);
            if(StringUtils.isNoneBlank(smsLink)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(smsLink))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    LogUtil.error("LoginMfaActivity", "handleSmsIntent " + e);
                }
            }
        }
    }

    /**
     * Request code 1 is matched in onActivityResult, which recreates the screen when settings
     * report a changed URL.
     */
    private void openSettings(View bView) {
        startActivityForResult(new Intent(this, IdentitySettings.class), 1);
    }

    /**
     * Opens dialog 8, whose Continue button starts the QR scanning screen.
     */
    private void openScanQr(View bView) {
        showEnrollDialog(8);
    }

    /**
     * Used by the license failure dialog (9). It clears the stored unenrollment reason.
     */
    private static void onUnenrollDialogOk(DialogInterface dialog, int which) {
        dialog.dismiss();
        PrefUtils.remove("pref_unenrollment_reason");
    }

    private void onScanQrDialogOk(DialogInterface dialog, int which) {
        Intent intent = new Intent(this, ScanQRMfaActivity.class);
        startActivity(intent);
    }

    /**
     * Broadcasts the server error text and clears the pending error message. A later updateUi then
     * does not show the error dialog again.
     */
    private void onServerErrorOk(DialogInterface dialog, int which) {
        showErrorMessage(getString(R.string.default_server_error_message));
        KeyValueStore.remove("ESERRORMESSAGE");
        dialog.dismiss();
    }

    /**
     * The error keys are cleared before the activation retry, so the dialog does not come back on
     * the next updateUi. If the retry reports failure, an error is broadcast and unenrollment
     * starts.
     */
    private void onElmRetry(DialogInterface dialog, int which) {
        dialog.dismiss();
        KeyValueStore.remove("ENROLLMENT_ERROR_TYPE");
        KeyValueStore.remove("ESERRORMESSAGE");
        if (!KnoxLicenseChecker.retryActivation(getApplicationContext())) {
            // show error toast & unenroll device
            showErrorMessage(getString(R.string.defaulterrormessage));
            unenrollOnCancel();
        }
    }

    private void onElmCancel(DialogInterface dialog, int which) {
        dialog.dismiss();
        //unenroll the enrolled device which has elm failures
        showErrorMessage(getString(R.string.defaulterrormessage));
        unenrollOnCancel();
    }

    /**
     * Replays the last accepted login result. If no login has succeeded yet, loginResult is null,
     * the replay returns false, and the login failure dialog is shown.
     */
    private void onSslRetry(DialogInterface dialog, int which) {
        KeyValueStore.remove("ESERRORMESSAGE");
        dialog.dismiss();
        //retry enrollment activity
        if (!handleLoginAuthResult(loginResult)) {
            showEnrollDialog(6);
        }
    }

    /**
     * Reloads the login page, then broadcasts a network-unavailable message and clears the pending
     * error.
     */
    private void onNetworkRetry(DialogInterface dialog, int which) {
        reloadLoginPage();
        showErrorMessage(getString(R.string.network_not_avaliavle_prompt));
        KeyValueStore.remove("ESERRORMESSAGE");
        dialog.dismiss();
    }

    /**
     * Same as the network retry, but it broadcasts the generic error text.
     */
    private void onDefaultErrorRetry(DialogInterface dialog, int which) {
        reloadLoginPage();
        showErrorMessage(getString(R.string.defaulterrormessage));
        KeyValueStore.remove("ESERRORMESSAGE");
        dialog.dismiss();
    }

    /**
     * Used by dialog 7. It clears the stored unenrollment reason, like the license failure
     * handler.
     */
    private static void onSafetyNetUnenrollOk(DialogInterface dialog, int which) {
        dialog.dismiss();
        PrefUtils.remove("pref_unenrollment_reason");
    }


    /**
     * Messages go out through UmcUtils as an enroll broadcast flagged false, not shown directly by
     * this screen.
     */
    private void showErrorMessage(String message) {
        UmcUtils.sendEnrollBroadcast(this, false, message);
    }

    /**
     * SDK levels above R (31 and up) use the get-provisioning-mode action. R and below use the
     * managed-device provisioning action.
     */
    private void provisionDevice(Activity activity) {
        LogUtil.info("LoginMfaActivity", "provisionDevice: launchutils:" + AfwUtils.isSetupWizard(activity.getIntent())
                + "   ->isprovisiioned : " + !AfwUtils.isDeviceProvisioned(activity));
        LogUtil.info("LoginMfaActivity", "Device Owner mode is enabling..and workflow is skiping");
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion > Build.VERSION_CODES.R) {
            LogUtil.info("LoginMfaActivity", "enableafw above R");
            enableAfw(activity, DevicePolicyManager.ACTION_GET_PROVISIONING_MODE);
        } else {
            LogUtil.info("LoginMfaActivity", "enableafw below or equal R");
            enableAfw(activity, DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE);
        }
    }

    /**
     * Rebuilds the URL, which resets the pending PIN and reads any remaining passwordless extra.
     * Only https URLs are loaded, with the no-CNAME-redirect header. Otherwise the current page is
     * left as is. Unlike some callers, this method does not check webView for null.
     */
    private void reloadLoginPage() {
        String loginUrl = buildLoginUrl();
        webView.resumeTimers();
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("X-TELRAVIO-NO-CNAME-REDIRECT", "true");
        if (URLUtil.isHttpsUrl(loginUrl)) {
            webView.loadUrl(loginUrl, extraHeaders);
        } else {
            LogUtil.debug("LoginMfaActivity", "The URL format is invalid");
        }
    }

    /**
     * Finishes after starting the block screen, so this login screen cannot be returned to with
     * Back.
     */
    private void blockEnrollment() {
        startActivity(new Intent(this,BlockEnrollmentActivity.class));
        finish();
    }

    /**
     * Saved form data is cleared first. JavaScript must be on for the injected link and SMS
     * scripts and for the exposed interface, while file, content and location access stay off. The
     * initial load follows the same https-only rule and header as reloadLoginPage.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {
        WebViewDatabase dB = WebViewDatabase.getInstance(this);
        dB.clearFormData();

        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setGeolocationEnabled(false);
        webSettings.setSafeBrowsingEnabled(true);

        jsInterface.setDebugMode(true);
        webView.addJavascriptInterface(jsInterface, "AndroidJsInterface");

        webView.clearFormData();
        webView.setWebViewClient(new LoginWebViewClient());
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        String loginUrl = buildLoginUrl();
        webView.resumeTimers();
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-TELRAVIO-NO-CNAME-REDIRECT", "true");
        if (URLUtil.isHttpsUrl(loginUrl)) {
            webView.loadUrl(loginUrl, extraHeaders);
        } else {
            LogUtil.debug("LoginMfaActivity", "The URL format is invalid");
        }
        LogUtil.debug("LoginMfaActivity", "Loading url:" + System.currentTimeMillis());
    }

    /**
     * The splash fade-out always runs. The logo and tagline animations run only when the login
     * animation resource is enabled.
     */
    private void startSplashAnimation() {
        LogUtil.info("LoginMfaActivity", "Splash screen animation initialization");
        animateSplashFadeOut();
        if(loginAnimationEnabled) {
            animateBottomLogoSlideIn();
            animateLogoFadeIn();
            animateTaglineFadeIn();
        }
    }

    /**
     * setAnimation schedules the fade for the next draw, delayed by the splash duration resource.
     * When the system navigation mode value is above 0, the navigation bar is white during the
     * fade and switches to the light background color when it ends. The end callback also shows
     * the login layout directly in non-animated mode.
     */
    private void animateSplashFadeOut() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_mfa_splash);
        RelativeLayout splashLayout = findViewById(R.id.full_screen_splash_layout);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (AppLockUtils.getNavBarInteractionMode(getBaseContext()) > 0) {
                    getWindow().setNavigationBarColor(Color.WHITE);
                }
            }
            public void onAnimationEnd(Animation animation) {
                splashLayout.setVisibility(View.GONE);
                if (!loginAnimationEnabled) {
                    showWebLoginLayout();
                }
                if (AppLockUtils.getNavBarInteractionMode(getBaseContext()) > 0) {
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.color_light_background));
                }
            }
            public void onAnimationRepeat(Animation animation) {
                if (AppLockUtils.getNavBarInteractionMode(getBaseContext()) > 0) {
                    getWindow().setNavigationBarColor(Color.WHITE);
                }
            }
        });
        splashLayout.setAnimation(fadeOut);
        fadeOut.setStartOffset(getResources().getInteger(R.integer.login_splash_duration));
    }

    /**
     * Starts 2500 ms after scheduling, at the same time as the tagline.
     */
    private void animateLogoFadeIn() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_mfa_login);
        fadeIn.setStartOffset(2500);
        ImageView logoImageView = findViewById(R.id.login_logo_image);
        logoImageView.setAnimation(fadeIn);
    }

    /**
     * Starts 1500 ms in, before the logo and tagline fade in.
     */
    private void animateBottomLogoSlideIn() {
        Animation slideUpIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom_mfa_login);
        RelativeLayout bottomLogoLayout = findViewById(R.id.bottom_login_logo_layout);
        slideUpIn.setStartOffset(1500);
        bottomLogoLayout.setAnimation(slideUpIn);
    }

    /**
     * The tagline's end drives the rest of the sequence. 1200 ms after it ends, switchToWebView
     * slides the page in, and 500 ms after the slide ends the layouts cross-fade.
     */
    private void animateTaglineFadeIn() {
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_mfa_login);
        fadeIn.setStartOffset(2500);
        View taglineView = findViewById(R.id.holder_text_tagline);
        taglineView.setAnimation(fadeIn);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                LogUtil.info("LoginMfaActivity", "Splash screen animation ended.");
                taglineView.postDelayed(this::runNext, 1200);
            }
            public void onAnimationRepeat(Animation animation) {
            }

            private void runNext() {
                switchToWebView();
            }
        });
    }

    /**
     * Maps numeric ids to dialogs: 1 progress, 2 enrollment error, 4 ELM network error, 5 network
     * error, 6 login failure, 7 and 9 unenrollment notices, 8 QR prompt, 10 certificate error. Any
     * other id, such as 3, shows nothing. The text for ids 1, 2, 4 and 5 comes from KeyValueStore,
     * with resource defaults when it is missing.
     */
    private void showEnrollDialog(int dialogId) {
        switch (dialogId) {
            case 1: // progress
                String message = (String) KeyValueStore.get("ESMESSAGE");
                LogUtil.debug("OnPrepare", "OnPrepareDialog:"+message);
                ProgressDialogHelper.Companion.showProgressDialog(message, getSupportFragmentManager());
                break;

            case 2: // enrollment error
                String title = (String) KeyValueStore.get("ESERRORMESSAGETITLE");
                if (title == null) {
                    title = getResources().getString(R.string.defaulterrormessagetitle);
                }

                String displaymessage = (String) KeyValueStore.get("ESERRORMESSAGE");
                if (displaymessage == null) {
                    displaymessage = getResources().getString(R.string.defaulterrormessage);
                }
                DialogUtils.showMessageDialog(this,
                        title,
                        displaymessage,
                        (dialog, which) -> onDefaultErrorRetry(dialog, which),
                        null);
                break;

            case 6: // login failure
                DialogUtils.showMessageDialog(this,
                        getString(R.string.default_server_error_title),
                        getString(R.string.default_server_error_message),
                        (dialog, which) -> onServerErrorOk(dialog, which),
                        null);
                break;

            case 9: // license failure
                DialogUtils.showMessageDialog(this,
                        getString(R.string.safetynet_unenroll_title),
                        getString(R.string.license_failure_msg),
                        (dialog, which) -> onUnenrollDialogOk(dialog, which),
                        null);
                break;

            case 7: // SafetyNet failure
                DialogUtils.showMessageDialog(this,
                        getString(R.string.safetynet_unenroll_title),
                        getString(R.string.safetynet_unenroll_message),
                        (dialog, which) -> onSafetyNetUnenrollOk(dialog, which),
                        null);
                break;

            case 4: // ELM network error
                String networkErrorMessage = (String) KeyValueStore.get("ESERRORMESSAGE");
                if (networkErrorMessage == null) {
                    networkErrorMessage = getResources().getString(R.string.defaulterrormessage);
                }
                DialogUtils.showAlertDialog(this,
                        getString(R.string.defaulterrormessagetitle),
                        networkErrorMessage,
                        (dialog, which) -> onElmRetry(dialog, which),
                        (dialog, which) -> onElmCancel(dialog, which),
                        getString(R.string.elm_activation_retry_option),
                        null);
                break;

            case 5: // network error
                String sslErrorMsg = (String) KeyValueStore.get("ESERRORMESSAGE");
                if (sslErrorMsg == null) {
                    sslErrorMsg = getResources().getString(R.string.network_not_avaliavle_prompt);
                }
                // In this dialog the positive button replays the saved login result and the
                // negative button reloads the page.
                DialogUtils.showAlertDialog(this,
                        getString(R.string.ssl_error_title),
                        sslErrorMsg,
                        (dialog, which) -> onSslRetry(dialog, which),
                        (dialog, which) -> onNetworkRetry(dialog, which),
                        getString(R.string.elm_activation_retry_option),
                        null);
                break;

            case 10: // SSL error
                DialogUtils.showMessageDialog(this,
                        getString(R.string.ssl_error_title),
                        getString(R.string.ssl_error_message),
                        null,
                        null);
                break;

            case 8: // enroll with QR code
                DialogUtils.showAlertDialog(this,
                        getString(R.string.login_enroll_with_qr_dialog_title),
                        getString(R.string.login_enroll_with_qr_dialog_message),
                        (dialog, which) -> onScanQrDialogOk(dialog, which),
                        null,
                        getString(R.string.continue_text),
                        null);
                break;

            default:
                break;
        }
    }

    /**
     * Returns silently when there is no activity or managed users are not supported. Otherwise it
     * sends the provisioning action with the admin component and, above R, the fully-managed mode.
     * The admin extras carry any preferences JSON plus the encrypted tenant name. The intent is
     * started only if some activity resolves it. Request code 999 is passed only to the superclass
     * in onActivityResult.
     */
    public void enableAfw(Activity activity, String action) {
        LogUtil.info("LoginMfaActivity", "enableAfw start");
        if (activity == null || !ComponentHolder.getComponent()
                .getDeviceInfo().isManagedUsersSupported()) {
            return;
        }
        Intent intent = new Intent(action);
        int sdkVersion = Build.VERSION.SDK_INT;
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME, DAReceiver.getComponentName(activity));
        if (sdkVersion > Build.VERSION_CODES.R) {
            intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE);
        }
        PersistableBundle persistableBundle = new PersistableBundle();
        String jsonPrefs = AfwManager.getPrefsJson();
        if(StringUtils.isNotEmpty(jsonPrefs)){
            persistableBundle.putString("prefs_value", jsonPrefs);
        }
        persistableBundle.putString("login_password",
                CipherController.getInstance().encrypt(MdmSettings.getInstance(activity).tenantName) );
        intent.putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, persistableBundle);
        // Check that the device supports provisioning.

        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            LogUtil.info("LoginMfaActivity", "Initiate afw creation, start activity called ");
            activity.startActivityForResult(intent, 999);
        } else {
            LogUtil.error("LoginMfaActivity", "device does not support Android for work profile");
        }

    }

    /**
     * Only request 1 (settings) is acted on. A modified URL recreates the activity, and the new
     * onCreate builds and loads the new login URL.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getBooleanExtra("EXTRA_URL_MODIFIED", false)) {
                    recreate();
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Order matters here. The starting theme and startup screen must be set before setContentView.
     * The views must be found before startSplashAnimation and setUpWebView use them. The user
     * agent must be set before setUpWebView loads the page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion > Build.VERSION_CODES.R) {
            setTheme(R.style.Theme_App_Starting);
            StartupScreen.install(this);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.login_mfa_activity);
        if (AppLockUtils.getNavBarInteractionMode(getBaseContext()) > 0) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.color_light_background));
        }
        int curOrientation = getResources().getConfiguration().orientation;
        loginAnimationEnabled = getResources().getBoolean(R.bool.enable_login_animation);
        AppLockUtils.setScreenOrientation(this, curOrientation);

        webView = findViewById(R.id.loginmfawebview);
        splashScrollView = findViewById(R.id.splashScreenScrollLayout);
        webRelativeLayout = findViewById(R.id.loginWebRelativeLayout);
        transitionLayout = findViewById(R.id.tranistionLayout);
        webLoginLayout = findViewById(R.id.web_login_layout);

        startSplashAnimation();

        broadcastManager = LocalBroadcaster.getInstance(this);
        statusIntentFilter = new IntentFilter("ACTION_ENROLLMENT_UPDATE");
        statusIntentFilter.addAction("ACTION_UNENROLLMENT");
        statusReceiver = new AppStatusReceiver();
        // Passing true also clears the on-disk cache, so the login page is fetched fresh.
        webView.clearCache(true);
        // Replaces the WebView's default user agent with the platform HTTP agent property.
        String loUserAgent = System.getProperty("http.agent");
        LogUtil.info("LoginMfaActivity", "UserAgent : " + loUserAgent);
        webView.getSettings().setUserAgentString(loUserAgent);
        findViewById(R.id.settings_button).setOnClickListener(this::openSettings);
        findViewById(R.id.scan_qr_button).setOnClickListener(this::openScanQr);
        setUpWebView();

        launchIntent = getIntent();
        if (launchIntent != null) {
            // From Android Q in profile mode, the stored one-time code takes priority. Otherwise
            // only the profile-setup action starts profile enrollment.
            if (sdkVersion >= Build.VERSION_CODES.Q && AfwUtils.isAfwMode(this)) {
                handleAfwOtpEnrollment(launchIntent);
            }
            else if (StringUtils.equalsIgnoreCase(launchIntent.getAction(),
                    "com.telravio.directcontrol.afw.ACTION_AFW_SETUP")) {
                handleAfwProfileEnrollment(launchIntent);
            }
        }
        handleSmsIntent(launchIntent);
        if (!AfwUtils.isDeviceProvisioned(this) && !AfwUtils.isDeviceOwner(this)) {
            // Waits 4000 ms (ticks every 1000 ms are ignored) and then starts provisioning.
            // onFinish does not check whether the activity is still running.
            CountDownTimer timeoutTimer = new CountDownTimer(4000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    LogUtil.info("LoginMfaActivity", "Timer Finished  " + !AfwUtils.isDeviceProvisioned(LoginMfaActivity.this));
                    provisionDevice(LoginMfaActivity.this);
                }
            };
            timeoutTimer.start();
        }
    }

    /**
     * The WebView is stopped, paused and emptied, then set to null, which the null checks
     * elsewhere rely on.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(webView != null) {
            LogUtil.debug("LoginMfaActivity", "free webView resource");
            webView.stopLoading();
            webView.onPause();
            webView.setVisibility(View.GONE);
            webView.removeAllViews();
            webView.freeMemory();
            webView = null;
        }
    }

    /**
     * Only SMS handling is done for a delivered intent. setIntent is not called, so getIntent
     * still returns the launching intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.info("LoginMfaActivity", "onNewIntent " + intent);
        handleSmsIntent(intent);
    }

    /**
     * The state is re-evaluated on every resume, which picks up any changes missed while the
     * receiver was unregistered.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.info("LoginMfaActivity", "onResume");
        updateUi();
    }

    /**
     * The receiver is registered here and unregistered in onStop, so broadcasts are received only
     * while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        hideSoftKeyboard();
        broadcastManager.registerReceiver(statusReceiver, statusIntentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(statusReceiver);
    }

    /**
     * Only logs when focus is gained. The superclass method is not called.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus == true) {
            LogUtil.info("LoginMfaActivity", "Windows focus changed method called.");
        }
    }
}
