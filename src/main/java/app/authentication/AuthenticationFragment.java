/*
 * Shows the user's OTP accounts in a pull-to-refresh list and lets the user add, edit, delete,
 * copy and submit them. The list starts hidden in onCreateView and is shown only after
 * checkAuthentication, run on the next onResume, passes the MFA policy; if the lock prompt is
 * cancelled, the drawer opens or the check waits for the next resume. Account work goes through
 * the shared OtpManager, and the local broadcasts it produces are handled by a receiver that is
 * registered from onStart to onStop. The scanner, the account details screen and the MFA web view
 * report back through onActivityResult using request codes 5 to 8; codes 7 and 8 bring back an MFA
 * challenge id, which is used to save pendingAccount again.
 */
package app.authentication;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.prefs.PrefUtils;

import app.util.AppLockUtil;
import app.util.AppLockUtils;
import app.util.DialogUtils;
import app.util.ToastUtil;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.MfaWebViewActivity;
import com.telravio.directcontrol.activity.OtpAccountDetailsActivity;
import com.telravio.directcontrol.activity.ScanQRCodeActivity;
import com.telravio.directcontrol.activity.view.IdentityRecyclerView;
import com.telravio.directcontrol.activity.view.WarningProgressBar;
import com.telravio.mdm.samsung.R;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

import app.broadcast.LocalBroadcaster;

import app.policy3.RestrictionPolicyProvider;

import app.appmanager.Prefs;

import clipboard.ClipboardProvider;

import app.policy6.MdmSettings;

import app.biometric.BiometricManager;
import app.biometric.BiometricManagerHolder;

import app.mfa.MfaNotificationUtil;

import app.adapter.OtpAccountAdapter;

import app.log.LogUtil;

import app.device.AuthenticatorViewManager;

import app.otp.OtpAccount;
import app.otp.OtpException;
import app.otp.OtpManager;
import app.otp.OtpUtil;

/**
 * Implements OnRefreshListener so that a pull on the list calls onRefresh. The lifecycle order
 * matters: onCreateView finds the views, onActivityCreated builds the adapter, and only after that
 * do onStart and onResume use the adapter.
 */
public class AuthenticationFragment
        extends Fragment
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Indicates whether the Guide Screen is being shown.
     */
    public static boolean guideShown = false;
    private final static String TAG = "AuthenticationFragment";
    //The swipeRefreshLayout of the authentication Recycler View for updating the codes of TOTP accounts
    private SwipeRefreshLayout swipeRefreshLayout;
    //Whether or not the always show the Authentication Screen option or mobile authenticator submit flag status
    // switch has been toggled from the off to the on state and it the Authentication List needs to be reloaded.
    private boolean needsRefresh = false;

    // Whether the app lock check runs on the next resume.
    public enum LaunchState {
        onLaunch,
        onCancelAppPIN,
        none
    }

    /**
     * onCreateView sets this to onLaunch, so the first onResume runs checkAuthentication. onResume
     * then sets it back to none, so later resumes skip the check unless a cancelled prompt has set
     * onCancelAppPIN.
     */
    private LaunchState launchState = LaunchState.none;

    private IdentityRecyclerView recyclerView;
    private BottomSheetLayout bottomSheet;
    private WarningProgressBar progressBar;

    private OtpAccountAdapter adapter;

    /**
     * At most one progress dialog is tracked. showProgress closes the current one before opening
     * the next, and dismissProgress closes it and clears the field.
     */
    private ProgressDialog progressDialog;
    /**
     * This field is non-null exactly while the receiver is registered. Both the register and
     * unregister methods check it for null, so repeated calls never register or unregister twice.
     */
    private BroadcastReceiver otpReceiver;

    /**
     * Holds the failure message from a save that needed an MFA challenge. It is shown by
     * handleAuthResult if the web view step fails or is cancelled.
     */
    private String pendingMessage;

    /**
     * The account last passed to submitChallenge. handleAuthResult saves it again together with
     * the challenge id returned by the MFA web view.
     */
    private OtpAccount pendingAccount;

    private RelativeLayout guideScreen;

    /**
     * Registered in onResume and unregistered in onPause, so it filters the list only while the
     * fragment is resumed. When the stored app filter is null or empty, it falls back to the
     * default app filter from Prefs before handing the value to the adapter.
     */
    private BroadcastReceiver filterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_FILTER_APP".equalsIgnoreCase(intent.getAction())) {
                String appMame = PrefUtils.getString("PREF_APP_FILTER_KEY", null);
                if (TextUtils.isEmpty(appMame)) {
                    appMame = Prefs.getInstance().getDefaultAppFilter();
                }
                filterAccounts(appMame);
            }
        }
    };

    /**
     * Kept in a field so that the exact instance registered in onAttach can be unregistered in
     * onDetach.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            (sharedPreferences, key) -> {
                onPrefChanged(sharedPreferences, key);
            };


    private LocalBroadcaster localBroadcaster;
    private OtpManager otpManager;

    /**
     * Takes the shared broadcaster and OTP manager when the fragment is constructed, so both are
     * ready before any lifecycle callback. The broadcaster is bound to the application context,
     * not to the hosting activity.
     */
    public AuthenticationFragment() {
        localBroadcaster = LocalBroadcaster.getInstance(IdentityApplication.getInstance());
        otpManager = OtpManager.getInstance();
    }

    /**
     * Only the positive button does anything: it passes the account to restoreAccount, which
     * deletes the matching accounts. Cancel has a null listener, so it just closes the dialog.
     */
    private void confirmDeleteAccount(final OtpAccount account) {
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.otp_account_delete_title)
                .setMessage(R.string.otp_account_delete_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.yes,
                        (dialog, which) -> restoreAccount(account, dialog, which))
                .create().show();
    }

    /**
     * Because of the null check, calling this again does nothing. onActivityResult calls it before
     * each save so the receiver is listening when the save starts.
     */
    private void registerOtpReceiver() {
        LogUtil.debug(TAG, "registerOtpAccountUpdateReceiver-begin");
        if (otpReceiver == null) {
            LogUtil.debug(TAG, "start register");
            // Register receivers for local broadcast event
            IntentFilter filter = new IntentFilter();
            // The ten actions cover loading, adding, updating, deleting and OATH submit, each with
            // an in-progress and a finished broadcast. createOtpReceiver compares against the same
            // strings, so the two lists must change together.
            filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADING");
            filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED");
            filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDING");
            filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDED");
            filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATING");
            filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATED");
            filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETING");
            filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETED");
            filter.addAction("com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTED");
            filter.addAction("com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTING");
            otpReceiver = createOtpReceiver();
            localBroadcaster.registerReceiver(otpReceiver, filter);
        }
        LogUtil.debug(TAG, "registerOtpAccountUpdateReceiver-end");
    }

    /**
     * requestCode is 7 for an add and 8 for an update. It picks the success toast and is also
     * reused as the web view's request code, so onActivityResult sends the challenge outcome to
     * handleAuthResult. For example, ADDED with success false and challenge id "x1" starts
     * MfaWebViewActivity with code 7. The same failure without a challenge id shows the error
     * dialog instead.
     */
    private void handleSubmitResult(Intent intent, int requestCode) {
        dismissProgress();
        if (intent.getBooleanExtra("otp_code_submit_result_success", false)) {
            adapter.refresh();
            showToast((requestCode == 7)
                    ? R.string.otp_account_added : R.string.otp_account_updated);
        } else {
            String message = intent.getStringExtra("otp_code_submit_result_message");
            String challengeId = intent.getStringExtra("otp_code_submit_result_challenge_id");
            // With a single argument this is true only when challengeId is non-null, non-empty and
            // not just whitespace.
            if (StringUtils.isNoneBlank(challengeId)) {
                pendingMessage = message;
                // Authentication is required, start WebView Activity
                startActivityForResult(
                        new Intent(getActivity(), MfaWebViewActivity.class)
                                .putExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID", challengeId),
                        requestCode
                );
            } else {
                showErrorDialog(getString(R.string.otp_failed), message);
            }
        }
    }

    /**
     * pendingAccount is stored before the save so that a later MFA challenge can save the same
     * account again. challengeID is null on a first attempt and holds the web view's challenge id
     * on a retry.
     */
    private void submitChallenge(String challengeID, OtpAccount account) {
        this.pendingAccount = account;
        otpManager.saveAccount(challengeID, account);
    }

    /**
     * This will be called if we are failed to open the scanner or user want to enter it manually
     */
    private void showManualEntry() {
        // A null account opens the details screen with no account, which is the add-new case; its
        // result comes back under request code 6.
        openAccountDetails(null);
    }

    /**
     * The camera restriction policy is checked before the scanner starts. Request code 5 sends the
     * scanner's result to the matching branch of onActivityResult.
     */
    private void scanQrCode() {
        if (isCameraEnabled()) {
            // Open the scanner
            startActivityForResult(
                    new Intent(getActivity(), ScanQRCodeActivity.class),
                    5);
        } else {
            showErrorDialog(getString(R.string.otp_scan_camera_disabled_title),
                    getString(R.string.otp_scan_camera_disabled));
        }
    }

    /**
     * GridLayoutManager extends LinearLayoutManager, so one variable can hold either. Tablets get
     * a grid with 2 or 3 columns from getColumnCount, and other devices get a single column.
     * Stable ids are turned on before the adapter is attached, and each row action in the listener
     * is routed to a method of this fragment.
     */
    private void setupRecyclerView() {
        LinearLayoutManager manager =
                AppLockUtils.isTablet(getContext()) ?
                        new GridLayoutManager(getActivity(),
                                getColumnCount()) :
                        new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        boolean isMobileAuthEnabled =
                AuthenticatorViewManager.isMobileAuthEnabled(getActivity());
        adapter = new OtpAccountAdapter(getContext(), isMobileAuthEnabled);
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new OtpAccountAdapter.OtpActionListener() {
            @Override
            public void onSubmit(final OtpAccount account) {
                MfaNotificationUtil.requireMfa(getActivity(), () -> {
                    // Both paths run only after MfaNotificationUtil.requireMfa calls back.
                    // Endpoint type 0 shows a long "sending" toast and goes through verifyCode,
                    // and every other type goes through submitCode.
                    if (account.getEndpointType() == 0) {
                        Toast.makeText(getActivity(), R.string.otp_sending, Toast.LENGTH_LONG).show();
                        otpManager.verifyCode(account, true, null);
                    } else {
                        otpManager.submitCode(account);
                    }
                });
            }

            @Override
            public void onSettings(OtpAccount account) {
                openAccountDetails(account);
            }

            @Override
            public void onDelete(OtpAccount account) {
                confirmDeleteAccount(account);
            }

            @Override
            public void onInfo(OtpAccount account) {
                showAuthenticatorDialog(account);
            }

            @Override
            public void onCopy(OtpAccount account) {
                copyCode(account);
            }

        });
    }

    private void showAddAccountSheet() {
        //inflate the layout
        View sheetView = LayoutInflater.from(getActivity()).inflate(
                R.layout.authentication_add, bottomSheet, false);

        View scanQRButton = sheetView
                .findViewById(R.id.scanQRButton);
        scanQRButton.setOnClickListener(v -> onScanQrClicked(v));

        View enterAuthKeyBtn = sheetView
                .findViewById(R.id.enterAuthKey);
        enterAuthKeyBtn.setOnClickListener(v -> onEnterKeyClicked(v));

        bottomSheet.showWithSheetView(sheetView);
    }

    private void showErrorDialog(String title, String msg) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    private void showProgress(int messageRes) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The dialog is indeterminate and cannot be cancelled, so the user cannot close it. Only
        // dismissProgress or the next showProgress call removes it.
        progressDialog = ProgressDialog.show(getContext(), null, getString(messageRes),
                true, false);
    }

    private void showToast(int msgRes) {
        Toast.makeText(getContext(), msgRes, Toast.LENGTH_SHORT).show();
    }

    private void unregisterOtpReceiver() {
        LogUtil.debug(TAG, "unRegisterOtpAccountUpdateReceiver-begin");
        if (otpReceiver != null) {
            LogUtil.debug(TAG, "do unRegisterOtpAccountUpdateReceiver");
            localBroadcaster.unregisterReceiver(otpReceiver);
            // Clearing the field lets the next registerOtpReceiver, for example from onStart,
            // create and register a fresh receiver.
            otpReceiver = null;
        }
        LogUtil.debug(TAG, "unRegisterOtpAccountUpdateReceiver-end");
    }

    private int getColumnCount() {
        int orientation = getResources().getConfiguration().orientation;
        // Landscape gives 3 columns; portrait or any other orientation gives 2.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }

    /**
     * Checks whether the app lock must be passed before the account list is shown.
     */
    private void checkAuthentication(Activity act) {
        MfaNotificationUtil.MfaPolicy policy = MfaNotificationUtil.getMfaPolicy();
        switch (policy) {
            case NO_AUTH:
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                break;
            case FP_ONLY:
                BiometricManager biometricManager = BiometricManagerHolder.getInstance();
                boolean canAuth = biometricManager.isBiometricReady(act);
                boolean hasFP = biometricManager.isNoneEnrolledError(act);
                if (canAuth || hasFP) {
                    verifyAppLock(act, 2, true);
                } else {
                    ToastUtil.showLongToast(act, R.string.biometric_mfa_operation_not_supported);
                    break;
                }

                break;
            case FP_WITH_PIN_CODE:
                verifyAppLock(act, 3, false);
                break;
        }
    }

    /**
     * Compares the Base32 secret against each stored account's secret with equals and returns true
     * at the first match. An empty account list gives false.
     */
    private boolean isDuplicateAccount(String secret) {
        List<OtpAccount> accounts =
                IdentityApplication.getInstance().getAppComponent().getAccounts();
        for (OtpAccount account : accounts) {
            String secretStr = account.getBase32Secret();
            if (secretStr.equals(secret)) {
                return true;
            }
        }
        // Didn't find any duplicate accounts
        return false;
    }

    private void copyCode(final OtpAccount account) {
        // The account's toString is used as the clipboard label and its current OTP code as the
        // copied text.
        ClipboardProvider.getInstance()
                .copyText(account.toString(), account.getOtpCode());
        showToast(R.string.otp_account_copy_code);
    }

    private void importAccounts(ArrayList<String> duplicatedAccounts) {
        // Passes the given strings straight to OtpManager.deleteAccounts. Its only caller is
        // restoreAccount.
        otpManager.deleteAccounts(duplicatedAccounts);
    }

    private void dismissProgress() {
        // The null check means repeated calls are harmless. Clearing the field makes showProgress
        // and later calls see that no dialog is open.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Start activity to open specific account details for display or to add new one.
     */
    private void openAccountDetails(final OtpAccount account) {
        Intent intent =
                new Intent(getActivity(), OtpAccountDetailsActivity.class);
        // A null account means a new entry. Request code 6 makes onActivityResult save the
        // "account" extra that comes back.
        intent.putExtra("extra_account", account);
        startActivityForResult(intent, 6);
    }

    private BroadcastReceiver createOtpReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts can arrive while the fragment is detached, when getString and the
                // views cannot be used, so such broadcasts are dropped.
                if (intent == null || !isAdded()) {
                    // fragment is not added or not attached to activity at this moment
                    return;
                }

                String action = intent.getAction();

                if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADING")) {
                    // Start loading
                    recyclerView.startLoading();
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED")) {
                    // Stop loading
                    swipeRefreshLayout.setRefreshing(false);
                    recyclerView.stopLoading();

                    // The same success extra is read for load, add, update, delete and submit
                    // results. A missing extra counts as failure.
                    if (intent.getBooleanExtra("otp_code_submit_result_success", false)) {
                        // refresh
                        adapter.refresh();
                    } else {
                        // A blank message from the sender is replaced with a generic
                        // loading-failed text. The DELETED branch does the same with its own text.
                        String msg = intent.getStringExtra("otp_code_submit_result_message");
                        if (StringUtils.isBlank(msg)) {
                            msg = getString(R.string.otp_account_loading_failed);
                        }

                        // Show error dialog
                        showErrorDialog(getString(R.string.otp_failed), msg);
                    }
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDING")) {
                    // Show adding dialog
                    showProgress(R.string.otp_account_dialog_adding);
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDED")) {
                    // Handle submit result
                    handleSubmitResult(intent, 7);
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATED")) {
                    // Handle submit result
                    handleSubmitResult(intent, 8);
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATING")) {
                    // Show updating dialog
                    showProgress(R.string.otp_account_dialog_updating);
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETING")) {
                    // Show loading dialog
                    showProgress(R.string.otp_account_dialog_deleting);
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETED")) {
                    // Dismiss dialog
                    dismissProgress();

                    if (intent.getBooleanExtra("otp_code_submit_result_success", false)) {
                        // refresh
                        adapter.refresh();
                    } else {
                        String msg = intent.getStringExtra("otp_code_submit_result_message");
                        if (StringUtils.isBlank(msg)) {
                            msg = getString(R.string.otp_account_dialog_deleting_failed);
                        }

                        // Show error dialog
                        showErrorDialog(getString(R.string.otp_failed), msg);
                    }
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTING")) {
                    // Show submitting dialog
                    showProgress(R.string.otp_account_dialog_oath_otp_submitting);
                } else if (StringUtils.equals(action,
                        "com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTED")) {
                    // Dismiss dialog
                    dismissProgress();

                    // Unlike the other result branches, this one passes the message to the dialog
                    // as it is, without a fallback when it is blank.
                    if (intent.getBooleanExtra("otp_code_submit_result_success", false)) {
                        // Show success toast
                        showToast(R.string.otp_account_submitted_success);
                    } else {
                        // Show error dialog
                        showErrorDialog(getString(R.string.otp_failed),
                                intent.getStringExtra("otp_code_submit_result_message"));
                    }

                } else {
                    // Only the actions registered in registerOtpReceiver are expected here;
                    // anything else is logged and ignored.
                    LogUtil.warn(TAG, "unknown action: " + action);
                }
            }
        };
    }

    private boolean isCameraEnabled() {
        // The result is logged because it decides whether scanQrCode opens the scanner or shows
        // the camera-disabled dialog.
        boolean isEnabled = RestrictionPolicyProvider.getSettings().isCameraEnabled(false);
        LogUtil.info(TAG, "is camera enabled before scanning: " + isEnabled);
        return isEnabled;
    }

    //static method to enable other class to check the same logic
    public static boolean shouldShowTotpGuide() {
        // True only when all four conditions hold: the stored app version differs from the client
        // version, the client version is non-zero, the stored version's decimal text starts with
        // "2205", and the guide flag has not been set. For example, a stored 220510 with client
        // 230001 and no flag gives true. onCreateView sets the flag once the guide is shown, so
        // later calls return false.
        int appVersion =
                MdmSettings.getInstance(
                        IdentityApplication.getInstance())
                        .getAppVersion();
        Log.d(TAG, "isTotpGuideShown: " + appVersion);
        boolean isTotpGuideShown = PrefUtils.getBoolean("isTotpGuideShown", false);
        return appVersion != AppLockUtils.getClientVersion()
                && AppLockUtils.getClientVersion() != 0
                && String.valueOf(appVersion).startsWith("2205") && !isTotpGuideShown;
    }

    private void onPrefChanged(final SharedPreferences sharedPreferences,
            final String key) {
        // Either key only sets needsRefresh. The reload happens in the next onResume, not here.
        if (key.equals("prefs_authentication_always_show")) {
            needsRefresh = true;
        }
        if (key.equals("PREF_MOBILE_AUTHENTICATOR_SUBMIT_BUTTON_SHOW")) {
            needsRefresh = true;
        }
    }

    /**
     * Used by the duplicate-account dialog in onActivityResult. dismissAlertListener below does
     * the same for the authenticator dialog.
     */
    private static void dismissDialogListener(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Hide the guide screen when the 'Got it' button from within the guide screen is clicked.
     */
    private void hideGuide(final View v) {
        // guideShown is public and static, so clearing it here changes what any other reader of
        // the field sees.
        guideShown = false;
        guideScreen.setVisibility(View.GONE);
    }

    /**
     * Open bottom drawer menu when the add OTP FloatingActionButton is clicked.
     */
    private void showAddMenu(final View v) {
        showAddAccountSheet();
    }

    private static void dismissAlertListener(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Deletes the matching accounts once the deletion is confirmed.
     */
    private void restoreAccount(OtpAccount account, DialogInterface dialog, int which) {
        // Finds the accounts in the adapter's list that OtpUtil matches to the chosen one and
        // deletes them through importAccounts. A null or empty result does nothing, and the dialog
        // and which arguments are not read. The cast needs the returned list to be an ArrayList at
        // run time.
        List<String> duplicatedAccounts = OtpUtil
                .findDuplicateAccounts(adapter.loadAccounts(), account);
        if (duplicatedAccounts != null && duplicatedAccounts.size() > 0) {
            importAccounts((ArrayList<String>)duplicatedAccounts);
        }
    }

    /**
     * Respond to option menu action on click item
     * @param v - view
     */
    private void onScanQrClicked(final View v) {
        // Reached from the add sheet's scan button. scanQrCode then checks the camera policy.
        LogUtil.debug(TAG, "Scan QR Code");

        // Scan QR code
        scanQrCode();
    }

    /**
     * Respond to option menu action on click item
     * @param v - view
     */
    private void onEnterKeyClicked(final View v) {
        // Reached from the add sheet's manual-entry button.
        LogUtil.debug(TAG, "selectEnterAuthKey");

        // Show manual entry
        showManualEntry();
    }

    private void verifyAppLock(Activity act, final int requestCode, final boolean useFpRequiredSetting) {
        // onAuthenticated makes the list visible. onCancelled opens the drawer if the fragment is
        // resumed. Otherwise it sets launchState to onCancelAppPIN so the next onResume prompts
        // again. requestCode is 2 or 3 as chosen by checkAuthentication, and 0L is passed as is.
        AppLockUtil.showAuthPrompt(act, new AppLockUtil.AuthObserver() {
            @Override
            public void onAuthenticated() {
                swipeRefreshLayout.setVisibility(View.VISIBLE);
                LogUtil.debug(TAG, "User unlocked the applock");
            }

            @Override
            public void onCancelled() {
                LogUtil.debug(TAG, "User didn't unlock the applock");
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    LogUtil.debug(TAG, "User didn't unlock the applock the is activity is paused start");
                    launchState = LaunchState.onCancelAppPIN;
                } else {
                    openDrawer();
                }

            }
        }, requestCode, 0L, useFpRequiredSetting);
    }

    private void handleAuthResult(int resultCode, Intent data) {
        // Get challengeId
        String challengeId = null;
        // The challenge id is read only for RESULT_OK with non-null data; any other result leaves
        // it null.
        if (resultCode == Activity.RESULT_OK && data != null) {
            challengeId = data.getStringExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID");
        }

        // With a challenge id, pendingAccount is saved again with that id. Without one, the error
        // dialog shows pendingMessage saved by handleSubmitResult.
        if (StringUtils.isNoneBlank(challengeId)) {
            // Submit challenge
            submitChallenge(challengeId, pendingAccount);
        } else {
            LogUtil.warn(TAG, "Authentication failed or cancelled");
            // Failed, show error message
            showErrorDialog(getString(R.string.otp_failed), pendingMessage);
        }
    }

    private void filterAccounts(String appMame) {
        adapter.filterList(appMame);
    }

    private void openDrawer() {
        // Does nothing unless the host is a MainDrawerActivity.
        if (getActivity() instanceof MainDrawerActivity) {
            ((MainDrawerActivity)getActivity()).openDrawer();
        }
    }

    /**
     * Show Authenticator Alert Dialog
     * @param account OTP Account to be shown it's Authenticator Dialog
     */
    private void showAuthenticatorDialog(final OtpAccount account) {
        // Shows a fixed title and message with one button that just closes the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.authenticator_dialog_title)
                .setMessage(R.string.authenticator_dialog_message)
                .setPositiveButton(R.string.alert_ok,
                        (dialog, which) -> dismissAlertListener(dialog, which)).create().show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The adapter is built here because onCreateView has already found recyclerView, and
        // onStart, which runs next, calls the adapter's refresh timer.
        super.onActivityCreated(savedInstanceState);
        setupRecyclerView();

        // Check if it is busy or not
        if (otpManager.isBusy()) {
            // Start loading
            recyclerView.startLoading();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 5:
                // RESULT_OK assumes the scanner returned data with a "uri" extra.
                if (resultCode == Activity.RESULT_FIRST_USER) {
                    // Scanner asked for manual entry
                    showManualEntry();
                } else if (resultCode == Activity.RESULT_OK) {
                    String uriToken = data.getStringExtra("uri");
                    // Closes the add sheet if it is still open, so the result is not shown under
                    // it.
                    if (bottomSheet != null && bottomSheet.isSheetShowing()) {
                        bottomSheet.dismissSheet();
                    }

                    try {
                        registerOtpReceiver();
                        // parseUri can throw OtpException, which shows a generic parse error, or
                        // JSONException, which shows the exception's own message.
                        final OtpAccount account = OtpUtil.parseUri(Uri.parse(uriToken));
                        // A secret that is already stored is not saved again; a dismissible
                        // message is shown instead.
                        if (!isDuplicateAccount(account.getBase32Secret())) {
                            submitChallenge(null, account);
                        } else {
                            //show the duplication warning.
                            DialogUtils.showMessageDialog(getContext(), "",
                                    getString(R.string.offline_otp_already_exists),
                                    (dialog, which) -> dismissDialogListener(dialog, which), getString(R.string.dismiss));
                        }
                    } catch (OtpException e) {
                        // parse error, show error message
                        showErrorDialog(getString(R.string.otp_failed),
                                getString(R.string.otp_parse_error));
                        LogUtil.errorException(TAG, e);
                    } catch (JSONException e) {
                        // json error, show error message
                        showErrorDialog(getString(R.string.otp_failed), e.getMessage());
                        LogUtil.errorException(TAG, e);
                    }
                }
                break;

            case 6:
                // The details screen returns the account under the "account" extra, and it is
                // saved with no challenge id.
                if (resultCode == Activity.RESULT_OK) {
                    registerOtpReceiver();
                    submitChallenge(null,
                            (OtpAccount)data.getParcelableExtra("account"));
                }
                break;

            case 7:
            // Both codes come from handleSubmitResult, which reuses the add (7) or update (8) code
            // when it starts the MFA web view.
            case 8:
                // Handle authentication result
                handleAuthResult(resultCode, data);
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Paired with the unregister call in onDetach, so the listener is active for the whole
        // time the fragment is attached.
        PrefUtils.registerListener(prefsListener);
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only tablets rebuild the grid, picking up the new column count after rotation. Other
        // devices keep their linear layout.
        if (AppLockUtils.isTablet(getContext())) {
            GridLayoutManager manager =
                    new GridLayoutManager(getActivity(),
                            getColumnCount());
            recyclerView.setLayoutManager(manager);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // Finds the views and sets up the guide screen, hides the list until the app lock check
        // passes, and sets launchState so the first onResume runs that check.
        View view = inflater
                .inflate(R.layout.authentication_fragment, container, false);
        //Setup swipeRefreshLayout for updating the OTP codes.
        swipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        recyclerView = (IdentityRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        recyclerView.setLoadingView(view.findViewById(R.id.loading_view));
        View addAccountButton =
                (FloatingActionButton) view.findViewById(R.id.add_account_button);

        guideScreen = (RelativeLayout) view.findViewById(R.id.guide_screen);
        //show the guide screen if it is not shown
        if (shouldShowTotpGuide()) {
            guideScreen.setVisibility(View.VISIBLE);
            guideShown = true;
            // Pad the guide screen on tablets.
            if (AppLockUtils.isTablet(getActivity())) {
                DisplayMetrics dm = new DisplayMetrics();
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                display.getMetrics(dm);
                int w = dm.widthPixels;
                // Gives each side one fifteenth of the screen width using integer division; for
                // example, a width of 1600 px gives 106 px of padding on each side.
                guideScreen.setPadding(w * 1 / 15, 0, w * 1 / 15, 0);
            }
            // progress bar config
            progressBar =
                    (WarningProgressBar) view
                            .findViewById(R.id.progress_bar);
            // The progress bar is only looked up when the guide is shown, and it is set to a fixed
            // 45 out of 100.
            progressBar.setMax(100);
            progressBar.setProgress(45);
            FrameLayout gotItBtn =
                    (FrameLayout) view.findViewById(R.id.btn_got_it);
            gotItBtn.setOnClickListener(v -> hideGuide(v));
            // The flag is saved as soon as the guide appears, so the guide is shown once even if
            // the user never taps Got it.
            PrefUtils.setBoolean("isTotpGuideShown", true);
        } else {
            guideShown = false;
            guideScreen.setVisibility(View.GONE);
        }

        addAccountButton.setOnClickListener(v -> showAddMenu(v));
        bottomSheet =
                (BottomSheetLayout) view.findViewById(R.id.bottomsheet_layout);
        swipeRefreshLayout.setVisibility(View.GONE); // hidden until the app lock check passes
        // onResume sees onLaunch and runs checkAuthentication, which is the only path that makes
        // the hidden list visible.
        launchState = LaunchState.onLaunch;
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Setting none here means a fragment that is being destroyed will not run the lock check.
        launchState = LaunchState.none; // reset the state, when the fragment is no more useful.
    }

    @Override
    public void onDetach() {
        PrefUtils.unregisterListener(prefsListener);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so app-filter broadcasts are handled only
        // while the fragment is resumed.
        localBroadcaster.unregisterReceiver(filterReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload runs here rather than in the preference listener, so it happens once when the
        // user comes back, even if several preference changes set the flag.
        if (needsRefresh) {
            //need to reload the authentication list to handle always show the Authentication
            // Screen option or mobile authenticator submit flag status change.
            adapter.reload();
            needsRefresh = false;
        }
        // Register receivers
        IntentFilter intentPassHostChange = new IntentFilter();
        intentPassHostChange.addAction("ACTION_FILTER_APP");
        localBroadcaster.registerReceiver(filterReceiver, intentPassHostChange);

        // Both states run the check and reset to none. If the prompt is then cancelled while the
        // fragment is not resumed, verifyAppLock sets onCancelAppPIN again so the check repeats on
        // the next resume.
        switch (launchState) {
            case onLaunch:
            case onCancelAppPIN:
                checkAuthentication(getActivity());
                launchState = LaunchState.none;
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The refresh timer and the OTP receiver run only between onStart and onStop, which stops
        // and unregisters them in the same pairing.
        adapter.startRefreshTimer();
        registerOtpReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        adapter.stopRefreshTimer();
        unregisterOtpReceiver();
    }

    @Override
    public void onRefresh() {
        // The refresh spinner is turned off only in the receiver's LOADED branch.
        otpManager.fetchAccounts(false);
    }
}
