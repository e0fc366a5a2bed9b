package app.knox5;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import app.knox.aidl.FirewallRuleProfile;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import java.util.List;

/**
 * Most public methods here share one pattern: check the caller with isCallerAuthorized, then make
 * a single Knox policy call, and turn a SecurityException into a false or null result so it never
 * reaches the caller. A false return can therefore mean the caller was refused, the policy call
 * failed or threw, or, for the is-queries, that the queried state is really off. Callers can't
 * tell these cases apart from the return value alone.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {
    /**
     * Most methods use this field directly. isTaskManagerAccessAllowed and isStatusBarVisible go
     * through getEnterpriseDeviceManager2() instead, and isMultipleUsersSupported goes through
     * getEnterpriseDeviceManager().
     */
    private EnterpriseDeviceManager enterpriseDeviceManager;

    @Override
    public boolean addAppPackageToBatteryOptimizationWhiteList(String appPackageName) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"addAppPackageToBatteryOptimizationWhiteList-->Begin  packageName=" + appPackageName);
        // success doubles as the authorization flag. When it is false, no policy object is fetched
        // and false is returned as is.
        boolean success = isCallerAuthorized();
        if (success) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                // Only the package name identifies the app here, and the second AppIdentity
                // argument is null. The policy result goes through checkApplicationPolicyResult to
                // become the boolean that is returned.
                success = checkApplicationPolicyResult(appPolicy.addPackageToBatteryOptimizationWhiteList(new AppIdentity(appPackageName, null)));
                LogUtil.debug(logTag, "appPolicy.addAppPackageToBatteryOptimizationWhiteList: " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag,"SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "addAppPackageToBatteryOptimizationWhiteList-->End");
        return success;
	}

    /**
     * Sets the Wi-Fi hotspot SSID, security type and password through WifiPolicy in one call.
     * Being synchronized, it runs one at a time with the other synchronized methods of this
     * instance.
     */
    @Override
    public synchronized boolean setWifiApSetting2(
            String ssid, String securityType, String password) {
        String logTag = "SAFEAgentServiceNewNamespace";
        // The password is written as a fixed mask so it never reaches the log, and only ssid and
        // securityType appear in clear.
        LogUtil.debug(logTag, "setWifiApSetting-begin ssid: " + ssid + " securityType: " + securityType + " password: *****");

        boolean success = isCallerAuthorized();
        if (success) {
            try {
                success = enterpriseDeviceManager.getWifiPolicy()
                        .setWifiApSetting(ssid, securityType, password);
                if (success) {
                    LogUtil.debug(logTag, "setWifiApSetting is successful");
                } else {
                    LogUtil.debug(logTag, "setWifiApSetting was failed.");
                }

            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setWifiApSetting-end");
        return success;
    }

    @Override
    public synchronized boolean setAllowUserProfiles2(boolean allowed) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setAllowUserProfiles-begin enable: " + allowed);

        boolean success = isCallerAuthorized();
        if (success) {
            try {
                success = this.enterpriseDeviceManager.getWifiPolicy().setAllowUserProfiles(allowed);
                if (success) {
                    LogUtil.debug(logTag,"setAllowUserProfiles is successful");
                } else {
                   LogUtil.debug(logTag," setAllowUserProfiles was failed.");
                }
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setAllowUserProfiles-end");
        return success;
    }

    @Override
    public synchronized boolean removeAppPackageNameFromBlackList(String appPackageName) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "removeAppPackageNameFromBlackList-->Begin");

        boolean success = isCallerAuthorized();

        if(success) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
            try {
                success = appPolicy.removeAppPackageNameFromBlackList(appPackageName);
                LogUtil.debug(logTag, "appPolicy.removeAppPackageNameFromBlackList success=" + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "removeAppPackageNameFromBlackList-->End");

        return success;
    }

    @Override
    public synchronized boolean setPasswordLockDelay(int delay) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setPasswordLockDelay-Begin time: " + delay);

        boolean success = isCallerAuthorized();
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

            try {
                success = passwordPolicy.setPasswordLockDelay(delay);
                LogUtil.debug(logTag, "passwordPolicy.setPasswordLockDelay: " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "setPasswordLockDelay-end");
        return success;
    }

    @Override
    public synchronized boolean setScreenCapture(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setScreenCapture--->Begin enable: " + flag);

        boolean success = isCallerAuthorized();
        if(success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

            try {
                success = restrictionPolicy.setScreenCapture(flag);
                LogUtil.debug(logTag, "setScreenCapture : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setScreenCapture--->end");
        return success;
    }

    @Override
    public synchronized boolean isSdCardWriteAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isSDCardWriteAllowed--->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isSDCardWriteAllowed();
                LogUtil.debug(logTag, "isSDCardWriteAllowed : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "isSDCardWriteAllowed--->end");
        return success;
    }

    @Override
    public synchronized boolean removePackagesFromForceStopBlackList(List<String> packageList) {
        String logTag = "SAFEAgentServiceNewNamespace";
        // The list is logged in full. A null list appears as "null" because Java string
        // concatenation turns null into that text.
        LogUtil.debug(logTag, "removePackagesFromForceStopBlackList-->Begin, packageList=" + packageList);

        boolean success = isCallerAuthorized();
        if (success) {
            ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();

            try {
                // The whole list goes to the policy in one call, so the single boolean covers all
                // packages together and does not report them one by one.
                success = appPolicy.removePackagesFromForceStopBlackList(packageList);
                LogUtil.debug(logTag, "appPolicy.removePackagesFromForceStopBlackList success=" + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "removePackagesFromForceStopBlackList-->End");
        return success;
    }

    @Override
    public synchronized boolean isNonMarketAppAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isNonMarketAppAllowed--->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();

            try {
                success = restrictionPolicy.isNonMarketAppAllowed();
                LogUtil.debug(logTag, "isNonMarketAppAllowed : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "isNonMarketAppAllowed--->end");
        return success;
    }

    @Override
    public synchronized boolean setSdCardState(boolean allow) {

        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setSdCardState--->Begin enable: " + allow);

        boolean success = isCallerAuthorized();
        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                success = restrictionPolicy.setSdCardState(allow);
                LogUtil.debug(logTag, "setSdCardState : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setSdCardState--->end");
        return success;
    }

    @Override
    public synchronized boolean allowWifiDirect(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "allowWifiDirect-->Begin");
        boolean success = isCallerAuthorized();

        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                success = restrictionPolicy
                        .allowWifiDirect(flag);
                LogUtil.debug(logTag,"restrictionPolicy.allowWifiDirect");
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "allowWifiDirect-->End");
        return success;
    }

    @Override
    public boolean isTaskManagerAccessAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isTaskManagerAccessAllowed--->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            KioskMode kioskModeObj = getEnterpriseDeviceManager2().getKioskMode();
            // getKioskMode can yield null here. That case returns false, just like a refused
            // caller.
            if (kioskModeObj != null) {
                LogUtil.debug(logTag, "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskModeObj.isTaskManagerAllowed();
                    LogUtil.debug(logTag, "isTaskManagerAccessAllowed : " + success);
                } catch (SecurityException e) {
                    LogUtil.warn(logTag, "SecurityException: " + e);
                    success = false;
                }
            } else {
                success = false;
            }
        }
        LogUtil.debug(logTag, "isTaskManagerAccessAllowed--->end");
        return success;
    }

    @Override
    public boolean isStatusBarVisible() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"isStatusBarVisibile--->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            KioskMode kioskModeObj = getEnterpriseDeviceManager2().getKioskMode();
            if (kioskModeObj != null) {
                LogUtil.debug(logTag, "enableKioskMode : kioskMode instance obtained");
                try {
                    // The inversion applies only to a real answer. A refused caller, a null
                    // KioskMode or a SecurityException also give false, so false does not prove
                    // the bar is hidden.
                    success = !kioskModeObj.isStatusBarHidden();
                    LogUtil.debug(logTag, "isStatusBarVisibile : " + success);
                } catch (SecurityException e) {
                    LogUtil.warn(logTag, "SecurityException: " + e);
                    success = false;
                }
            } else {
                success = false;
            }
        }

        LogUtil.debug(logTag, "isStatusBarVisibile--->end");
        return success;

    }

    @Override
    public synchronized boolean isGoogleCrashReportAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isGoogleCrashReportAllowed--->Begin");

        boolean success = isCallerAuthorized();

        if(success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                // A true result here means the policy allows crash reports. A false result may
                // also come from a refused caller or a caught SecurityException.
                success = restrictionPolicy.isGoogleCrashReportAllowed();
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }

            LogUtil.debug(logTag, "isGoogleCrashReportAllowed--->end");
        }
        return success;
    }

    @Override
    public synchronized boolean setPasswordExpires(int value) {
        // The value goes to PasswordPolicy together with the admin component that DeviceAdminUtils
        // reports as active for this context.
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"setPasswordExpires-Begin value: " + value);

        boolean success = isCallerAuthorized();
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                passwordPolicy.setPasswordExpires(DeviceAdminUtils.getActiveAdmin(context), value);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setPasswordExpires-end");
        return success;
    }

    @Override
    public synchronized boolean setAdminRemovable(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setAdminRemovable-->Begin removable: " + flag);

        boolean success = isCallerAuthorized();
        if (success) {
            success =  enterpriseDeviceManager.setAdminRemovable(flag);
        }
        LogUtil.debug(logTag, "setAdminRemovable-->End");
        return success;
    }

    @Override
    public synchronized boolean setMaximumFailedPasswordsForDeviceDisable(
            int maxOtp) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setMaximumFailedPasswordsForDeviceDisable-begin");
        boolean success = isCallerAuthorized();
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager
                    .getPasswordPolicy();
            try {
                success = passwordPolicy
                        .setMaximumFailedPasswordsForDeviceDisable(maxOtp);
                LogUtil.warn(logTag,
                        "passwordPolicy.setMaximumFailedPasswordsForDeviceDisable() success : "
                                + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setMaximumFailedPasswordsForDeviceDisable-end");
        return success;
    }

    @Override
    public synchronized boolean setMaximumCharacterOccurrences(int maxLen) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setMaximumCharacterOccurrences-begin");
        boolean success = isCallerAuthorized();
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager
                    .getPasswordPolicy();
            try {
                success = passwordPolicy
                        .setMaximumCharacterOccurrences(maxLen);
                LogUtil.warn(logTag,
                        "passwordPolicy.setMaximumCharacterOccurrences() success : "
                                + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "setMaximumCharacterOccurrences-end");
        return success;
    }

    @Override
    public synchronized List<String> getForbiddenStrings(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "getForbiddenStrings-begin");

        boolean success = isCallerAuthorized();
        // The list stays null when the caller is refused, when a SecurityException is caught, or
        // when the policy itself returns null. Callers must handle a null result.
        List<String> list = null;
        if (success) {
            PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
            try {
                list = passwordPolicy.getForbiddenStrings(flag);
                // The success line is only logged for a non-null list, and an empty list still
                // counts as success.
                if( list != null) {
                    LogUtil.warn(logTag, "passwordPolicy.getForbiddenStrings() succeeded");
                }
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(logTag, "getForbiddenStrings-end");
        return list;
    }

    @Override
    public boolean enableAgentDebugMode(boolean enableDebugMode) {
        String logTag = "SAFEAgentServiceNewNamespace";

        boolean success = isCallerAuthorized();
        // This line is logged before the authorization result is checked, so refused requests are
        // logged too.
        LogUtil.debug(logTag, "enableAgentDebugMode-> enable:" + enableDebugMode);
        if(success) {
            // setVerbose is a static call on LogUtil, so the setting is not tied to this service
            // instance.
            LogUtil.setVerbose(enableDebugMode);
        }
        LogUtil.debug(logTag, "enableAgentDebugMode-> end");

        return success;
    }

    @Override
    public boolean isMultipleUsersSupported() {
        String logTag = "SAFEAgentServiceNewNamespace";

        boolean success = isCallerAuthorized();

        if (success) {
            try {
                // This call chains straight off getEnterpriseDeviceManager() and not off the
                // enterpriseDeviceManager field.
                success = getEnterpriseDeviceManager().getMultiUserManager().multipleUsersSupported();
            } catch (SecurityException e) {
                LogUtil.warnWithCause(logTag, "multipleUsersSupport ", e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "multipleUsersSupport: " + success);
        return success;
    }

    @Override
    public synchronized boolean allowCallerIdDisplay(boolean flag) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "allowCallerIDDisplay-->Begin allow: " + flag);

        boolean success = isCallerAuthorized();
        if (success) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.allowCallerIDDisplay(flag);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "allowCallerIDDisplay-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isCallerIdDisplayAllowed() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "isCallerIDDisplayAllowed-->Begin");

        boolean success = isCallerAuthorized();
        if (success) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isCallerIDDisplayAllowed();
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "isCallerIDDisplayAllowed-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean allowBluetooth(boolean enable) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "allowBluetooth--->Begin enable: " + enable);

        boolean success = isCallerAuthorized();
        if (success) {
            RestrictionPolicy restrictionPolicy = enterpriseDeviceManager
                    .getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowBluetooth(enable);
                LogUtil.debug(logTag, "allowBluetooth : " + success);
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag, "allowBluetooth--->end");
        return success;
    }

    @Override
    public synchronized boolean isBluetoothUUIDRestrictionActive() {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"isBluetoothUUIDRestrictionActive-->Begin");
        boolean success = isCallerAuthorized();
        if (success) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothUUIDRestrictionActive();
            }
            catch (SecurityException e) {
                LogUtil.warn(logTag,"SecurityException: " + e);
                success = false;
            }
        }
        LogUtil.debug(logTag,"isBluetoothUUIDRestrictionActive-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean setLimitedDiscoverableState(boolean enable) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag,"setLimitedDiscoverableState-->Begin enable: " + enable);

        boolean success = isCallerAuthorized();
        if (success) {
            BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.setLimitedDiscoverableState(enable);
            } catch (SecurityException e) {
                LogUtil.warn(logTag,"SecurityException: " + e);
                success = false;
            }
        }

        LogUtil.debug(logTag, "setLimitedDiscoverableState-->end success: " + success);
        return success;
    }

    @Override
    public boolean setAccountName(String name, long id) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setAccountName--->begin");
        boolean success = isCallerAuthorized();
        if (success) {
            // success is reset after authorization passes, so a null EmailAccountPolicy or a
            // caught SecurityException still yields false.
            success = false;
            try {
                EmailAccountPolicy accountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
                // A missing EmailAccountPolicy is treated as a plain failure and does not throw.
                if (accountPolicy != null) {
                    success = accountPolicy.setAccountName(name, id);
                }
            } catch (SecurityException e) {
                LogUtil.warn(logTag,"SecurityException: " + e);
            }
        }
        LogUtil.debug(logTag, "setAccountName--->end, success=" + success);
        return success;
    }

    @Override
    public boolean setInComingServerPort(int port, long id) {
        String logTag = "SAFEAgentServiceNewNamespace";
        LogUtil.debug(logTag, "setInComingServerPort--->begin");
        boolean success = isCallerAuthorized();
        if (success) {
            // This is the same reset as in setAccountName: only a true result from the policy call
            // can make this method return true.
            success = false;
            try {
                EmailAccountPolicy accountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
                if (accountPolicy != null) {
                    success = accountPolicy.setInComingServerPort(port, id);
                }
            } catch (SecurityException e) {
                LogUtil.warn(logTag, "SecurityException: " + e);
            }
        }
        LogUtil.debug(logTag, "setInComingServerPort--->end, success=" + success);
        return success;
    }

    @Override
    public List<FirewallRuleProfile> getFirewallRules(int accountIdFilter, String statusFilter) {
        // rules starts as null and stays null when the caller is refused or a SecurityException is
        // caught.
        FirewallRule[] rules = null;
        String logTag = "SAFEAgentServiceNewNamespace";
        if (isCallerAuthorized()) {
            Firewall firewall = enterpriseDeviceManager.getFirewall();
            try {
                // statusFilter is turned into a rule status by ObjectConverter before the query,
                // while accountIdFilter goes through unchanged.
                rules = firewall.getRules(accountIdFilter, ObjectConverter.firewallRuleStatusFromString(statusFilter));
            } catch (SecurityException e) {
                LogUtil.warnWithCause(logTag, "getRules", e);
            }
        }
        // The conversion runs on every path, so it also receives the null array when the caller is
        // refused or the query throws.
        return ObjectConverter.firewallRulesToSafe(rules);
    }

}
