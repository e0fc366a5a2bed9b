/*
 * Declares the device-side operations that the security controller calls: encryption status
 * queries and changes, SIM lock, reboot banner, debug logging, compliance marking and device wipe.
 * Methods taking a SimplePolicy may update its result fields.
 */
package security.policy;

import app.util.SimplePolicy;

public interface SecurityPolicyManager {

  boolean isInternalStorageEncrypted();

  boolean isExternalStorageEncrypted();

  boolean isRequireExternalStorageCardEncryption();
  
  boolean canEnforceSimLock();

  boolean requestInternalStorageEncrypted(boolean encryption);

  boolean setRequireExternalStorageCardEncryption(boolean encryption);
  
  boolean setExternalStorageEncryption(boolean encryption);

  boolean checkInternalStorageEncryptionStatus(SimplePolicy object);

  void applyDebugLogging(SimplePolicy object);

  boolean applySimLock(SimplePolicy object);
  
  boolean enableRebootBanner(SimplePolicy object);

  boolean markPolicyCompliant(SimplePolicy object);

  boolean wipeDevice(int wipeFlags);

}
