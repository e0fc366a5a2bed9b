package app.knox5;

import app.knox.aidl.FirewallResponseSAFE;
import app.knox.aidl.FirewallRuleProfile;
import app.log.LogUtil;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.restriction.RestrictionPolicy;

import java.security.InvalidParameterException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Each method first checks isCallerAuthorized() and only then calls the matching Knox policy. A
 * SecurityException from the policy is logged and turned into the method's failure value. Every
 * other exception except the InvalidParameterException in addFirewallRules reaches the caller. A
 * false or sentinel result can therefore mean the caller was refused, the policy threw, or the
 * policy itself said no.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {

    private static final String LOG_TAG = "SAFEAgentServiceNewNamespace";

    /**
     * This field is dereferenced without a null check in every method, so it must be set before
     * any of them is called.
     */
    private EnterpriseDeviceManager enterpriseDeviceManager;

    @Override
    public synchronized boolean setRoamingVoiceCalls2(boolean allow) {
        LogUtil.debug(LOG_TAG, "setRoamingVoiceCalls-begin enable: " + allow);
        boolean isAuthorized = isCallerAuthorized();

        if (isAuthorized) {
            try {
                // The policy's own return value is ignored, so this method reports true whenever
                // the caller is authorized and no SecurityException is thrown.
                enterpriseDeviceManager.getRoamingPolicy().setRoamingVoiceCalls(allow);
            } catch (SecurityException e) {
                LogUtil.debug(LOG_TAG, e.getMessage());
                isAuthorized = false;
            }
        }

        LogUtil.debug(LOG_TAG, "setRoamingVoiceCalls-end");
        return isAuthorized;
    }

    @Override
    public synchronized long getTotalCapacity() {
        LogUtil.debug(LOG_TAG, "getTotalCapacityInternal--->Begin");
        // -1 is returned when the caller is not authorized or the inventory throws
        // SecurityException.
        long totalCapacity = -1;
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            DeviceInventory mInventory = enterpriseDeviceManager
                    .getDeviceInventory();
            try {
                totalCapacity = mInventory.getTotalCapacityInternal();
                LogUtil.debug(LOG_TAG, "getTotalCapacityInternal : " + totalCapacity);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
            }
        }
        LogUtil.debug(LOG_TAG, "getTotalCapacityInternal--->end");
        return totalCapacity;
    }

    @Override
    public FirewallResponseSAFE[] addFirewallRules(List<FirewallRuleProfile> rule) {
        // This stays null when the caller is not authorized or either exception is caught, and the
        // converter then receives null.
        FirewallResponse[] legacyRsp = null;

        if (isCallerAuthorized()) {
            final Firewall firewall = enterpriseDeviceManager.getFirewall();
            try {
                legacyRsp = firewall.addRules(ObjectConverter.firewallRulesFromSafe(rule));
            } catch (SecurityException e) {
                LogUtil.warnWithCause(LOG_TAG, "addRules", e);
            } catch (InvalidParameterException e) {
                LogUtil.warnWithCause(LOG_TAG, "addRules", e);
            }
        }

        return ObjectConverter.firewallResponsesToSafe(legacyRsp);
    }

    @Override
    public synchronized int getDroppedCallsCount() {
        LogUtil.debug(LOG_TAG, "getDroppedCallsCount--->Begin");
        // -1 means not authorized or SecurityException; any count the inventory reports is passed
        // through unchanged.
        int droppedCallsCount = -1;
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            DeviceInventory mInventory = enterpriseDeviceManager
                    .getDeviceInventory();
            try {
                droppedCallsCount = mInventory.getDroppedCallsCount();
                LogUtil.debug(LOG_TAG, "getDroppedCallsCount : " + droppedCallsCount);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
            }
        }
        LogUtil.debug(LOG_TAG, "getDroppedCallsCount--->end");
        return droppedCallsCount;
    }

    @Override
    public synchronized boolean deleteHomeShortcut(String pkgName, String homePkgName) {
        LogUtil.debug(LOG_TAG, "deleteHomeShortcut-->Begin  pkgName=" + pkgName
                + "  homePkgName=" + homePkgName);
        // The authorization flag is reused as the result, so the policy call can only run when it
        // is true, and its answer replaces it.
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.deleteHomeShortcut(pkgName, homePkgName);
                LogUtil.debug(LOG_TAG, "appPolicy.deleteHomeShortcut");
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "deleteHomeShortcut-->End");
        return result;
    }

    @Override
    public synchronized boolean removePackagesFromWidgetWhiteList(List<String> packageList) {
        LogUtil.debug(LOG_TAG, "removePackagesFromWidgetWhiteList-->Begin, packageList="
                + packageList);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                result = appPolicy.removePackagesFromWidgetWhiteList(packageList);
                LogUtil.debug(LOG_TAG, "appPolicy.removePackagesFromWidgetWhiteList success="
                        + result);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "removePackagesFromWidgetWhiteList-->End");
        return result;
    }

    @Override
    public synchronized boolean isMicrophoneEnabled(boolean needToShowMessage) {
        // An unauthorized caller or a SecurityException gives false, the same value as a disabled
        // microphone.
        boolean result = false;
        LogUtil.debug(LOG_TAG, "isMicrophoneEnabled--->Begin showMsg: " + needToShowMessage);
        boolean isAuthorized = isCallerAuthorized();

        if (isAuthorized) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                result = restrictionPolicy.isMicrophoneEnabled(needToShowMessage);
                LogUtil.debug(LOG_TAG, "result : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
            }
        }
        LogUtil.debug(LOG_TAG, "isMicrophoneEnabled--->end");
        return result;
    }

    @Override
    public boolean deleteEmailAccount(long accId) {
        LogUtil.debug(LOG_TAG, "deleteEmailAccount--->begin, accid=" + accId);
        boolean status = isCallerAuthorized();

        if (status) {
            // The authorization result is cleared here, so true comes only from deleteAccount. An
            // unauthorized caller, a missing policy object and a SecurityException all give false.
            status = false;
            try {
                final EmailAccountPolicy emailAcctPolicyObj = enterpriseDeviceManager
                        .getEmailAccountPolicy();
                // A null policy object leaves status false instead of throwing.
                if (emailAcctPolicyObj != null) {
                    status = emailAcctPolicyObj.deleteAccount(accId);
                }
            } catch (SecurityException e1) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e1);
            }
        }
        LogUtil.debug(LOG_TAG, "deleteEmailAccount--->end, success=" + status);
        return status;
    }

    @Override
    public synchronized boolean deleteExchangeAccount(long accId) {
        LogUtil.debug(LOG_TAG, "deleteExchangeAccount-Begin accId: " + accId);
        boolean result = isCallerAuthorized();
        if (result) {
            ExchangeAccountPolicy exchangeAccountPolicy = enterpriseDeviceManager
                    .getExchangeAccountPolicy();
            try {
                result = exchangeAccountPolicy.deleteAccount(accId);
                LogUtil.debug(LOG_TAG, "exchangeAccountPolicy.deleteAccount: " + result);
                if (result) {
                    LogUtil.debug(LOG_TAG, "deleting Account is Success !!!");
                    // The broadcast runs only after a successful delete. It sits inside the same
                    // try, so a SecurityException thrown here turns the result to false even
                    // though the account is already deleted.
                    exchangeAccountPolicy.sendAccountsChangedBroadcast();
                } else {
                    LogUtil.debug(LOG_TAG, "deleting Account is Failure !!!");
                }
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "deleteExchangeAccount-End");
        return result;
    }

    @Override
    public synchronized boolean allowSVoice(boolean allow) {
        LogUtil.debug(LOG_TAG, "allowSVoice--->Begin");
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                // The flag changes meaning here from "authorized" to the policy's own result, so
                // false does not always mean the caller was refused.
                isAuthorized = restrictionPolicy.allowSVoice(allow);
                LogUtil.debug(LOG_TAG, "result : " + isAuthorized);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                isAuthorized = false;
            }
        }
        LogUtil.debug(LOG_TAG, "allowSVoice--->end");
        return isAuthorized;
    }

    @Override
    public synchronized boolean isFactoryResetAllowed() {
        LogUtil.debug(LOG_TAG, "isFactoryResetAllowed--->Begin");
        boolean isAllowed = isCallerAuthorized();

        if (isAllowed) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                // False also covers an unauthorized caller and a SecurityException, not only a
                // policy that forbids reset.
                isAllowed = restrictionPolicy.isFactoryResetAllowed();
                LogUtil.debug(LOG_TAG, "isFactoryResetAllowed : " + isAllowed);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                isAllowed = false;
            }
        }
        LogUtil.debug(LOG_TAG, "isFactoryResetAllowed--->end");
        return isAllowed;
    }

    @Override
    public boolean setEmailSignature(String signature, long accountId) {
        LogUtil.debug(LOG_TAG, "setEmailSignature--->begin");
        boolean status = isCallerAuthorized();
        if (status) {
            // Same pattern as deleteEmailAccount: true only when setSignature itself returns true.
            status = false;
            try {
                final EmailAccountPolicy emailAcctPolicyObj = enterpriseDeviceManager.getEmailAccountPolicy();
                if (emailAcctPolicyObj != null) {
                    status = emailAcctPolicyObj.setSignature(signature, accountId);
                }
            } catch (SecurityException e1) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e1);
            }
        }
        LogUtil.debug(LOG_TAG, "setEmailSignature--->end, success=" + status);
        return status;
    }

    @Override
    public synchronized String getExchangeDeviceId() {
        LogUtil.debug(LOG_TAG, "getEnterpriseSdkVer-begin");
        // Null is returned when the caller is not authorized, when getDeviceId throws
        // SecurityException, or when the policy itself returns null.
        String mDeviceId = null;
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            final ExchangeAccountPolicy policy = enterpriseDeviceManager.getExchangeAccountPolicy();
            try {
                mDeviceId = policy.getDeviceId();
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
            }
            if (mDeviceId != null) {
                LogUtil.debug(LOG_TAG, " Device Id:" + mDeviceId);
            } else {
                LogUtil.debug(LOG_TAG, " Device Id is NULL");
            }
        }

        return mDeviceId;
    }

    @Override
    public void removeCertificatesByAliasPrefix(String aliasPrefix) {
        LogUtil.debug(LOG_TAG, "removeAllVendorCertificate-begin aliasPrefix: " + aliasPrefix);

        if (isCallerAuthorized()) {
            final CertificateProvisioning certificateProvisioning = enterpriseDeviceManager.getCertificateProvisioning();
            boolean deleteResult;
            try {
                // A SecurityException from any single delete ends the loop, so certificates after
                // it are left in place. Each delete's result is only logged, and the method
                // returns nothing either way.
                for (CertificateInfo certificateInfo : certificateProvisioning.getCertificatesFromKeystore
                        (7)) {
                    // StringUtils.startsWith is null-safe: a null alias never matches a non-null
                    // prefix, a null prefix matches only certificates whose alias is null, and an
                    // empty prefix matches every non-null alias, so "" deletes every certificate
                    // returned by the query.
                    if (StringUtils.startsWith(certificateInfo.getAlias(), aliasPrefix)) {
                        deleteResult = certificateProvisioning.deleteCertificateFromKeystore
                                (certificateInfo, certificateInfo.getKeystore());
                        LogUtil.info(LOG_TAG, String.format("deleteCertificateFromKeystore alias " +
                                "%s from keystore %d and result is %b", certificateInfo.getAlias(),
                                certificateInfo.getKeystore(), deleteResult));
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
            }
            LogUtil.debug(LOG_TAG, "getCertificatesFromKeystore-end");
        }
    }

    @Override
    public boolean containsCertificateAlias(String alias, int containerId, int keystore) {
        boolean isAuthorized = isCallerAuthorized();
        boolean result = false;
        if (isAuthorized) {
            final CertificateProvisioning certificateProvisioning = enterpriseDeviceManager
                    .getCertificateProvisioning();
            try {
                Iterator<CertificateInfo> iterator = certificateProvisioning
                        .getCertificatesFromKeystore(ObjectConverter.idMap.get(keystore)).iterator();
                while (iterator.hasNext()) {
                    // StringUtils.equals is null-safe, so a null alias matches a certificate whose
                    // alias is also null. The loop stops at the first match.
                    if (StringUtils.equals(iterator.next().getAlias(), alias)) {
                        result = true;
                        break;
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
            }
            LogUtil.debug(LOG_TAG, "getCertificatesFromKeystore-end");
        }
        return result;
    }

    @Override
    public synchronized boolean stopApp(String packageName) {
        LogUtil.debug(LOG_TAG, "stopApp-->Begin packageName=" + packageName);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.stopApp(packageName);
                LogUtil.debug(LOG_TAG, "appPolicy.stopApp success=" + result);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "stopApp-->End");
        return result;
    }

    @Override
    public synchronized boolean isUsbTetheringEnabled() {
        LogUtil.debug(LOG_TAG, "isUsbTetheringEnabled--->Begin");
        boolean result = isCallerAuthorized();

        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                result = restrictionPolicy.isUsbTetheringEnabled();
                LogUtil.debug(LOG_TAG, "isUsbTetheringEnabled : " + result);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "isUsbTetheringEnabled--->end");
        return result;
    }

    @Override
    public synchronized boolean allowGoogleCrashReport(boolean allow) {
        LogUtil.debug(LOG_TAG, "allowGoogleCrashReport--->Begin enable: " + allow);
        boolean result = isCallerAuthorized();

        if (result) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                result = restrictionPolicy.allowGoogleCrashReport(allow);
                LogUtil.debug(LOG_TAG, "allowGoogleCrashReport: " + result);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "allowGoogleCrashReport--->end");
        return result;
    }

    @Override
    public synchronized boolean addPackagesToForceStopWhiteList(List<String> packageList) {
        LogUtil.debug(LOG_TAG, "addPackagesToForceStopWhiteList-->Begin"
                + "  packageList=" + packageList);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.addPackagesToForceStopWhiteList(packageList);
                LogUtil.debug(LOG_TAG, "appPolicy.addPackagesToForceStopWhiteList");
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "addPackagesToForceStopWhiteList-->End");
        return result;
    }

    @Override
    public synchronized boolean allowWallpaperChange(boolean allow) {
        LogUtil.debug(LOG_TAG, "allowWallpaperChange--->Begin enable: " + allow);
        boolean isAuthorized = isCallerAuthorized();

        if (isAuthorized) {
            final RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                isAuthorized = restrictionPolicy.allowWallpaperChange(allow);
                LogUtil.debug(LOG_TAG, "allowWallpaperChange : " + isAuthorized);
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                isAuthorized = false;
            }
        }
        LogUtil.debug(LOG_TAG, "allowWallpaperChange--->end");
        return isAuthorized;
    }

    @Override
    public synchronized int getMaximumCharacterSequenceLength() {
        // 0 is returned both when the caller is not authorized or the policy throws, and when the
        // policy reports 0.
        int value = 0;
        LogUtil.debug(LOG_TAG, "getMaximumCharacterSequenceLength-begin");
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                value = passwordPolicy.getMaximumCharacterSequenceLength();
                LogUtil.warn(LOG_TAG, "passwordPolicy.getMaximumCharacterSequenceLength()"
                        + " number : " + value);
            } catch (SecurityException e1) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e1);
            }
        }
        LogUtil.debug(LOG_TAG, "getMaximumCharacterSequenceLength-end");
        return value;
    }

    @Override
    public synchronized boolean addPackagesToForceStopBlackList(List<String> packageList) {
        LogUtil.debug(LOG_TAG, "addPackagesToForceStopBlackList-->Begin"
                + "  packageList=" + packageList);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.addPackagesToForceStopBlackList(packageList);
                LogUtil.debug(LOG_TAG, "appPolicy.addPackagesToForceStopBlackList");
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "addPackagesToForceStopBlackList-->End");
        return result;
    }

    @Override
    public synchronized boolean addPackagesToNotificationWhiteList(List<String> packageList) {
        LogUtil.debug(LOG_TAG, "addPackagesToNotificationWhiteList-->Begin"
                + "  packageList=" + packageList);
        boolean result = isCallerAuthorized();

        if (result) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.addPackagesToNotificationWhiteList(packageList);
                LogUtil.debug(LOG_TAG, "appPolicy.addPackagesToNotificationWhiteList");
            } catch (SecurityException e) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e);
                result = false;
            }
        }
        LogUtil.debug(LOG_TAG, "addPackagesToNotificationWhiteList-->End");
        return result;
    }

    @Override
    public synchronized boolean excludeExternalStorageForFailedPasswordsWipe(boolean exclude) {
        LogUtil.debug(LOG_TAG, "excludeExternalStorageForFailedPasswordsWipe-begin");
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                // True requires both authorization and a true answer from the policy; the success
                // message is logged at warn level.
                isAuthorized = passwordPolicy.excludeExternalStorageForFailedPasswordsWipe(exclude);
                if (isAuthorized) {
                    LogUtil.warn(LOG_TAG, "passwordPolicy.excludeExternalStorageForFailedPasswordsWipe()"
                            + " succeeded");
                }
            } catch (SecurityException e1) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e1);
                isAuthorized = false;
            }
        }
        LogUtil.debug(LOG_TAG, "excludeExternalStorageForFailedPasswordsWipe-end");
        return isAuthorized;
    }

    @Override
    public synchronized boolean setRequiredPasswordPattern(String pattern) {
        LogUtil.debug(LOG_TAG, "addRequiredPasswordPattern-begin");
        boolean isAuthorized = isCallerAuthorized();
        if (isAuthorized) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                // As above, the returned flag is the policy's answer once authorization has
                // passed, and false after a SecurityException.
                isAuthorized = passwordPolicy.setRequiredPasswordPattern(pattern);
                if (isAuthorized) {
                    LogUtil.warn(LOG_TAG, "passwordPolicy.addRequiredPasswordPattern() succeeded");
                }
            } catch (SecurityException e1) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e1);
                isAuthorized = false;
            }
        }
        LogUtil.debug(LOG_TAG, "addRequiredPasswordPattern-end");
        return isAuthorized;
    }

    @Override
    public synchronized long getApplicationCacheSize(String packageName) {
        LogUtil.debug(LOG_TAG, "getApplicationCacheSize-->Begin");
        // -1 is returned when the caller is not authorized or the policy throws SecurityException;
        // otherwise the policy's size is returned.
        long result = -1;
        boolean isAuthorized = isCallerAuthorized();

        if (isAuthorized) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager
                    .getApplicationPolicy();
            try {
                result = appPolicy.getApplicationCacheSize(packageName);
                LogUtil.debug(LOG_TAG, "appPolicy.getApplicationCacheSize size=" + result);
            } catch (SecurityException e1) {
                LogUtil.warn(LOG_TAG, "SecurityException: " + e1);
            }
        }
        LogUtil.debug(LOG_TAG, "getApplicationCacheSize-->End");
        return result;
    }
}
