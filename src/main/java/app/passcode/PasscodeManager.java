/*
 * Applies and reads screen-lock password policy through two back ends: the platform
 * DevicePolicyManager, acting for the admin component built from DAReceiver, and an AgentService
 * fetched from the SamsungAgentManager singleton on each call. DevicePolicyManager setters return
 * true once the platform call returns. Agent-backed methods start from false, 0 or an empty map
 * and keep that default when the service is null, the Knox API level is too low, or a
 * RemoteException is caught and logged. Several agent calls are gated on KnoxApiLevel checks at
 * level 6, 12 or 13. checkCompliance and launchSetPasswordActivity share the preference
 * PREF_NEED_ENFORCE_PWD_GP_CHANGED: a successful enforced change clears it, and while it is true
 * compliance is reported as false.
 */
package app.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.knox.aidl.AgentService;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;

/**
 * Process-wide single instance; the private constructor means the only way in is getInstance.
 */
public final class PasscodeManager implements PasscodePolicy {

    /**
     * Created lazily on the first getInstance call and never replaced afterwards.
     */
    private static PasscodeManager instance;
    /**
     * Both platform fields are assigned once in the constructor, and every
     * DevicePolicyManager-backed method uses them.
     */
    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    private static final String TAG = "PasscodeManagerSAFE";

    /**
     * Reads IdentityApplication.getInstance(), so the application object must already exist before
     * the first getInstance call.
     */
    private PasscodeManager() {
        LogUtil.debug(TAG, "PasscodeManagerSAFE-Begin");
        devicePolicyManager = (DevicePolicyManager)IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(IdentityApplication.getInstance(), DAReceiver.class);
        LogUtil.debug(TAG, "PasscodeManagerSAFE-end");
    }

    /**
     * The service is not cached, so each method sees the agent's current state; each caller must
     * handle a null return itself.
     */
    private AgentService getPasscodeService() {
        SamsungAgentManager samsungAgentManager = SamsungAgentManager.getInstance();
        return samsungAgentManager.getAgentService();
    }

    /**
     * The static synchronized lock makes two threads racing on the first call construct only one
     * instance.
     */
    public static synchronized PasscodeManager getInstance() {
        if(instance == null) {
            instance = new PasscodeManager();
        }
        return instance;
    }


    /**
     * Forwards value to the agent's isBiometricAuthenticationEnabled and returns its answer, but
     * only on Knox API level 12 or higher; lower levels log and return false without touching the
     * service.
     */
    @Override
    public boolean isMaxFailedAttemptsSupported(int value) {
        LogUtil.debug(TAG, "isBiometricAuthenticationEnabled-begin");
        Context context = IdentityApplication.getInstance().getApplicationContext();
        // The returned MdmSettings instance is not kept; only the call itself runs, and it runs
        // before the API level check.
        MdmSettings.getInstance(context);
        boolean ret = false;
        if(KnoxApiLevel.isApiLevelAtLeast12()) {
            AgentService passcodeService = getPasscodeService();
            if (passcodeService != null) {
                try {
                    ret = passcodeService.isBiometricAuthenticationEnabled(value);
                } catch (RemoteException ex) {
                    LogUtil.error(TAG, ex.getMessage());
                }
            }
        }
        else {
            LogUtil.debug(TAG, "device does not support this operation isBiometricAuthenticationEnabled");
        }
        LogUtil.debug(TAG, "isBiometricAuthenticationEnabled-end result: " + ret);
        return ret;
    }

    /**
     * Forwards enable to the agent's excludeExternalStorageForFailedPasswordsWipe when the API
     * level is at least 6. Here the null-service check comes before the level check, so a missing
     * service skips the MdmSettings call entirely.
     */
    @Override
    public boolean setRequireEncryption(boolean enable) {
        LogUtil.debug(TAG, "excludeExternalStorageForFailedPasswordsWipe-begin enable: " + enable);
        boolean retVal = false;

        AgentService passcodeService = getPasscodeService();

        if(passcodeService != null) {
            try {
                Context context = IdentityApplication.getInstance().getApplicationContext();
                MdmSettings.getInstance(context);
                if(KnoxApiLevel.isApiLevelAtLeast6()) {
                    retVal = passcodeService.excludeExternalStorageForFailedPasswordsWipe(enable);
                }

            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "excludeExternalStorageForFailedPasswordsWipe-end result: " + retVal);
        return retVal;
    }

    /**
     * Returns false, after logging a warning, if the platform throws IllegalArgumentException; any
     * other exception is not caught here and reaches the caller.
     */
    @Override
    public boolean clearPassword() {
        boolean retVal = false;
        try {
            retVal = devicePolicyManager.resetPassword("", 0x1);
        } catch(IllegalArgumentException e) {
            LogUtil.warnException(TAG, e);
        }
        return retVal;
    }

    /**
     * Like the other DevicePolicyManager setters, this returns true whenever the platform call
     * returns, so it cannot report a rejected value; a thrown exception reaches the caller
     * instead.
     */
    @Override
    public boolean setMinNumericCount(int length) {
        devicePolicyManager.setPasswordMinimumNumeric(adminComponent, length);
        return true;
    }

    @Override
    public boolean setMinLowerCaseCount(int length) {
        devicePolicyManager.setPasswordMinimumLowerCase(adminComponent, length);
        return true;
    }

    /**
     * The timeout goes to the platform unchanged, in milliseconds.
     */
    @Override
    public boolean setMaxTimeToLock(long timeoutInMsec) {
        LogUtil.debug(TAG, "setMaximumTimeToLock-Begin milliseconds: " + timeoutInMsec);
        devicePolicyManager.setMaximumTimeToLock(adminComponent, timeoutInMsec);
        LogUtil.debug(TAG, "setMaximumTimeToLock-end");

        return true;
    }

    @Override
    public boolean setMinLetterCount(int length) {
        devicePolicyManager.setPasswordMinimumLetters(adminComponent, length);
        return  true;
    }

    /**
     * Sends timeoutInMinutes to the agent's setPasswordChangeTimeout with no API level gate and
     * returns the agent's result, or false.
     */
    @Override
    public boolean isMaxInactivitySupported(int timeoutInMinutes) {
        LogUtil.debug(TAG, "setPasswordChangeTimeout-begin timeout: " + timeoutInMinutes);
        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();

        if (passcodeService != null) {
            try {
                retVal = passcodeService.setPasswordChangeTimeout(timeoutInMinutes);

            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "setPasswordChangeTimeout-end result: " + retVal);
        return retVal;
    }

    /**
     * Used by checkCompliance as the final policy test once expiry has been ruled out.
     */
    @Override
    public boolean isPasswordSufficient() {
        return devicePolicyManager.isActivePasswordSufficient();
    }

    @Override
    public boolean setMinLength(int length) {
        devicePolicyManager.setPasswordMinimumLength(adminComponent, length);
        return true;
    }


    /**
     * The timeout value is passed through unchanged; getPasswordExpirationTimeout reads the same
     * admin setting back.
     */
    @Override
    public boolean setPasswordExpirationTimeout(long timeout) {
        LogUtil.debug(TAG, "setPasswordExpirationTimeout-Begin" + " timeout: " + timeout);
        devicePolicyManager.setPasswordExpirationTimeout(adminComponent, timeout);
        LogUtil.debug(TAG, "setPasswordExpirationTimeout-end");

        return true;
    }
    @Override
    public boolean setPasswordQuality(int quality) {
        devicePolicyManager.setPasswordQuality(adminComponent, quality);
        return true;
    }

    /**
     * The list is sent to setForbiddenStrings as given, with no null or empty check here.
     */
    @Override
    public boolean applyPolicyNames(List<String> forbidenPIN) {
        LogUtil.debug(TAG, "setForbiddenStrings-begin");

        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();

        if (passcodeService != null) {
            try {
                retVal = passcodeService.setForbiddenStrings(forbidenPIN);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "setForbiddenStrings-end result: " + retVal);
        return retVal;
    }


    /**
     * Locks the screen immediately and always reports true.
     */
    @Override
    public boolean lockDevice() {
        devicePolicyManager.lockNow();
        return true;
    }

    /**
     * A negative length skips the agent call. For example, -1 returns false at once, while 2 is
     * sent to setMinPasswordComplexChars and the agent's answer is returned.
     */
    @Override
    public boolean setMinSymbolCount(int length) {
        LogUtil.debug(TAG, "setPasswordMinimumSymbols-begin length: " + length);

        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();

        if (length >= 0 && passcodeService != null) {
            try {
                retVal = passcodeService.setMinPasswordComplexChars(length);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }


        LogUtil.debug(TAG, "setPasswordMinimumSymbols-end");
        return retVal;
    }


    /**
     * Sends length to the agent's setPasswordHistory with no range check.
     */
    @Override
    public boolean setPasswordHistoryLength(int length) {
        LogUtil.debug(TAG, "setPasswordHistoryLength-Begin" + " length: " + length);

        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();

        if (passcodeService != null) {
            try {
                retVal = passcodeService.setPasswordHistory(length);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "setPasswordHistoryLength-end");
        return retVal;
    }

    /**
     * Reads back the value stored by setMaxFailedAttempts for this admin component.
     */
    @Override
    public int getMaxFailedAttempts() {
        return devicePolicyManager.getMaximumFailedPasswordsForWipe(adminComponent);
    }


    /**
     * Returns 0 when the service is null or the remote call fails, which callers cannot tell apart
     * from a real history length of 0.
     */
    @Override
    public int getPinHistoryLength() {
        LogUtil.debug(TAG, "getPasswordHistoryLength-Begin");
        int length = 0;

        AgentService passcodeService = getPasscodeService();

        if (passcodeService != null) {
            try {
                length = passcodeService.getPasswordHistory();
                LogUtil.debug(TAG, "length: "+length);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "getPasswordHistoryLength-end");
        return length;
    }

    /**
     * Forwards enable to the agent's setPasswordVisibilityEnabled, only at Knox API level 6 or
     * higher.
     */
    @Override
    public boolean setCameraDisabled(boolean enable) {
        LogUtil.debug(TAG, "setPasswordVisibilityEnabled-begin allow: " + enable);
        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();

        if(passcodeService != null) {
            try {
                Context context = IdentityApplication.getInstance().getApplicationContext();
                MdmSettings.getInstance(context);

                if(KnoxApiLevel.isApiLevelAtLeast6()) {
                    retVal = passcodeService.setPasswordVisibilityEnabled(enable);
                }
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "setPasswordVisibilityEnabled-end result: " + retVal);

        return retVal;
    }

    /**
     * Each call invokes the agent's deleteAllPasswordRestrictions, which changes agent state; the
     * boolean returned is the agent's result for that call.
     */
    @Override
    public boolean isEncryptionEnabled() {
        LogUtil.debug(TAG, "deleteAllRestrictions-begin");
        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();

        if (passcodeService != null) {
            try {
                retVal = passcodeService.deleteAllPasswordRestrictions();
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "deleteAllRestrictions-end result: " + retVal);
        return retVal;
    }

    /**
     * Pass-through to the platform reset-token API for this admin component.
     */
    @Override
    public boolean isResetTokenActive() {
        return devicePolicyManager.isResetPasswordTokenActive(adminComponent);
    }
    /**
     * The token bytes go to the platform as given; the platform's return value is passed back.
     */
    @Override
    public boolean setResetToken(byte[] token) {
        return devicePolicyManager.setResetPasswordToken(adminComponent, token);
    }

    /**
     * Password, token and flags are all forwarded unchanged.
     */
    @Override
    public boolean resetPasswordWithToken(String password, byte[] token, int flags) {
        return devicePolicyManager.resetPasswordWithToken(adminComponent, password, token, flags);
    }

    /**
     * Sends length to the agent's setMaximumNumericSequenceLength with no API level gate.
     */
    @Override
    public boolean isPinAgeSupported(int length) {
        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-begin length: " + length);
        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();

        if (passcodeService != null) {
            try {
                retVal = passcodeService.setMaximumNumericSequenceLength(length);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "setMaximumNumericSequenceLength-end result: " + retVal);
        return retVal;
    }

    /**
     * Pass-through setter that reports true.
     */
    @Override
    public boolean setMinNonLetterCount(int length) {
        devicePolicyManager.setPasswordMinimumNonLetter(adminComponent,length);
        return true;
    }

    /**
     * Pass-through setter that reports true.
     */
    @Override
    public boolean setMinUpperCaseCount(int length) {
        devicePolicyManager.setPasswordMinimumUpperCase(adminComponent, length);
        return true;
    }

    /**
     * Returns the timeout stored for this admin, as opposed to the absolute expiry moment from
     * getPasswordExpiration.
     */
    @Override
    public long getPasswordExpirationTimeout() {
        LogUtil.debug(TAG, "getPasswordExpirationTimeout-Begin");
        long timeout =  devicePolicyManager.getPasswordExpirationTimeout(adminComponent);
        LogUtil.debug(TAG, "timeout: "+timeout);
        LogUtil.debug(TAG, "getPasswordExpirationTimeout-End");

        return timeout;
    }

    /**
     * Returns the platform's expiry moment for this admin, which checkCompliance compares with
     * System.currentTimeMillis(); 0 is treated there as no expiry set.
     */
    public long getPasswordExpiration() {
        long expiration = devicePolicyManager.getPasswordExpiration(adminComponent);

        return expiration;
    }

    /**
     * Compliance needs three things in order: the password has not expired, the active password
     * meets policy, and the enforce-change preference is not set. A failure at any step yields
     * false.
     */
    @Override
    public boolean checkCompliance() {
        LogUtil.debug(TAG, "checkPasswordCompliance-->begin");
        long timeout = getPasswordExpiration();
        long currentTime = System.currentTimeMillis();
        LogUtil.debug(TAG,"timeout="+timeout+", currentTime="+currentTime);
        boolean passwordExpired = false;
        // A value of 0 or below never counts as expired. Reaching the expiry moment exactly does
        // count: with expiration 5000 and current time 5000, the difference is 0, so the password
        // is treated as expired.
        if(timeout > 0 && (timeout - currentTime) <= 0) {
            passwordExpired = true;
        }
        LogUtil.debug(TAG,"passwordExpired="+passwordExpired);
        // An expired password returns false without asking the platform whether the password is
        // sufficient.
        boolean ret = (passwordExpired) ? false : isPasswordSufficient();
        if(!passwordExpired) {
            LogUtil.debug(TAG,"isActivePasswordSufficient="+ret);
        }

        // The preference is consulted only while the result is still true. Its default of false
        // leaves a sufficient password compliant.
        if(ret) {
            boolean enforcePasswordPolicyChanged = PrefUtils.getBoolean("PREF_NEED_ENFORCE_PWD_GP_CHANGED", false);
            LogUtil.debug(TAG,"enforcePasswordPolicyChanged="+enforcePasswordPolicyChanged);
            ret = !enforcePasswordPolicyChanged;
        }

        LogUtil.debug(TAG, "checkPasswordCompliance-->end, result="+ret);
        return ret;
    }

    /**
     * getMaxFailedAttempts reads this value back for the same admin component.
     */
    @Override
    public boolean setMaxFailedAttempts(int value) {
        devicePolicyManager.setMaximumFailedPasswordsForWipe(adminComponent, value);
        return true;
    }



    /**
     * Sends length to the agent's setMinimumCharacterChangeLength, only at Knox API level 6 or
     * higher.
     */
    @Override
    public boolean isMinComplexSupported(int length) {
        LogUtil.debug(TAG, "setMinimumCharacterChangeLength-begin length: " + length);
        boolean retVal = false;

        AgentService passcodeService = getPasscodeService();

        if(passcodeService != null) {
            try {
                Context context = IdentityApplication.getInstance().getApplicationContext();
                MdmSettings.getInstance(context);

                if(KnoxApiLevel.isApiLevelAtLeast6()) {
                    retVal = passcodeService.setMinimumCharacterChangeLength(length);
                }

            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }
        LogUtil.debug(TAG, "setMinimumCharacterChangeLength-end result: " + retVal);

        return retVal;
    }

    /**
     * Forwards pwFlag and isEnabled to the agent's setBiometricAuthenticationEnabled, only at Knox
     * API level 12 or higher; otherwise it logs and returns false.
     */
    @Override
    public boolean setComplexRule(int pwFlag, boolean isEnabled) {
        LogUtil.debug(TAG, "setBiometricAuthenticationEnabled-begin");
        Context context = IdentityApplication.getInstance().getApplicationContext();
        MdmSettings.getInstance(context);
        boolean ret = false;
        if(KnoxApiLevel.isApiLevelAtLeast12()) {
            AgentService passcodeService = getPasscodeService();
            if (passcodeService != null) {
                try {
                    ret = passcodeService.setBiometricAuthenticationEnabled(pwFlag, isEnabled);
                } catch (RemoteException ex) {
                    LogUtil.error(TAG, ex.getMessage());
                }
            }
        }
        else {
            LogUtil.debug(TAG, "device does not support this operation setBiometricAuthenticationEnabled");
        }
        LogUtil.debug(TAG, "setBiometricAuthenticationEnabled-end result: " + ret);
        return ret;
    }

    /**
     * Reads back the quality value stored by setPasswordQuality for this admin component.
     */
    @Override
    public int getPasswordQuality() {
        return devicePolicyManager.getPasswordQuality(adminComponent);
    }

    /**
     * Forwards enable to the agent's setScreenLockPatternVisibilityEnabled with no API level gate.
     */
    @Override
    public boolean setStorageEncryption(boolean enable) {
        LogUtil.debug(TAG, "setScreenLockPatternVisibilityEnabled-begin");

        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();
        if(passcodeService != null) {
            try {
                retVal = passcodeService.setScreenLockPatternVisibilityEnabled(enable);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "setScreenLockPatternVisibilityEnabled-end result: " + retVal);

        return retVal;
    }

    /**
     * The regex string goes to the agent's setRequiredPasswordPattern as given; it is neither
     * compiled nor checked here.
     */
    @Override
    public boolean setPasswordPattern(String regex) {
        LogUtil.debug(TAG, "setRequiredPasswordPattern-begin regex: " + regex);
        boolean retVal = false;

        AgentService passcodeService = getPasscodeService();
        if(passcodeService != null) {
            try {
                retVal = passcodeService.setRequiredPasswordPattern(regex);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "setRequiredPasswordPattern-end result: " + retVal);
        return retVal;
    }


    /**
     * Sends length to the agent's setMaximumCharacterSequenceLength, only at Knox API level 6 or
     * higher.
     */
    @Override
    public boolean isPinHistorySupported(int length) {
        LogUtil.debug(TAG, "setMaximumCharacterSequenceLength-begin length: " + length);
        boolean retVal = false;

        AgentService passcodeService = getPasscodeService();

        if(passcodeService != null) {
            try {
                Context context = IdentityApplication.getInstance().getApplicationContext();
                MdmSettings.getInstance(context);

                if(KnoxApiLevel.isApiLevelAtLeast6()) {
                    retVal = passcodeService.setMaximumCharacterSequenceLength(length);
                }

            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }
        LogUtil.debug(TAG,"setMaximumCharacterSequenceLength-end result: " + retVal);
        return retVal;
    }

    /**
     * Sends maxNumberOfTries to the agent's setMaximumFailedPasswordsForDeviceDisable with no
     * range check.
     */
    @Override
    public boolean isRequireAlphanumericSupported(int maxNumberOfTries) {
        LogUtil.debug(TAG,"setMaximumFailedPasswordsForDeviceDisable-begin num: " + maxNumberOfTries);
        boolean retVal = false;

        AgentService passcodeService = getPasscodeService();

        if(passcodeService != null) {
            try {
                retVal = passcodeService.setMaximumFailedPasswordsForDeviceDisable(maxNumberOfTries);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }
        LogUtil.debug(TAG,"setMaximumFailedPasswordsForDeviceDisable-end result: " + retVal);
        return retVal;
    }

    /**
     * The timeoutInDays value is passed as the count to the agent's
     * setMaximumCharacterOccurrences.
     */
    @Override
    public boolean isPasswordAgeSupported(int timeoutInDays) {
        LogUtil.debug(TAG,"setMaximumCharacterOccurrences-begin count: " + timeoutInDays);
        boolean retVal = false;

        AgentService passcodeService = getPasscodeService();

        if(passcodeService != null) {
            try {
                retVal = passcodeService.setMaximumCharacterOccurrences(timeoutInDays);
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }
        LogUtil.debug(TAG, "setMaximumCharacterOccurrences-end result: " + retVal);
        return retVal;
    }

    /**
     * Starts from an empty HashMap and replaces it with the agent's
     * getSupportedBiometricAuthentications result only at Knox API level 13 or higher. Below that
     * level, with no service, or after a RemoteException, the empty map is returned.
     */
    @Override
    public Map<Integer,String>  getPolicyNames() {
        Context context = IdentityApplication.getInstance().getApplicationContext();
        MdmSettings.getInstance(context);
        Map<Integer, String> supportedBiometricAuthentications = new HashMap<Integer, String>();
        if(KnoxApiLevel.isApiLevelAtLeast13()) {
            AgentService passcodeService = getPasscodeService();
            if (passcodeService != null) {
                try {
                    supportedBiometricAuthentications = passcodeService.getSupportedBiometricAuthentications();
                } catch (RemoteException ex) {
                    LogUtil.error(TAG, "getSupportedBiometricAuthentications: " + ex);
                }
            }
        }
        return supportedBiometricAuthentications;
    }

    /**
     * Calls the agent's enforcePwdChange. Only a true result clears
     * PREF_NEED_ENFORCE_PWD_GP_CHANGED, which lets checkCompliance report true again. After a
     * false result or a RemoteException the preference is left as it was.
     */
    @Override
    public boolean launchSetPasswordActivity() {
        LogUtil.debug(TAG, "enforcePwdChange-Begin");
        boolean ret = false;
        AgentService passcodeService = getPasscodeService();
        if (passcodeService != null) {
            try {
                ret = passcodeService.enforcePwdChange();
                if(ret) {
                    PrefUtils.setBoolean("PREF_NEED_ENFORCE_PWD_GP_CHANGED", false);
                }
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "enforcePwdChange-end ret: " + ret);
        return ret;
    }

    /**
     * Returns the agent's isScreenLockPatternVisibilityEnabled result, or false when the service
     * is null or the call fails.
     */
    @Override
    public boolean isPasscodeSupported() {
        LogUtil.debug(TAG,"isScreenLockPatternVisibilityEnabled-begin");
        boolean retVal = false;
        AgentService passcodeService = getPasscodeService();
        if (passcodeService != null) {
            try {
                retVal = passcodeService.isScreenLockPatternVisibilityEnabled();
            } catch (RemoteException ex) {
                LogUtil.error(TAG, ex.getMessage());
            }
        }

        LogUtil.debug(TAG, "isScreenLockPatternVisibilityEnabled-end result: " + retVal);
        return retVal;
    }
}
