/*
 * Pushes the container passcode settings loaded by the base class into the Knox container's
 * password policies. Each setting is compared with the value the container reports, and only the
 * ones that differ are written. Settings use -1 for unset, which apply() maps to a neutral value
 * (mostly 0) before comparing. Results are tallied into a total count, a pass count and a per-key
 * map, then sent to PolicyReporter. A preference flag asking for a container password change is
 * set when the current password falls short or a rule got tighter.
 */
package knox.passcode2;

import app.knox.KnoxContainerController;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import app.knox5.KnoxApiLevel;
import app.knox5.SamsungAgent;
import app.prefs.PrefUtils;

import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import knox.provider.PolicyReporter;

/**
 * Class used for applying password policies to Knox.
 */
public final class PasscodePolicy extends PasscodePolicyBase<KnoxContainerController> {
    public PasscodePolicy(KnoxContainerController container) {
        super(container);
    }

    /**
     * Applies the fingerprint authentication policy.
     *
     * @param passwordPolicy the container password policy.
     * @param appliedPolicies a map of applied policies.
     *
     * @return whether the fingerprint authentication policy was successfully applied or not.
     */
    private boolean applyFingerprint(PasswordPolicy passwordPolicy,
                                     HashMap<String, Boolean> appliedPolicies) {
        // Starts true so that devices below API level 12, and devices without fingerprint support,
        // return success; apply() then counts the fingerprint step as passed.
        boolean isFingperPolicySet = true;
        if (!KnoxApiLevel.isApiLevelAtLeast12()) {
            return isFingperPolicySet;
        }

        boolean isSupportFinger;
        // On API level 13 and up, support is read from the policy and stored through
        // saveFingerprintSupport; at level 12 support is assumed without asking.
        if (KnoxApiLevel.isApiLevelAtLeast13()) {
            // biometric type 1 is fingerprint
            Map<Integer, String> unLockTypes = passwordPolicy.getSupportedBiometricAuthentications();
            isSupportFinger = unLockTypes != null && unLockTypes.containsKey(1);
            saveFingerprintSupport(isSupportFinger);
        } else {
            isSupportFinger = true;
        }

        LogUtil.debug(TAG, "Is support fingerprint: " + isSupportFinger);

        if (isSupportFinger) {
            Boolean cloudFingerprintEnabled = ((PasscodeSettings)getConfig()).getFingerprintEnabled();
            // A null cloud value means enabled, so fingerprint is turned on unless the settings
            // explicitly say false.
            boolean requiredEnableFingerprint = (cloudFingerprintEnabled == null) || cloudFingerprintEnabled;

            boolean result = true;
            boolean isEnabled = passwordPolicy.isBiometricAuthenticationEnabled(1);
            // Writes only when the current state differs; when it already matches, result stays
            // true and the step still counts as passed.
            if (isEnabled != requiredEnableFingerprint) {
                result = passwordPolicy.setBiometricAuthenticationEnabled(
                        1, requiredEnableFingerprint);
            }
            LogUtil.debug(TAG, "applyFingerprint From " + isEnabled + " to "
                    + cloudFingerprintEnabled + " result: " + result);
            appliedPolicies.put("knox_passcode_fingerprint", result);

            return result;
        }
        return isFingperPolicySet;
    }

    /**
     * Applies the settings in a fixed order. Quality must come after the complex-character step,
     * because that step raises requiredPasswordQuality, which the quality step compares against.
     * getConfig() must hold a PasscodeSettings, since it is cast without a check.
     */
    @Override
    public void apply() {
        LogUtil.info(TAG, "Attempt to apply passcode policy.");

        PasscodeSettings settings = (PasscodeSettings) getConfig();

        try {
            // A SecurityException from any of these Knox calls jumps to the catch below. The catch
            // reports the whole passcode policy as failed and skips setApplied(true).
            ComponentName admin = DeviceAdminUtils.getActiveAdmin(SamsungAgent.requireApplication());
            KnoxContainerManager knoxMan = getController().getContainerManager();
            BasePasswordPolicy basePasswordPolicy = knoxMan.getBasePasswordPolicy();
            PasswordPolicy passwordPolicy = knoxMan.getPasswordPolicy();
            HashMap<String, Boolean> appliedPolicies = new HashMap<>();
            // Only counted settings that actually change enter the total. Expiration, history,
            // complex characters and quality can change the policy without being counted, while
            // the fingerprint step always adds one to the total.
            int policyTotalCount = 0;
            int policyPassCount = 0;
            int minPasswordComplexChars = 0;
            // Raised to PASSWORD_QUALITY_COMPLEX when complex characters are required; the cloud
            // quality is applied later only if it is at least this value.
            int requiredPasswordQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;

            // default ignores passcode difficulty, if requirements are not met
            boolean enforcePasswordPolicyChanged = false;
            // Set by every write; only when it is true is isActivePasswordSufficient queried at
            // the end.
            boolean hasPolicyChanged = false;

            // Set forbiddenStrings
            List<String> forbiddenStrings = settings.getForbiddenStrings();
            List<String> actualForbiddenStrings = passwordPolicy.getForbiddenStrings(true);

            logStrings("receivedForbiddenStrings:", forbiddenStrings);
            // sameForbiddenStrings compares the lists as sets with null checks, so reordering or
            // duplicates cause no rewrite; for example [a, b] and [b, a, a] count as equal.
            if (!sameForbiddenStrings(forbiddenStrings, actualForbiddenStrings)) {
                hasPolicyChanged = true;
                policyTotalCount++;
                // Explicitly set forbidden strings to null if nothing was received
                boolean result = passwordPolicy.setForbiddenStrings(forbiddenStrings);
                LogUtil.debug(TAG, "actually setForbiddenStrings: result=" + result);
                appliedPolicies.put("knox_passcode_forbidden_string", result);
                if (result) {
                    // A successful write asks for a password change only when the new list is
                    // non-empty; clearing the list does not.
                    enforcePasswordPolicyChanged = forbiddenStrings != null && forbiddenStrings.size() > 0;
                    policyPassCount++;
                }
            }

            // Set password min length
            int minimumLength = (settings.getMinPasswordLength() == -1) ? 0 : settings.getMinPasswordLength();
            // -1 has become 0 before this comparison. The write is counted as passed with no
            // result check.
            if (minimumLength != basePasswordPolicy.getPasswordMinimumLength(admin)) {
                hasPolicyChanged = true;
                policyTotalCount++;
                policyPassCount++;

                basePasswordPolicy.setPasswordMinimumLength(admin, minimumLength);
                LogUtil.debug(TAG, "setPasswordMinimumLength:" + minimumLength);
                appliedPolicies.put("knox_passcode_min_length", true);
            }

            // Set max allowed occurrences
            int maxOccurrences = (settings.getMaxCharOccurrences() == -1) ? 0 : settings.getMaxCharOccurrences();
            // A write counts as passed only when the setter returns true, and only a positive
            // limit, which is tighter than 0, flags enforcement. The sequence-length steps below
            // follow the same pattern.
            if (maxOccurrences != passwordPolicy.getMaximumCharacterOccurences()) {
                hasPolicyChanged = true;
                policyTotalCount++;
                boolean result = passwordPolicy.setMaximumCharacterOccurrences(maxOccurrences);
                LogUtil.debug(TAG, "actually setMaximumCharacterOccurrences:" + maxOccurrences + " result=" + result);
                appliedPolicies.put("knox_passcode_max_char_occur", result);
                if (result) {
                    policyPassCount++;
                    // enforce password policy only if the requirement is tighter
                    if (maxOccurrences > 0) {
                        enforcePasswordPolicyChanged = true;
                    }
                }
            }

            // Set max sequence size
            int maxCharSequenceLength = (settings.getMaxCharSequenceLength() == -1) ? 0 : settings.getMaxCharSequenceLength();
            if (maxCharSequenceLength != passwordPolicy.getMaximumCharacterSequenceLength()) {
                hasPolicyChanged = true;
                policyTotalCount++;
                boolean result = passwordPolicy.setMaximumCharacterSequenceLength(maxCharSequenceLength);
                LogUtil.debug(TAG, "actually setMaximumCharacterSequenceLength:" + maxCharSequenceLength + " result="
                        + result);
                appliedPolicies.put("knox_passcode_max_char_seq_len", result);
                if (result) {
                    policyPassCount++;
                    // enforce password policy only if the requirement is tighter
                    if (maxCharSequenceLength > 0) {
                        enforcePasswordPolicyChanged = true;
                    }
                }
            }

            // Set failed password attempt count
            int maxFailedAttempts = (settings.getMaxFailedAttempts() == -1) ? 0 : settings.getMaxFailedAttempts();
            // A changed failed-attempt limit is counted, but never flags enforcement.
            if (maxFailedAttempts != passwordPolicy.getMaximumFailedPasswordsForDeviceDisable()) {
                hasPolicyChanged = true;
                policyTotalCount++;
                boolean result = passwordPolicy.setMaximumFailedPasswordsForDeviceDisable(maxFailedAttempts);
                LogUtil.debug(TAG,
                        "actually setMaximumFailedPasswordsForDeviceDisable:" + maxFailedAttempts + " result=" + result);
                appliedPolicies.put("knox_passcode_max_attempt", result);
                if (result) {
                    policyPassCount++;
                }
            }

            // Set passcode sequence length
            int maxNumericSequenceLength = (settings.getMaxNumericSequenceLength() == -1) ? 0 : settings
                    .getMaxNumericSequenceLength();
            if (maxNumericSequenceLength != passwordPolicy.getMaximumNumericSequenceLength()) {
                hasPolicyChanged = true;
                policyTotalCount++;
                boolean result = passwordPolicy.setMaximumNumericSequenceLength(maxNumericSequenceLength);
                LogUtil.debug(TAG,
                        "actually setMaximumNumericSequenceLength:" + maxNumericSequenceLength + " result=" + result);
                appliedPolicies.put("knox_passcode_max_num_seq_len", result);
                if (result) {
                    policyPassCount++;
                    // enforce password policy only if the requirement is tighter
                    if (maxNumericSequenceLength > 0) {
                        enforcePasswordPolicyChanged = true;
                    }
                }
            }

            // Set minimum character change length
            int minCharChangeLength = (settings.getMinCharChangeLength() == -1) ? 0 : settings.getMinCharChangeLength();
            // A changed character-change minimum is counted, but never flags enforcement.
            if (minCharChangeLength != passwordPolicy.getMinimumCharacterChangeLength()) {
                hasPolicyChanged = true;
                policyTotalCount++;
                boolean result = passwordPolicy.setMinimumCharacterChangeLength(minCharChangeLength);
                LogUtil.debug(TAG,
                        "actually setMinimumCharacterChangeLength:" + minCharChangeLength + " result:" + result);
                appliedPolicies.put("knox_passcode_min_char_change_len", result);
                if (result) {
                    policyPassCount++;
                }
            }

            // Set minimum complex characters
            minPasswordComplexChars = (settings.getMinComplexChars() == -1) ? 0 : settings.getMinComplexChars();
            // The complex-character minimum is written outside the counts. Enforcement is flagged
            // only on an increase: 2 to 4 flags it, 4 to 2 does not.
            int currentMinComplexChars = passwordPolicy.getMinPasswordComplexChars(admin);
            LogUtil.debug(TAG, "currentMinCompleChars: " + currentMinComplexChars + " minPasswordComplexChars required: " + minPasswordComplexChars);
            if (minPasswordComplexChars != currentMinComplexChars) {
                passwordPolicy.setMinPasswordComplexChars(admin, minPasswordComplexChars);

                // if complexity has increased, then prompt to enter a more complex password
                if (minPasswordComplexChars > currentMinComplexChars) {
                    enforcePasswordPolicyChanged = true;
                }
                LogUtil.debug(TAG, "actually setMinPasswordComplexChars:" + minPasswordComplexChars);
            }

            // Any non-zero minimum lifts the required quality to COMPLEX and raises the stored
            // quality if it is lower. It also decides below whether the cloud quality may be
            // applied.
            if (minPasswordComplexChars != 0) {
                requiredPasswordQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                int currentPolicyQuality = basePasswordPolicy.getPasswordQuality(admin);
                if (currentPolicyQuality < requiredPasswordQuality) {
                    basePasswordPolicy.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
                    hasPolicyChanged = true;
                }
                // The key is recorded whenever a minimum exists, even if nothing was written in
                // this pass.
                appliedPolicies.put("knox_passcode_min_complex_char", true);
            }

            // Set Password expiration
            long passwordExpirationDays = (settings.getPasswordExpirationDays() == -1) ? 0 : settings
                    .getPasswordExpirationDays();
            // Converts days to milliseconds in long arithmetic: 30 days gives 2,592,000,000, which
            // is beyond the int range.
            long milliseconds = passwordExpirationDays * 24 * 60 * 60 * 1000;
            if (milliseconds != basePasswordPolicy.getPasswordExpirationTimeout(admin)) {
                hasPolicyChanged = true;
                LogUtil.debug(TAG, "actually setPasswordExpires:" + milliseconds);
                basePasswordPolicy.setPasswordExpirationTimeout(admin, milliseconds);
                appliedPolicies.put("knox_passcode_pwd_expired", true);
            }

            // Set Max Password history
            int passwordHistoryLength = (settings.getPasswordHistoryLength() == -1) ? 1 : settings
                    .getPasswordHistoryLength();
            // Unlike the other settings, unset history maps to 1 rather than 0.
            int currentPasswordHistory = basePasswordPolicy.getPasswordHistoryLength(admin);
            LogUtil.debug(TAG, "currentPasswordHistory:" + currentPasswordHistory);
            if (passwordHistoryLength != basePasswordPolicy.getPasswordHistoryLength(admin)) {
                hasPolicyChanged = true;
                basePasswordPolicy.setPasswordHistoryLength(admin, passwordHistoryLength);
                LogUtil.debug(TAG, "actually setPasswordHistory:" + passwordHistoryLength);
                appliedPolicies.put("knox_passcode_pwd_history", true);
            }

            // Set Max lock delay in seconds
            long lockdelayInSeconds = (settings.getLockDelaySeconds() == -1) ? 0 : settings.getLockDelaySeconds();
            long currentLockDelay = basePasswordPolicy.getMaximumTimeToLock(admin);
            // Converts seconds to milliseconds for both the comparison and the write, so 5 seconds
            // compares against 5000. Unset gives 0.
            if (lockdelayInSeconds * 1000 != currentLockDelay) {
                hasPolicyChanged = true;
                policyTotalCount++;
                basePasswordPolicy.setMaximumTimeToLock(admin, lockdelayInSeconds * 1000);
                LogUtil.debug(TAG, "actually setMaximumTimeToLock:" + (lockdelayInSeconds * 1000) + " result=" + true);
                appliedPolicies.put("knox_passcode_lock_delay", true);
                policyPassCount++;
            }

            // Set password visibility if available
            Boolean isVisible;
            // A null visibility setting means visible.
            if (settings.getPasswordVisible() != null) {
                isVisible = settings.getPasswordVisible();
            } else {
                isVisible = true;
            }

            // isVisible is unboxed here; it cannot be null, because the branches above always
            // assign it.
            if (isVisible != passwordPolicy.isPasswordVisibilityEnabled()) {
                hasPolicyChanged = true;
                policyTotalCount++;
                boolean result = passwordPolicy.setPasswordVisibilityEnabled(isVisible);
                LogUtil.debug(TAG, "actually setPasswordVisibilityEnabled:" + isVisible + " result=" + result);
                appliedPolicies.put("knox_passcode_visibility", result);
                if (result) {
                    policyPassCount++;
                }
            }
            int cloudQuality = settings.getPasswordQuality();
            // Unset maps to PASSWORD_QUALITY_UNSPECIFIED.
            if (cloudQuality == -1) {
                cloudQuality = DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
            }

            // Apply passcode quality
            int currentPolicyQuality = basePasswordPolicy.getPasswordQuality(admin);
            LogUtil.debug(TAG, "currentQuality: " + currentPolicyQuality + " requiredQuality "
                    + requiredPasswordQuality + " cloudQuality:" + cloudQuality);
            // DevicePolicyManager quality constants rise with strictness. A cloud quality below
            // the complex requirement is skipped so the stricter value stays. An
            // IllegalArgumentException from the setter is only logged, and the key is still
            // recorded true.
            if (cloudQuality >= requiredPasswordQuality) {
                try {
                    basePasswordPolicy.setPasswordQuality(admin, cloudQuality);
                } catch (IllegalArgumentException e) {
                    LogUtil.errorWithCause(TAG, "password quality is illegal ", e);
                }
                // Only a rise in quality counts as a policy change here; lowering or keeping it
                // does not.
                if (cloudQuality > currentPolicyQuality) {
                    hasPolicyChanged = true;
                }
                LogUtil.debug(TAG, "Password quality:" + cloudQuality);
                appliedPolicies.put("knox_passcode_pwd_quality", true);
            } else {
                LogUtil.debug(TAG, "Password quality is set by more restrictive value:" + requiredPasswordQuality);
            }
            // reporting KNOX_FINGERPRINT, so add 1 to total count
            ++policyTotalCount;
            // applyFingerprint records its own map entry, except when it returns early.
            if (applyFingerprint(passwordPolicy, appliedPolicies)) {
                policyPassCount++;
            }

            // By default, mark the result as successful, as there are no
            // grounds for failure with an empty passcode policy
            boolean isActivePasswordSufficient = true;
            // The active password is checked only after a change; with nothing changed it is taken
            // as sufficient.
            if (hasPolicyChanged) {
                isActivePasswordSufficient = basePasswordPolicy.isActivePasswordSufficient();
            }

            LogUtil.debug(TAG, "Has policy changed:" + hasPolicyChanged);
            LogUtil.debug(TAG,
                    "knoxAgent.getContainerId(): " + getController().getContainerId() + "isActivePwdSufficient: " + isActivePasswordSufficient + ", enforcePasswordPolicyChanged="+enforcePasswordPolicyChanged);
            // The preference is only ever set to true by this method, never cleared.
            if (!isActivePasswordSufficient || enforcePasswordPolicyChanged) {
                PrefUtils.setBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", true);
            }

            // Mark passcode settings as applied
            settings.setApplied(true);
            // setApplied(true) marks the passcode policy in the provider as no longer changed, and
            // it runs before the report.
            PolicyReporter.report("knox_passcode",
                    policyTotalCount, policyPassCount, appliedPolicies);
        } catch (SecurityException e) {
            // A failure reports the whole policy as failed without counts, and the settings stay
            // marked as changed.
            LogUtil.warn(TAG, "Failed to apply password policy. \n" + e);
            // Set KNOX_PASSCODE flag to false to indicate found failure.
            PolicyReporter.report("knox_passcode", false);
        }
    }

    @Override
    public boolean isPasswordChangeEnforced() {
        // Reads the flag from the container's password policy on each call; nothing is cached.
        return getController().getContainerManager().getPasswordPolicy().enforcePwdChange();
    }
}
