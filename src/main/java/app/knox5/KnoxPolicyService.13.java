package app.knox5;

import android.content.ComponentName;
import app.knox.aidl.VpnAdminProfile2;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thin wrapper over the Knox policy managers. Every method checks isCallerAuthorized() first and
 * only catches SecurityException; any other runtime exception from a Knox call reaches the caller.
 * On refusal or a SecurityException, each method returns its default: false, null, -1 or an empty
 * collection. Most methods are synchronized on this instance; the ones that are not can run at the
 * same time as the others.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {

  private static final String TAG = "SAFEAgentServiceNewNamespace";
  /**
   * Must be set before the methods that use it run, because they dereference it without a null
   * check. Some methods go through getEnterpriseDeviceManager() or getEnterpriseDeviceManager2()
   * instead of this field.
   */
  private EnterpriseDeviceManager enterpriseDeviceManager;

  /**
   * Returns an empty map, never null from this method's own paths, when the caller is refused, the
   * password policy is missing or Knox throws SecurityException. Otherwise it returns whatever map
   * Knox gives back.
   */
  @Override
  public Map<Integer, String> getSupportedBiometricAuthentications() {
    LogUtil.debug(TAG, "getSupportedBiometricAuthentications-->Begin");
    Map<Integer, String> bioAuthList = new HashMap<>();

    boolean valid = isCallerAuthorized();

    if (valid) {
      PasswordPolicy pwdPolicy = enterpriseDeviceManager.getPasswordPolicy();
      if (pwdPolicy != null) {
        try {
          LogUtil.debug(TAG, "call getSupportedBiometricAuthentications");
          bioAuthList = pwdPolicy.getSupportedBiometricAuthentications();
        } catch (SecurityException e) {
          LogUtil.warn(TAG, "getSupportedBiometricAuthentications: " + e);
        }
      }
    }

    LogUtil.debug(TAG, "getSupportedBiometricAuthentications-->End");
    return bioAuthList;
  }

  /**
   * A false result can mean VPN is disallowed or that the query never ran because the caller was
   * refused or Knox threw. The two cases look the same to the caller.
   */
  @Override
  public synchronized boolean isVpnAllowed() {
    LogUtil.debug(TAG, "isVpnAllowed--->Begin");
    boolean valid = false;
    boolean mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        mResult = restrictionPolicy.isVpnAllowed();
        LogUtil.debug(TAG, "isVpnAllowed : " + mResult);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "isVpnAllowed--->end");
    return mResult;
  }

  @Override
  public synchronized boolean isUsbDebuggingEnabled() {
    LogUtil.debug(TAG, "isUsbDebuggingEnabled--->Begin");
    boolean valid = false;
    boolean mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        mResult = restrictionPolicy.isUsbDebuggingEnabled();
        LogUtil.debug(TAG, "isUsbDebuggingEnabled : " + mResult);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "isUsbDebuggingEnabled--->end");
    return mResult;
  }

  @Override
  public synchronized boolean allowClipboardShare(boolean allow) {
    LogUtil.debug(TAG, "allowClipboardShare--->Begin");
    boolean valid = false;
    boolean mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        mResult = restrictionPolicy.allowClipboardShare(allow);
        LogUtil.debug(TAG, "result : " + mResult);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "allowClipboardShare--->end");

    return mResult;
  }

  /**
   * Collapses each shortcut ComponentName to its package name and skips null entries. Two
   * shortcuts from one package give two equal strings in the result, for example ["a.b", "a.b"]. A
   * null list or a refused caller gives an empty list.
   */
  @Override
  public synchronized List<String> getHomeShortcuts(String Pkg, boolean includeHotSeats) {
    LogUtil.debug(TAG, "getHomeShortcuts-->Begin  launcherPkgName=" + Pkg + ", includeHotSeat: " + includeHotSeats);
    boolean valid = false;
    List<String> retVal = new ArrayList<>();
    valid = isCallerAuthorized();
    if (valid) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        List<ComponentName> list = appPolicy.getHomeShortcuts(Pkg, includeHotSeats);
        if (list != null) {
          for (ComponentName name : list) {
            if (name != null) {
              retVal.add(name.getPackageName());
            }
          }
        }
        LogUtil.info(TAG, "getHomeShortcuts for launcherPkgName " + Pkg);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
      }
    }
    LogUtil.debug(TAG, "getHomeShortcuts-->End");
    return retVal;
  }

  /**
   * Returns null when the caller is refused or Knox throws. Callers must handle null as well as
   * the version string.
   */
  @Override
  public synchronized String getDeviceOSVersion() {
    LogUtil.debug(TAG, "getDeviceOSVersion--->Begin");
    boolean valid = false;
    String retVal = null;
    valid = isCallerAuthorized();
    if (valid) {
      DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();
      try {
        retVal = deviceInventory.getDeviceOSVersion();
        LogUtil.debug(TAG, "getDeviceOSVersion : " + retVal);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
      }
    }
    LogUtil.debug(TAG, "getDeviceOSVersion--->end");
    return retVal;
  }

  @Override
  public synchronized boolean setIpSecIdentifier(String profileName, String IPSecIdentifier) {
    LogUtil.debug(TAG, "setIpSecIdentifier-->Begin profileName=" + profileName + " ipSecIdentifier=" + IPSecIdentifier);
    boolean valid = false;
    boolean mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
      try {
        mResult = vpnPolicy.setIpSecIdentifier(profileName, IPSecIdentifier);
        LogUtil.debug(TAG, "vpnPolicy.setIpSecIdentifier");
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "setIpSecIdentifier-->End");
    return mResult;
  }

  @Override
  public synchronized boolean isOutgoingCallsAllowed() {
    LogUtil.debug(TAG, "isOutgoingCallsAllowed-->Begin");
    boolean valid = false, success = false;
    valid = isCallerAuthorized();
    if (valid) {
      BluetoothPolicy mBtPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = mBtPolicy.isOutgoingCallsAllowed();
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug(TAG, "isOutgoingCallsAllowed-->end success: " + success);
    return success;
  }

  @Override
  public synchronized boolean isNfcStateChangeAllowed() {
    boolean valid = false, success = false;
    valid = isCallerAuthorized();
    if (valid) {
      try {
        success = enterpriseDeviceManager.getNfcPolicy().isNFCStateChangeAllowed();
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        success = false;
      }
    }
    return success;
  }

  /**
   * Unlike most policy getters here, the APN policy is null-checked, and a null policy yields
   * false with an error log.
   */
  @Override
  public boolean deleteApn(long apnKey) {
    boolean valid = false, success = false;
    valid = isCallerAuthorized();
    if (valid) {
      try {
        ApnSettingsPolicy apnPolicy = enterpriseDeviceManager.getApnSettingsPolicy();
        if (apnPolicy != null) {
          success = apnPolicy.deleteApn(apnKey);
        } else {
          LogUtil.error(TAG, "ApnPolicy is null");
        }
      } catch (SecurityException se) {
        LogUtil.error(TAG, "deleteApn SecurityException: " + se);
      }
    }
    LogUtil.debug(TAG, "deleteApn success: " + success + " id: " + apnKey);
    return success;
  }

  @Override
  public synchronized boolean allowOtaUpgrade(boolean allow) {
    LogUtil.debug(TAG, "allowOTAUpgrade--->Begin enable: " + allow);
    boolean valid = false;
    boolean mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        mResult = restrictionPolicy.allowOTAUpgrade(allow);
        LogUtil.debug(TAG, "allowOTAUpgrade : " + mResult);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "allowOTAUpgrade--->end");

    return mResult;
  }

  /**
   * Returns null on refusal or SecurityException. Otherwise it returns the array Knox gives back,
   * so callers cannot tell "not run" from a null Knox result.
   */
  @Override
  public synchronized String[] setApplicationStateList(String[] mPackages, boolean mnewState) {
    LogUtil.debug(TAG, "setApplicationStateList-->Begin");

    boolean valid = false;
    valid = isCallerAuthorized();
    String[] success = null;

    if (valid) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        success = appPolicy.setApplicationStateList(mPackages, mnewState);
        LogUtil.debug(TAG, "appPolicy.setApplicationStateList success=" + valid);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        success = null;
      }
    }
    LogUtil.debug(TAG, "setApplicationStateList-->End");
    return success;
  }

  @Override
  public synchronized boolean isDeviceLocked() {
    LogUtil.debug(TAG, "isDeviceLocked--->Begin");
    boolean valid = false, mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      DeviceInventory deviceInfo = enterpriseDeviceManager.getDeviceInventory();
      try {
        mResult = deviceInfo.isDeviceLocked();
        LogUtil.debug(TAG, "isDeviceLocked : " + mResult);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "isDeviceLocked--->end");
    return mResult;
  }

  @Override
  public boolean enableKioskMode(String packageName) {
    LogUtil.debug(TAG, "enableKioskMode--->Begin");
    boolean valid = false, mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();
      if (kioskMode != null) {
        LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");
        try {
          // A null or empty package name takes the no-argument overload, so Knox picks the kiosk
          // package itself.
          if (packageName != null && !packageName.isEmpty()) {
            kioskMode.enableKioskMode(packageName);
          } else {
            kioskMode.enableKioskMode();
          }
          // The returned value reflects only wipeRecentTasks(), not whether kiosk mode was
          // enabled. enableKioskMode's outcome is not checked here.
          mResult = kioskMode.wipeRecentTasks();
          LogUtil.debug(TAG, "enableKioskMode : wipeRecentTasks" + mResult);
        } catch (SecurityException se) {
          LogUtil.warn(TAG, "SecurityException: " + se);
          mResult = false;
        }
      }
    }
    LogUtil.debug(TAG, "enableKioskMode--->end");
    return mResult;
  }

  @Override
  public synchronized boolean getRequireStorageCardEncryption() {
    LogUtil.debug(TAG, "getRequireStorageCardEncryption-begin");
    boolean valid = false, encryptStorageCard = false;
    valid = isCallerAuthorized();
    if (valid) {
      DeviceSecurityPolicy devSecurityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
      try {
        // The query is scoped to the active admin component that DeviceAdminUtils reports for this
        // context.
        encryptStorageCard = devSecurityPolicy.getRequireStorageCardEncryption(DeviceAdminUtils.getActiveAdmin(context));
        LogUtil.debug(TAG, "getRequireStorageCardEncryption: " + encryptStorageCard);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        encryptStorageCard = false;
      }
    }
    LogUtil.debug(TAG, "getRequireStorageCardEncryption-end");
    return encryptStorageCard;
  }

  @Override
  public synchronized boolean getAdminRemovable() {
    LogUtil.debug(TAG, "getAdminRemovable-->Begin");

    boolean valid = false, mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      try {
        mResult = enterpriseDeviceManager.getAdminRemovable();
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "getAdminRemovable-->End success: " + mResult);
    return mResult;
  }

  /**
   * The SAFE-side profile is converted to the Knox type before createProfile. Conversion errors
   * other than SecurityException propagate.
   */
  @Override
  public synchronized boolean addVpnProfile(final VpnAdminProfile2 profile) {
    LogUtil.debug(TAG, "addVPNProfile-Begin");
    boolean valid = false, result = false;
    valid = isCallerAuthorized();
    if (valid) {
      try {
        // Get VpnPolicy from the EnterpriseDeviceManager
        VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
        result = vpnPolicy.createProfile(ObjectConverter.vpnAdminProfileFromSafe(profile));
        if (result) {
          // These logs use the "VPNPolicy" tag rather than TAG, so they appear under a different
          // log filter.
          LogUtil.debug("VPNPolicy", "vpn pki Profile created !");
        } else {
          LogUtil.debug("VPNPolicy", "FAILED ! vpn pki Profile not created !");
        }
      } catch (SecurityException se) {
        LogUtil.warn("VPNPolicy", "Exception: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "addVPNProfile-end");
    return result;
  }

  @Override
  public synchronized boolean addWifiSsidsToBlackList(List<String> ssids) {
    LogUtil.debug(TAG, "addBlockedNetwork-begin ssid: " + ssids);
    boolean valid = false, mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      WifiPolicy wifiPolicy = enterpriseDeviceManager.getWifiPolicy();
      try {
        mResult = wifiPolicy.addWifiSsidsToBlackList(ssids);
        if (mResult) {
          LogUtil.debug(TAG, "addWifiSsidsToBlackList is Success");
        } else {
          LogUtil.debug(TAG, "addWifiSsidsToBlackList is Failure");
        }
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "addWifiSsidsToBlackList-end");
    return mResult;
  }

  @Override
  public synchronized boolean addHomeShortcut(String pkgName, String homePkgName) {
    LogUtil.debug(TAG, "addHomeShortcut-->Begin  pkgName=" + pkgName + " homePkgName=" + homePkgName);
    boolean valid = false;
    boolean mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        mResult = appPolicy.addHomeShortcut(pkgName, homePkgName);
        LogUtil.info(TAG, "AddHomeShortcut for app " + pkgName + " result: " + mResult);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "addHomeShortcut-->End");
    return mResult;
  }

  @Override
  public synchronized boolean addPackagesToWidgetBlackList(List<String> pkgList) {
    LogUtil.debug(TAG, "addPackagesToWidgetBlackList-->Begin  packageList=" + pkgList);
    boolean valid = false;
    boolean bStatus = false;
    valid = isCallerAuthorized();
    if (valid) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        bStatus = appPolicy.addPackagesToWidgetBlackList(pkgList);
        LogUtil.debug(TAG, "appPolicy.addPackagesToWidgetBlackList");
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        bStatus = false;
      }
    }
    LogUtil.debug(TAG, "addPackagesToWidgetBlackList-->End");
    return bStatus;
  }

  @Override
  public boolean isMultipleUsersAllowed() {
    boolean result = false;
    boolean valid = isCallerAuthorized();
    if (valid) {
      try {
        result = getEnterpriseDeviceManager().getMultiUserManager().multipleUsersAllowed();
      } catch (SecurityException se) {
        LogUtil.warnWithCause(TAG, "multipleUsersAllowed ", se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "multipleUsersAllowed " + result);
    return result;
  }

  @Override
  public boolean deActivateKnoxLicense(String licenseKey) {
    KnoxEnterpriseLicenseManager licenseManager = null;
    boolean result = false;
    boolean valid = isCallerAuthorized();
    if (valid) {
      try {
        licenseManager = KnoxEnterpriseLicenseManager.getInstance(context);
        licenseManager.deActivateLicense(licenseKey);
        // true only means deActivateLicense returned without a SecurityException. No outcome of
        // the deactivation itself is read here.
        result = true;
      } catch (SecurityException se) {
        result = false;
        LogUtil.debugException(TAG, se);
      }
    }
    LogUtil.debug(TAG, "deActivateKnoxLicense: " + result);
    return result;
  }

  @Override
  public synchronized int enableSimPinLock(String pin) {
    int result = -1;
    boolean valid = false;
    valid = isCallerAuthorized();
    if (valid) {
      PhoneRestrictionPolicy phoneRestrictionPolicy = enterpriseDeviceManager.getPhoneRestrictionPolicy();
      try {
        result = phoneRestrictionPolicy.enableSimPinLock(pin);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        result = -1;
      }
    }
    // "success" here logs the authorization flag, not the Knox result.
    LogUtil.debug(TAG, "enableSimPinLock-->End success: " + valid + " result: " + result);
    return result;
  }

  @Override
  public synchronized boolean setVpnUserName(String profileName, String userName) {
    LogUtil.debug(TAG, "setVPNUserName-Begin profileName: " + profileName + " userName: " + userName);
    boolean result = false;
    boolean valid = false;
    valid = isCallerAuthorized();
    if (valid) {
      VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
      try {
        result = vpnPolicy.setUserName(profileName, userName);
        LogUtil.debug(TAG, "vpnPolicy.setUserName: " + result);
      } catch (SecurityException se) {
        LogUtil.warn("VPNPolicy", "Exception: " + se);
        result = false;
      }
    }
    LogUtil.debug(TAG, "setVPNUserName-End");
    return result;
  }

  @Override
  public synchronized boolean getRequireDeviceEncryption() {
    LogUtil.debug(TAG, "getRequireDeviceEncryption-begin");
    boolean valid = false, encryptStorageCard = false;
    valid = isCallerAuthorized();

    if (valid) {
      DeviceSecurityPolicy devSecurityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
      try {
        // Scoped to the active admin reported by DeviceAdminUtils, the same as
        // getRequireStorageCardEncryption. The local variable name is reused from that method, but
        // the value is the device encryption requirement.
        encryptStorageCard = devSecurityPolicy.getRequireDeviceEncryption(DeviceAdminUtils.getActiveAdmin(context));
        LogUtil.debug(TAG, "getRequireDeviceEncryption: " + encryptStorageCard);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        encryptStorageCard = false;
      }
    }

    LogUtil.debug(TAG, "getRequireDeviceEncryption-end");

    return encryptStorageCard;
  }

  @Override
  public synchronized boolean enforcePwdChange() {
    LogUtil.debug(TAG, "enforcePwdChange-begin");
    boolean valid = false, status = false;
    valid = isCallerAuthorized();
    if (valid) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
      try {
        status = passwordPolicy.enforcePwdChange();
        if (status) {
          // Success is logged at warn level, so it stays visible when debug logging is off.
          // Failure is not logged unless Knox throws.
          LogUtil.warn(TAG, "passwordPolicy.enforcePwdChange() succeeded");
        }
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        status = false;
      }
    }
    LogUtil.debug(TAG, "enforcePwdChange-end");
    return status;
  }

  @Override
  public synchronized boolean allowPowerOff(boolean allow) {
    LogUtil.debug(TAG, "allowPowerOff--->Begin enable: " + allow);
    boolean valid = false;
    boolean mResult = false;
    valid = isCallerAuthorized();
    if (valid) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        mResult = restrictionPolicy.allowPowerOff(allow);
        LogUtil.debug(TAG, "allowPowerOff : " + mResult);
      } catch (SecurityException se) {
        LogUtil.warn(TAG, "SecurityException: " + se);
        mResult = false;
      }
    }
    LogUtil.debug(TAG, "allowPowerOff--->end");
    return mResult;
  }
}
