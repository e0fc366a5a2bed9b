package app.policy6;

/**
 * Told how the user's MFA authentication (biometric prompt or PIN) ended. NotificationController
 * hands it through MfaNotificationUtil and AppLockUtil to the biometric prompt.
 */
public interface AuthCallback {
    void onAuthenticationSuccess();

    void onAuthenticationFailure();
}
