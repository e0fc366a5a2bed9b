/*
 * Drives the main screen's one-time-code panel: it wires the panel's views, decides whether the
 * panel is shown, shows either the current code with a per-second countdown or a loading/refresh
 * prompt, and sends the code for verification on request. init must run first, because every view
 * field is looked up there and every later method touches those views. onResume then registers the
 * result receiver and the preference listener and refreshes the panel, and onDestroy removes both
 * and stops the countdown. Outcomes arrive as local broadcasts: a submit result becomes a toast,
 * and an account-loaded result refreshes the panel and runs any submit that was queued while no
 * account existed.
 */
package app.device;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.security.AfwUtils;

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import app.kiosk.DeviceKioskManager;

import app.log.LogUtil;

import app.mfa.MfaNotificationUtil;

import org.apache.commons.lang3.StringUtils;

import app.otp.OtpAccount;
import app.otp.OtpAccountManager;
import app.otp.OtpManager;
import app.otp.OtpUtil;

import policy.AbstractPolicyController;

import policy2.PolicyManagerHolder;

import app.prefs.PrefUtils;

/**
 * A Utility object to consulate the main activity, which deals with the authenticator view.
 */

public class AuthenticatorViewManager {
    private IdentityApplication app;
    /**
     * Source of the current account used by every display and submit path; taken from the
     * application in the constructor.
     */
    private OtpAccountManager accountStore;
    
    private View layout;
    private View toggleLayout;
    private ImageView toggleArrow;
    private View collapsedView;
    private TextView statusText;
    private TextView timeText;
    private View statusLayout;
    private View submitButton;
    /**
     * Cached copy of the submit-button preference. It defaults to false and is re-read each time
     * the instance isMobileAuthEnabled runs, so setSubmitVisible keeps the button hidden until
     * that check has run at least once.
     */
    private boolean submitButtonShown;
    private ImageView moreInfoButton;
    private ImageView keyImage;
    
    /**
     * Self-reposting countdown task. It is non-null exactly while a countdown is scheduled, so
     * startTicker and stopTicker use it as the running flag.
     */
    private Runnable ticker;
    /**
     * Created without a looper argument, so it posts to the looper of the thread that constructs
     * this object; the ticker's view updates run there.
     */
    private Handler handler = new Handler();
    
    private LocalBroadcaster broadcastManager;
    
    private OtpManager otpManager = OtpManager.getInstance();
    
    /**
     * Set by submitOtpCode when no account exists yet. The account-loaded branch of resultReceiver
     * reads it and then clears it.
     */
    private boolean submitPending;
    
    private BroadcastReceiver statusReceiver;
    
    /**
     * Handles the two actions registered in registerStatusReceiver. Each broadcast may carry a
     * flag that suppresses the toast; when the flag is absent, the toast is shown.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                LogUtil.info(TAG, "Receive action: " + action);
                
                boolean showToast = intent.getBooleanExtra("opt_code_submit_result_show_toast", true);
                // the broadcast means otp code is submitted
                if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_CODE_IS_SUBMITTED")) {
                    // Get success information
                    boolean success = intent
                            .getBooleanExtra(
                                    "otp_code_submit_result_success",
                                    false);

                    if (success) {
                        showToastResource(R.string.otp_submit_success, showToast);
                    } else {
                        String message = intent
                                .getStringExtra("otp_code_submit_result_message");
                        
                        // A blank or absent message falls back to a generic failure string, so the
                        // toast text is never empty.
                        if (StringUtils.isBlank(message)) {
                            message = app.getString(R.string.otp_code_submit_failed);
                        }
                        
                        LogUtil.debug(TAG, "submitted errormessage: " + message);
                        
                        showToast(message, showToast);
                    }
                } else if (StringUtils.equals(action, "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED")) {
                    // Defaults to true, so a load broadcast without a result extra is handled as a
                    // successful load.
                    boolean success =
                            intent.getBooleanExtra(
                                    "otp_code_submit_result_success",
                                    true);

                    if (success) {
                        // The panel is refreshed first so it shows the freshly loaded code; the
                        // submit queued earlier runs after that, with the now-available account.
                        refreshStatusView();
                        if (submitPending) {
                            LogUtil.info(TAG, "submit otp after account loaded");
                            submitOtpCode();
                        }
                    } else {
                        String message = intent
                                .getStringExtra("otp_code_submit_result_message");
                        if (StringUtils.isBlank(message)) {
                            message = app.getString(R.string.otp_init_error);
                        }

                        LogUtil.debug(TAG, "laoded errormessage: " + message);
                        
                        showToast(message, showToast);
                    }
                    
                    // Cleared whether the load succeeded or failed, so a queued submit is
                    // attempted at most once per load broadcast. A failed load drops the queued
                    // submit.
                    submitPending = false;
                } else {
                    LogUtil.warn(TAG, "unknown action: " + action);
                }
                
            }
        }
    };
    private MainDrawerActivity activity;
    
    /**
     * Held in a field so the same instance that onResume registers can be unregistered in
     * onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = 
            (pre, key) -> { onPreferenceChanged(pre, key); };
    
    /**
     * Needs only the application; the views and the activity stay null until init runs.
     */
    public AuthenticatorViewManager() {
        app = IdentityApplication.getInstance();
        accountStore = app.getAppComponent();
        broadcastManager = LocalBroadcaster.getInstance(app);
    }
    
    /**
     * init the members
     */
    public void init(MainDrawerActivity main) {
        // Kept for dialogs, toasts, resources and the enable check, all of which run after init.
        this.activity = main;
        
        layout = main.findViewById(R.id.authenticator_layout);
        toggleLayout = main.findViewById(R.id.authenticator_toggle_layout);
        toggleArrow = (ImageView) main.findViewById(R.id.toggle_arrow_image);
        collapsedView = main.findViewById(R.id.authenticator_text_view);
        submitButton = main.findViewById(R.id.btnSubmitAuthOtp);
        statusText = (TextView) main.findViewById(R.id.authenticator_text);
        statusLayout = main.findViewById(R.id.authenticatior_status_layout);
        timeText = (TextView) main.findViewById(R.id.authenticator_time_text);
        moreInfoButton = (ImageView) main.findViewById(R.id.more_info_button);
        keyImage = (ImageView) main.findViewById(R.id.key_image);
        
        // set up event handlers
        toggleLayout.setOnClickListener((view) -> {  onToggleClicked(view); });

        statusText.setOnClickListener((view) -> { onStatusClicked(view); });

        submitButton.setOnClickListener((view) -> { onSubmitClicked(view); });
        
        moreInfoButton.setOnClickListener((view) -> { showInfoDialog(view); });
                
        // Runs the enable check once. Besides hiding or showing the layout, this sets
        // submitButtonShown and the submit button's initial visibility.
        updateVisibility();
    }

    /**
     * show mobile authenticator dialog
     */
    private void showInfoDialog(View view) {
        // The dialog is informational only; its single negative button just dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.authenticator_dialog_title);
        builder.setMessage(R.string.authenticator_dialog_message);
        builder.setNegativeButton(R.string.dismiss, (dialog, which) -> { dismissDialog(dialog, which);});
        builder.show();
    }

    /**
     * dismiss the dialog
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * submit the OTP code
     */
    private void onSubmitClicked(View view) {
        submitOtp();
    }

    /**
     * submit the code when the code text is clicked
     */
    private void onStatusClicked(View view) {
        // Tapping the displayed code sends it in the same way as the submit button.
        submitOtp();
    }

    /**
     * refresh the OTP code
     */
    private void onRefreshClicked(View view) {
        // Reachable only through the click listener that refreshStatusView puts on the status
        // prompt. The reload outcome comes back as the account-loaded broadcast handled in
        // resultReceiver.
        otpManager.loadAccounts();
    }

    /**
     *  update the visibility of the layout
     */
    private void updateVisibility() {
        // Disabling the panel also stops the countdown, so no per-second updates run while it is
        // hidden. Enabling only shows the layout; the countdown is restarted by refreshStatusView.
        if (!isMobileAuthEnabled()) {
            stopTicker();
            layout.setVisibility(View.GONE);
        } else {
            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * on destroy of the activity 
     */
    public void onDestroy() {
        broadcastManager.unregisterReceiver(resultReceiver);
        if (statusReceiver != null) {
            broadcastManager.unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
        
        // Stopping the ticker removes the pending self-repost, so no countdown update runs after
        // the activity is gone.
        stopTicker();
        
        PrefUtils.unregisterListener(preferenceListener);
    }
    
    public void onResume() {
        updateVisibility();
        
        // Registered on every resume, replacing any earlier registration, and unregistered in onDestroy.
        registerStatusReceiver();
        
        PrefUtils.registerListener(preferenceListener);
        
        refreshStatusView();
    }
    
    /**
     * register the receiver
     */
    private void registerStatusReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED");
        filter.addAction("com.telravio.directcontrol.action.ACTION_APP_OTP_CODE_IS_SUBMITTED");
        // Unregistering before registering keeps a single registration of resultReceiver, even
        // though onResume runs this on every resume.
        broadcastManager.unregisterReceiver(resultReceiver);
        broadcastManager.registerReceiver(resultReceiver, filter);        
    }

    /**
     * submit the OTP code
     */
    private void submitOtp() {
        // Sends the current account as it is. Unlike submitOtpCode, it does not regenerate the
        // code first or queue the request when no account is loaded.
        Toast.makeText(activity, R.string.otp_sending, Toast.LENGTH_LONG).show();
        otpManager.verifyCode(accountStore.getCurrentAccount(), true, null);
    }

    /**
     * start the ticker
     */
    private void startTicker() {
        // The null guard keeps at most one ticker chain. The first run is posted immediately, and
        // each run reposts itself 1000 ms later until stopTicker removes it.
        if (ticker == null) {
            ticker = new Runnable() {
                @Override
                public void run() {
                    updateCountdown();

                    handler.postDelayed(this, 1000);
                }
            };
            handler.post(ticker);
        }
    }

    /**
     * stop the ticker
     */
    private void stopTicker() {
        // Nulling the field lets a later startTicker build a fresh chain.
        if (ticker != null) {
            handler.removeCallbacks(ticker);
            ticker = null;
        }            
    }

    /**
     * refresh the status view
     */
    private void refreshStatusView() {
        // Everything is skipped while the panel is disabled. The check itself also re-reads the
        // submit-button preference and applies it.
        if (isMobileAuthEnabled()) {
            ProgressBar loading = (ProgressBar) layout.findViewById(R.id.authenticator_loading);
            TextView status = (TextView) layout.findViewById(R.id.authenticator_status);
            OtpAccount current = accountStore.getCurrentAccount();
            
            // A loaded account with an empty code gets one regeneration attempt before the code
            // below decides which state to show.
            if (current != null && StringUtils.isBlank(current.getOtpCode())) {
                // regenerate the code when it is empty
                OtpUtil.refreshCode(current);
            }
            
            // With no usable code, the panel shows a prompt: a spinner while the manager is still
            // loading, otherwise a refresh hint whose tap reloads the accounts. With a code, it
            // shows the code, the time and the submit button, and starts the countdown.
            if (current == null || StringUtils.isBlank(current.getOtpCode())) {
                if (otpManager.isBusy()) {
                    // Accounts are still loading
                    status.setText(R.string.otp_init);
                    loading.setVisibility(View.VISIBLE);
                } else {
                    // An account is not loaded. So prompt the user to refresh
                    status.setText(R.string.otp_refresh_to_get_code);
                    loading.setVisibility(View.GONE);
                }
                status.setVisibility(View.VISIBLE);
                status.setOnClickListener((view) -> { onRefreshClicked(view); });
                statusText.setVisibility(View.GONE);
                timeText.setVisibility(View.GONE);
                statusLayout.setVisibility(View.GONE);
                setSubmitVisible(false);
            } else {
                // An account is already loaded.
                statusLayout.setVisibility(View.VISIBLE);
                setSubmitVisible(true);
                statusText.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                status.setVisibility(View.GONE);
                startTicker();
            }
            
            // If the collapsed view is showing when the MFA authorization has expired,
            // updateToggle takes its branch for a visible collapsed view, which expands the panel.
            if (collapsedView != null && collapsedView.getVisibility() == View.VISIBLE) {
                if (MfaNotificationUtil.isMfaAuthExpired()) {
                    // popup the auth view
                    updateToggle();
                }
            }
        }
    }

    /**
     * update the countdown time
     */
    private void updateCountdown() {
        // Runs once per second from the ticker. Regenerating the code each time lets a new code
        // appear as soon as the period rolls over.
        OtpAccount account = accountStore.getCurrentAccount();
        
        if (account != null) {         
            OtpUtil.refreshCode(account);
            
            int remaining = OtpUtil.remainingSeconds(account);
            
            timeText.setText(activity.getString(R.string.authenticator_status_text,
                    String.valueOf(remaining)));
            
            // Example: with 6 seconds left both texts keep the default color; at 5 seconds or
            // fewer they switch to the warning color.
            int color = (remaining > 5) ? R.color.otp_code_default_color : R.color.otp_code_warning_color;
            
            setStatusColor(color);
            
            statusText.setText(account.getOtpCode());
        } else {
            // With no account, the ticker stops itself; refreshStatusView starts it again once a
            // code exists.
            stopTicker();
        }
    }

    /**
     * animate the arrow image
     * 
     * @param collapse whether the view is collapsed
     */
    private void animateArrow(boolean collapse) {
        // Passing true hides the collapsed view and animates the arrow's rotation to 0 degrees;
        // passing false shows it and animates to 180 degrees. Each animation starts from the
        // arrow's current rotation.
        collapsedView.setVisibility(collapse ? View.GONE : View.VISIBLE);
        ObjectAnimator animation = new ObjectAnimator();
        
        animation = ObjectAnimator.ofFloat(toggleArrow, "rotation", (collapse ? 0f : 180f));
        animation.start();
    }

    /**
     * check if mobile authenticator is enabled
     */
    private boolean isMobileAuthEnabled() {
        // The panel counts as enabled only when AfwUtils.shouldApplyAfwPolicy is false, the kiosk
        // launcher is off, and either enable preference is true. Example: the user-enable
        // preference is true but the kiosk launcher is on, so the result is false.
        boolean isManaged = AfwUtils.shouldApplyAfwPolicy(activity);
        boolean kioskEnabled = false;
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy(
                "com.telravio.mobile.kiosk");

        // A missing kiosk policy, or one of another type, counts as kiosk disabled.
        if ((controller != null) && (controller instanceof DeviceKioskManager)) {
            kioskEnabled = ((DeviceKioskManager) controller).isMdmLauncherEnabled();
        }
        
        // hide submit button or not
        submitButtonShown = PrefUtils.getBoolean("PREF_MOBILE_AUTHENTICATOR_SUBMIT_BUTTON_SHOW", true);
        
        // The button is offered only when an account exists, still subject to the preference gate
        // in setSubmitVisible.
        setSubmitVisible(accountStore.getCurrentAccount() != null);
        
        return !kioskEnabled
                && !isManaged
                && (PrefUtils.getBoolean(
                        "PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", false) || PrefUtils
                        .getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED",
                                false));
    }

    /**
     * update status color
     * 
     * @param id ID of the color resource
     */
    private void setStatusColor(int id) {
        timeText.setTextColor(ContextCompat.getColor(activity, id));
        statusText.setTextColor(ContextCompat.getColor(activity, id));
    }

    /**
     * show/hide the submit button 
     * 
     * @param showed whether the button should be shown
     */
    private void setSubmitVisible(boolean showed)
    {
        // The preference takes priority: when it is false, the button stays hidden even with a
        // loaded account.
        if (submitButtonShown) {
            submitButton.setVisibility(showed ? View.VISIBLE : View.GONE);
        } else {
            submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * show toast message
     * 
     * @param id ID of message string resource
     * @param toShow show or not
     */
    private void showToastResource(int id, boolean toShow) {
        showToast(activity.getString(id), toShow);
    }

    /**
     * show toast message
     * 
     * @param message the message to show
     * @param toShow show or not
     */
    private void showToast(String message, boolean toShow) {
        // Callers pass the broadcast's toast flag, so a suppressed result is only logged.
        if (toShow) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * update image for toggle view
     */
    private void updateToggle() {
        // Here "collapsed" means the collapsed view is visible. A tap in that state expands the
        // panel at once, while collapsing has to pass the MFA check.
        boolean collapsed = collapsedView.getVisibility() == View.VISIBLE;

        if (collapsed) {
            toggleLayout.setBackgroundColor(activity.getResources().getColor(
                    R.color.white));
            keyImage.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.ic_mobile_authenticator));
            animateArrow(true);                   
        } else {
            toggleLayout.setBackgroundColor(activity.getResources().getColor(
                    R.color.color_light_background));
            keyImage.setImageDrawable(activity.getResources().getDrawable(
                    R.drawable.i_mobile_authenticator_colored));

            // collapse runs only through the callback given to requireMfa, so the panel stays
            // expanded until that callback is invoked.
            MfaNotificationUtil.requireMfa(activity, () -> { collapse(); });            
        }
    }
    
    /**
     * whether mobile authenticator is enabled for given Activity
     * 
     * @param activity the activity to check for
     * @return true if mobile authenticator is enabled, otherwise return false
     */
    static public boolean isMobileAuthEnabled(Activity activity) {
        // Applies the same rule as the instance check, but it does not read the submit-button
        // preference or touch any views, so any activity can call it.
        boolean isManaged = AfwUtils.shouldApplyAfwPolicy(activity);
        boolean kioskEnabled;
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy(
                "com.telravio.mobile.kiosk");
        DeviceKioskManager manager = controller instanceof DeviceKioskManager ? (DeviceKioskManager) controller
                : null;
        kioskEnabled = (manager != null) && manager.isMdmLauncherEnabled();
        return !kioskEnabled
                && !isManaged
                && (PrefUtils.getBoolean(
                        "PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER", false) || PrefUtils
                        .getBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED",
                                false));
    }
    
    /**
     * collapse the toggle
     */
    private void collapse() {
        animateArrow(false);
    }

    /**
     * toggle handler
     */
    private void onToggleClicked(View listener) {
        updateToggle();
    }

    /**
     * handle preferences changed
     */
    private void onPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {
        // A change to this enable key also needs a status refresh, because the panel may become
        // visible with an account already loaded.
        if (key.equals("PREF_MOBILE_AUTHENTICATOR_ENABLED")) {
            updateVisibility();
            refreshStatusView();
        }
        
        if (key.equals("PREF_MOBILE_AUTHENTICATOR_SUBMIT_BUTTON_SHOW")) {
            // updateVisibility re-runs the instance enable check, which re-reads this preference
            // and reapplies the button's visibility.
            updateVisibility();
        }
    }

    /**
     * Regenerates the code before sending it. If no account is loaded, it queues the submit
     * instead, and resultReceiver runs it after the next successful account-loaded broadcast. The
     * sending toast appears in both cases.
     */
    public void submitOtpCode() {
        Toast.makeText(activity, R.string.otp_sending, Toast.LENGTH_LONG).show();
        OtpAccount current = accountStore.getCurrentAccount();
        if (current != null) {
            OtpUtil.refreshCode(current);
            otpManager.verifyCode(current, true, null);
        } else {
            submitPending = true;
            LogUtil.info(TAG, "account not yet loaded. Will submit it after load finish.");
        }
    }

    private static final String TAG = "AuthenticatorViewManager";
}
