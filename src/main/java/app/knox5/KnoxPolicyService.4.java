package app.knox5;

import app.log.DeviceAdminUtils;
import app.log.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import java.util.List;

// Knox SDK policy wrappers for phone, restriction, password, Wi-Fi, VPN,
// email and Exchange account calls.
public class KnoxPolicyService extends SafeAgentServiceBase {
  private static final String TAG = "SAFEAgentServiceNewNamespace";

  /**
   * Every authorized branch dereferences this without a null check, so it must be set before any
   * policy method is called.
   */
  private EnterpriseDeviceManager enterpriseDeviceManager;

  /**
   * Returns -1 when the caller is denied or a SecurityException is thrown; otherwise it returns
   * the SDK's result code unchanged. Only SecurityException is caught here and throughout the
   * class; any other runtime exception reaches the caller.
   */
  @Override
  public synchronized int changeSimPinCode(String oldPin, String newPin) {
    boolean isCallerAuthorized = isCallerAuthorized();
    int result = -1;

    if (isCallerAuthorized) {
      PhoneRestrictionPolicy phoneRestrictionPolicy =
          enterpriseDeviceManager.getPhoneRestrictionPolicy();

      try {
        result = phoneRestrictionPolicy.changeSimPinCode(oldPin, newPin);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(
        TAG, "changeSimPinCode-->End success: " + isCallerAuthorized + " result: " + result);

    return result;
  }


  /**
   * -1 marks "no answer" (denied or SecurityException), since a real package size is never
   * negative.
   */
  @Override
  public synchronized long getApplicationTotalSize(String packageName) {
    LogUtil.debug(TAG, "getApplicationTotalSize-->Begin, packageName=" +
                       packageName);

    long result = -1;
    boolean isCallerAuthorized = isCallerAuthorized();
    if (isCallerAuthorized) {
      ApplicationPolicy appPolicy = enterpriseDeviceManager.getApplicationPolicy();

	try {
          result = appPolicy.getApplicationTotalSize(packageName);
          LogUtil.debug(TAG, "appPolicy.getApplicationTotalSize success=" +
                             isCallerAuthorized);
        } catch (SecurityException e) {
          LogUtil.warn(TAG, "SecurityException: " + e);
        }
    }

    LogUtil.debug(TAG, "getApplicationTotalSize-->End");

    return result;
  }


  /**
   * Returns the SDK result only when authorized; denial and SecurityException both yield false.
   */
  @Override
  public synchronized boolean allowSBeam(boolean enable) {
    LogUtil.debug(TAG, "allowSBeam--->Begin");

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.allowSBeam(enable);
        LogUtil.debug(TAG, "allowSBeam: " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "allowSBeam--->end");

    return retrival;
  }


  @Override
  public synchronized boolean setTethering(boolean enable) {
    LogUtil.debug(TAG, "setTethering--->Begin enable: " + enable);

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.setTethering(enable);
        LogUtil.debug(TAG, "setTethering : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "setTethering--->end");

    return retrival;
  }





  @Override
  public synchronized boolean allowAudioRecord(boolean enable) {
    LogUtil.debug(TAG, "allowAudioRecord--->Begin");

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.allowAudioRecord(enable);
        LogUtil.debug(TAG, "allowAudioRecord: " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "allowAudioRecord--->end");

    return retrival;
  }


  /**
   * False is returned for denial or SecurityException as well as for unencrypted storage. The end
   * log is written only on the authorized path.
   */
  @Override
  public synchronized boolean isInternalStorageEncrypted() {
    LogUtil.debug(TAG, "isInternalStorageEncrypted-begin");

    boolean retvalue = false;
    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      DeviceSecurityPolicy securityPolicy = enterpriseDeviceManager.getDeviceSecurityPolicy();

      try {
        retvalue = securityPolicy.isInternalStorageEncrypted();
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }

      LogUtil.debug(TAG, "securityPolicy.isInternalStorageEncrypted: " + retvalue);
      LogUtil.debug(TAG, "isInternalStorageEncrypted-End");
    }

    return retvalue;
  }


  // Knox SDK commands ***************************************************************************************

  @Override
  public synchronized boolean reboot(String reason) {
    LogUtil.debug(TAG, "reboot-begin");

    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

      try {
        passwordPolicy.reboot(reason);
        LogUtil.warn(TAG, "passwordPolicy.reboot() success : " + bisCallerAuthorized);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        bisCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "reboot-end");

    return bisCallerAuthorized;
  }


  @Override
  public synchronized boolean setPasswordChangeTimeout(int timeout) {
    LogUtil.debug(TAG, "setPasswordChangeTimeout-begin, timeout=" +
                       timeout);

    boolean retvalue = false;
    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

      try {
        retvalue = passwordPolicy.setPasswordChangeTimeout(timeout);
        LogUtil.warn(TAG, "passwordPolicy.setPasswordChangeTimeout() success : " + retvalue);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        retvalue = false;
      }
    }

    LogUtil.debug(TAG, "setPasswordChangeTimeout-end");

    return retvalue;
  }


  /**
   * The authorization flag is overwritten with the SDK result, so false covers denial, an SSID the
   * SDK would not remove, and SecurityException.
   */
  @Override
  public synchronized boolean removeBlockedNetwork2(String SSID) {
    LogUtil.debug(TAG, "removeBlockedNetwork-begin");

    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      try {
        boolean result = enterpriseDeviceManager.getWifiPolicy().removeBlockedNetwork(SSID);

        if (result) {
          LogUtil.debug(TAG, "removing blocked network was successful");
        } else {
          LogUtil.debug(TAG, "removing blocked network was failed");
        }
        bisCallerAuthorized = result;
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        bisCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "removeBlockedNetwork-end");

    return bisCallerAuthorized;
  }

 
  /**
   * The broadcast is sent only after the SDK reports success, so a failed or denied update never
   * announces a change. The flag that held the authorization result is reused as the return value:
   * true means authorized and accepted by the SDK.
   */
  @Override
  public synchronized boolean setSyncPeakTimings(int peakDays, int peakStartMinute, int peakEndMinute, long accId) {
    LogUtil.debug(TAG, "setSyncPeakTimings-Begin");
    LogUtil.debug(TAG, " peakDays: " + peakDays + " peakStartMinute: " + peakStartMinute + " peakEndMinute: " + peakEndMinute + " accId: " + accId);

    boolean isCallerAuthorized = isCallerAuthorized();

    if (isCallerAuthorized) {
      ExchangeAccountPolicy policy = enterpriseDeviceManager.getExchangeAccountPolicy();
      try {
        // From here on the flag no longer means "authorized"; it holds the SDK result.
        isCallerAuthorized = policy.setSyncPeakTimings(peakDays, peakStartMinute, peakEndMinute, accId);

        if (isCallerAuthorized) {
          LogUtil.debug(TAG, "setSyncPeakTimings has succeeded!");
          policy.sendAccountsChangedBroadcast();
        } else {
          LogUtil.debug(TAG, "setSyncPeakTimings has failed.");
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        isCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "setSyncPeakTimings-end");

    return isCallerAuthorized;
  }




  /**
   * The SDK result replaces the authorization flag, so true means authorized and the UUIDs were
   * accepted.
   */
  @Override
  public synchronized boolean addBluetoothUUIDsToWhiteList(List<String> uuids) {
    LogUtil.debug(TAG, "addBluetoothUUIDsToWhiteList-->Begin");

    boolean success = isCallerAuthorized();

    if (success) {
      BluetoothPolicy btPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = btPolicy.addBluetoothUUIDsToWhiteList(uuids);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        success = false;
      }
    }

    LogUtil.debug(TAG, "addBluetoothUUIDsToWhiteList-->end success: " + success);

    return success;
  }


  /**
   * Zero is returned when the caller is denied or a SecurityException occurs, which cannot be told
   * apart from a real delay of zero.
   */
  @Override
  public synchronized int getPasswordLockDelay() {
    LogUtil.debug(TAG, "getPasswordLockDelay-begin");

    int iRetVal = 0;
    boolean iisCallerAuthorized = isCallerAuthorized();

    if (iisCallerAuthorized) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

      try {
        iRetVal = passwordPolicy.getPasswordLockDelay();
        LogUtil.debug(TAG, "passwordPolicy.setPasswordLockDelay: " + iRetVal);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "getPasswordLockDelay-end");

    return iRetVal;
  }


  /**
   * The SDK result replaces the authorization flag; false covers denial, rejection of the profile
   * or routes, and SecurityException.
   */
  @Override
  public synchronized boolean setForwardRoutes(String profileName, List<String> routes) {
    LogUtil.debug(TAG, "setForwardRoutes-->Begin profileName=" +
                       profileName + " routes=" + routes);

    boolean success = isCallerAuthorized();

    if (success) {
      VpnPolicy vpnPolicy = enterpriseDeviceManager.getVpnPolicy();

      try {
        success = vpnPolicy.setForwardRoutes(profileName, routes);
        LogUtil.debug(TAG, "vpnPolicy.setForwardRoutes");
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        success = false;
      }
    }

    LogUtil.debug(TAG, "setForwardRoutes-->End");

    return success;
  }


  /**
   * False is returned for denial or SecurityException as well as when power-off is disallowed.
   */
  @Override
  public synchronized boolean isPowerOffAllowed() {
    LogUtil.debug(TAG, "isPowerOffAllowed--->Begin");

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.isPowerOffAllowed();
        LogUtil.debug(TAG, "isPowerOffAllowed : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "isPowerOffAllowed--->end");

    return retrival;
  }


  /**
   * -1 marks denial or SecurityException and is distinct from a real capacity of zero.
   */
  @Override
  public synchronized long getAvailableCapacityExternal() {
    LogUtil.debug(TAG, "getAvailableCapacityExternal--->Begin");

    boolean success = isCallerAuthorized();
    long retrival = -1;

    if (success) {
      DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();

      try {
        retrival = deviceInventory.getAvailableCapacityExternal();
        LogUtil.debug(TAG, "getAvailableCapacityExternal : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "getAvailableCapacityExternal--->end");

    return retrival;
  }


  @Override
  public synchronized boolean activateBluetoothDeviceRestriction(boolean enabled) {
    LogUtil.debug(TAG, "activateBluetoothDeviceRestriction-->Begin enable: " + enabled);

    boolean success = isCallerAuthorized();

    if (success) {
      BluetoothPolicy btPolicy = enterpriseDeviceManager.getBluetoothPolicy();
      try {
        success = btPolicy.activateBluetoothDeviceRestriction(enabled);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        success = false;
      }
    }

    LogUtil.debug(TAG, "activateBluetoothDeviceRestriction-->end success: " + success);

    return success;
  }


  /**
   * -1 is returned when the caller is denied, the email policy is null, or a SecurityException is
   * thrown; any other value comes straight from the SDK. The log reports the authorization flag,
   * not whether the SDK call succeeded.
   */
  @Override
  public long setInComingServerAddress(String ServerAddress, long accountId) {
    LogUtil.debug(TAG, "setInComingServerAddress--->begin");
    boolean isCallerAuthorized = isCallerAuthorized();
    long result = -1;
    
    if (isCallerAuthorized) {
      try {
        EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
        // A null email policy skips the call and leaves the -1 result.
        if(null != emailPolicy) {
          result = emailPolicy.setInComingServerAddress(ServerAddress, accountId);
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }
    LogUtil.debug(TAG, "setInComingServerAddress--->end, success=" +
                       isCallerAuthorized + "," + " " + " newAccountId=" + result);  
    return result;
  }




  /**
   * -1 marks denial or SecurityException, so a device with no successful calls still reports 0.
   */
  @Override
  public synchronized int getSuccessCallsCount() {
    LogUtil.debug(TAG, "getSuccessCallsCount--->Begin");

    boolean success = isCallerAuthorized();
    int retrival = -1;

    if (success) {
      DeviceInventory deviceInventory = enterpriseDeviceManager.getDeviceInventory();

      try {
        retrival = deviceInventory.getSuccessCallsCount();
        LogUtil.debug(TAG, "getSuccessCallsCount : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "getSuccessCallsCount--->end");

    return retrival;
  }


  /**
   * Same pattern as setSyncPeakTimings: the accounts-changed broadcast follows only a successful
   * rename, and false covers denial, SDK refusal and SecurityException alike.
   */
  @Override
  public synchronized boolean setExchangeAccountName(String accountName, long accId) {
    LogUtil.debug(TAG, "setExchangeAccountName-Begin accountName: " + accountName + "accId: " + accId);

    boolean isCallerAuthorized = isCallerAuthorized();

    if (isCallerAuthorized) {
      ExchangeAccountPolicy policy = enterpriseDeviceManager.getExchangeAccountPolicy();
      try {
        isCallerAuthorized = policy.setAccountName(accountName, accId);

        if (isCallerAuthorized) {
          LogUtil.debug(TAG, "setAccountName is Success !!!");
          policy.sendAccountsChangedBroadcast();
        } else {
          LogUtil.debug(TAG, "setAccountName is Failure !!!");
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        isCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "setExchangeAccountName-End");

    return isCallerAuthorized;
  }


  @Override
  public boolean allowSystemBarVisibility(boolean allowed) {
    LogUtil.debug(TAG, "allowSystemBarVisibility--->Begin");

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      // The kiosk calls go through getEnterpriseDeviceManager2() rather than the
      // enterpriseDeviceManager field, and a null KioskMode leaves the result at false.
      KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();

      if (null != kioskMode) {
        LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");

        try {
          retrival = kioskMode.hideSystemBar(allowed);
          LogUtil.debug(TAG, "allowSystemBarVisibility: " + retrival);
        } catch (SecurityException e) {
          LogUtil.warn(TAG, "SecurityException: " + e);
        }
      }
    }

    LogUtil.debug(TAG, "allowSystemBarVisibility--->end");

    return retrival;
  }


  /**
   * Returns the authorization flag, cleared only by a SecurityException; the SDK call's outcome is
   * not read, so true means the request was issued, not that the minimum took effect.
   */
  @Override
  public synchronized boolean setMinPasswordComplexChars(int size) {
    LogUtil.debug(TAG, "setMinPasswordComplexChars-begin size: " + size);

    boolean bisCallerAuthorized = isCallerAuthorized();

    if (bisCallerAuthorized) {
      PasswordPolicy passwordPolicy = enterpriseDeviceManager.getPasswordPolicy();

      try {
        passwordPolicy.setMinPasswordComplexChars(DeviceAdminUtils.getActiveAdmin(context), size);
        LogUtil.debug(TAG, "passwordPolicy.setMinPasswordComplexChars");
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        bisCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "setMinPasswordComplexChars-end");

    return bisCallerAuthorized;
  }





  @Override
  public boolean isNavigationBarVisible() {
    boolean retvalue = false;
    LogUtil.debug(TAG, "isNavigationBarVisibile--->Begin");

    boolean success = isCallerAuthorized();

    if (success) {
      KioskMode kioskMode = getEnterpriseDeviceManager2().getKioskMode();

      if (null != kioskMode) {
        LogUtil.debug(TAG, "enableKioskMode : kioskMode instance obtained");

        try {

          // The SDK reports "hidden", so the value is negated to answer "visible". False also
          // comes back when the caller is denied, no KioskMode is available, or a
          // SecurityException is thrown, so false alone does not prove the bar is hidden.
          retvalue = !kioskMode.isNavigationBarHidden();
          LogUtil.debug(TAG, "isNavigationBarVisibile : " + retvalue);
        } catch (SecurityException e) {
          LogUtil.warn(TAG, "SecurityException: " + e);
        }
      }
    }

    LogUtil.debug(TAG, "isNavigationBarVisibile--->end");

    return retvalue;
  }





  /**
   * False when the caller is denied, the email policy is null, the SDK rejects the port, or a
   * SecurityException is thrown.
   */
  @Override
  public boolean setOutGoingServerPort(int port, long accountId) {
    LogUtil.debug(TAG, "setOutGoingServerPort--->begin");
    boolean isCallerAuthorized = isCallerAuthorized();
    boolean result = false;
    
    if (isCallerAuthorized) {
      try {
        EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
        if (null != emailPolicy) {
          result = emailPolicy.setOutGoingServerPort(port, accountId);
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }
    
    LogUtil.debug(TAG, "setOutGoingServerPort--->end, success=" +
                       result);
    
    return result;
  }


  @Override
  public synchronized boolean setUsbMediaPlayerAvailability(boolean enabled) {
    LogUtil.debug(TAG, "setUsbMediaPlayerAvailability--->Begin enable: " + enabled);

    boolean success = isCallerAuthorized();
    boolean retrival = false;

    if (success) {
      RestrictionPolicy restrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy();

      try {
        retrival = restrictionPolicy.setUsbMediaPlayerAvailability(enabled);
        LogUtil.debug(TAG, "setUsbMediaPlayerAvailability : " + retrival);
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }

    LogUtil.debug(TAG, "setUsbMediaPlayerAvailability--->end");

    return retrival;
  }


  /**
   * False when the caller is denied, the email policy is null, the SDK rejects the protocol, or a
   * SecurityException is thrown.
   */
  @Override
  public boolean setInComingProtocol(String protocol, long accountId) {
    LogUtil.debug(TAG, "setInComingProtocol--->begin");
    boolean isCallerAuthorized = isCallerAuthorized();
    boolean result = false;
    
    if (isCallerAuthorized) {
      try {
        EmailAccountPolicy emailPolicy = enterpriseDeviceManager.getEmailAccountPolicy();
        if (null != emailPolicy) {
          result = emailPolicy.setInComingProtocol(protocol, accountId);
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
      }
    }
    
    LogUtil.debug(TAG, "setInComingProtocol--->end, success=" + 
                       result);
    
    return result;
  }


  /**
   * Same pattern as setSyncPeakTimings: the broadcast fires only when the SDK accepts the SSL
   * change, and false covers every failure path.
   */
  @Override
  public synchronized boolean setSSL(boolean enableSSL, long accId) {
    LogUtil.debug(TAG, "setSSL-Begin enableSSL: " + enableSSL + " accId: " + accId);

    boolean isCallerAuthorized = isCallerAuthorized();

    if (isCallerAuthorized) {
      ExchangeAccountPolicy policy = enterpriseDeviceManager.getExchangeAccountPolicy();

      try {
        isCallerAuthorized = policy.setSSL(enableSSL, accId);

        if (isCallerAuthorized) {
          LogUtil.debug(TAG, "setSSL has succeeded!");
          policy.sendAccountsChangedBroadcast();
        } else {
          LogUtil.debug(TAG, "setSSL has failed.");
        }
      } catch (SecurityException e) {
        LogUtil.warn(TAG, "SecurityException: " + e);
        isCallerAuthorized = false;
      }
    }

    LogUtil.debug(TAG, "setSSL-end");

    return isCallerAuthorized;
  }
}
