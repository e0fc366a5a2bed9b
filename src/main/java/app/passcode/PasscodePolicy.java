/*
 * Declares the passcode and device-lock operations a backend must provide, so callers can work
 * with either backend that PasscodePolicyFactory returns. Most methods return a boolean success or
 * support flag; the getters return the value currently in force.
 */
package app.passcode;

import java.util.List;
import java.util.Map;

public interface PasscodePolicy {
    /**
     * Opens the system screen for choosing a new password.
     */
    boolean launchSetPasswordActivity();
    boolean clearPassword();
    boolean applyPolicyNames(List<String> list);
    Map<Integer, String> getPolicyNames();

    /**
     * Read-back counterparts of the matching setters, for the same policy values.
     */
    int getPasswordQuality();
    int getMaxFailedAttempts();
    boolean setMaxFailedAttempts(int maxAttempts);
    boolean setMaxTimeToLock(long maxInactivityTime);
    boolean setPasswordExpirationTimeout(long expirationTime);
    boolean setPasswordHistoryLength(int historyLength);
    int getPinHistoryLength();

    long getPasswordExpirationTimeout();
    boolean lockDevice();
    boolean setMinLength(int minLength);
    boolean setPasswordQuality(int passwordQuality);
    boolean setMinLetterCount(int minLetterCount);
    boolean setMinNonLetterCount(int minNonLetterCount);
    boolean setMinNumericCount(int minNumericCount);
    boolean setMinSymbolCount(int minSymbolCount);
    boolean setMinLowerCaseCount(int minLowerCaseCount);
    boolean setMinUpperCaseCount(int minUpperCaseCount);
    boolean isPasswordSufficient();

    boolean setRequireEncryption(boolean require);
    boolean isEncryptionEnabled();
    boolean setCameraDisabled(boolean disable);
    boolean setPasswordPattern(String pattern);
    boolean setComplexRule(int ruleType, boolean enable);
    /**
     * Needs a token already registered through setResetToken.
     */
    boolean resetPasswordWithToken(String password, byte[] token, int flags);
    boolean setStorageEncryption(boolean enable);
    /**
     * True when the current password meets the policy and has not expired, in
     * DevicePasscodePolicy's version.
     */
    boolean checkCompliance();

    boolean setResetToken(byte[] token);
    boolean isResetTokenActive();

    /**
     * Each takes a requested setting value and reports whether this backend can enforce it.
     */
    boolean isPasswordAgeSupported(int passwordAge);
    boolean isPinHistorySupported(int pinHistory);
    boolean isRequireAlphanumericSupported(int requireAlphanumeric);
    boolean isMinComplexSupported(int minComplexChars);
    boolean isPinAgeSupported(int passwordAge);
    boolean isMaxFailedAttemptsSupported(int failedAttempts);
    boolean isMaxInactivitySupported(int inactivity);
    boolean isPasscodeSupported();


}
