/*
 * Drives Knox license activation and optional container creation from an Activity, with progress,
 * error and retry dialogs. enableKnoxMode and userCreateContainer register licenseReceiver for the
 * KLMS and ELM broadcasts and start KnoxLicenseHandlingService. The KLMS callback either reports
 * an error or shows progress for the ELM stage. The ELM callback ends the flow: it shows a success
 * dialog, offers a retry, or, in container mode, runs attestation. Attestation runs on a
 * background task that waits on attestationLock until preferenceListener sees ATTESTATION_RESULT
 * stored, then posts attestationTask back through handler. Static methods keep the Knox-mode
 * activation flags in preferences.
 */
package app.policy7;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Handler;

import com.telravio.directcontrol.ClientController;
import com.telravio.directcontrol.knox.attestation.AttestationUtil;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;
import com.telravio.mdm.samsung.R;

import app.broadcast.LocalBroadcaster;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.BuildInfo;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import knox.audit.AuditLogPolicy;
import knox.provider.BasePolicy;

public final class KlmsActivator {

    private static final String TAG = "KLMSUtil";

    public static enum ContainerAction {
        CheckForLicenseKey, Upgrade, Downgrade, NoChange
    }

    /**
     * Set by enableKnoxMode and userCreateContainer and used to build every dialog;
     * showDialogIfActive casts it to Activity, so it must be one.
     */
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Decides what handleElmActivation does on success; any value other than 1 or 2 makes success
     * do nothing.
     */
    private int activationMode; // 1 - knox activation, 2 - user createcontainer
    /**
     * Created in checkAttestationAndCreate on the calling thread, so attestationTask runs back on
     * that thread after the background wait.
     */
    private Handler handler;
    /**
     * A fresh lock is made for each attestation check; while it is still null, preference changes
     * are ignored and waitForAttestation returns at once.
     */
    private Object attestationLock;
    /**
     * Set under attestationLock so a result stored before the wait begins is not missed by
     * waitForAttestation.
     */
    private boolean attestationResultStored;

    private OnSharedPreferenceChangeListener preferenceListener =  new OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            // The contains check skips change events for a removed entry, so only a newly stored
            // result wakes the waiting task.
            if(key.equals("ATTESTATION_RESULT")){
                if (sharedPreferences.contains(key) && attestationLock != null) {
                    synchronized (attestationLock) {
                        attestationResultStored = true;
                        attestationLock.notifyAll();
                    }
                }
            }
        }
    };

    /**
     * Posted through handler after the attestation wait ends, whether by result or by timeout. It
     * reads the current state once and compares it with AttestationUtil.AttestationResult
     * ordinals, so the enum's order decides the meaning. Only Passed creates the container.
     * Unknown shows a dialog whose OK button starts attestation again without creating anything,
     * and any other state shows the failure message.
     */
    private Runnable attestationTask = new Runnable() {
        @Override
        public void run() {
            dismissProgressDialog();

            boolean create = true;

            // Check device attestation status
            int status = AttestationUtil.getDeviceAttestationState();
            LogUtil.debug(TAG, "Current device Attestation state:" + status);

            if (AttestationUtil.AttestationResult.Passed.ordinal() == status) {
                create = true;
            } else if (AttestationUtil.AttestationResult.Unknown.ordinal() == status) {
                // Show a message to the user and restart attestation on OK
                LogUtil.debug(TAG, "Display message to user as the attestation result is unknown");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.device_attestation_unknown_message)).setCancelable(false);
                builder.setPositiveButton(context.getString(android.R.string.ok), (dialog, which) ->
                {
                    AttestationUtil.startAttestation();
                    dialog.dismiss();
                });
                AlertDialog dialog = builder.create();
                showDialogIfActive(dialog, context);

                create = false;
            } else {
                // Show a message to the user that attestation is failed and will not create
                LogUtil.debug(TAG, "Display message to user as device attestation failed");
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(context.getString(R.string.device_attestation_failed_message)).setCancelable(false);
                builder.setPositiveButton(context.getString(android.R.string.ok), (dialog, which) ->
                {
                    // just dismiss the message
                    dialog.dismiss();
                });
                AlertDialog dialog = builder.create();
                showDialogIfActive(dialog, context);
                create = false;
            }

            // Create only if attestation passed
            if (create) {
                SamsungAgentManager.getInstance().createContainer();
            }
        }
    };




    /**
     * The ELM callback unregisters the receiver because it ends the flow. The KLMS callback leaves
     * it registered unless handleKlmsActivation finds an error, so the later ELM broadcast still
     * arrives.
     */
    private BroadcastReceiver licenseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("com.telravio.mdm.samsung.klmsactivation")) {
                    LogUtil.debug(TAG, "klms activation call back");
                    dismissProgressDialog();
                    handleKlmsActivation(intent, KlmsActivator.this.context);
                } else if (intent.getAction().equals("com.telravio.mdm.samsung.elmknoxactivation")) {
                    LogUtil.debug(TAG, "knox elm activation call back");
                    dismissProgressDialog();
                    LocalBroadcaster.getInstance(KlmsActivator.this.context).unregisterReceiver(licenseReceiver);
                    handleElmActivation(intent, KlmsActivator.this.context);
                }
            }
        }
    };

    /**
     * Recovers the flag when it was cleared but Knox mode had been activated before on API level
     * 27 or 28. For example, with PREF_KNOX_MODE_ACTIVATED false, the earlier flag true, level 28
     * and the KLMS probe passing, the flag is written back as true and true is returned. If the
     * probe fails, the flag is cleared instead. When neither flag applies, no probe is made and
     * false is returned.
     */
    public static synchronized boolean isKnoxModeActivated() {
        boolean isKnoxModeActivated = PrefUtils.getBoolean2("PREF_KNOX_MODE_ACTIVATED", false);
        boolean wasActivated = PrefUtils.getBoolean2("WAS__KNOX_MODE_ACTIVATED_BEFORE", false);

        boolean doINeedToRecover = wasActivated && (
                KnoxApiLevel.getKnoxApiLevel() == 28 ||
                KnoxApiLevel.getKnoxApiLevel() == 27);

        LogUtil.info(TAG, "doINeedToRecover: "+doINeedToRecover);
        if (isKnoxModeActivated || doINeedToRecover) {
            if (!isKlmsPermissionAvailable()) {
                // KLMS permission is missing, so Knox mode needs activation again
                KlmsActivator.setKnoxModeActivated(false);
                isKnoxModeActivated = false;
            } else if (!isKnoxModeActivated){
                isKnoxModeActivated = true;
                setKnoxModeActivated(true);
                LogUtil.info(TAG, "recovered changing isKnoxModeActivated value to "+isKnoxModeActivated);
            }
        }

        return isKnoxModeActivated;
    }

    /**
     * Returns false below Knox API level 6, when the policy is not an AuditLogPolicy, or when
     * isAuditLogEnabled throws SecurityException.
     */
    private static boolean isKlmsPermissionAvailable() {
        if (!KnoxApiLevel.isApiLevelAtLeast6()) {
            LogUtil.debug(TAG, "Not a knox device");
            return false;
        }

        boolean bRet = false;
        //Check KLMS permission is available or not
        try {
            BasePolicy policy = SamsungAgentManager.getInstance().getPolicyManager().getAuditPolicy();
            if (policy instanceof AuditLogPolicy) {
                ((AuditLogPolicy)policy).getAuditLogPolicy().isAuditLogEnabled();
                LogUtil.info(TAG, "isKLMSPermAvailable: worked");
                bRet = true;
            }
        } catch (SecurityException se) {
            LogUtil.warn(TAG, "isKLMSPermAvailable:" + se);
        }
        return bRet;
    }

    /**
     * Clearing the flag also removes pref_klms_checksum; setting it to true leaves that entry as
     * it is.
     */
    public static synchronized void setKnoxModeActivated(boolean value) {
        PrefUtils.setBoolean("PREF_KNOX_MODE_ACTIVATED", value);

        if (!value) {
            PrefUtils.remove2("pref_klms_checksum");
        }
    }

    public static synchronized void setWasKnoxModeActivatedBefore(boolean value) {
        PrefUtils.setBoolean("WAS__KNOX_MODE_ACTIVATED_BEFORE", value);
    }

    /**
     * Stores the error code in preferences and returns the result of the preference write.
     */
    public static boolean hasKnoxErrorCode(int errorCode){
        return PrefUtils.setInt("edm.intent.extra.knox_license.errorcode", errorCode);
    }

    /**
     * Stores the license status string in preferences and returns the result of the preference
     * write.
     */
    public static boolean hasKnoxLicenseStatus(String licenseStatus){
        return PrefUtils.setString("edm.intent.extra.knox_license.status", licenseStatus);
    }

    private void showDialogIfActive(AlertDialog dialog, Context context) {
        // Throws ClassCastException if context is not an Activity; the dialog is skipped while the
        // Activity is finishing.
        Activity activity = (Activity) context;
        boolean isFinish = activity.isFinishing();
        LogUtil.debug(TAG, "isActivityFinish: " + isFinish);
        if (!isFinish) {
            dialog.show();
        }
    }

    private void showProgressDialog(Context context, String msg) {
        LogUtil.debug(TAG, "showProgressDialog for create container-Begin");
        // Each call replaces progressDialog, so dismissProgressDialog can only close the most
        // recently shown one.
        progressDialog = new ProgressDialog(context);
        LogUtil.debug(TAG, "mDialog != null");
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(msg);
        showDialogIfActive(progressDialog, context);
        LogUtil.debug(TAG, "showProgressDialog-End");
    }

    private void dismissProgressDialog() {
        LogUtil.debug(TAG, "dismissProgressDialog-Begin");
        // The field is not cleared after dismissing, and any exception from dismiss is logged
        // rather than thrown, so repeated calls are tolerated.
        if (progressDialog != null) {
            try {
                LogUtil.debug(TAG, "mDialog.dismiss()");
                progressDialog.dismiss();
            } catch (Exception e) {
                LogUtil.warn(TAG, e.getMessage());
            }
        }
        LogUtil.debug(TAG, "dismissProgressDialog-End");
    }

    private void showErrorDialog(String errorMessage, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.Error);
        dialog.setMessage(errorMessage).setCancelable(false);
        dialog.setPositiveButton(context.getString(android.R.string.ok), (dialog1, which) -> {
            // just dismiss the message
            dialog1.dismiss();
        });
        showDialogIfActive(dialog.create(), context);
    }

    private void showRetryDialog(String errorMessage, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.defaulterrormessagetitle);
        dialog.setMessage(errorMessage).setCancelable(false);
        // Used for ELM failures; the retry button restarts only the ELM stage, not the KLMS stage.
        dialog.setPositiveButton(R.string.klms_activation_retry_option, (dialog1, which) -> {
            // retry knox
            retryElmActivation(context, dialog1, which);
        });
        dialog.setNegativeButton(context.getString(android.R.string.cancel), (dialog1, which) -> {
            dialog1.dismiss();
        });
        showDialogIfActive(dialog.create(), context);
    }

    private void showNetworkRetryDialog(String errorMessage, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.defaulterrormessagetitle);
        dialog.setMessage(errorMessage).setCancelable(false);
        // Used for KLMS network errors; the retry button reruns enableKnoxMode, which also sets
        // activationMode to 1.
        dialog.setPositiveButton(R.string.klms_activation_retry_option, (dialog1, which) -> {
            // retry knox
            retryKlmsActivation(context, dialog1, which);
        });
        dialog.setNegativeButton(context.getString(android.R.string.cancel), (dialog1, which) -> {
            dialog1.dismiss();
        });
        showDialogIfActive(dialog.create(), context);
    }

    private void showSuccessDialog(String errorMsg, Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(errorMsg).setCancelable(false);
        dialog.setPositiveButton(context.getString(android.R.string.ok), (dialog1, which) -> {
            // just dismiss the message
            dialog1.dismiss();
        });
        showDialogIfActive(dialog.create(), context);
    }

    public static void startLicenseService(String intentName, Context context) {
        Intent serviceIntent = new Intent(intentName);
        // An explicit component makes the intent reach KnoxLicenseHandlingService; the action
        // string tells the service which activation to run.
        serviceIntent.setComponent(new ComponentName(context, KnoxLicenseHandlingService.class));
        KnoxLicenseHandlingService.startService(context, serviceIntent);
    }

    private void handleElmActivation(Intent intent, Context context) {
        LogUtil.debug(TAG, "handleELMKnoxActivation-begin");

        // A missing extra yields -1, which matches no listed code and falls through to the generic
        // error dialog.
        int elmErrorCode = intent.getIntExtra("Elm_ErrorCode", -1);
        String elmErrorMessage = intent.getStringExtra("Elm_ErrorMessage");

        if (elmErrorCode == 0) {          // SUCCESS
            if (activationMode == 1) {
                showSuccessDialog(context.getString(R.string.emable_samsung_knox_mode_success), context);
            } else if (activationMode == 2) {
                // Check attestation first and create container later
                checkAttestationAndCreate(context);
            }
        } else if (elmErrorCode == 102 ||
		   elmErrorCode == 301 ||
		   elmErrorCode == 401 ||
                   elmErrorCode == 502 ||
		   elmErrorCode == 501) {  // Failed - show dialog

            showRetryDialog(elmErrorMessage, context);
        } else if (elmErrorCode == 601) {
			LogUtil.debug(TAG, "User cancelled license, do nothing");
            //do nothing
		} else {
			showErrorDialog(elmErrorMessage, context);
		}

        LogUtil.debug(TAG, "handleELMKnoxActivation-end");
    }

    private void retryElmActivation(Context context, DialogInterface dialog1, int which) {
        dialog1.dismiss();
        // Progress and registration use the stored context, while the service start uses the
        // dialog's context argument. Only the ELM action is registered, because the KLMS stage is
        // not repeated.
        showProgressDialog(this.context, this.context.getString(R.string.elm_activation_progress_msg));

        IntentFilter intentFilter = new IntentFilter(
                "com.telravio.mdm.samsung.elmknoxactivation");
        LogUtil.debug(TAG, "register  mLicenseActivationReceiver");
        LocalBroadcaster.getInstance(this.context).registerReceiver(licenseReceiver,
                intentFilter);

        startLicenseService("com.telravio.directcontrol.activate.elm.knoxlicense", context);
    }

    private void retryKlmsActivation(Context context, DialogInterface dialog1, int which) {
        dialog1.dismiss();
        enableKnoxMode(context);
    }

    private void handleKlmsActivation(Intent intent, Context context) {
        LogUtil.debug(TAG, "handleKLMSActivation-Begin");

        String errorMessage = intent.getStringExtra("Klms_ErrorMessage");
        boolean isNetworkError = intent.getBooleanExtra("KLMS_NETWORK_ERROR", false);

        // Any non-empty error message ends the flow, so the receiver is unregistered here. On a
        // secure device the user is unenrolled on a background task instead of being shown a
        // dialog; otherwise a network error offers a retry and other errors show a plain message.
        if (errorMessage != null && !errorMessage.isEmpty()) {
            LogUtil.debug(TAG, "handleKLMSActivation errorMessage: " + errorMessage);
            LocalBroadcaster.getInstance(this.context).unregisterReceiver(licenseReceiver);
            if (BuildInfo.isDeviceSecure()) {
                TaskExecutor.getInstance().submit(new Runnable() {
                    @Override
                    @BackgroundTask
                    public void run() {
                        try {
                            LogUtil.info(TAG, "Samsung Brand KLMS license failed, un-enrolling the user");
                            ClientController.unenrollWithReason(true, 3);
                        } catch (Exception ex) {
                            LogUtil.error(TAG, "KLM License UnEnrolled Failed " + ex);
                        }
                    }
                });
            } else if (isNetworkError) {
                LogUtil.debug(TAG, "handleKLMSActivation-netowrk error");
                showNetworkRetryDialog(errorMessage, context);
            } else {
                showErrorDialog(errorMessage, context);
            }

        } else {
            // Without an error message, code 0 means KLMS succeeded, and a new progress dialog
            // covers the ELM stage while the receiver waits for its broadcast. Any other code
            // shows nothing.
            int klmsErrorCode = intent.getIntExtra("Klms_ErrorCode", -1);
            if (klmsErrorCode == 0) {
                LogUtil.debug(TAG, "handleKLMSActivation-display elm knox activation");
                showProgressDialog(this.context, this.context.getString(R.string.elm_activation_progress_msg));
            }
        }

        LogUtil.debug(TAG, "handleKLMSActivation-end");
    }

    /**
     * Sets container mode so that ELM success leads to attestation. When Knox mode is already
     * active, the license flow is skipped and attestation starts directly.
     */
    public void userCreateContainer(Context context) {

        LogUtil.debug(TAG, "userCreateContainer begin");
        this.context = context;
        activationMode = 2;
        if (isKnoxModeActivated()) {
            LogUtil.debug(TAG, "knox Mode is already activated, continue with container creation only");
            checkAttestationAndCreate(context);
        } else {
            LogUtil.debug(TAG, "knox Mode activation required before container creation");

            showProgressDialog(this.context, this.context.getString(R.string.klms_activation_progress_msg));
            IntentFilter intentFilter = new IntentFilter(
                    "com.telravio.mdm.samsung.klmsactivation");
            intentFilter.addAction("com.telravio.mdm.samsung.elmknoxactivation");

            LogUtil.debug(TAG, "register  mLicenseActivationReceiver");
            LocalBroadcaster.getInstance(this.context).registerReceiver(licenseReceiver,
                    intentFilter);

            LogUtil.debug(TAG, "Start KLMS key from server");

            startLicenseService("com.telravio.directcontrol.activate.knoxlicense", context);
        }
        LogUtil.debug(TAG, "userCreateContainer end");
    }

    /**
     * Always runs the full license flow in activation mode 1, which ends in a success dialog
     * rather than container creation.
     */
    public void enableKnoxMode(Context context) {
        LogUtil.debug(TAG, "enableKnoxMode begin");
        this.context = context;
        activationMode = 1;

        showProgressDialog(this.context, this.context.getString(R.string.klms_activation_progress_msg));
        IntentFilter intentFilter = new IntentFilter(
                "com.telravio.mdm.samsung.klmsactivation");
        intentFilter.addAction("com.telravio.mdm.samsung.elmknoxactivation");

        LogUtil.debug(TAG, "register  mLicenseActivationReceiver");
        LocalBroadcaster.getInstance(this.context).registerReceiver(licenseReceiver,
                intentFilter);

        LogUtil.debug(TAG, "Start Knox activation service");

        startLicenseService("com.telravio.directcontrol.activate.knoxlicense", context);
        LogUtil.debug(TAG, "enableKnoxMode end");
    }

    private void checkAttestationAndCreate(Context context) {
        LogUtil.debug(TAG, "createContainer begin");

        // When attestation is not required, the container is created at once on the calling
        // thread.
        if (AttestationUtil.isAttestationCheckRequired()) {
            LogUtil.debug(TAG, "Attestation check required policy is set");
            showProgressDialog(context, context.getString(R.string.device_attestation_checking));

            // The handler, lock and flag are reset before the task is submitted, so the listener
            // and the wait both use this check's fresh lock.
            handler = new Handler();
            attestationLock = new Object();
            attestationResultStored = false;

            // The old result is removed before the listener is registered and attestation starts,
            // so a stale result cannot end the wait. The listener is unregistered only after the
            // wait returns.
            TaskExecutor.getInstance().submit(new Runnable() {
                @Override
                @BackgroundTask
                public void run() {
                    //Reset attestation result before every attesting
                    PrefUtils.remove2("ATTESTATION_RESULT");
                    PrefUtils.registerListener(preferenceListener);

                    // Start attestation
                    AttestationUtil.startAttestation();

                    // Wait for the attestation result
                    waitForAttestation();

                    PrefUtils.unregisterListener(preferenceListener);

                    // Create container on the main thread as it is from UI.
                    handler.post(attestationTask);
                }
            });
        } else {
            SamsungAgentManager.getInstance().createContainer();
        }

    }

    /**
     * Blocks until the attestation result is stored or the wait times out.
     */
    private void waitForAttestation() {

        if (attestationLock != null) {
            synchronized (attestationLock) {
                try {
                    if (!attestationResultStored) {
                        // Waits at most 120000 ms, that is two minutes. An interrupt is logged and
                        // the caller continues, so attestationTask still runs and reads whatever
                        // state is current.
                        attestationLock.wait(120000L);
                    }
                } catch (InterruptedException e) {
                    LogUtil.warn(TAG, "Interrupted:" + e);
                }
            }
        }
        LogUtil.info(TAG, "attestation check ended");
    }

}
