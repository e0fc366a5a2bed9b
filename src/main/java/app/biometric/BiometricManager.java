/*
 * Abstracts strong-biometric status checks and prompt creation behind one interface, so callers
 * obtain the implementation through BiometricManagerHolder instead of constructing it.
 */
package app.biometric;

import android.app.Activity;
import android.content.Context;

import androidx.biometric.BiometricPrompt;

import app.policy6.AuthCallback;

public interface BiometricManager {
    BiometricPrompt.PromptInfo createPromptInfo(Context c, String negativeButtonText);
    void openSecuritySettings(Activity activity);
    boolean isNoneEnrolledError(Context c);
    /**
     * The flags choose where success and error are routed. This variant also reports success and
     * errors to the given AuthCallback.
     */
    BiometricPrompt createPromptWithCallback(Activity activity, boolean isAppLock, boolean isMainDrawer,
                                             boolean showPendingDialog, AuthCallback callback);
    BiometricPrompt createPrompt(Activity activity, boolean isAppLock, boolean isMainDrawer, boolean showPendingDialog);
    boolean isBiometricReady(Context c);
    boolean hasBiometricError(Context c);
}
