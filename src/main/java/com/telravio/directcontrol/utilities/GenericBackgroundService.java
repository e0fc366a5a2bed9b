/*
 * Handles queued background work one intent at a time, dispatching on the action string to
 * derived-credential, AfwManager or unenrollment operations. The CSR and public-key actions take
 * their payload from a single string extra, and the other actions read no extras. Null intents and
 * blank actions are logged and dropped before dispatch. Unrecognized actions only log a warning.
 * Once unenrollment completes, the service stops itself.
 */
package com.telravio.directcontrol.utilities;

import android.content.Intent;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

import app.policy6.UnenrollmentService;

import app.cert.DerivedCredentialManager;

import afw.AfwManager;

import com.telravio.directcontrol.ClientController;

public class GenericBackgroundService extends UnenrollmentService {

    private static final String TAG3 = "GenericBackgroundService";

    @Override
    protected void onHandleWork(Intent intent) {
        if(intent == null) {
            LogUtil.warn(TAG3, "intent is null");
            return;
        }
        String action = intent.getAction();
        // isBlank also rejects empty or whitespace-only actions, and this check must run before
        // the switch, because switching on a null String throws a NullPointerException.
        if(StringUtils.isBlank(action)) {
            LogUtil.warn(TAG3, "action is blank.");
            return;
        }
        LogUtil.info(TAG3,  "Starts generic background service intent handle:" + action);
        switch (action) {
            case "com.telravio.directcontrol.action.SEND_DC_CSR":
                // If the extra is absent, getStringExtra returns null, and that null is passed on
                // unchanged.
                DerivedCredentialManager.getInstance().generateCsr(intent.getStringExtra("com.telravio.directcontrol.utilities.EXTRA_DC_DATA"));
                break;
            case "com.telravio.directcontrol.action.SEND_DC_PUBLICKEY":
                DerivedCredentialManager.getInstance().submitPublicKeyAndSign(intent.getStringExtra("com.telravio.directcontrol.utilities.EXTRA_DC_DATA"));
                break;
            case "com.telravio.directcontrol.action.FETCH_DERIVED_CREDENTIAL":
                DerivedCredentialManager.getInstance().syncCertsWithCloud(this);
                break;
            // GenericAlarmReceiver forwards the accounts-changed broadcast here, but only in AFW
            // mode.
            case "android.accounts.LOGIN_ACCOUNTS_CHANGED":
                AfwManager.getInstance().refreshAfwStatus();
                break;
            case "com.telravio.directcontrol.action.RESET_DEVICE":
                // the reset itself (resetDevice only queues this work)
                ClientController.unenrollAndNotifySecurityApp(this);
                break;
            case "com.telravio.directcontrol.action.AFW_ACCOUNT_SYNC":
                LogUtil.info(TAG3, "Sync with cloud to confirm if enterprise account has afw device id");
                AfwManager.getInstance().syncAccountState();
                break;
            default:
                LogUtil.warn(TAG3, "Unknown action");
                break;
        }
    }

    @Override
    public void onUnenrolled() {
        LogUtil.info(TAG3, "enter afterUnenrolled");
        // This callback ends the service after unenrollment.
        stopSelf();
    }

}
