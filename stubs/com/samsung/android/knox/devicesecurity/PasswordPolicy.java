/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.devicesecurity.PasswordPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PasswordPolicy {
    /** Fingerprint and iris, as the biometric kinds a device offers. */
    private static final int BIOMETRIC_FINGERPRINT = 1, BIOMETRIC_IRIS = 4;

    private final List<String> forbiddenStrings = new ArrayList<>();
    private final Map<Integer, Boolean> biometrics = new HashMap<>();
    private int maxCharOccurrences, maxCharSequence, maxFailedForDisable, maxNumericSequence, minComplexChars,
            minCharChange, changeTimeout, expires, history, lockDelay;
    private String requiredPattern;
    private boolean excludeExternalStorageOnWipe, passwordVisible = true, patternVisible = true;
    private boolean changeEnforced, locked, multifactor;
    private int reboots;

    public boolean deleteAllRestrictions() {
        forbiddenStrings.clear();
        maxCharOccurrences = maxCharSequence = maxFailedForDisable = maxNumericSequence = minComplexChars = 0;
        minCharChange = changeTimeout = expires = history = lockDelay = 0;
        requiredPattern = null;
        return true;
    }
    public boolean enforcePwdChange() { changeEnforced = true; return true; }
    public boolean excludeExternalStorageForFailedPasswordsWipe(boolean exclude) { excludeExternalStorageOnWipe = exclude; return true; }
    public boolean isExternalStorageForFailedPasswordsWipeExcluded() { return excludeExternalStorageOnWipe; }
    public List<String> getForbiddenStrings(boolean allAdmins) { return new ArrayList<>(forbiddenStrings); }
    public boolean setForbiddenStrings(List<String> strings) { forbiddenStrings.clear(); if (strings != null) forbiddenStrings.addAll(strings); return true; }
    public int getMaximumCharacterOccurences() { return maxCharOccurrences; }
    public boolean setMaximumCharacterOccurrences(int n) { maxCharOccurrences = n; return true; }
    public int getMaximumCharacterSequenceLength() { return maxCharSequence; }
    public boolean setMaximumCharacterSequenceLength(int n) { maxCharSequence = n; return true; }
    public int getMaximumFailedPasswordsForDeviceDisable() { return maxFailedForDisable; }
    public boolean setMaximumFailedPasswordsForDeviceDisable(int n) { maxFailedForDisable = n; return true; }
    public int getMaximumNumericSequenceLength() { return maxNumericSequence; }
    public boolean setMaximumNumericSequenceLength(int n) { maxNumericSequence = n; return true; }
    public int getMinPasswordComplexChars(ComponentName admin) { return minComplexChars; }
    public void setMinPasswordComplexChars(ComponentName admin, int n) { minComplexChars = n; }
    public int getMinimumCharacterChangeLength() { return minCharChange; }
    public boolean setMinimumCharacterChangeLength(int n) { minCharChange = n; return true; }
    public int getPasswordChangeTimeout() { return changeTimeout; }
    public boolean setPasswordChangeTimeout(int n) { changeTimeout = n; return true; }
    public int getPasswordExpires(ComponentName admin) { return expires; }
    public void setPasswordExpires(ComponentName admin, int days) { expires = days; }
    public int getPasswordHistory(ComponentName admin) { return history; }
    public void setPasswordHistory(ComponentName admin, int n) { history = n; }
    public int getPasswordLockDelay() { return lockDelay; }
    public boolean setPasswordLockDelay(int n) { lockDelay = n; return true; }
    public String getRequiredPwdPatternRestrictions(boolean allAdmins) { return requiredPattern; }
    public boolean setRequiredPasswordPattern(String regex) { requiredPattern = regex; return true; }
    public Map<Integer, String> getSupportedBiometricAuthentications() {
        Map<Integer, String> kinds = new LinkedHashMap<>();
        kinds.put(BIOMETRIC_FINGERPRINT, "fingerprint");
        kinds.put(BIOMETRIC_IRIS, "iris");
        return kinds;
    }
    public boolean isBiometricAuthenticationEnabled(int kind) { return biometrics.getOrDefault(kind, true); }
    public boolean setBiometricAuthenticationEnabled(int kind, boolean enable) { biometrics.put(kind, enable); return true; }
    public boolean isMultifactorAuthenticationEnforced() { return multifactor; }
    public boolean enforceMultifactorAuthentication(boolean enable) { multifactor = enable; return true; }
    public boolean isPasswordVisibilityEnabled() { return passwordVisible; }
    public boolean setPasswordVisibilityEnabled(boolean enable) { passwordVisible = enable; return true; }
    public boolean setPasswordVisibilityEnabled(Boolean enable) { return setPasswordVisibilityEnabled(enable != null && enable); }
    public boolean isScreenLockPatternVisibilityEnabled() { return patternVisible; }
    public boolean setScreenLockPatternVisibilityEnabled(boolean enable) { patternVisible = enable; return true; }
    public void lock() { locked = true; }
    public void unlock() { locked = false; }
    /** This stand-in device records the reboot request. */
    public void reboot(String reason) { reboots++; }
}
