/*
 * Hands out one lazily created SystemKeyStoreManager per KeyStoreType, under a lock on the
 * KeyStoreManager class so that concurrent callers share the same instance. The SpongyCastle
 * provider is added to java.security once, when the class loads.
 */
package keystore;

import android.content.Context;

import java.security.Security;

import app.log.LogUtil;
import app.security.KeyStoreHelper;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class KeyStoreManagerFactory {

  static {
    Security.addProvider(new BouncyCastleProvider());
  }

  public enum KeyStoreType {
    User_Cert,
    Derived_Credential
  }
  private static KeyStoreManager derivedCredentialManager;
  private static KeyStoreManager userCertManager;

  /**
   * Returns the shared key store manager for the given type, creating it on first use; may return null.
   */
  public static KeyStoreManager getManager(Context context,
                                           KeyStoreType keyStoreType) {
    LogUtil.debug("KeyStoreManagerFactory", "getKeystoreInstance called");
    KeyStoreManager keyStoreManager = null;
    // The two types get separate instances, and each keeps the Context from the first call made
    // for its type.
    synchronized (KeyStoreManager.class) {
      switch (keyStoreType) {
        case Derived_Credential:
          if (derivedCredentialManager == null) {
            try {
              derivedCredentialManager = new SystemKeyStoreManager(context);
            } catch (NullPointerException ex) {
                LogUtil.warn("KeyStoreManagerFactory",
                  "Exception creating system keystore");
                derivedCredentialManager = null;
            }
          }
          keyStoreManager = derivedCredentialManager;
          break;
        case User_Cert:
          if (userCertManager == null) {
            // The certificate check and SDK level are only logged; the manager is created either
            // way.
            boolean isUserPkiSignCertAvailable = KeyStoreHelper.hasUserCertificate(context);
            int sdkVer = android.os.Build.VERSION.SDK_INT;
            LogUtil.info("KeyStoreManagerFactory", "SystemKeyStoreManager init:" + sdkVer + ":" + isUserPkiSignCertAvailable);
            userCertManager = new SystemKeyStoreManager(context);
          }
          keyStoreManager = userCertManager;
          break;
      }
    }
    return keyStoreManager;
  }
}
