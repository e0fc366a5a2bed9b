package knox.passcode2;

import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

/**
 * Used to manage the passcode policy for the container.
 */
public class PasscodeSettings extends BaseConfig {
    /**
     * -1 marks an int field as unset. PasscodePolicy.apply maps it to 0, or to 1 for
     * passwordHistoryLength. Loaded values are stored as given, with no range checks.
     */
    private int maxCharOccurrences = -1;
    private int maxCharSequenceLength = -1;
    private int maxFailedAttempts = -1;
    private int maxNumericSequenceLength = -1;
    private int minComplexChars = -1;
    private int minCharChangeLength = -1;
    /**
     * Stored in days. apply() converts it to milliseconds.
     */
    private int passwordExpirationDays = -1;
    private int passwordHistoryLength = -1;
    /**
     * Stored in seconds. apply() multiplies it by 1000.
     */
    private int lockDelaySeconds = -1;
    /**
     * Compared against DevicePolicyManager quality constants in apply().
     */
    private int passwordQuality = -1;
    private int minPasswordLength = -1;
    /**
     * Null means unset. apply() treats a null passwordVisible as visible and a null
     * fingerprintEnabled as enabled.
     */
    private Boolean passwordVisible;
    private Boolean fingerprintEnabled;
    /**
     * Null means no list was loaded or the stored JSON failed to parse, and apply() then clears
     * the device list.
     */
    private List<String> forbiddenStrings;

    @SuppressWarnings("unused")
    private int lockTimeout;
    @SuppressWarnings("unused")
    private int maxSequentialRepeats;

    /**
     * Gets the enabled flag for fingerprint.
     */
    public Boolean getFingerprintEnabled() {
        // Returns null when loadPolicies found no value for the key.
        return fingerprintEnabled;
    }

    /**
     * Gets the list of forbidden strings.
     */
    public List<String> getForbiddenStrings() {
        // Returns the stored reference, so changes made by the caller alter this config.
        return forbiddenStrings;
    }

    /**
     * Gets the maximum character occurrences.
     */
    public int getMaxCharOccurrences() {
        return maxCharOccurrences;
    }

    /**
     * Gets the maximum character sequence length.
     */
    public int getMaxCharSequenceLength() {
        return maxCharSequenceLength;
    }

    /**
     * Gets the number of failed attempts allowed.
     */
    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }

    /**
     * Gets the maximum numeric sequence length.
     */
    public int getMaxNumericSequenceLength() {
        return maxNumericSequenceLength;
    }

    /**
     * Gets the maximum allowed sequential repeating characters.
     *
     * @return the maximum character repeats.
     */
    public int getMaxSequentialRepeats() {
        return maxSequentialRepeats;
    }

    /**
     * Gets the minimum characters required to be changed when resetting password.
     */
    public int getMinCharChangeLength() {
        return minCharChangeLength;
    }

    /**
     * Gets the minimum number of complex characters.
     */
    public int getMinComplexChars() {
        return minComplexChars;
    }

    /**
     * Gets the lock timeout.
     */
    public int getLockTimeout() {
        return lockTimeout;
    }

    /**
     * Gets the password expiration period in days.
     */
    public int getPasswordExpirationDays() {
        return passwordExpirationDays;
    }

    /**
     * Gets the password history length.
     */
    public int getPasswordHistoryLength() {
        return passwordHistoryLength;
    }

    /**
     * Gets the lock delay.
     */
    public int getLockDelaySeconds() {
        return lockDelaySeconds;
    }

    /**
     * Gets the minimum password length.
     */
    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    /**
     * Gets the password quality.
     */
    public int getPasswordQuality() {
        return passwordQuality;
    }

    /**
     * Gets the password visibility status.
     */
    public Boolean getPasswordVisible() {
        return passwordVisible;
    }

    /**
     * Sets the fingerprint enabled flag.
     *
     * @param fingerprintEnabled the flag to be set.
     */
    public void setFingerprintEnabled(Boolean fingerprintEnabled) {
        this.fingerprintEnabled = fingerprintEnabled;
    }

    /**
     * Sets the password visibility setting.
     *
     * @param passwordVisible the visibility to password characters.
     */
    public void setPasswordVisible(Boolean passwordVisible) {
        this.passwordVisible = passwordVisible;
    }

    /**
     * Sets the list of forbidden string passcodes.
     *
     * @param forbiddenStrings the list of forbidden string passcodes.
     */
    public void setForbiddenStrings(List<String> forbiddenStrings) {
        // Keeps the caller's list itself, without copying it.
        this.forbiddenStrings = forbiddenStrings;
    }

    /**
     * Sets the number of times a character can be repeated in a password.
     *
     * @param maxCharOccurrences the maximum number of times a character can be repeated in a password.
     */
    public void setMaxCharOccurrences(int maxCharOccurrences) {
        this.maxCharOccurrences = maxCharOccurrences;
    }

    /**
     * Sets the maximum passcode character sequence.
     *
     * @param maxCharSequenceLength the maximum character sequence length.
     */
    public void setMaxCharSequenceLength(int maxCharSequenceLength) {
        this.maxCharSequenceLength = maxCharSequenceLength;
    }

    /**
     * Sets the maximum passcode attempts.
     *
     * @param maxFailedAttempts the number of failed attempts allowed.
     */
    public void setMaxFailedAttempts(int maxFailedAttempts) {
        this.maxFailedAttempts = maxFailedAttempts;
    }

    /**
     * Sets the maximum sequence of passcode numbers.
     *
     * @param maxNumericSequenceLength the maximum numeric sequence length.
     */
    public void setMaxNumericSequenceLength(int maxNumericSequenceLength) {
        this.maxNumericSequenceLength = maxNumericSequenceLength;
    }

    /**
     * Sets the number of times a character can be sequentially repeated.
     *
     * @param maxSequentialRepeats the maximum number of sequential repeats of a character.
     */
    public void setMaxSequentialRepeats(int maxSequentialRepeats) {
        this.maxSequentialRepeats = maxSequentialRepeats;
    }

    /**
     * Sets the minimum character change length for password.
     *
     * @param minCharChangeLength the minimum number of characters to change.
     */
    public void setMinCharChangeLength(int minCharChangeLength) {
        this.minCharChangeLength = minCharChangeLength;
    }

    /**
     * Sets the minimum number of complex characters (1-9, A-Z, etc ) for password.
     *
     * @param minComplexChars the minimum number of complex characters.
     */
    public void setMinComplexChars(int minComplexChars) {
        this.minComplexChars = minComplexChars;
    }

    /**
     * Sets the lock timeout.
     *
     * @param lockTimeout the lock timeout.
     */
    public void setLockTimeout(int lockTimeout) {
        this.lockTimeout = lockTimeout;
    }

    /**
     * Sets number of days until password expires.
     *
     * @param passwordExpirationDays number of days until expiration.
     */
    public void setPasswordExpirationDays(int passwordExpirationDays) {
        this.passwordExpirationDays = passwordExpirationDays;
    }

    /**
     * Sets the number of unique passcodes.
     *
     * @param passwordHistoryLength the number of unique passcodes
     */
    public void setPasswordHistoryLength(int passwordHistoryLength) {
        this.passwordHistoryLength = passwordHistoryLength;
    }

    /**
     * Sets the number of seconds before locking the container.
     *
     * @param lockDelaySeconds the number of seconds before locking the container.
     */
    public void setLockDelaySeconds(int lockDelaySeconds) {
        this.lockDelaySeconds = lockDelaySeconds;
    }

    /**
     * Sets the minimum length of the passcode.
     *
     * @param minPasswordLength the minimum length of the passcode
     */
    public void setMinPasswordLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    /**
     * Sets the required passcode quality.
     *
     * @param passwordQuality required quality of the passcode
     */
    public void setPasswordQuality(int passwordQuality) {
        this.passwordQuality = passwordQuality;
    }

    @Override
    public boolean isApplied() {
        // The stored flag is inverted: allowed means the provider's passcode-policy-changed flag
        // is false.
        return !KnoxProviderUtils.isPasscodePolicyChanged();
    }

    @Override
    public void setApplied(boolean isAllowed) {
        // Passing true clears the changed flag, as apply() does after a run without a
        // SecurityException.
        KnoxProviderUtils.setPasscodePolicyChanged(!isAllowed);
    }
}
