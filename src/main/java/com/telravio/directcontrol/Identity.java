package com.telravio.directcontrol;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import activity.behavior.AppLockBaseActivity;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.AfwUtils;

import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.conflictclient.ConflictClientLauncher;
import com.telravio.directcontrol.conflictclient.ConflictClientLauncher.ConflictCallback;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.reporting.ReportingManager.ReportEventType;
import com.telravio.directcontrol.umc.UmcUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Root Activity to handle app launch functionality
 *
 */
public class Identity extends AppLockBaseActivity {

    /**
     * Read from the launch intent in onCreate. When true, resuming never opens a main screen, and
     * finish() and onDestroy() both record CANCEL_ENROLLMENT_TIME.
     */
    private boolean ssoEnrollment;

    public Identity() {
        this.addBehaviorId(6);
        this.addBehaviorId(7);
    }

    /**
     * Runs on every onResume. An empty STATUS, which is also the default, leads to login and
     * "LOGGED IN SETTINGS" to the main UI. Any other value only logs, and this activity stays
     * open.
     */
    private void routeByLoginStatus() {
        String status = PrefUtils.getString("STATUS", "");
        LogUtil.debug("Identity", "login status: " + status);
        String action = getIntent() == null ? null : getIntent().getAction();
        if (status.equals("")) { // If device is not enrolled
            Intent launchIntent = new Intent(this, LoginMfaActivity.class);
            // The launch action is forwarded so the login screen still sees a shortcut launch.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (action != null) {
                launchIntent.setAction(action);
            }
            startActivity(launchIntent);
            finish();
        } else if (status.equals("LOGGED IN SETTINGS")) { // If device is enrolled
            // Overwritten on every resume while logged in, not only at first enrollment.
            PrefUtils.setLong("ENROLLMENT_TIME", System.currentTimeMillis());

            // During SSO enrollment the activity just finishes, and finish() then records the
            // cancel time.
            if (!ssoEnrollment) {
                Intent intent;
                if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_WEBAPP_SHORTCUT_LAUNCH")) {
                    intent = buildMainIntent(getIntent());
                }
                else if (StringUtils.equals(action, "com.telravio.directcontrol.lightning.action.ACTION_LAUNCH_URL_SHORTCUT")) {
                    intent = buildUrlBrowserIntent(getIntent());
                }
                else {
                    intent = new Intent(this, MainDrawerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                startActivity(intent);
            }
            finish();
        } else {
            LogUtil.warn("Identity", "We should not be here due to unknown login status, status=" + status);
        }
    }

    private Intent buildUrlBrowserIntent(Intent inputIntent)
    {
        String appName = inputIntent.getStringExtra("EXTRA_APPLICATION_NAME");
        String appUrl = inputIntent.getDataString();
        LogUtil.info("Identity", "startUrlBrowser name: "+appName+
                " url: "+appUrl);
        // Example key: name "Mail" and url "u1" give "Mail-u1". A null name gives "null-u1".
        Intent outputIntent = new Intent(this, BrowserActivity.class)
                .setAction("com.telravio.directcontrol.lightning.action.ACTION_LAUNCH_URL_SHORTCUT")
                .putExtra("appName", appName)
                .putExtra("appRowKey", appName + "-" + appUrl); // Put a unique string: name + url as key.
        // From M on, the URL travels as an extra and NEW_DOCUMENT opens a separate document task
        // hidden from recents. Below M it is set as data, and REORDER_TO_FRONT moves an existing
        // BrowserActivity forward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            outputIntent.putExtra("appUrl", appUrl)
                    .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        }
        else {
            outputIntent.setData(Uri.parse(appUrl))
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        return outputIntent;
    }


    /**
     * The action and all extras are copied so MainDrawerActivity receives the shortcut payload.
     */
    private Intent buildMainIntent(Intent launchIntent) {
        Intent intent = new Intent(this, MainDrawerActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String action = launchIntent.getAction();
        if(action != null) {
            intent.setAction(action);
        }
        Bundle extra = launchIntent.getExtras();
        if(extra != null) {
            intent.putExtras(extra);
        }

        // If the browser is the current activity, bring the existing task to front instead of clearing it.
        if(StringUtils.equals(IdentityApplication.getInstance().getForegroundActivityName(), com.telravio.directcontrol.lightning.BrowserActivity.class.getName()))
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        return intent;
    }

    private void notifyEnrollmentCancelled() {
        LogUtil.debug("Identity", "Notify IdentitySSOService to stop waiting for result");
        PrefUtils.setLong("CANCEL_ENROLLMENT_TIME", System.currentTimeMillis());
    }

    @Override
    public void finish() {
        // The cancel time can be written twice, here and in onDestroy, and the later write wins.
        super.finish();
        LogUtil.info("Identity", "Called finish()");
        if (ssoEnrollment) {
            notifyEnrollmentCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug("Identity", "Called onCreate(), taskId=" + getTaskId());
        Intent intent = getIntent();
        LogUtil.info("Identity", "onCreate:  is_setup_wizard : "+ AfwUtils.isSetupWizard(intent)+
                "   Is device Provisioned : "+ AfwUtils.isDeviceProvisioned(this));
        if (intent != null) {
            String action = intent.getAction();
            LogUtil.info("Identity", "Action: " + action);
            // Enrollment runs only when both extras are non-blank.
            if (StringUtils.equals(action, "com.telravio.directcontrol.afw.removed")) {
                String deviceId = intent.getStringExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID");
                String appSecret = intent.getStringExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET");
                // The secret itself is never logged, only "***" or null.
                LogUtil.info("Identity", "Work profile Intent received, deviceID: " + deviceId + " appSecret: " + (appSecret == null ? null : "***"));
                if (StringUtils.isNoneBlank(deviceId) && StringUtils.isNoneBlank(appSecret)) {
                    UmcUtils.enrollWorkProfile(this, deviceId,appSecret);
                }
            }

            // Stays false when there is no launch intent.
            ssoEnrollment = intent.getBooleanExtra("extra_sso_enrollment", false);
        }

        // Log lines written above used whatever logging state LogUtil already had.
        LogUtil.setVerbose(PrefUtils.getBoolean("ENABLE_LOGGING", false));

        String status = PrefUtils.getString("STATUS", "");
        if (status.equals("LOGGED IN SETTINGS"))
        {
            // Do onStart reporting
            ReportingManager.getInstance().triggerReporting(ReportEventType.ONSTART);
        }
        else
        {
            // While not logged in, finishCallback closes this activity once conflict resolution
            // completes.
            ConflictClientLauncher.getInstance().showConflictHandling(finishCallback);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.info("Identity", "Called onDestroy(), taskId=" + getTaskId());
        if (ssoEnrollment) {
            notifyEnrollmentCancelled();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.debug("Identity", "Called onNewIntent(), taskId=" + getTaskId());
        // add resume resolve listener
        ConflictClientLauncher.getInstance().showConflictHandling(finishCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        routeByLoginStatus();
    }

    private ConflictCallback finishCallback = new ConflictCallback() {

        @Override
        public void onConflictHandled() {
            finish();
        }

    };
}
