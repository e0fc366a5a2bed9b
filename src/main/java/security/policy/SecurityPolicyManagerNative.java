/*
 * Implements the manager interface on the plain Android DevicePolicyManager, for devices that fail
 * the factory's isSafeDevice check. A lazily created single instance holds the policy service and
 * the admin component used for encryption calls. Only encryption status and requests, debug
 * logging and device wipe do real work. The other methods return false with no side effect.
 */
package security.policy;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import app.util.SimplePolicy;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;

import afw.restriction.AfwRestrictionManager;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.security.AfwUtils;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

public final class SecurityPolicyManagerNative implements SecurityPolicyManager {
  
  private static final String TAG = "SecurityPolicyManagerNative";

  /**
   * Created on the first getInstance call and reused afterwards; the constructor needs the
   * application instance to exist already.
   */
  private static SecurityPolicyManagerNative instance;

  private DevicePolicyManager devicePolicyManager;
  private ComponentName adminComponent;

  private SecurityPolicyManagerNative() {
    devicePolicyManager = (DevicePolicyManager) IdentityApplication.getInstance().getSystemService(
        Context.DEVICE_POLICY_SERVICE);
    // Names the admin receiver on whose behalf setStorageEncryption is called.
    adminComponent = new ComponentName(IdentityApplication.getInstance(), DAReceiver.class);
  }

  public static SecurityPolicyManagerNative getInstance() {

    if (instance == null) {
      instance = new SecurityPolicyManagerNative();
    }

    return instance;
  }

  @Override
  public boolean isInternalStorageEncrypted() {

    final String mWho = "isInternalStorageEncrypted";
    LogUtil.debug(TAG, mWho + "-Begin");

    int status = devicePolicyManager.getStorageEncryptionStatus();
    LogUtil.debug(TAG, "getStorageEncryptionStatus: " + status);

    // Every status other than inactive or unsupported, such as active or activating, counts as
    // encrypted.
    if (status == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE
        || status == DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
      LogUtil.debug(TAG, "Encryption is not active");
      return false;
    }

    LogUtil.debug(TAG, "Encryption is active");

    LogUtil.debug(TAG, mWho + "-End");

    return true;
  }

  @Override
  public boolean isRequireExternalStorageCardEncryption() {
    return false;
  }

  @Override
  public boolean canEnforceSimLock(){
    return false;
  }

  @Override
  public boolean requestInternalStorageEncrypted(boolean encryption) {
    return setInternalStorageEncryption(encryption);
  }

  @Override
  public boolean setRequireExternalStorageCardEncryption(boolean encryption) {
    return false;
  }
  
  @Override
  public boolean setExternalStorageEncryption(boolean encryption){
    return false;
  }

  @Override
  public boolean checkInternalStorageEncryptionStatus(SimplePolicy object){
    return false;
  }

  @Override
  public void applyDebugLogging(SimplePolicy object) {
    // The admin value applies only while the user has not taken control of debug logging.
    if (!isDebugLoggingControlledByUser()) {
      // Boolean.valueOf treats only "true", in any letter case, as true; null or any other text
      // turns logging off.
      boolean doesAllowDebug = Boolean.valueOf(object.policyValue);
      PrefUtils.setBoolean("ENABLE_LOGGING", doesAllowDebug);
      LogUtil.setVerbose(doesAllowDebug);
    }
    // The policy is marked as passing whether or not the admin value was applied, so a
    // user-controlled setting never counts against compliance.
    object.policyResult = true;
  }

  @Override
  public boolean applySimLock(SimplePolicy object){
    return false;
  }
  
  @Override
  public boolean enableRebootBanner(SimplePolicy object){
    return false;
  }
  
  @Override
  public boolean markPolicyCompliant(SimplePolicy object){
    return false;
  }

  @Override
  public boolean wipeDevice(int wipeFlags){
    final String mWho = "wipeDevice";
    LogUtil.debug(TAG, mWho + "-Begin"
        + " flags: " + wipeFlags);
    
    // As device owner, update the Android for Work restriction before wiping
    if (AfwUtils.isDeviceOwner(IdentityApplication.getInstance())) {
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
            .getPolicy("com.telravio.mobile.restrictions.androidforwork");
        // The restriction update runs only when the registered controller is an
        // AfwRestrictionManager; a different or missing controller skips it and the wipe still
        // follows.
        if (controller != null && controller instanceof AfwRestrictionManager) {
            ((AfwRestrictionManager) controller).applyPolicyValue(2103, false);
        }
    }
    devicePolicyManager.wipeData(0);
    LogUtil.debug(TAG, mWho + "-end");

    return false;
  }

  public boolean setInternalStorageEncryption(boolean enable) {

    final String mWho = "setInternalStorageEncryption";
    LogUtil.debug(TAG, mWho + "-begin" + " encrypt: " + enable);

    int ret = devicePolicyManager.setStorageEncryption(adminComponent, enable);
    LogUtil.debug(TAG, "setStorageEncryption ret: " + ret);

    // setStorageEncryption returns a status; anything but unsupported is taken as accepted and
    // leads on to a settings screen.
    boolean encrypt = ret != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;

    if (encrypt) {

      Intent intent;
      // Enabling opens the platform's start-encryption screen, and disabling opens privacy
      // settings.
      if (enable) {
        intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
      } else {
        intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
      }

      // The activity is started from the application context, which Android requires to carry
      // FLAG_ACTIVITY_NEW_TASK.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Context context = IdentityApplication.getInstance().getApplicationContext();
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // A missing screen turns the result false even though the policy call itself was accepted.
        encrypt = false;
        LogUtil.debugException(TAG, e);
      }
    }

    LogUtil.debug(TAG, "InternalStorage Encryption non-safe: " + encrypt);
    return encrypt;
  }
  
  @Override
  public boolean isExternalStorageEncrypted(){
    return false;
  }
  
  private boolean isDebugLoggingControlledByUser(){
    final String mWho = "isDebugLoggingControlledByUser";
    // Defaults to false, so the admin value applies until this preference is set.
    boolean bRet = PrefUtils.getBoolean("DEBUG_CONTROL_BY_USER", false);
    LogUtil.debug(TAG, mWho + "-bRet=" + bRet);
    return bRet;
  }
}
