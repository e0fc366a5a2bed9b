/*
 * Handles deep-link requests that arrive as intent extras. handleIntent parses the "uri_data"
 * string as a URI and chooses a handler from its first path segment. "appsso" sends a session ID
 * from an SSO request to the identity API on an enrolled device, and may bring the browser back
 * first. "apppasswordlessenrollment" passes enrollment data to the login screen or, if the device
 * is already enrolled, opens the main screen. Each parameter is read from the URI query first,
 * with the "extra_bundle" bundle as fallback.
 */
package com.telravio.directcontrol.customscheme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.log.LogUtil;
import app.util.AppLockUtils;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;

import identity.sdk.ValidationException;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service that handles intents coming from deeplinking
 */
public class CustomSchemeService extends BaseJobService {
    private static final String TAG = "CustomSchemeService";

    /**
     * Set at the start of every handleIntent call; the SSO handler depends on this happening
     * before it runs.
     */
    private IdentityApi sessionManager;

    private void authenticateAppSso(Uri uri, Bundle extraBundle) {
        String requestParam= null;
        String browser;
        LogUtil.debug(TAG, "authenticateAppSSO  starts");

        if(!AppLockUtils.isLoggedIn()){
            LogUtil.warn(TAG, "App is not enrolled");
            return;
        }

        // The bundle is checked when the browser query value is blank. For SsoRequest it is
        // checked only when the value is absent, so an empty SsoRequest query value is used and
        // then fails JSON parsing.
        browser = uri.getQueryParameter("browser");
        if(StringUtils.isBlank(browser) && extraBundle != null) {
            browser = extraBundle.getString("browser");
        }

        // Runs before the SSO request is read, so the browser is brought forward even when there
        // is no request.
        launchFirefoxIfRequested(browser);

        requestParam = uri.getQueryParameter("SsoRequest");
        if (requestParam == null && extraBundle != null) {
            requestParam = extraBundle.getString("SsoRequest");
        }

        if(requestParam != null){
            try {
                JSONObject jsonObj = new JSONObject(requestParam);
                // optString does not throw when SessionId is missing, so the API call below still
                // runs.
                String sessionId = jsonObj.optString("SessionId");
                LogUtil.info(TAG, "authenticateAppSSO:sessionId" + (StringUtils.isEmpty(sessionId) ? " missing" : " present"));
   
                // Any JSON, validation or I/O failure is only logged and ends the handler, with no
                // retry.
                String response = sessionManager.authenticateSession(sessionId);
                LogUtil.info(TAG, "authenticateAppSSO:" + response);

            } catch (JSONException e) {
                LogUtil.error(TAG, "authenticateAppSSO failed with JSONException: " + e);
            } catch (ValidationException e) {
                LogUtil.error(TAG, "authenticateAppSSO failed with IdentityHttpException: " + e);
            } catch (IOException e) {
                LogUtil.error(TAG, "authenticateAppSSO failed with IOException: " + e);
            }
        }
    }

    /**
     * An enrolled device is sent to the main screen instead. Otherwise the EnrollmentData text
     * goes unchanged as an extra to the login activity, and nothing opens when it is missing.
     * FLAG_ACTIVITY_NEW_TASK is needed because a service starts these activities.
     */
    private void initiateAutoEnrollment(Uri uri, Bundle extraBundle) {
        String requestParam= null;
        Intent refreshIntent;
        LogUtil.info(TAG, "initiateAutoEnrollment  starts");

        if(AppLockUtils.isLoggedIn()){
            LogUtil.warn(TAG, "App is already enrolled");
            Intent mainActivity = new Intent(this, MainDrawerActivity.class);
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
            return;
        }

        requestParam = uri.getQueryParameter("EnrollmentData");
        if(requestParam == null && extraBundle != null){
            requestParam = extraBundle.getString("EnrollmentData");
        }

        if(requestParam != null){
            refreshIntent = new Intent(this, LoginMfaActivity.class);
            refreshIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            refreshIntent.putExtra("EnrollmentData", requestParam);
            startActivity(refreshIntent);
        }
    }

    private void launchFirefoxIfRequested(String browser) {
        LogUtil.info(TAG, "launchFirefoxIfLaunchedByFirefox: " + browser);
        // if the request comes from Firefox, bring Firefox back to the foreground.
        if (StringUtils.equals(browser, "firefox")) {
            // Null when the package is not installed or has no launcher entry; in that case
            // nothing is started.
            Intent intent = getPackageManager().getLaunchIntentForPackage("org.mozilla.firefox");
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Nothing is dispatched when the intent is null, has no "uri_data", or the URI has no path.
     * For a path "/appsso/x" the segments are ["appsso", "x"], and only the first one selects the
     * action. Unrecognised actions are ignored.
     */
    @Override
    protected void handleIntent(Intent intent) {
        Uri uri = null;
        List<String> pathSegments = null;
        String host;
        String action;
        String scheme;

        LogUtil.info(TAG,"CustomSchemeService invoked");
        scheme = null;
        action = null;
        sessionManager = ApiProvider.getInstance(this);

        String intentData = null;
        Bundle extraBundle = null;
        if(intent != null){
            intentData = intent.getStringExtra("uri_data");
            extraBundle = intent.getBundleExtra("extra_bundle");
        }

        if (intentData != null) {
            LogUtil.debug(TAG, "Handle custom url");
            uri = Uri.parse(intentData);
            scheme = uri.getScheme();
            host = uri.getHost();
            pathSegments = uri.getPathSegments();
        }

        if (pathSegments != null && pathSegments.size() > 0) {
            action = pathSegments.get(0);
            LogUtil.info(TAG, "Custom action:" + action);
            
            if (StringUtils.equals(action, "appsso")) {
                authenticateAppSso(uri, extraBundle);
            } else if (StringUtils.equals(action, "apppasswordlessenrollment")) {
                initiateAutoEnrollment(uri, extraBundle);
            }
        }
    }
}
