/*
 * Implements the manager interface by calling a remote agent service, and uses the platform
 * DevicePolicyManager only for wiping. One lazily created instance holds the service. getInstance
 * refetches the service on every call, so a service that becomes available later is picked up.
 * Agent-backed methods return false when the service is null or a RemoteException occurs. The
 * methods taking a SimplePolicy write policySupported and policyResult, which the controller's
 * compliance count reads.
 */
package security.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.provider.Settings;

import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;

import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;
import app.knox5.KnoxApiLevel;
import app.knox.aidl.AgentService;
import app.inventory.DeviceInventoryController;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import garlaro.AdvancedRestrictionController;

public final class SecurityPolicyManagerSafe implements SecurityPolicyManager {

  private static final String TAG = "SecurityPolicyManagerSAFE";

  private static SecurityPolicyManagerSafe instance;

  /**
   * Replaced by refreshAgentService on each getInstance call and may be null, which every
   * agent-backed method checks first.
   */
  private AgentService agentService;
  private MdmSettings safeManager;

  private SecurityPolicyManagerSafe() {
    
    final String mWho = "SecurityPolicyManagerSAFE";
    LogUtil.debug(TAG, mWho + "-Begin");
    
    agentService = SamsungAgentManager.getInstance().getAgentService();
    safeManager = MdmSettings.getInstance(IdentityApplication.getInstance()
        .getApplicationContext());

    LogUtil.debug(TAG, mWho + "-end");
  }

  public static SecurityPolicyManagerSafe getInstance() {

    if (instance == null) {
      instance = new SecurityPolicyManagerSafe();
    }

    instance.refreshAgentService();

    return instance;
  }
  
  private boolean isDebugLoggingControlledByUser(){
    final String mWho = "isDebugLoggingControlledByUser";
    boolean bRet = PrefUtils.getBoolean("DEBUG_CONTROL_BY_USER", false);
    LogUtil.debug(TAG, mWho + "-bRet=" + bRet);
    return bRet;
  }

  @Override
  public boolean isInternalStorageEncrypted() {

    final String mWho = "isInternalStorageEncrypted";
    LogUtil.debug(TAG, mWho + "-Begin");
    boolean isEncrypted = false;

    try {
      if (agentService == null) {
        LogUtil.debug(TAG, "mAgentService is null");
        return isEncrypted;
      }
      isEncrypted = agentService.isInternalStorageEncrypted();
    } catch (RemoteException e) {
      LogUtil.error(TAG, e.getMessage());
    }

    LogUtil.debug(TAG, mWho + "-End" + " ret: " + isEncrypted);

    return isEncrypted;
  }

  @Override
  public boolean setExternalStorageEncryption(boolean encryption) {

    final String mWho = "setExternalStorageEncryption";
    LogUtil.debug(TAG, mWho + "-Begin" + " encrypt: " + encryption);
    boolean result = false;

    try {
      if (agentService == null) {
        LogUtil.debug(TAG, "mAgentService is null");
        return result;
      }
        // The card requirement is set first; only the outcome of the encryption call is returned.
        agentService.setRequireStorageCardEncryption(encryption);
        result = agentService.setExternalStorageEncryption(encryption);
    } catch (RemoteException e) {
      LogUtil.error(TAG, e.getMessage());
    }
    LogUtil.debug(TAG, mWho + "-End" + " result: " + result);

    return result;
  }

  @Override
  public boolean isRequireExternalStorageCardEncryption() {

    final String mWho = "getRequireExternalStorageCardEncryption";
    LogUtil.debug(TAG, mWho + "-Begin");
    boolean result = false;

    try {
      if (agentService == null) {
        LogUtil.debug(TAG, "mAgentService is null");
        return result;
      }
        result = agentService.getRequireStorageCardEncryption();
    } catch (RemoteException e) {
      LogUtil.error(TAG, e.getMessage());
    }

    LogUtil.debug(TAG, mWho + "-End");
    return result;
  }

  /**
   * Resets the SIM lock through SimLockManager when the service exists and isApiLevelAtLeast6
   * holds; resetPolicy calls it for id 109. On older levels it returns false without any device
   * call.
   */
  @Override
  public boolean canEnforceSimLock() {

    boolean result = false;

    if (agentService == null) {
      LogUtil.debug(TAG, "mAgentService is null");
      return result;
    }

    if (KnoxApiLevel.isApiLevelAtLeast6()) {
      SimLockManager simLockManager = new SimLockManager(agentService);
      result = simLockManager.resetSimLock();
    }

    return result;
  }

  @Override
  public boolean requestInternalStorageEncrypted(boolean encryption) {

    final String mWho = "requestInternalStorageEncrypted";
    LogUtil.debug(TAG, mWho + ": " + encryption);
    boolean result = false;

    try {
      if (agentService == null) {
        LogUtil.debug(TAG, "mAgentService is null");
        return false;
      }

      boolean success;
      // The requirement is written only when it differs from the wanted value; an equal value
      // counts as success without a call.
      boolean encrStatus = agentService.getRequireDeviceEncryption();
      if (encrStatus != encryption) {
        success = agentService.setRequireDeviceEncryption(encryption);
      } else {
        // the encryption status is already as we want
        success = true;
      }

      LogUtil.debug(TAG, mWho + " success: " + success);
      if (success) {
        // Enabling starts encryption through the agent and returns the agent's answer. Disabling
        // only opens security settings and returns true.
        if (encryption) {
          boolean encrypted = agentService.setInternalStorageEncryption(encryption);
          LogUtil.debug(TAG, mWho + " encrypt: " + encrypted);
          result = encrypted;
        } else {
          // decrypting is done by the user in the system security settings
          Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          Context context = IdentityApplication.getInstance().getApplicationContext();
          context.startActivity(intent);
          result = success;
        }
      } else {
        result = success;
      }
    } catch (RemoteException e) {
      LogUtil.error(TAG, e.getMessage());
    } catch (ActivityNotFoundException e) {
      LogUtil.debugException(TAG, e);
    }

    LogUtil.debug(TAG, mWho + "-End");

    return result;
  }

  @Override
  public boolean setRequireExternalStorageCardEncryption(boolean encryption) {

    final String mWho = "setRequireExternalStorageCardEncryption";
    LogUtil.debug(TAG, mWho + "-Begin" + " encrypt: " + encryption);
    boolean result = false;

    try {
      if (agentService == null) {
        LogUtil.debug(TAG, "mAgentService is null");
        return result;
      }
      agentService.setRequireStorageCardEncryption(encryption);
      // True whenever the call completes without a RemoteException.
      result = true;
    } catch (RemoteException e) {
      LogUtil.error(TAG, e.getMessage());
    }
    LogUtil.debug(TAG, mWho + "-End");

    return result;
  }

  @Override
  public boolean checkInternalStorageEncryptionStatus(SimplePolicy object) {

    final String mWho = "checkInternalStorageEncryptionStatus";
    LogUtil.debug(TAG, mWho + "-begin");

    Boolean isSDPresent = DeviceInventoryController.isSdCardAvailable();
    LogUtil.debug(TAG, "isSDPresent: " + isSDPresent);

    boolean enableCCMode = AdvancedRestrictionController.getInstance().isCcModeEnabled();
    LogUtil.debug(TAG, "enableCCMode=" + enableCCMode);

    boolean doesPolicyValue = Boolean.valueOf(object.policyValue);

    // The outcome depends on the external card. With no card, or with isCcModeEnabled and a false
    // value, the policy is unsupported and failing; otherwise it passes when the value matches
    // isExternalStorageEncrypted. For example, a card present, CC mode off, the value "true" and
    // an encrypted card give supported and passing.
    if (isSDPresent) {
      if (enableCCMode && !doesPolicyValue) {
        object.policySupported = false;
        object.policyResult = false;
      } else {
        object.policySupported = true;
        object.policyResult = doesPolicyValue == isExternalStorageEncrypted();
      }
    } else {
      object.policySupported = false;
      object.policyResult = false;
    }

    // Reset the encrypt status
    if (!Boolean.valueOf(object.policyValue) && isRequireExternalStorageCardEncryption()) {
      LogUtil.debug(TAG, "reset the RequireExternalStorageCardEncryption status");
      setRequireExternalStorageCardEncryption(false);
    }

    LogUtil.debug(TAG, mWho + "-end");

    // Returns true in every case; callers read the outcome from the object's fields.
    return true;
  }

  @Override
  public void applyDebugLogging(SimplePolicy object) {
    // The admin value applies only while the user has not taken control of debug logging.
    if (!isDebugLoggingControlledByUser()) {
      boolean doesAllowDebug = Boolean.valueOf(object.policyValue);
      PrefUtils.setBoolean("ENABLE_LOGGING", doesAllowDebug);
      LogUtil.setVerbose(doesAllowDebug);
      // Unlike the native manager, this also syncs the new verbose setting to the agent.
      SamsungAgentManager.getInstance().syncAgentDebugMode();
    }
    object.policyResult = true;
  }

  @Override
  public boolean applySimLock(SimplePolicy object) {
    if (agentService == null) {
      LogUtil.debug(TAG, "mAgentService is null");
      return false;
    }
    
    boolean isSimAbsent = SimLockManager.isSimAbsent();
    // Supported only on API level 6 or later with a SIM present.
    object.policySupported = KnoxApiLevel.isApiLevelAtLeast6() && !isSimAbsent;

    LogUtil.debug(TAG, "Sim card absent: " + isSimAbsent + " result: " + object.policyResult);

    if (object.policySupported) {
      // A policy already marked passing is not set again; otherwise SimLockManager.setSimLock
      // decides the result.
      if (!object.policyResult) {
        SimLockManager simLock = new SimLockManager(agentService);
        object.policyResult = simLock.setSimLock(object);
      }
    } else {
      object.policyResult = false;
    }

    return object.policyResult;
  }

  @Override
  public boolean enableRebootBanner(SimplePolicy object) {

    final String mWho = "enableRebootBanner";
    LogUtil.debug(TAG, mWho + "-begin object.mPolicyValue: " + object.policyValue);
    boolean result = false;

    try {
      if (agentService == null) {
        LogUtil.debug(TAG, "mAgentService is null");
        return result;
      }

      // The agent's answer becomes policyResult. Older API levels mark the banner unsupported and
      // failing.
      if (KnoxApiLevel.isApiLevelAtLeast6() == true) {
        object.policyResult = agentService.enableRebootBanner(Boolean.valueOf(object.policyValue));
      } else {
        object.policySupported = false;
        object.policyResult = false;
      }
    } catch (RemoteException e) {
      LogUtil.error(TAG, e.getMessage());
    }

    LogUtil.debug(TAG, mWho + "-end result: " + result);

    return result;
  }
  
  @Override
  public boolean markPolicyCompliant(SimplePolicy object){
    // Marks success without any device call.
    object.policyResult = true;
    return true;
  }

  public void refreshAgentService() {
    // Keeps the cached service equal to the agent manager's current one, including a change back
    // to null.
    agentService = SamsungAgentManager.getInstance().getAgentService();
  }

  @Override
  public boolean wipeDevice(int wipeFlags){

    final String mWho = "wipeDevice";
    LogUtil.debug(TAG, mWho + "-Begin"
        + " flags: " + wipeFlags);
    // The policy service is fetched at call time, because this class keeps no DevicePolicyManager
    // field.
    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) IdentityApplication
            .getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
    devicePolicyManager.wipeData(0);

    LogUtil.debug(TAG, mWho + "-end");

    return false;
  }
  
  @Override
  public boolean isExternalStorageEncrypted(){
    final String mWho = "isExternalStorageEncrypted";
    LogUtil.debug(TAG, mWho + "-Begin");
    boolean bRet = false;
    try {
      if (agentService == null) {
        LogUtil.debug(TAG, "mAgentService is null");
        return bRet;
      }
      bRet = agentService.isExternalStorageEncrypted();
    } catch (RemoteException e) {
      LogUtil.error(TAG, e.getMessage());
    }
    LogUtil.debug(TAG, mWho + "-End");

    return bRet;
  }
}
