/*
 * Gates access behind an app lock that a PIN, a biometric match or a registered NFC tag can
 * satisfy, chosen by the bits of configBit. A caller registers an AuthObserver through
 * authenticate, showAuthPrompt or authenticateWithResult. If any enabled method succeeded
 * recently, the observers are told at once. Otherwise a setup dialog is shown, or the PIN dialog,
 * the biometric prompt and NFC foreground dispatch are started. A PIN match or a registered tag
 * calls notifyAuthenticated, which calls onAuthenticated on every pending observer and clears the
 * list; cancel buttons call onCancelled and clear it instead. The observer list, the single dialog
 * and the three last-success timestamps are static, so every caller shares them, and a new prompt
 * dismisses any dialog still showing and replaces it.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.biometric.BiometricPrompt;

import app.biometric.BiometricManager;
import app.biometric.BiometricManagerHolder;
import app.log.LogUtil;
import app.nfc.NfcTagStore;
import app.policy6.AuthCallback;

import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.utilities.ui.IdentityEditText;
import com.telravio.mdm.samsung.R;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages app lock authentication requests using PIN, biometric and NFC
 * configurations.
 */
public final class AppLockUtil {

    private static final String TAG = "AppLockUtil";

    /**
     * Bit flags that combine in configBit, for example 3 means PIN or biometric and 7 means any of
     * the three methods.
     */
    private static final int APP_LOCK_USE_PIN = 1;
    private static final int APP_LOCK_USE_BIOMETRIC = 2;
    private static final int APP_LOCK_USE_NFC = 4;

    /**
     * An empty marker interface.
     */
    public interface EmptyObserver {

    }

    /**
     * The one PIN dialog shared by both prompt methods, the PIN button handler and PinTextWatcher.
     * Each prompt replaces it, and notifyAuthenticated cancels it and sets it to null.
     */
    private static AlertDialog dialog;

    /**
     * Authentication observer which implements on authenticated and cancelled
     * operations based on on authentication result.
     */
    public interface AuthObserver {

        /**
         * Called once user is authenticated.
         */
        void onAuthenticated();

        /**
         * Called once user cancelled authentication.
         */
        void onCancelled();
    }

    /**
     * Observers waiting for the current lock to resolve. Each is called once, on success or on
     * cancel, and then the list is cleared. onPromptCancelled instead removes the last entry
     * without calling it.
     */
    private static ArrayList<AuthObserver> observers = new ArrayList<>();
    private static EmptyObserver emptyObserver = new AppLockUtil.EmptyObserver() {
    };

    static ArrayList<AuthObserver> getObservers() {
        return observers;
    }

    static AlertDialog getDialog() {
        return dialog;
    }

    static void setPinAuthTime(long pinAuthTime) {
        AppLockUtil.pinAuthTime = pinAuthTime;
    }

    /**
     * Registers the PinOptionActivity callback, so that finishing PIN setup releases the observers
     * still waiting.
     */
    static void openPinOption() {
        registerPinOptionListener();
    }

    /**
     * The dialog must already have been shown, because AlertDialog creates its buttons only at
     * show time and configurePinDialog reads the positive button.
     */
    static void setupPinDialog(Activity activity, final IdentityEditText pwdInput, final TextView warningText) {
        configurePinDialog(activity, pwdInput, warningText);
    }

    /**
     * Resets the PIN failure counter first, then calls every pending observer in the order they
     * were added, clears the list and cancels and drops the shared dialog. It does not stamp any
     * timestamp, so callers set the one for their method before calling it.
     */
    public static void notifyAuthenticated() {
        AppLockUtils.resetUnlockFailureAttempts();
        if (observers != null) {
            LogUtil.debug(TAG, "Notify observer it is authenticated");
            for (AuthObserver observer : observers) {
                observer.onAuthenticated();
            }
            observers.clear();
            if (dialog != null) {
                dialog.cancel();
                dialog = null;
            }
        }
    }

    /**
     * A timeout of zero or less forces the prompt. Otherwise it returns false as soon as any
     * method enabled in configBit succeeded within the window, checking PIN, then biometric, then
     * NFC. Example: configBit 3, a PIN success long ago and a biometric success 500 earlier with a
     * timeout of 1000 gives false.
     */
    public static boolean isAuthRequired(int configBit, long timeoutSeconds) {
        if (timeoutSeconds <= 0) {
            LogUtil.debug(TAG, "Force authentication");
            return true;
        }
        // One reading of the clock is used for all three checks, so they compare against the same
        // instant.
        long ts = System.currentTimeMillis();
        boolean isPinRequired = (configBit & APP_LOCK_USE_PIN) == APP_LOCK_USE_PIN;
        if (isPinRequired) {
            if (isRecentlyAuthenticated(ts, pinAuthTime, timeoutSeconds)) {
                return false;
            }

        }
        boolean isBioRequired = (configBit & APP_LOCK_USE_BIOMETRIC) == APP_LOCK_USE_BIOMETRIC;
        if (isBioRequired) {
            if (isRecentlyAuthenticated(ts, biometricAuthTime, timeoutSeconds)) {
                return false;
            }
        }
        boolean isNffRequired = (configBit & APP_LOCK_USE_NFC) == APP_LOCK_USE_NFC;
        if (isNffRequired) {
            if (isRecentlyAuthenticated(ts, nfcAuthTime, timeoutSeconds)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Handles the intent that foreground dispatch delivers. Only ACTION_TAG_DISCOVERED is acted
     * on. A tag whose converted id is not registered is ignored, and the prompt stays open.
     */
    public static void onNfcTagDiscovered(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (StringUtils.equals(action, NfcAdapter.ACTION_TAG_DISCOVERED)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            byte[] idBytes = tag.getId();
            String hexId=NfcTagStore.toTagId(idBytes);
            if(NfcTagStore.isRegisteredTag(hexId)) {
                LogUtil.debug(TAG, "A registered NFC tag has been discovered and authenticated");
                // The NFC timestamp is stamped before the observers are notified, so a later
                // isAuthRequired with the NFC bit can skip the prompt within the timeout.
                nfcAuthTime = System.currentTimeMillis();
                notifyAuthenticated();
            }
        }
    }

    /**
     * Does nothing unless the NFC lock is enabled and the device has an NFC adapter. It is called
     * on cancel and on a PIN match so that tags stop being routed to the activity.
     */
    public static void disableNfcDispatch(Activity activity) {
        if(NfcTagStore.isNfcLockEnabled()){
            if(observers != null){
                NfcAdapter ad = NfcAdapter.getDefaultAdapter(activity);
                if (ad != null) {
                    ad.disableForegroundDispatch(activity);
                    LogUtil.debug(TAG, "NFC tag discovery has been disabled");
                }
            }
        }
    }

    /**
     * Routes tag discoveries to the given activity while it is in the foreground. It starts only
     * when the NFC lock is enabled, an adapter exists and at least one tag is registered.
     */
    public static void enableNfcDispatch(Activity activity) {
        if(NfcTagStore.isNfcLockEnabled()){
            if(observers!=null){
                NfcAdapter ad = NfcAdapter.getDefaultAdapter(activity);
                if (ad != null && NfcTagStore.hasRegisteredTag()) {
                    LogUtil.debug(TAG, "Start listening the NFC discovery");
                    PendingIntent pendingIntent=null;
                    // Android 12 (API 31, the first level above R) requires every PendingIntent to
                    // state its mutability, so FLAG_MUTABLE is passed there, letting the system add
                    // the tag extra.
                    if(Build.VERSION.SDK_INT >Build.VERSION_CODES.R) {
                        // Relaunching the same activity class with SINGLE_TOP makes an existing
                        // top instance receive the tag intent instead of starting a new copy.
                        pendingIntent = PendingIntent.getActivity(
                                activity, 0, new Intent(activity, activity.getClass()).addFlags(
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
                    }else{
                        pendingIntent = PendingIntent.getActivity(
                                activity, 0, new Intent(activity, activity.getClass()).addFlags(
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                    }
                    // setup an intent filter for all tag discovered
                    IntentFilter ndef= new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                    // Only the tag-discovered action is filtered, and the null tech list means no
                    // technology restriction.
                    IntentFilter[] intentFilters= new IntentFilter[]{ndef,};
                    // null for TechList means that we're interested in all tag technologies
                    ad.enableForegroundDispatch(activity, pendingIntent, intentFilters, null);
                }
            }
        }
    }

    /**
     * Returns true when it has shown a setup dialog, telling the caller to stop building the
     * prompt. Biometric required without PIN and no biometric enrolled offers the security
     * settings, for example configBit 2. PIN required with no app-lock PIN set offers PIN setup,
     * for example configBit 3, whatever the biometric state. Otherwise, as with configBit 7 and a
     * PIN already set, it returns false.
     */
    private static boolean showSetupDialogIfNeeded(final Activity activity, int configBit,
                                                   final BiometricManager bfbManager) {
        boolean isPinSetup = AppLockUtils.hasAppLockPin();
        boolean isBiometricRequired = (configBit & APP_LOCK_USE_BIOMETRIC) == APP_LOCK_USE_BIOMETRIC;
        boolean isPinRequired = (configBit & APP_LOCK_USE_PIN) == APP_LOCK_USE_PIN;

        //Show biometric enrollement dialog if pin is not required, then only give that option
        if (isBiometricRequired && !isPinRequired && bfbManager.isNoneEnrolledError(activity)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.generic_biometric_setup_message);
            builder.setCancelable(false)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining setup counts as a cancel for every pending observer.
                            dialog.cancel();
                            if (getObservers() != null) {
                                for (AuthObserver observer : getObservers()) {
                                    observer.onCancelled();
                                }
                                getObservers().clear();
                            }
                            LogUtil.debug(TAG, "user cancelled the app lock set");
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting leaves the observers pending. Nothing in this handler
                            // notifies them after the settings screen opens.
                            dialog.cancel();
                            if(activity instanceof MainDrawerActivity) {
                                ((MainDrawerActivity)activity).selectMenu(1L);
                            }

                            bfbManager.openSecuritySettings(activity);
                        }
                    });
            AlertDialog popup = builder.create();
            popup.show();
            return true;
        } else if (isPinRequired && !isPinSetup) {
            //Show app lock dialog, if there is no pin setup for app lock
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.generic_pin_setup_message);
            builder.setCancelable(false)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if (getObservers() != null) {
                                for (AuthObserver observer : getObservers()) {
                                    observer.onCancelled();
                                }
                                getObservers().clear();
                            }
                            LogUtil.debug(TAG, "user cancelled the app lock set");
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            Intent intent = new Intent(activity, PinOptionActivity.class);
                            // The completion callback is registered before the activity starts, so
                            // finishing PIN setup authenticates the observers that are still
                            // waiting.
                            openPinOption();
                            activity.startActivity(intent);
                        }
                    });
            AlertDialog popup = builder.create();
            popup.show();
            return true;
        }
        return false;
    }

    /**
     * Recent means the elapsed value is strictly between 0 and timeoutSeconds, compared directly.
     * Example: ts 5000, authTime 4200 and timeout 1000 give 800, which is true. authTime 3000
     * gives 2000, which is false. An authTime equal to or later than ts is never recent.
     */
    private static boolean isRecentlyAuthenticated(long ts, long authTime, long timeoutSeconds) {
        //Logic to chek if app lock should be requested based on app lock re-auth timeout.
        long diffTime = ts - authTime;
        if (diffTime > 0 && diffTime < timeoutSeconds) {
            LogUtil.info(TAG, "Auth not required, user has been authenticated in last %l " +
                    "milli seconds" + timeoutSeconds);
            return true;
        }
        return false;
    }

    /**
     * Enables all three methods with timeout 0, so the prompt is always shown unless setup is
     * needed first.
     */
    public static void authenticate(final Activity activity, AuthObserver observer) {
        showAuthPrompt(
                activity, observer, APP_LOCK_USE_BIOMETRIC | APP_LOCK_USE_PIN | APP_LOCK_USE_NFC, 0,
                false);
    }

    @SuppressLint("StringFormatMatches")
    public static void showAuthPrompt(
            final Activity activity, AuthObserver observer, int configBit, long timeoutSeconds,
            boolean isEntSSO) {
        // The observer is added before any check, so even the immediate-success path below reaches
        // it through notifyAuthenticated.
        observers.add(observer);

        //Check if authentication required based on the args
        if (!isAuthRequired(configBit, timeoutSeconds)) {
            notifyAuthenticated();
            return;
        }

        final BiometricManager bfbManager = BiometricManagerHolder.getInstance();
        //Show a dialog for app lock setup, if not setup already. Allow the user to setup any of configuration
        if (showSetupDialogIfNeeded(activity, configBit, bfbManager)) {
            return;
        }

        final boolean isBiometricRequired = (configBit & APP_LOCK_USE_BIOMETRIC) == APP_LOCK_USE_BIOMETRIC;
        // The prompt is created even when biometric turns out to be unusable, because the delayed
        // runnable and bioButton capture it.
        final BiometricPrompt prompt =
                bfbManager.createPrompt(activity, false, isEntSSO, isBiometricRequired);
        View view = activity.getLayoutInflater()
                .inflate(R.layout.app_lockpin_confirm, null);

        //Setup PIN config components
        final IdentityEditText pwdInput = view.findViewById(R.id.applock_confirm_pwd);
        pwdInput.addTextChangedListener(new PinTextWatcher());
        final TextView warningText = view.findViewById(R.id.warning_text);

        //Setup biometric configuration components
        final TextView bioButton = (TextView)view.findViewById(R.id.app_lock_use_biometric);
        // Any dialog still showing is dismissed before being replaced. Its observers stay in the
        // list and are resolved together with this one.
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The positive button gets a null listener here. configurePinDialog later sets a listener
        // on the button itself, which keeps the dialog open after a wrong PIN.
        builder.setTitle(activity.getString(R.string.app_lock_confirm_password_tile)).setView(view)
                .setCancelable(false)
                .setPositiveButton(activity.getString(android.R.string.ok), null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Stop listening the NFC discovery after cancelling the app lock
                        disableNfcDispatch(activity);

                        //Notify observers if any
                        if (getObservers() != null) {
                            for(AuthObserver observer: getObservers()){
                                observer.onCancelled();
                            }
                            getObservers().clear();
                        }
                    }
                });
        dialog = builder.create();

        //Based on config setup components
        final BiometricPrompt.PromptInfo promptInfo;
        boolean isPinRequired = (configBit & APP_LOCK_USE_PIN) == APP_LOCK_USE_PIN;
        if (isPinRequired) {
            promptInfo =
                    bfbManager.createPromptInfo(activity, activity.getString(R.string.app_lock_use_app_pin));
            //If it is pin only type, show the dialog directly. In case of both biometric and pin  system authenticated
            //dialog is shown through biometric prompt. Show pin dialog only if there is any biometric error
            if(!isBiometricRequired ||  bfbManager.hasBiometricError(activity)) {
                dialog.show();
                setupPinDialog(activity, pwdInput, warningText);
            }
        } else {
            //Can setup biometric to single choice
            promptInfo = bfbManager
                    .createPromptInfo(activity, activity.getString(R.string.app_lock_biometric_cancel));
        }

        // When biometric is usable, the prompt is launched after 200 ms. The dialog is shown once
        // so that its buttons exist and can be wired, then hidden behind the prompt;
        // showPendingDialog can bring it back. bioButton lets the user relaunch the prompt.
        if (isBiometricRequired && bfbManager.isBiometricReady(activity)) {
            //If biometric is to be added call biometric prompt.
            bioButton.setVisibility(View.VISIBLE);

            // Show the prompt after a short delay, then hide the PIN dialog behind it.
            final BiometricPrompt.PromptInfo biometricInfo = promptInfo;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prompt.authenticate(biometricInfo);
                    dialog.show();
                    setupPinDialog(activity, pwdInput, warningText);
                    dialog.hide();
                }
            }, 200);
            bioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prompt.authenticate(biometricInfo);
                    if (dialog != null) {
                        dialog.hide();
                    }
                }
            });
        } else {
            // Without biometric, focusing the PIN field forces the soft keyboard to stay visible
            // while the dialog is up.
            if (dialog != null) {
                //Set edit text on focus change to change input mode to shown the button
                pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow()
                                    .setSoftInputMode(WindowManager.LayoutParams
                                            .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
            }
        }
        //Register for NFC event when NFC authentication is choose
        boolean isNfcRequired = (configBit & APP_LOCK_USE_NFC) == APP_LOCK_USE_NFC;
        // The NFC bit only starts dispatch. Success arrives later through onNfcTagDiscovered.
        if (isNfcRequired) {
            enableNfcDispatch(activity);
        }
    }

    /**
     * Follows the same steps as showAuthPrompt, but hands callback to the biometric prompt and
     * calls it before the observers when no prompt is needed. PIN and NFC success go through
     * notifyAuthenticated, which reaches only the observers.
     */
    @SuppressLint("StringFormatMatches")
    public static void authenticateWithResult(
            final Activity activity, AuthObserver observer, int configBit, long timeoutSeconds,
            boolean isEntSSO, AuthCallback callback) {
        observers.add(observer);

        //Check if authentication required based on the args
        if (!isAuthRequired(configBit, timeoutSeconds)) {
            // A null callback is allowed and simply skipped.
            if(callback != null) {
                callback.onAuthenticationSuccess();
            }
            notifyAuthenticated();
            return;
        }

        final BiometricManager bfbManager = BiometricManagerHolder.getInstance();
        //Show a dialog for app lock setup, if not setup already. Allow the user to setup any of configuration
        if (showSetupDialogIfNeeded(activity, configBit, bfbManager)) {
            return;
        }

        final boolean isBiometricRequired = (configBit & APP_LOCK_USE_BIOMETRIC) == APP_LOCK_USE_BIOMETRIC;
        // The callback goes into the prompt, so biometric results are reported through it as well
        // as by whatever the prompt does with the observers.
        final BiometricPrompt prompt =
                bfbManager.createPromptWithCallback(activity, false, isEntSSO, isBiometricRequired, callback);
        View view = activity.getLayoutInflater()
                .inflate(R.layout.app_lockpin_confirm, null);

        //Setup PIN config components
        final IdentityEditText pwdInput = view.findViewById(R.id.applock_confirm_pwd);
        pwdInput.addTextChangedListener(new PinTextWatcher());
        final TextView warningText = view.findViewById(R.id.warning_text);

        //Setup biometric configuration components
        final TextView bioButton = (TextView)view.findViewById(R.id.app_lock_use_biometric);
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.app_lock_confirm_password_tile)).setView(view)
                .setCancelable(false)
                .setPositiveButton(activity.getString(android.R.string.ok), null)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Stop listening the NFC discovery after cancelling the app lock
                        disableNfcDispatch(activity);

                        //Notify observers if any
                        if (getObservers() != null) {
                            for(AuthObserver observer: getObservers()){
                                observer.onCancelled();
                            }
                            getObservers().clear();
                        }
                    }
                });
        dialog = builder.create();

        //Based on config setup components
        final BiometricPrompt.PromptInfo promptInfo;
        boolean isPinRequired = (configBit & APP_LOCK_USE_PIN) == APP_LOCK_USE_PIN;
        if (isPinRequired) {
            promptInfo =
                    bfbManager.createPromptInfo(activity, activity.getString(R.string.app_lock_use_app_pin));
            //If it is pin only type, show the dialog directly. In case of both biometric and pin  system authenticated dialog is shown through biometric prompt. Show pin dialog
            //only if there is any biometric error
            if(!isBiometricRequired || bfbManager.hasBiometricError(activity)) {
                dialog.show();
                setupPinDialog(activity, pwdInput, warningText);
            }
        } else {
            //Can setup biometric to single choice
            promptInfo = bfbManager
                    .createPromptInfo(activity, activity.getString(R.string.app_lock_biometric_cancel));
        }

        // Copied into a final local so the runnable and click listener below can capture it.
        final BiometricPrompt.PromptInfo biometricInfo = promptInfo;
        if (isBiometricRequired && bfbManager.isBiometricReady(activity)) {
            //If biometric is to be added call biometric prompt.
            bioButton.setVisibility(View.VISIBLE);

            // Show the prompt after a short delay, then hide the PIN dialog behind it.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prompt.authenticate(biometricInfo);
                    dialog.show();
                    setupPinDialog(activity, pwdInput, warningText);
                    dialog.hide();
                }
            }, 200);
            bioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prompt.authenticate(biometricInfo);
                    if (dialog != null) {
                        dialog.hide();
                    }
                }
            });
        } else {
            if (dialog != null) {
                //Set edit text on focus change to change input mode to shown the button
                pwdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow()
                                    .setSoftInputMode(WindowManager.LayoutParams
                                            .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
            }
        }
        //Register for NFC event when NFC authentication is choose
        boolean isNfcRequired = (configBit & APP_LOCK_USE_NFC) == APP_LOCK_USE_NFC;
        if (isNfcRequired) {
            enableNfcDispatch(activity);
        }
    }

    /**
     * Drops the most recently added observer without calling it. At least one observer must be
     * registered, since an empty list makes remove(-1) throw IndexOutOfBoundsException.
     */
    public static void onPromptCancelled() {
        LogUtil.debug(TAG, "Removed observer as the prompt is cancelled");
        observers.remove(observers.size() - 1);
    }

    public static void setBiometricAuthTime(long authTime) {
        biometricAuthTime = authTime;
    }

    public static void setNfcAuthTime(long authTime) {
        nfcAuthTime = authTime;
    }

    /**
     * Writes the same field as setPinAuthTime, for callers outside the package.
     */
    public static void setPinAuthTimestamp(long authTime) {
        pinAuthTime = authTime;
    }

    /**
     * On completion, the PIN timestamp is stamped and every pending observer is authenticated and
     * cleared. Unlike notifyAuthenticated, this does not reset the failure counter or cancel the
     * shared dialog.
     */
    private static void registerPinOptionListener() {
        PinOptionActivity.setCallback(new PinOptionActivity.PinCallback() {

            @Override
            public void onComplete() {
                if (getObservers() != null) {
                    setPinAuthTime(System.currentTimeMillis());
                    for (AuthObserver observer : getObservers()) {
                        observer.onAuthenticated();
                    }
                    getObservers().clear();
                }
            }

        });
    }

    /**
     * Reshows a dialog that was hidden behind the biometric prompt. After a success it does
     * nothing, because notifyAuthenticated nulls the dialog.
     */
    public static void showPendingDialog() {
        if(dialog != null){
            dialog.show();
        }
    }

    @SuppressLint("StringFormatMatches")
    private static void configurePinDialog(
            final Activity activity, final IdentityEditText pwdInput, final TextView warningText) {
        // Overriding the button's own click listener replaces AlertDialog's default handling,
        // which would dismiss the dialog on every press, so a wrong PIN leaves the dialog open.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The starting state matches PinTextWatcher: disabled while the field is empty.
        button.setEnabled(pwdInput.length() == 0 ? false : true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String inputString = pwdInput.getText().toString();
                Resources resources = activity.getResources();
                if (StringUtils.isEmpty(inputString)) {
                    pwdInput.setError(resources.getString(R.string.app_pin_empty_error));
                } else {
                    // A match stops NFC dispatch and stamps the PIN time before notifying, so
                    // isAuthRequired sees the new time.
                    if (AppLockUtils.isPinMatching(inputString)) {
                        disableNfcDispatch(activity);
                        pinAuthTime = System.currentTimeMillis();
                        notifyAuthenticated();
                    } else {
                        // The failure is counted before the limit is checked, so the attempt that
                        // reaches the limit dismisses the dialog and applies the admin lock
                        // instead of showing an error.
                        AppLockUtils.incrementUnlockFailureAttempts();
                        if (AppLockUtils.isUnlockAttemptsExceeded()) {
                            getDialog().dismiss();
                            //Max allowed pin attempts exceeded
                            AppLockUtils.applyAdminAppLock(2);
                        } else {
                            // The warning appears only when two or fewer attempts remain. Example:
                            // 2 left shows the count, 3 left hides it.
                            if (AppLockUtils.getRemainingUnlockAttempts() <= 2) {
                                warningText.setText(resources.getString(R.string.app_unlock_attempts,
                                        AppLockUtils.getRemainingUnlockAttempts()));
                                warningText.setVisibility(View.VISIBLE);
                            } else {
                                warningText.setVisibility(View.GONE);

                            }
                            pwdInput.setError(resources.getString(R.string.app_wrong_pin_error));
                        }
                    }
                }
            }
        });
        // The same warning rule runs when the dialog is first wired, so a reopened dialog already
        // shows a low remaining count.
        if (AppLockUtils.getRemainingUnlockAttempts() <= 2) {
            warningText.setText(activity.getString(R.string.app_unlock_attempts,
                    AppLockUtils.getRemainingUnlockAttempts()));
            warningText.setVisibility(View.VISIBLE);
        } else {
            warningText.setVisibility(View.GONE);

        }
    }

    /**
     * Wall-clock milliseconds of the last success for each method, 0 until one happens.
     * isAuthRequired compares them through isRecentlyAuthenticated.
     */
    private static long pinAuthTime;
    private static long biometricAuthTime;
    private static long nfcAuthTime;

    /**
     * Watches the PIN field and enables the dialog's submit button only when
     * the field is not empty.
     */
    private static class PinTextWatcher implements TextWatcher {
        PinTextWatcher() {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (getDialog() != null) {
                Button button = getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
                // Enabled and clickable are toggled together, so an empty field can never submit.
                if (editable.length() == 0) {
                    button.setEnabled(false);
                    button.setClickable(false);
                } else {
                    button.setEnabled(true);
                    button.setClickable(true);
                }
            }
        }
    }
}
