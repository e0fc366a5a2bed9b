/*
 * Implements PasscodePolicy by forwarding to Android's DevicePolicyManager for the DAReceiver
 * admin component. Most setters pass their argument straight through and return true. Features
 * this backend does not handle return false, or null from getPolicyNames. checkCompliance combines
 * the absolute expiration time with isActivePasswordSufficient. The single instance takes its
 * system service and component from IdentityApplication at first use, so the application must
 * already be set up.
 */
package app.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;

import java.util.List;
import java.util.Map;

import app.log.LogUtil;
import app.security.AfwUtils;

public final class DevicePasscodePolicy implements PasscodePolicy{

    private static DevicePasscodePolicy instance;
    /**
     * Fetched once in the constructor and used by every forwarding method.
     */
    private DevicePolicyManager devicePolicyManager;
    /**
     * The admin component passed to every per-admin DevicePolicyManager call below.
     */
    private ComponentName adminComponent;

    private DevicePasscodePolicy(){
        devicePolicyManager = (DevicePolicyManager) IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(IdentityApplication.getInstance(), DAReceiver.class);
    }

    public static DevicePasscodePolicy getInstance(){
        if( instance == null){
            instance = new DevicePasscodePolicy();
        }
        return instance;
    }


    /**
     * Starting an activity from the application context rather than from an activity needs
     * FLAG_ACTIVITY_NEW_TASK. Returns true as soon as the intent is sent, without waiting for the
     * user to act.
     */
    @Override
    public boolean launchSetPasswordActivity()
    {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        IdentityApplication.getInstance().getApplicationContext().startActivity(intent);
        return true;
    }

    @Override
    public boolean clearPassword() {
        // Resets to the empty password and returns DevicePolicyManager's own success result.
        return devicePolicyManager.resetPassword("", DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
    }

    @Override
    public boolean applyPolicyNames(List<String> list) {
        // Not handled by this backend; always reports failure.
        return false;
    }

    @Override
    public Map<Integer, String> getPolicyNames() {
        // Returns null rather than an empty map, so callers must check for null.
        return null;
    }

    @Override
    public int getPasswordQuality() {
        return devicePolicyManager.getPasswordQuality(adminComponent);
    }

    @Override
    public int getMaxFailedAttempts() {
        return devicePolicyManager.getMaximumFailedPasswordsForWipe(adminComponent);
    }

    @Override
    public boolean setMaxFailedAttempts(int maxAttempts) {
        // Returns true whatever the outcome. Any exception from DevicePolicyManager, such as one
        // for an inactive admin, reaches the caller.
        devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, maxAttempts);
        return true;
    }

    @Override
    public boolean setMaxTimeToLock(long maxInactivityTime) {
        devicePolicyManager.setMaximumTimeToLock(adminComponent, maxInactivityTime);
        return true;
    }

    @Override
    public boolean setPasswordExpirationTimeout(long expirationTime) {
        devicePolicyManager.setPasswordExpirationTimeout(adminComponent, expirationTime);
        return true;
    }

    @Override
    public boolean setPasswordHistoryLength(int historyLength) {
        devicePolicyManager.setPasswordHistoryLength(adminComponent, historyLength);
        return true;
    }

    @Override
    public int getPinHistoryLength() {
        return devicePolicyManager.getPasswordHistoryLength(adminComponent);
    }

    @Override
    public long getPasswordExpirationTimeout() {
        return devicePolicyManager.getPasswordExpirationTimeout(adminComponent);
    }

    @Override
    public boolean lockDevice() {

        // The local name hides the static field of this class inside this method.
        final IdentityApplication instance = IdentityApplication.getInstance();
        if (AfwUtils.isProfileOwner(instance)) {
            // A profile owner locks the parent profile
            final DevicePolicyManager parentDpm = devicePolicyManager.getParentProfileInstance(DAReceiver.getComponentName(instance));
            // If no parent instance is returned, nothing is locked, yet the method still returns
            // true.
            if (parentDpm != null) parentDpm.lockNow();
        } else {
            devicePolicyManager.lockNow();
        }
        return true;
    }

    @Override
    public boolean setMinLength(int minLength) {
        // Like the other minimum setters below, this forwards the value unchanged for the admin
        // component and returns true.
        devicePolicyManager.setPasswordMinimumLength(adminComponent, minLength);
        return true;
    }

    @Override
    public boolean setPasswordQuality(int passwordQuality) {
        devicePolicyManager.setPasswordQuality(adminComponent, passwordQuality);
        return true;
    }

    @Override
    public boolean setMinLetterCount(int minLetterCount) {
        devicePolicyManager.setPasswordMinimumLetters(adminComponent, minLetterCount);
        return true;
    }

    @Override
    public boolean setMinNonLetterCount(int minNonLetterCount) {
        devicePolicyManager.setPasswordMinimumNonLetter(adminComponent, minNonLetterCount);
        return true;
    }

    @Override
    public boolean setMinNumericCount(int minNumericCount) {
        devicePolicyManager.setPasswordMinimumNumeric(adminComponent, minNumericCount);
        return true;
    }

    @Override
    public boolean setMinSymbolCount(int minSymbolCount) {
        devicePolicyManager.setPasswordMinimumSymbols(adminComponent, minSymbolCount);
        return true;
    }

    @Override
    public boolean setMinLowerCaseCount(int minLowerCaseCount) {
        devicePolicyManager.setPasswordMinimumLowerCase(adminComponent, minLowerCaseCount);
        return true;
    }

    @Override
    public boolean setMinUpperCaseCount(int minUpperCaseCount) {
        devicePolicyManager.setPasswordMinimumUpperCase(adminComponent, minUpperCaseCount);
        return true;
    }

    @Override
    public boolean isPasswordSufficient() {
        return devicePolicyManager.isActivePasswordSufficient();
    }

    @Override
    public boolean setRequireEncryption(boolean require) {
        // Encryption, camera, pattern and complex-rule settings are not handled here, so each
        // returns false.
        return false;
    }

    @Override
    public boolean isEncryptionEnabled() {
        return false;
    }

    @Override
    public boolean setCameraDisabled(boolean disable) {
        return false;
    }

    @Override
    public boolean setPasswordPattern(String pattern) {
        return false;
    }

    @Override
    public boolean setComplexRule(int ruleType, boolean enable) {
        return false;
    }

    @Override
    public boolean resetPasswordWithToken(String password, byte[] token, int flags) {
        // Succeeds only after a token was set with setResetToken and isResetTokenActive reports it
        // active.
        return devicePolicyManager.resetPasswordWithToken(adminComponent, password, token, flags);
    }

    @Override
    public boolean setStorageEncryption(boolean enable) {
        return false;
    }

    /**
     * An absolute time in milliseconds, used by checkCompliance, where 0 means no expiration is
     * set. It is not part of PasscodePolicy, so it is reachable only through this class.
     */
    public long getPasswordExpiration()
    {
        return devicePolicyManager.getPasswordExpiration(adminComponent);
    }

    @Override
    public boolean setResetToken(byte[] token)
    {
        // Hands the token to DevicePolicyManager and returns its result.
        return devicePolicyManager.setResetPasswordToken(adminComponent, token);
    }

    @Override
    public boolean isResetTokenActive()
    {
        return devicePolicyManager.isResetPasswordTokenActive(adminComponent);
    }

    @Override
    public boolean isMinComplexSupported(int minComplexChars){
        // Each is...Supported check in this class returns false whatever its argument.
        return false;
    }

    @Override
    public boolean isPasswordAgeSupported(int passwordAge){
        return false;
    }

    @Override
    public boolean isPinAgeSupported(int passwordAge){
        return false;
    }
    @Override
    public boolean isPinHistorySupported(int pinHistory){
        return false;
    }

    @Override
    public boolean isRequireAlphanumericSupported(int requireAlphanumeric){
        return false;
    }

    @Override
    public boolean isMaxFailedAttemptsSupported(int failedAttempts){
        return false;
    }

    @Override
    public boolean isMaxInactivitySupported(int inactivity){
        return false;
    }

    @Override
    public boolean checkCompliance(){
        LogUtil.debug("PasscodeManagerNative", "checkPasswordCompliance-->begin");

        final long timeout = getPasswordExpiration();
        final long currentTime = System.currentTimeMillis();
        LogUtil.debug("PasscodeManagerNative", "timeout=" + timeout + ", currentTime="
                + currentTime);

        // Expired only when a time is set and has passed: with timeout 1000 and currentTime 2000,
        // 1000-2000 <= 0 gives true, while timeout 0 is never expired.
        final boolean passwordExpired = (timeout > 0L)&&(timeout-currentTime <= 0);
        LogUtil.debug("PasscodeManagerNative", "passwordExpired="+passwordExpired);
        boolean result = false;
        if (!passwordExpired)
        {
            // Sufficiency is checked only while the password has not expired, so an expired
            // password always makes the result false.
            result = isPasswordSufficient();
            LogUtil.debug("PasscodeManagerNative", "isActivePasswordSufficient="+result);
        }

        LogUtil.debug("PasscodeManagerNative", "checkPasswordCompliance-->end, result="+result);
        return result;
    }

    @Override
    public boolean isPasscodeSupported() {
        // Reports false for this backend.
        return false;
    }
}
