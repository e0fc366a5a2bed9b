/*
 * Applies received passcode settings to a Knox container's password policy, comparing each value
 * with the container's current one and calling a setter only when they differ. Attempted and
 * successful changes are counted, per-item results go into a keyed map, and everything is reported
 * under "knox_passcode". Raised strictness or an insufficient active password sets a preference
 * flag asking for a container password change. A SecurityException anywhere stops the remaining
 * steps and reports a plain failure.
 */
package knox.passcode2;

import app.knox.Knox1ContainerController;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import java.util.HashMap;
import java.util.List;

import app.knox5.SamsungAgent;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import knox.provider.PolicyReporter;

public final class ApplyPasscodePolicy extends PasscodePolicyBase<Knox1ContainerController> {

	public ApplyPasscodePolicy(Knox1ContainerController controller) {
		super(controller);
	}

	@Override
	public void apply() {
		LogUtil.info(tag, "Attempt to apply passcode policy.");
		// The cast assumes getConfig holds a PasscodeSettings; any other type throws
		// ClassCastException, which the handler below does not catch.
		final PasscodeSettings settings = (PasscodeSettings) getConfig();

		try {
			final ComponentName adminName = DeviceAdminUtils.getActiveAdmin(SamsungAgent.requireApplication());
			final KnoxContainerManager manager = getController().getContainerManager();
			final PasswordPolicy pwdPolicy = manager.getPasswordPolicy();
			final BasePasswordPolicy basePwdPolicy = manager.getBasePasswordPolicy();

			// noOfItems counts settings the code tried to change and noOfSuccessItems those whose
			// setter returned true; enforcePwdPolicyChanged marks a stricter policy.
			int noOfItems = 0, noOfSuccessItems = 0;
			boolean enforcePwdPolicyChanged = false;
			final HashMap<String, Boolean> policyStatus = new HashMap<>();

			// forbidden string
			final List<String> receivedForbiddenPatterns = settings.getForbiddenStrings();
			final List<String> forbiddenPatterns = pwdPolicy.getForbiddenStrings(true);
			logStrings("receivedForbiddenStrings:", receivedForbiddenPatterns);
			// The list is only rewritten when it differs; a successful non-empty list counts as
			// stricter and leads to a password change request, while clearing the list does not.
			final boolean setForbiddenStrings = !sameForbiddenStrings(receivedForbiddenPatterns, forbiddenPatterns);
			if (setForbiddenStrings) {
				boolean ret = pwdPolicy.setForbiddenStrings(receivedForbiddenPatterns);
				LogUtil.debug(tag, "actually setForbiddenStrings: result=" + ret);
				noOfItems++;
				policyStatus.put("knox_passcode_forbidden_string", ret);
				if (ret) {
					noOfSuccessItems++;
					if (receivedForbiddenPatterns != null && receivedForbiddenPatterns.size() > 0) {
						enforcePwdPolicyChanged = true;
					}
				}
			}

			// minPasswordLength
			int received = settings.getMinPasswordLength();
			// A value of -1 is sent as 0; for example a minimum length of -1 becomes 0 and is
			// written only if the container currently has a different minimum.
			received = (received == (-1)) ? 0 : received;
			if (received != basePwdPolicy.getPasswordMinimumLength(adminName)) {
				basePwdPolicy.setPasswordMinimumLength(adminName, received);
				LogUtil.debug(tag, "setPasswordMinimumLength:" + received);
				noOfItems++;
				// No setter result is checked here, so a changed minimum length always counts as a
				// success.
				noOfSuccessItems++;
				policyStatus.put("knox_passcode_min_length", true);
			}
			// maximumCharacterOccurences
			received = settings.getMaxCharOccurrences();
			received = (received == (-1)) ? 0 : received;
			// Each remaining counted item has the same shape: compare, call the setter, count the
			// attempt, store its boolean result and count a success when true.
			if (received != pwdPolicy.getMaximumCharacterOccurences()) {
				boolean ret = pwdPolicy.setMaximumCharacterOccurrences(received);
				LogUtil.debug(tag, "actually setMaximumCharacterOccurrences:" + received + " result=" + ret);
				noOfItems++;
				if (ret) {
					noOfSuccessItems++;
				}
				policyStatus.put("knox_passcode_max_char_occur", ret);
			}
			// maximumCharacterSequenceLength
			received = settings.getMaxCharSequenceLength();
			received = (received == (-1)) ? 0 : received;
			if (received != pwdPolicy.getMaximumCharacterSequenceLength()) {
				boolean ret = pwdPolicy.setMaximumCharacterSequenceLength(received);
				LogUtil.debug(tag, "actually setMaximumCharacterSequenceLength:" + received + " result=" + ret);
				noOfItems++;
				policyStatus.put("knox_passcode_max_char_seq_len", ret);
				if (ret) {
					noOfSuccessItems++;
				}
			}
			// maximumFailedPasswordsForDeviceDisable
			received = settings.getMaxFailedAttempts();
			received = (received == (-1)) ? 0 : received;
			if (received != pwdPolicy.getMaximumFailedPasswordsForDeviceDisable()) {
				boolean ret = pwdPolicy.setMaximumFailedPasswordsForDeviceDisable(received);
				LogUtil.debug(tag, "actually setMaximumFailedPasswordsForDeviceDisable:" + received + " result=" + ret);
				noOfItems++;
				policyStatus.put("knox_passcode_max_attempt", ret);
				if (ret) {
					noOfSuccessItems++;
				}
			}
			// maximumNumericSequenceLength
			received = settings.getMaxNumericSequenceLength();
			received = (received == (-1)) ? 0 : received;
			if (received != pwdPolicy.getMaximumNumericSequenceLength()) {
				boolean ret = pwdPolicy.setMaximumNumericSequenceLength(received);
				LogUtil.debug(tag, "actually setMaximumNumericSequenceLength:" + received + " result=" + ret);
				noOfItems++;
				policyStatus.put("knox_passcode_max_num_seq_len", ret);
				if (ret) {
					noOfSuccessItems++;
				}
			}
			// minimumCharacterChangeLength
			received = settings.getMinCharChangeLength();
			received = (received == (-1)) ? 0 : received;
			if (received != pwdPolicy.getMinimumCharacterChangeLength()) {
				boolean ret = pwdPolicy.setMinimumCharacterChangeLength(received);
				LogUtil.debug(tag, "actually setMinimumCharacterChangeLength:" + received + " result:" + ret);
				noOfItems++;
				policyStatus.put("knox_passcode_min_char_change_len", ret);
				if (ret) {
					noOfSuccessItems++;
				}
			}
			// minComplexChars
			received = settings.getMinComplexChars();
			received = (received == (-1)) ? 0 : received;
			// Kept aside because received is reused below and the quality step needs this value.
			final int requiredMinComplexChars = received;
			final int currentMinPasswordComplexChars = pwdPolicy.getMinPasswordComplexChars(adminName);
			LogUtil.debug(tag, "currentMinCompleChars: " + currentMinPasswordComplexChars
					+ " minPasswordComplexChars required: " + received);
			// Raising the count, for example from 1 to 3, marks the policy stricter; lowering it
			// does not. This item is logged but neither counted nor put in policyStatus.
			if (received != currentMinPasswordComplexChars) {
				pwdPolicy.setMinPasswordComplexChars(adminName, received);
				if (received > currentMinPasswordComplexChars) {
					enforcePwdPolicyChanged = true;
				}
				LogUtil.debug(tag, "actually setMinPasswordComplexChars:" + received);
			}

			// passwordExpirationDays
			received = settings.getPasswordExpirationDays();
			received = (received == (-1)) ? 0 : received;
			// Expiration and history changes are recorded as true in policyStatus without adding
			// to the counts sent to PolicyReporter.
			if (received != pwdPolicy.getPasswordExpires(adminName)) {
				pwdPolicy.setPasswordExpires(adminName, received);
				LogUtil.debug(tag, "actually setPasswordExpires:" + received);
				policyStatus.put("knox_passcode_pwd_expired", true);
			}

			// passwordHistoryLength
			received = settings.getPasswordHistoryLength();
			received = (received == (-1)) ? 0 : received;
			if (received != pwdPolicy.getPasswordHistory(adminName)) {
				pwdPolicy.setPasswordHistory(adminName, received);
				LogUtil.debug(tag, "actually setPasswordHistory:" + received);
				policyStatus.put("knox_passcode_pwd_history", true);
			}

			// passwordLockDelay
			received = settings.getLockDelaySeconds();
			received = (received == (-1)) ? 0 : received;
			if (received != pwdPolicy.getPasswordLockDelay()) {
				boolean ret = pwdPolicy.setPasswordLockDelay(received);
				LogUtil.debug(tag, "actually setMaximumTimeToLock:" + received + " result=" + ret);
				noOfItems++;
				policyStatus.put("knox_passcode_lock_delay", ret);
				if (ret) {
					noOfSuccessItems++;
				}
			}

			// visibilityEnabled
			final Boolean pack = settings.getPasswordVisible();
			// A missing visibility setting defaults to visible (1); both sides are compared as 1
			// or 0, so a null setting against hidden visibility leads to enabling it.
			received = (pack != null) ? (pack ? 1 : 0) : 1; // default 1
			if (received != ((pwdPolicy.isPasswordVisibilityEnabled()) ? 1 : 0)) {
				boolean ret = pwdPolicy.setPasswordVisibilityEnabled((received == 1) ? true : false);
				LogUtil.debug(tag, "actually setPasswordVisibilityEnabled:" + (received == 1) + " result=" + ret);
				noOfItems++;
				policyStatus.put("knox_passcode_visibility", ret);
				if (ret) {
					noOfSuccessItems++;
				}
			}

			// Password Quality
			final int currentQuality = basePwdPolicy.getPasswordQuality(adminName);
			// Any required complex characters demand at least complex quality, so the applied
			// quality is the larger of this and the cloud value; for example minComplexChars 2
			// with cloud -1 gives complex quality.
			final int requiredQuality = (requiredMinComplexChars > 0)
					? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
					: DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
			final int cloudQuality = settings.getPasswordQuality();
			received = cloudQuality;
			received = (received == (-1)) ? DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED : received;
			LogUtil.debug(tag, "currentQuality: " + currentQuality + " requiredQuality " + requiredQuality
					+ " cloudQuality:" + received);
			received = (received >= requiredQuality) ? received : requiredQuality;
			if (received != currentQuality) {
				basePwdPolicy.setPasswordQuality(adminName, received);
				policyStatus.put("knox_passcode_pwd_quality", true);
			} else {
				LogUtil.debug(tag, "Password quality is set by more restrictive value:"
						+ requiredQuality);
			}

			// request a container password change if the active password is not sufficient
			// or a stricter policy was set
			final boolean isActivePwdSufficient = basePwdPolicy.isActivePasswordSufficient();
			LogUtil.debug(tag, "isActivePwdSufficient:" + isActivePwdSufficient +
					", enforcePasswordPolicyChanged=" + enforcePwdPolicyChanged);
			if (!isActivePwdSufficient || enforcePwdPolicyChanged) {
				// Only ever sets the flag to true; nothing here clears it, so a request from an
				// earlier run stays.
				PrefUtils.setBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", true);
			}
			// Marked applied only when every step finished without a SecurityException.
			settings.setApplied(true);
			PolicyReporter.report("knox_passcode",
					noOfItems, noOfSuccessItems, policyStatus);

		} catch (SecurityException ex) {
			// The rest is skipped, settings stay unapplied and only a plain failure is reported;
			// changes already made before the throw stay in place.
			LogUtil.warn(tag, "Failed to apply password policy. \n" + ex);
			PolicyReporter.report("knox_passcode", false);
		}
	}

	@Override
	public boolean isPasswordChangeEnforced() {
		// Reads straight from the container's password policy on each call, not from anything
		// stored by apply.
		return getController().getContainerManager().getPasswordPolicy().enforcePwdChange();
	}

}
