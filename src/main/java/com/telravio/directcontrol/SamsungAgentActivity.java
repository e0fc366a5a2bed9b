/*
 * Runs the activate-da workflow step. It can install or upgrade the agent APK, grant the agent its
 * device admin through a settings action, and activate this app's DAReceiver admin, then reports 0
 * or 1 for activate-da to the WorkflowManager executor and finishes. onCreate either shows the
 * request dialog or calls proceedWithActivation, which checks each step in order and launches the
 * first missing one with startActivityForResult. onActivityResult routes each request code to a
 * handler that resumes activation, reports 1, or reports according to the admin state. The manager
 * and the unknown-sources flag set in onCreate are shared by all handlers.
 */
package com.telravio.directcontrol;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import activity.behavior.AdminLockBehaviorActivity;
import identity.sdk.ServiceIdRegistry;
import app.knoxlicense.KnoxLicenseChecker;
import app.log.LogUtil;
import app.policy6.KeyValueStore;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import app.util.DialogUtils;
import app.workflow.WorkflowManager;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import java.io.File;

public class SamsungAgentActivity extends AdminLockBehaviorActivity {

    /**
     * Unknown-sources state captured in onCreate; handleInstallResult sets it once after the user
     * turns the setting on, so the installer is relaunched at most once for that reason.
     */
    private boolean unknownSourcesWereEnabled;
    private SamsungAgentManager manager;

    public SamsungAgentActivity() {
        addBehaviorId(5);
    }

    private void requestSettingsAction() {
        // The result returns as ACTIVATE_DA_SETTINGS and is judged by manager.hasDeviceAdmin, not
        // by the result code.
        Intent intent = new Intent(SamsungAgentManager.ACTIVATE_DA_ACTION);
        startActivityForResult(intent, ACTIVATE_DA_SETTINGS);
    }

    private void requestDeviceAdmin() {
        LogUtil.debug(TAG, "accquireDARight-Begin");
        ComponentName adminComponent = new ComponentName(this, DAReceiver.class);
        // System prompt to activate DAReceiver; handleAdminResult reads the outcome by querying
        // DevicePolicyManager, not from resultCode.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        startActivityForResult(intent, ACTIVATE_DA_ADMIN);

        LogUtil.debug(TAG, "accquireDARight-end");
    }

    private void handleSettingsResult() {
        // If the agent now has its admin, activation restarts from the first check; otherwise the
        // step reports 1 and closes.
        if(manager.hasDeviceAdmin()) {
            proceedWithActivation();
        } else {
            WorkflowManager.getInstance().getExecutor().sendResult("activate-da", 1);
            finish();
        }
    }

    private void handleAdminResult() {

        // Last step of the flow: reports 0 if DAReceiver is active after the prompt, 1 otherwise,
        // and finishes either way.
        if(isDeviceAdminActive()) {
            WorkflowManager.getInstance().getExecutor().sendResult("activate-da", 0);
        } else {
            WorkflowManager.getInstance().getExecutor().sendResult("activate-da", 1);
        }
        finish();
    }

    private boolean ensureDeviceAdmin() {
        boolean result = true;

        // The agent's admin is required only on a device the manager marks safe; false means a
        // settings action was launched and the flow resumes in onActivityResult.
        if(manager.isSafeDevice() && !manager.hasDeviceAdmin()) {
            requestSettingsAction();
            result = false;
        }
        return result;
    }

    private void handleInstallResult() {
        boolean agentInstalled = manager.isAgentInstalled();
        boolean agentOutdated = manager.isAgentOutdated();
        // An installed, current agent resumes activation. Otherwise the installer is relaunched
        // only if unknown sources went from off at onCreate to on now. For example, off at start
        // and on after the first attempt relaunches it and sets the flag, so a second failed
        // return reports 1.
        if(agentInstalled && !agentOutdated) {
            proceedWithActivation();
        } else {
            boolean isUnknownSourcesEnabled = isUnknownSourcesEnabled();
            if(!unknownSourcesWereEnabled && isUnknownSourcesEnabled) {
                unknownSourcesWereEnabled = isUnknownSourcesEnabled();
                launchApkInstaller();
            } else {
                WorkflowManager.getInstance().getExecutor().sendResult("activate-da", 1);
                finish();
            }
        }
    }

    private boolean checkAgentInstallation() {
        boolean result = true;

        if(manager.isSafeDevice()) {
            // The APK file is synced before the check. A missing agent launches the installer, and
            // an outdated one shows the upgrade dialog, whose button also launches the installer.
            manager.syncApkFile();
            boolean agentInstalled = manager.isAgentInstalled();
            if(!agentInstalled) {
                launchApkInstaller();
                result = false;
            } else if(manager.isAgentOutdated()) {
                showPromptDialog(REQUEST_UPGRADE_AGENT);
                result = false;
            }
        }

        return result;
    }

    private boolean ensureAdminActive() {
        boolean result = true;

        if(!isDeviceAdminActive()) {
            requestDeviceAdmin();
            result = false;
        }
        return result;
    }

    private void proceedWithActivation() {
        boolean result = true;
        // The agent checks run only without a valid license and on a safe device; with a valid
        // license the flow goes straight to this app's own admin. Each step returns false once it
        // has launched a screen, and later steps wait for the next pass.
        if(!KnoxLicenseChecker.hasValidLicense(SamsungAgentActivity.this) && manager.isSafeDevice()) {
            result = checkAgentInstallation();
            LogUtil.debug(TAG, "checkAgentInstallationAndUpgrade, result=" + result);
            if(result) {
                result = ensureDeviceAdmin();
                LogUtil.debug(TAG, "checkAgentDARight, result=" + result);
            }
        }

        if(result) {
            // Agent debug mode is synced on every pass that reaches this point, before this app's
            // admin is checked.
            SamsungAgentManager.getInstance().syncAgentDebugMode();
            result = ensureAdminActive();
            LogUtil.debug(TAG, "checkMMDARight, result=" + result);
        }

        // 0 is reported only when no step launched anything during this pass.
        if(result) {
            WorkflowManager.getInstance().getExecutor().sendResult("activate-da", 0);
            finish();
        }
    }

    private boolean requiresSetup() {
        // && binds tighter than ||, so this is true whenever DAReceiver is inactive. It is also
        // true with no valid license, a safe device and an agent without its admin. With an active
        // admin and a valid license it is false, and activation proceeds without the dialog.
        return !KnoxLicenseChecker.hasValidLicense(SamsungAgentActivity.this) &&
                manager.isSafeDevice() &&
                !manager.hasDeviceAdmin() ||
                !isDeviceAdminActive();
    }

    private boolean isUnknownSourcesEnabled() {
        // Reads the install_non_market_apps secure setting; a missing value defaults to 0 and
        // counts as disabled.
        return Settings.Secure.getInt(getApplicationContext().getContentResolver(),
                "install_non_market_apps", 0) == 1;
    }

    private void launchApkInstaller() {
        // Hands the APK copy in this app's files directory to the explicitly named package
        // installer; the return arrives as INSTALL_AGENT_APK.
        File apkFile = new File(getFilesDir(), "samsung_agent.apk");
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setPackage("com.android.packageinstaller");
        installIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        startActivityForResult(installIntent, INSTALL_AGENT_APK);
    }

    private boolean isDeviceAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(new ComponentName(SamsungAgentActivity.this, DAReceiver.class));

    }

    private void onRetryClicked(DialogInterface dialogInterface, int i) {
        proceedWithActivation();
    }

    /**
     * Skipping reports 1 and closes the activity without attempting any step.
     */
    private void onSkipClicked(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
        WorkflowManager.getInstance().getExecutor().sendResult("activate-da", 1);
        finish();
    }

    private void onInstallClicked(DialogInterface dialogInterface, int i) {
        launchApkInstaller();
    }

    private void onLogoutClicked(DialogInterface dialogInterface, int i) {
        unenrollAndReset();
    }

    private void showPromptDialog(int id) {
        switch(id) {
            case REQUEST_DA_RIGHT: {
                DialogUtils.showAlertDialog(SamsungAgentActivity.this, 
                        getString(R.string.request_da_right_title), 
                        getString(R.string.request_da_right_message),
                        (dialogInterface, i) -> onRetryClicked(dialogInterface, i),
                        (dialogInterface, i) -> onSkipClicked(dialogInterface, i),
                        getString(R.string.continue_text), null);
                break;
            }
            case REQUEST_UPGRADE_AGENT: {
                String title = getString(R.string.agent_update_title);
                String message = String.format(getString(R.string.agent_update_message),
                        getString(R.string.app_name));

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setTitle(title);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.agent_update_btn_text,
                    (dialogInterface, i) -> onInstallClicked(dialogInterface, i));
                // Show logout option if the device is enrolled
                if (PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
                    builder.setNegativeButton(R.string.logout,
                            (dialogInterface, i) -> onLogoutClicked(dialogInterface, i));
                }
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
        }
    }

    private void unenrollAndReset() {
        LogUtil.debug(TAG, "unenroll-Begin");

        // Marks KeyValueStore STATUS as PROCESSING with a resetting message and blanks the
        // preference STATUS before opening MainDrawerActivity. The unenrollment itself runs in
        // MdmRetrieveService, enqueued with the job id registered under its simple class name.
        KeyValueStore.put("STATUS", "PROCESSING");
        KeyValueStore.put("ESMESSAGE", getString(R.string.resetting_to_original_settings));
        PrefUtils.setString("STATUS", "");
        Intent intent = new Intent(this, MainDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        Intent serviceIntent = new Intent(getApplicationContext(), MdmRetrieveService.class);
        serviceIntent.putExtra("unenrollment", true);
        BaseJobService.startService(getApplicationContext(),
                MdmRetrieveService.class,
                ServiceIdRegistry.serviceIds.get(MdmRetrieveService.class.getSimpleName()),
                serviceIntent);

        LogUtil.debug(TAG, "unenroll-End");
        finish();
    }

    /**
     * Request codes for startActivityForResult, dispatched in onActivityResult; they must stay
     * distinct from each other.
     */
    final private static int INSTALL_AGENT_APK = 10000;
    final private static int ACTIVATE_DA_SETTINGS = 10001;
    final private static int ACTIVATE_DA_ADMIN = 10002;

    /**
     * Dialog ids accepted by showPromptDialog; any other id shows nothing.
     */
    final private static int REQUEST_DA_RIGHT = 7;
    final private static int REQUEST_UPGRADE_AGENT = 6;

    final static private String TAG = "SamsungAgentActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.info(TAG, "requestcode=" + requestCode);
        switch (requestCode) {
            case INSTALL_AGENT_APK:
                handleInstallResult();
                break;
            case ACTIVATE_DA_SETTINGS:
                handleSettingsResult();
                break;
            case ACTIVATE_DA_ADMIN:
                handleAdminResult();
                break;
            default: {
                LogUtil.debug(TAG, "wrong request code, requestCode=" + requestCode);
            }
        }
        // Unknown codes are only logged, and super is called for every code after its handler.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtil.debug(TAG, "onConfigurationChanged----------->");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug(TAG, "onCreate---->begin");

        manager = SamsungAgentManager.getInstance();
        // Captured before any step runs, so handleInstallResult can tell whether the user enabled
        // unknown sources in the meantime.
        unknownSourcesWereEnabled = isUnknownSourcesEnabled();

        //check if agent version is ok and DA right is available.
        if(requiresSetup()) {
            // otherwise ask the user to grant the DA right
            showPromptDialog(REQUEST_DA_RIGHT);
        } else {
            proceedWithActivation();
        }
        LogUtil.debug(TAG, "onCreate---->end");
    }


}
