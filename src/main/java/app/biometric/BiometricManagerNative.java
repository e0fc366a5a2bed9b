/*
 * Implements biometric support with the AndroidX biometric library, restricted to strong
 * biometrics throughout. The status checks call canAuthenticate and compare its result with
 * specific status codes. The two prompt factories wrap an AuthenticationCallback that runs on the
 * main thread. It routes outcomes into AppLockUtil, the app lock screen or the main drawer,
 * depending on the boolean flags passed in. A successful authentication records the current time
 * with AppLockUtil before any unlock signal. The PromptInfo built by createPromptInfo is what
 * BiometricPrompt.authenticate takes.
 */
package app.biometric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.log.LogUtil;
import app.policy6.AuthCallback;
import app.util.AppLockUtil;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import java.util.concurrent.Executor;

public class BiometricManagerNative implements BiometricManager {
    /**
     * Read from the application singleton when the object is constructed, so the main executor
     * used by the prompt factories does not depend on the activity passed to them.
     */
    private Context appContext = IdentityApplication.getInstance().getApplicationContext();

    /**
     * Package-private, so code outside app.biometric gets the instance through
     * BiometricManagerHolder.
     */
    BiometricManagerNative() {}

    /**
     * The title comes from a string resource read through the given context. Confirmation is not
     * required, so a passive biometric succeeds without an extra tap. Because device credential is
     * not an allowed authenticator, the builder needs a non-empty negativeButtonText and rejects
     * an empty one.
     */
    @Override
    public BiometricPrompt.PromptInfo createPromptInfo(Context activity, String negativeButtonText) {
        LogUtil.debug("BiometricManagerNative", "Create biometric prompt info");
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity.getString(R.string.app_lock_biometric_header))
                .setConfirmationRequired(false)
                .setNegativeButtonText(negativeButtonText)
                .setAllowedAuthenticators(Authenticators.BIOMETRIC_STRONG).build();
    }

    @Override
    public void openSecuritySettings(Activity activity) {
        // A null activity makes this a no-op. Otherwise the system security settings screen is
        // started from that activity.
        if (activity != null) {
            LogUtil.debug("BiometricManagerNative", "launchFPRegistration: display system security settings");
            Intent goToPlatformSecuritySetting = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
            activity.startActivity(goToPlatformSecuritySetting);
        }
    }

    @Override
    public boolean isNoneEnrolledError(Context appContext) {
        LogUtil.debug("BiometricManagerNative", "Check if biometric error due to none enrolled");
        // The parameter shadows the appContext field, so the check uses the caller's context. The
        // result is true only for BIOMETRIC_ERROR_NONE_ENROLLED; missing or unavailable hardware
        // gives false.
        return androidx.biometric.BiometricManager.from(appContext).canAuthenticate(Authenticators.BIOMETRIC_STRONG)
                == androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED;
    }

    @Override
    public BiometricPrompt createPromptWithCallback(Activity activity, boolean isAppLock, boolean isMainDrawer,
                                                    boolean showPrompt, AuthCallback authCallback) {
        // Callbacks are delivered through the main executor, so the activity and AppLockUtil calls
        // inside them run on the UI thread.
        Executor executor = ContextCompat.getMainExecutor(appContext);
        // The activity must be a FragmentActivity, or this cast throws ClassCastException.
        return new BiometricPrompt((FragmentActivity) activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                LogUtil.debug("BiometricManagerNative", "Authentication error: " + errString);
                // The AuthCallback hears about every error, including user cancellation and the
                // negative button, before any flag-specific handling.
                authCallback.onAuthenticationFailure();
                // isMainDrawer takes precedence over showPrompt. When both are true only the
                // drawer path runs, and no pending dialog is shown.
                if (isMainDrawer) {
                    AppLockUtil.onPromptCancelled();
                    // Guarded with instanceof, so for any other activity the cancellation is still
                    // recorded but no drawer callback is made.
                    if (activity instanceof MainDrawerActivity) {
                        ((MainDrawerActivity) activity).onBiometricError(1L);
                    }
                } else if (showPrompt) {
                    AppLockUtil.showPendingDialog();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A rejected attempt, such as an unrecognized fingerprint, only logs. The prompt
                // stays open for a retry, so neither the AuthCallback nor AppLockUtil is told.
                super.onAuthenticationFailed();
                LogUtil.debug("BiometricManagerNative", "Authentication Failed");
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                LogUtil.debug("BiometricManagerNative", "Authentication Succeeded");
                authCallback.onAuthenticationSuccess();
                // Recorded on every success, whichever unlock path follows.
                AppLockUtil.setBiometricAuthTime(System.currentTimeMillis());
                // With isAppLock true, the activity must be an AppLockActivity for this cast.
                // Otherwise AppLockUtil is notified instead of the activity.
                if (isAppLock) {
                    ((AppLockActivity) activity).onUnlockSucceeded();
                } else {
                    AppLockUtil.notifyAuthenticated();
                }
            }
        });
    }

    @Override
    public BiometricPrompt createPrompt(Activity activity, boolean isAppLockActivity, boolean isMainDrawer, boolean showPendingDialog) {
       // Mirrors createPromptWithCallback without an AuthCallback. The differences are in the
       // error branch below.
       Executor executor = ContextCompat.getMainExecutor(appContext);
       return new BiometricPrompt((FragmentActivity) activity, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                LogUtil.debug("BiometricManagerNative", "Authentication error: " + errString);
                // Unlike the callback variant, AppLockUtil.onPromptCancelled is not called here.
                // The activity is cast without an instanceof check, so isMainDrawer requires a
                // MainDrawerActivity.
                if (isMainDrawer) {
                    ((MainDrawerActivity) activity).onBiometricError(1L);
                } else if (showPendingDialog) {
                    AppLockUtil.showPendingDialog();
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                LogUtil.debug("BiometricManagerNative", "Authentication Failed");
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                LogUtil.debug("BiometricManagerNative", "Authentication Succeeded");
                AppLockUtil.setBiometricAuthTime(System.currentTimeMillis());
                if (isAppLockActivity) {
                    ((AppLockActivity)activity).onUnlockSucceeded();
                } else {
                    AppLockUtil.notifyAuthenticated();
                }
            }
        });
    }

    @Override
    public boolean isBiometricReady(Context c) {
        LogUtil.debug("BiometricManagerNative", "Check if biometric success for authentication");
        // True only for BIOMETRIC_SUCCESS. For example, a device with a sensor but no enrolled
        // strong biometric returns BIOMETRIC_ERROR_NONE_ENROLLED, giving false.
        return androidx.biometric.BiometricManager.from(c).canAuthenticate(Authenticators.BIOMETRIC_STRONG)
                == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
    }

    @Override
    public boolean hasBiometricError(Context c) {
        // Each status is logged, then mapped to a flag: success gives false, and each listed error
        // or the unknown status gives true.
        switch (androidx.biometric.BiometricManager.from(c).canAuthenticate(Authenticators.BIOMETRIC_STRONG)) {
            case androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS:
                LogUtil.debug("BiometricManagerNative", "App can authenticate using biometrics.");
                return false;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                LogUtil.debug("BiometricManagerNative", "No biometric features available on this device.");
                return true;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                LogUtil.debug("BiometricManagerNative", "Biometric features are currently unavailable.");
                return true;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                LogUtil.debug("BiometricManagerNative", "Biometric error none enrolled");
                return true;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED:
                LogUtil.debug("BiometricManagerNative", "Biometric error security update required");
                return true;
            case androidx.biometric.BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED:
                LogUtil.debug("BiometricManagerNative", "Biometric error unsupported");
                return true;
            case androidx.biometric.BiometricManager.BIOMETRIC_STATUS_UNKNOWN:
                LogUtil.debug("BiometricManagerNative", "Biometric status unknown");
                return true;
        }

        // Any code not listed among the cases falls through the switch and yields false, the same
        // as success.
        return false;
    }
}
