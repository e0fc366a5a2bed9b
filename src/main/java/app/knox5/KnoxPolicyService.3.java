package app.knox5;

import android.text.TextUtils;
import app.knox.aidl.AppUsageStats;
import app.knox.aidl.WifiAdminConfig;
import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.lockscreen.BootBanner;
import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.apn.ApnSettings;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Bridges service calls to Knox policy objects. Each public method first checks
 * isCallerAuthorized(). If that fails, Knox is never called and the method returns false or null.
 * A SecurityException from Knox is caught and logged rather than passed to the caller. Most
 * methods are synchronized on this instance, so their Knox calls never overlap.
 * allowNavigationBarVisibility, setInComingServerSSL and updateApnSettings are not synchronized
 * and can run alongside them.
 */
public class KnoxPolicyService extends SafeAgentServiceBase {
  /**
   * Every policy method dereferences this without a null check, so it has to be assigned before
   * the first call arrives.
   */
  private EnterpriseDeviceManager enterpriseDeviceManager;

  /**
   * A false result covers an unauthorized caller, a Knox refusal and roaming sync being off. The
   * caller cannot tell these apart.
   */
  @Override
  public synchronized boolean isRoamingSyncEnabled2() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingSyncEnabled-begin");
    boolean success = isCallerAuthorized();
    if (success) {
      try {
        // The policy getter is inside the try here, so a SecurityException raised while fetching
        // the policy is also caught.
        success = enterpriseDeviceManager.getRoamingPolicy().isRoamingSyncEnabled();
      } catch (SecurityException se) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", se.getMessage());
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingSyncEnabled-end");
    return success;
  }

  @Override
  public synchronized boolean setPromptCredentialsEnabled2(boolean enabled) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled-begin enable: " + enabled);
    boolean success = isCallerAuthorized();
    if (success) {
      try {
        success = enterpriseDeviceManager.getWifiPolicy().setPromptCredentialsEnabled(enabled);
        if (success) {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled is successful");
        } else {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled was failed.");
        }
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setPromptCredentialsEnabled-end");
    return success;
  }

  @Override
  public synchronized boolean setDiscoverableState(boolean state) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDiscoverableState-->Begin enable: " + state);
    boolean success = isCallerAuthorized();
    if (success) {
      // The policy getter sits outside the try block, so only the setDiscoverableState call itself
      // is covered by the catch. The same layout recurs in the methods that fetch a policy into a
      // local first.
      BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = bluetoothPolicy.setDiscoverableState(state);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDiscoverableState-->end success: " + success);
    return success;
  }

  @Override
  public synchronized boolean setCameraState(boolean state) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState--->Begin enable: " + state);
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.setCameraState(state);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState--->end");
    return success;
  }

  /**
   * Returns null if the caller is not authorized or Knox throws. Otherwise Knox's string is
   * returned as is, and it may also be null.
   */
  @Override
  public synchronized String getRequiredPwdPatternRestrictions(boolean b) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "getRequiredPwdPatternRestrictions-begin");
    boolean success = isCallerAuthorized();
    String pattern = null;
    if (success) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();
      try {
        // The flag b is passed to Knox unchanged.
        pattern = passwordPolicy.getRequiredPwdPatternRestrictions(b);
        LogUtil.warn("SAFEAgentServiceNewNamespace", "passwordPolicy.getRequiredPwdPatternRestrictions() pattern : " + pattern);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "getRequiredPwdPatternRestrictions-end");
    return pattern;
  }

  @Override
  public synchronized boolean addWifiProfile(WifiAdminConfig config) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiProfile-begin");
    boolean success = isCallerAuthorized();
    if (success) {
      try {
        // A null config throws NullPointerException at the first field read. Only
        // SecurityException is caught here, so that exception reaches the caller.
        WifiAdminProfile profile = new WifiAdminProfile();
        // Credential and security fields are copied as they are, including nulls. Only the
        // optional proxy and static IP strings below are filtered.
        profile.ssid = config.ssid;
        profile.anonymousIdentity = config.anonymousIdentity;
        profile.caCertificate = config.caCertificate;
        profile.clientCertification = config.clientCertification;
        profile.password = config.password;
        profile.phase2 = config.phase2;
        profile.psk = config.psk;
        profile.security = config.security;
        profile.userIdentity = config.userIdentity;
        profile.wepKey1 = config.wepKey1;
        profile.wepKey2 = config.wepKey2;
        profile.wepKey3 = config.wepKey3;
        profile.wepKey4 = config.wepKey4;
        profile.wepKeyId = config.wepKeyId;
        profile.proxyState = config.proxyState;
        // This check uses TextUtils.isEmpty, so a whitespace-only hostname is still copied. The
        // other optional strings use isNotBlank and drop whitespace-only values.
        if (!TextUtils.isEmpty(config.proxyHostname)) {
          profile.proxyHostname = config.proxyHostname;
        }
        profile.proxyPort = config.proxyPort;
        // Blank optional strings are skipped, so those fields keep whatever a fresh
        // WifiAdminProfile holds.
        if (StringUtils.isNotBlank(config.proxyPacUrl)) {
          profile.proxyPacUrl = config.proxyPacUrl;
        }
        // Proxy credentials go in only as a pair. A username without a password, or a password
        // without a username, adds no AuthConfig at all.
        if (StringUtils.isNotBlank(config.proxyUsername) && StringUtils.isNotBlank(config.proxyPassword)) {
          profile.proxyAuthConfigList.add(new AuthConfig(config.proxyUsername, config.proxyPassword));
        }
        if (StringUtils.isNotBlank(config.staticGateway)) {
          profile.staticGateway = config.staticGateway;
        }
        if (StringUtils.isNotBlank(config.staticIp)) {
          profile.staticIp = config.staticIp;
        }
        if (StringUtils.isNotBlank(config.staticPrimaryDns)) {
          profile.staticPrimaryDns = config.staticPrimaryDns;
        }
        if (StringUtils.isNotBlank(config.staticSecondaryDns)) {
          profile.staticSecondaryDns = config.staticSecondaryDns;
        }
        if (StringUtils.isNotBlank(config.staticSubnetMask)) {
          profile.staticSubnetMask = config.staticSubnetMask;
        }
        // This flag is copied whatever happened to the static address fields above. It can be true
        // while some of those fields stay unset.
        profile.staticIpEnabled = config.staticIpEnabled;

        success = enterpriseDeviceManager.getWifiPolicy().setWifiProfile(profile);
        if (success) {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "Set Wi-Fi Profile is Success");
        } else {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "Set Wi-Fi Profile is Failure");
        }

      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "addWifiProfile-end");
    return success;
  }

  @Override
  public synchronized boolean isPairingEnabled() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isPairingEnabled-->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = bluetoothPolicy.isPairingEnabled();
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isPairingEnabled-->end success: " + success);
    return success;
  }

  /**
   * Enable/disable write to SD card for (Knox).
   */
  @Override
  public synchronized boolean allowSDCardWrite(boolean enable) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSDCardWrite--->Begin enable: " + enable);
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.allowSDCardWrite(enable);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSDCardWrite: " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSDCardWrite--->end");
    return success;
  }

  /**
   * Enable/disable Wi-Fi for (Knox).
   */
  @Override
  public synchronized boolean allowWiFi(boolean enable) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi--->Begin enable: " + enable);
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.allowWiFi(enable);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi--->end");
    return success;
  }

  /**
   * Check if Bluetooth tethering is enabled for (Knox).
   */
  @Override
  public synchronized boolean isBluetoothTetheringEnabled() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothTetheringEnabled--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.isBluetoothTetheringEnabled();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothTetheringEnabled : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothTetheringEnabled--->end");
    return success;
  }

  /**
   * Check if is SBeam is allowed for (Knox).
   */
  @Override
  public synchronized boolean isSBeamAllowed() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isSBeamAllowed--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.isSBeamAllowed();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSBeamAllowed : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isSBeamAllowed--->end");
    return success;
  }

  /**
   * This method reads the manager through getEnterpriseDeviceManager2() instead of the field, so
   * an override of that getter decides which manager is used here. The allow flag goes unchanged
   * to KioskMode.hideNavigationBar.
   */
  @Override
  public boolean allowNavigationBarVisibility(boolean allow) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();
      // A null KioskMode ends in false without any Knox call.
      if (kioskMode != null) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
        try {
          success = kioskMode.hideNavigationBar(allow);
          LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility: " + success);
        } catch (SecurityException se) {
          LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
          success = false;
        }
      } else {
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility--->end");
    return success;
  }

  /**
   * Returns null in three cases: the caller is not authorized, Knox throws, or Knox returns no
   * array. Only a non-null Knox array is converted by ObjectConverter, so an empty Knox array
   * yields a converted result rather than null.
   */
  @Override
  public synchronized AppUsageStats[] getAllAppLastUsage() {

    LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllAppLastUsage-->Begin");
    boolean success = isCallerAuthorized();
    AppUsageStats[] ret = null;

    if (success) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        AppInfoLastUsage[] appInfo = appPolicy.getAllAppLastUsage();
        if (appInfo != null) {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAllAppLastUsage success, appInfo.length()=" + appInfo.length);
          ret = ObjectConverter.appInfoLastUsageArrayToSafe(appInfo);
        } else {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAllAppLastUsage failed");
        }
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllAppLastUsage-->End");
    return ret;
  }

  /**
   * Sets list of DNS domains to be used in the specified VPN profile
   *
   * @param profileName
   * @param dnsDomainList
   * @return true if DNS domain were set successfully, false otherwise
   */
  @Override
  public synchronized boolean setDnsDomains(String profileName, List<String> dnsDomainList) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDnsServers-->Begin profileName=" + profileName
        + " searchDomains=" + dnsDomainList);

    boolean success = isCallerAuthorized();
    if (success) {
      VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();
      try {
        success = vpnPolicy.setDnsDomains(profileName, dnsDomainList);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "vpnPolicy.setDnsDomains");
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setDnsDomains-->End");
    return success;
  }

  /**
   * Returns true once the caller is authorized and Knox does not throw. The Knox call's own result
   * is not read.
   */
  @Override
  public synchronized boolean setRequireStorageCardEncryption(boolean doEncrypt) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setRequireStorageCardEncryption-begin encrypt: " + doEncrypt);
    boolean success = isCallerAuthorized();
    if (success) {
      DeviceSecurityPolicy securityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();
      try {
        // The admin component is looked up again from the inherited context on every call.
        securityPolicy.setRequireStorageCardEncryption(DeviceAdminUtils.getActiveAdmin(context), doEncrypt);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "securityPolicy.setRequireStorageCardEncryption");
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setRequireStorageCardEncryption-begin");
    return success;
  }

  /**
   * Within this class, only allowNavigationBarVisibility reads the manager through this accessor.
   * The other methods use the field directly.
   */
  protected EnterpriseDeviceManager getEnterpriseDeviceManager2() {
    return enterpriseDeviceManager;
  }

  @Override
  public synchronized boolean allowAndroidBeam(boolean allow) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAndroidBeam--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.allowAndroidBeam(allow);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAndroidBeam : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAndroidBeam--->end");
    return success;
  }

  /**
   * The list goes to Knox as given. Null or empty lists are left for Knox to handle.
   */
  @Override
  public synchronized boolean addBluetoothUUIDsToBlackList(List<String> blackList) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToBlackList-->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      BluetoothPolicy bluetoothPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = bluetoothPolicy.addBluetoothUUIDsToBlackList(blackList);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToBlackList-->end success: " + success);
    return success;
  }

  /**
   * Not synchronized, unlike most methods here. The account id and the SSL flag go to Knox
   * unchanged.
   */
  @Override
  public boolean setInComingServerSSL(boolean transportLayerSecured, long accountId) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerSSL--->begin");
    boolean success = isCallerAuthorized();

    if (success) {
      // Cleared up front so a null EmailAccountPolicy and a SecurityException both end in false
      // without further assignments.
      success = false;
      try {
        EmailAccountPolicy emailAccountPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
        if (emailAccountPolicy != null) {
          success = emailAccountPolicy.setInComingServerSSL(transportLayerSecured, accountId);
        }
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
      }

    }

    LogUtil.debug("SAFEAgentServiceNewNamespace", "setInComingServerSSL--->end, success=" + success);
    return success;
  }

  @Override
  public synchronized boolean isUsbHostStorageAllowed() {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isUsbHostStorageAllowed--->Begin");
    boolean success = isCallerAuthorized();

    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.isUsbHostStorageAllowed();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "result : " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "isUsbHostStorageAllowed--->end");
    return success;
  }

  /**
   * Not synchronized, and it logs no begin line, unlike its neighbours.
   */
  @Override
  public boolean updateApnSettings(String apnSettingsJson) {
    boolean success = isCallerAuthorized();

    if (success) {
      // Cleared up front so each failure path below returns false without setting it again.
      success = false;
      try {
        ApnSettings apnSetting = ObjectConverter.apnSettingsFromJson(apnSettingsJson);

        // If ObjectConverter turns the JSON into null, the call is logged as an error and returns
        // false without touching Knox.
        if (apnSetting != null) {
          ApnSettingsPolicy apnPolicy = enterpriseDeviceManager.getApnSettingsPolicy();

          // A null ApnSettingsPolicy is also reported as failure, not as an exception.
          if (apnPolicy != null) {
            success = apnPolicy.updateApnSettings(apnSetting);
          } else {
            LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings ApnPolicy is null");
          }
        } else {
          LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings apnSetting is null");
        }
      } catch (SecurityException se) {
        LogUtil.error("SAFEAgentServiceNewNamespace", "updateApnSettings SecurityException: " + se);
      }
    }

    LogUtil.debug("SAFEAgentServiceNewNamespace", "updateApnSettings success: " + success);
    return success;
  }

  @Override
  public synchronized boolean enableRebootBanner(boolean isEnrolled) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "enableRebootBanner-->Begin, isEnrolled=" + isEnrolled);
    boolean success = isCallerAuthorized();
    if (success) {
      BootBanner bootBanner = enterpriseDeviceManager.getBootBanner();
      try {
        success = bootBanner.enableRebootBanner(isEnrolled);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "enableRebootBanner-->End");
    return success;
  }

  /**
   * The ssid goes to Knox unchanged. False covers an unauthorized caller, a Knox refusal and a
   * SecurityException alike.
   */
  @Override
  public synchronized boolean removeNetworkConfiguration2(String ssid) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "removeNetworkConfiguration-begin ssid: " + ssid);
    boolean success = isCallerAuthorized();
    if (success) {
      try {
        success = enterpriseDeviceManager.getWifiPolicy().removeNetworkConfiguration(ssid);
        if (success) {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was successful.");
        } else {
          LogUtil.debug("SAFEAgentServiceNewNamespace", "removal was failed.");
        }
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "removeNetworkConfiguration-end");
    return success;
  }

  /**
   * Enable/disable background limit to the keep process alive for (Knox).
   */
  @Override
  public synchronized boolean allowBackgroundProcessLimit(boolean enable) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowBackgroundProcessLimit--->Begin");
    boolean success = isCallerAuthorized();
    if (success) {
      RestrictionPolicy restPolicy = enterpriseDeviceManager.getRestrictionPolicy();
      try {
        success = restPolicy.allowBackgroundProcessLimit(enable);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowBackgroundProcessLimit: " + success);
      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }
    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowBackgroundProcessLimit--->end");
    return success;
  }

  /**
   * The signature string goes to Knox unchanged. False also covers an unauthorized caller.
   */
  @Override
  public synchronized boolean removeAppSignatureFromWhiteList(String s) {
    LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromWhiteList-->Begin, appSignature=" + s);
    boolean success = isCallerAuthorized();
    if (success) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();
      try {
        success = appPolicy.removeAppSignatureFromWhiteList(s);
        LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppSignatureFromWhiteList success=" + success);

      } catch (SecurityException se) {
        LogUtil.warn("SAFEAgentServiceNewNamespace", "SecurityException: " + se);
        success = false;
      }
    }

    LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromWhiteList-->End");
    return success;
  }
}
