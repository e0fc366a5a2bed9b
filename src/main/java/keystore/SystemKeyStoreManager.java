/*
 * Implements KeyStoreManager on two stores: the platform "AndroidKeyStore", where keys and
 * certificates live under a resource-id alias, and PKCS12 files in the app's private storage,
 * named by the caller. Every alias-based method first gets the platform store through
 * getAndroidKeyStore, which caches it once loading succeeds and tries again on later calls if
 * loading failed. Failures are logged through LogUtil and become false, null or a no-op instead of
 * being thrown. Base64 decoding, signing and PKCS12 (de)serialization go through KeyStoreHelper.
 */
package keystore;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import app.log.LogUtil;
import app.security.KeyStoreHelper;

import org.apache.commons.codec.binary.Base64;
import org.spongycastle.cms.CMSException;
import org.spongycastle.operator.OperatorCreationException;

public class SystemKeyStoreManager implements KeyStoreManager {

    /**
     * Cached platform store; stays null until a load succeeds.
     */
    KeyStore keyStore;
  private Context context;

    public SystemKeyStoreManager(Context context) {
      this.context = context;
      // Loaded eagerly, but a failure here only leaves the field null for getAndroidKeyStore to
      // retry.
      keyStore = getAndroidKeyStore();
    }

    private KeyStore getAndroidKeyStore() {
      LogUtil.debug("SystemKeyStoreManager", "getAndroidKeyStore");
      if (keyStore == null) {
        try {
          KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
          // The platform store takes no input stream; load(null) just initializes it.
          ks.load(null);
          // Assigned only after load returns, so a store whose load threw is never cached and each
          // catch below ends with null being returned.
          keyStore = ks;
        } catch (KeyStoreException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "getAndroidKeyStore" + e.getMessage(), e);
        } catch (CertificateException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "getAndroidKeyStore" + e.getMessage(), e);
        } catch (IOException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "getAndroidKeyStore" + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "getAndroidKeyStore" + e.getMessage(), e);
        }
      }
      return keyStore;
    }

    @Override
    public void removeCert(final String resourceId) {
      LogUtil.debug("SystemKeyStoreManager", "removeCert method called:" + resourceId);

      try {
        final KeyStore ks = getAndroidKeyStore();
        if (ks != null) {
          ks.deleteEntry(resourceId);
          LogUtil.info("SystemKeyStoreManager", "Cert removed from android keystore:" + resourceId);
        }
      } catch (KeyStoreException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager", e.getMessage(), e);
      }
    }

    @Override
    public boolean storeCertAndKey(final String resourceId, final Key key, final Certificate[] chain) {
      final KeyStore ks = getAndroidKeyStore();
      if (ks != null) {
        try {
          // No password is passed; as with any KeyStore.setKeyEntry, an existing entry under the
          // same alias is overwritten.
          ks.setKeyEntry(resourceId, key, null, chain);
          LogUtil.info("SystemKeyStoreManager", "cert (pk & cert) stored successfully in android keystore:" + resourceId);
          return true;
        } catch (KeyStoreException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "Error occurred while storing cert to Android key store", e);
        }
      }
      return false;
    }

    @Override
    public boolean isCertAvailable(final String resourceId, final char[] resourceIdEncryptionKey) {
      LogUtil.debug("SystemKeyStoreManager", "isCertAvailable method called:" + resourceId);
      boolean available = false;
    try {
      final KeyStore ks = getAndroidKeyStore();
      if (ks != null) {
        // Only checks that the alias exists, not what the entry under it holds.
        available = ks.containsAlias(resourceId);
      }
      LogUtil.debug("SystemKeyStoreManager", "isCertAvailable method called:" + available);
    } catch (KeyStoreException e) {
      LogUtil.errorWithCause("SystemKeyStoreManager", e.getMessage(), e);
    }
      return available;
    }

  @Override
    public boolean saveCert(final String encryptedCertAndPrivateKeyStore,
                         final char[] storeEncryptionKey,
                         final String originalCertResourceId,
                         final char[] resourceIdEncryptionKey) {
      LogUtil.debug("SystemKeyStoreManager", "saveCert method called:" + originalCertResourceId);
    final KeyStore ks = getAndroidKeyStore();
    boolean status = false;
    if (ks != null) {
      try {
        // The incoming store is base64 PKCS12 opened with storeEncryptionKey; only its first key
        // certificate and first private key are copied, so the saved chain has length one.
        final KeyStore certAndPkStore = KeyStoreHelper.loadKeyStoreFromBase64(encryptedCertAndPrivateKeyStore,
          storeEncryptionKey);
        final X509Certificate cert = KeyStoreHelper.getFirstKeyCertificate(certAndPkStore);
        final Key pk = KeyStoreHelper.getFirstPrivateKey(certAndPkStore);
        ks.setKeyEntry(originalCertResourceId, pk, null, new Certificate[]{cert});
        LogUtil.info("SystemKeyStoreManager", "cert stored successfully in android keystore:" + originalCertResourceId);
        // Set only after setKeyEntry returns, so any of the caught exceptions leaves the result
        // false.
        status = true;
      } catch (KeyStoreException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "saveCert " + e.getMessage(), e);
      } catch (IOException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "saveCert " + e.getMessage(), e);
      } catch (CertificateException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "saveCert " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "saveCert " + e.getMessage(), e);
      } catch (UnrecoverableKeyException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "saveCert " + e.getMessage(), e);
      } catch (NoSuchProviderException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "saveCert " + e.getMessage(), e);
      }
    }
    return status;
    }

    @Override
    public void removeCerts(final String[] resourceIds) {
      final KeyStore ks = getAndroidKeyStore();
      if (ks != null) {
        // Each alias has its own try, so a failed delete is logged and the loop goes on with the
        // rest.
        for (final String resourceId : resourceIds) {
          try {
            ks.deleteEntry(resourceId);
            LogUtil.info("SystemKeyStoreManager", "Cert removed from android keystore:" + resourceId);
          } catch (KeyStoreException e) {
            LogUtil.errorWithCause("SystemKeyStoreManager", "Delete cert from key store failed for:" + resourceId, e);
          }
        }
      }
    }

    @Override
    public KeyStore getPkcs12Store(final String resourceId,
                                   final char[] resourceIdEncryptionKey) {
      LogUtil.debug("SystemKeyStoreManager", "getCert method called:" + resourceId);
      KeyStore pkcs12Keystore = null;
      try {
        // An in-memory PKCS12 store from the provider registered as SC, initialized empty by
        // load(null).
        pkcs12Keystore = KeyStore.getInstance("PKCS12", "SC");
        pkcs12Keystore.load(null);
        final PrivateKey pk = getPrivateKey(resourceId, resourceIdEncryptionKey);
        final X509Certificate[] certArr = getCertChain(resourceId, resourceIdEncryptionKey);
        // The entry is added only when both the key and a non-empty chain were found; otherwise an
        // empty store comes back, and null comes back only when getInstance itself fails.
        if (pk != null && certArr != null && certArr.length > 0) {
          pkcs12Keystore.setKeyEntry(resourceId, pk, null, certArr);
        }
      } catch (KeyStoreException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "getCert " + e.getMessage(), e);
      } catch (NoSuchProviderException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCert " + e.getMessage(), e);
      } catch (CertificateException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCert " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCert " + e.getMessage(), e);
      } catch (IOException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCert " + e.getMessage(), e);
      }
      return pkcs12Keystore;
    }

    @Override
    public PrivateKey getPrivateKey(final String resourceId,
                                    final char[] resourceIdEncryptionKey) {
      final KeyStore ks = getAndroidKeyStore();
      if (ks != null) {
        try {
          // The result is cast to PrivateKey; any of the three lookup exceptions is logged and
          // yields null.
          return (PrivateKey) KeyStoreHelper.getPrivateKey(ks, resourceId);
        } catch (KeyStoreException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "Get private Key from  key store failed for:" + resourceId, e);
        } catch (NoSuchAlgorithmException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "Get private Key from  key store failed for::" + resourceId, e);
        } catch (UnrecoverableKeyException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "Get private Key from  key store failed for:" + resourceId, e);
        }
      }
      return null;
    }

    @Override
    public String getCms(String resourceId,
                          char[] resourceIdEncryptionKey) {
      LogUtil.debug("SystemKeyStoreManager", "getCMS method called:" + resourceId);
      // cms stays null on every path except a completed signature.
      String cms = null;
      try {
        final KeyStore androidKeyStore = getAndroidKeyStore();
        if (androidKeyStore != null) {
          final Key pk = KeyStoreHelper.getPrivateKey(androidKeyStore, resourceId);
          final X509Certificate cert = KeyStoreHelper.getCertificateIfPresent(androidKeyStore,
            resourceId);
          if (pk == null) {
            LogUtil.error("SystemKeyStoreManager", "privateKey not found" + resourceId);
            return null;
          }
          // signCms is given an empty byte array, cert, the private key and null; its result is
          // base64-encoded, so the string built from it holds only base64 characters whatever the
          // default charset.
          final byte[] result = KeyStoreHelper.signCms("".getBytes(), cert, (PrivateKey) pk, null);
          byte[] encoded = Base64.encodeBase64(result);
          cms = new String(encoded);
        }
      } catch (UnrecoverableKeyException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCMS " + e.getMessage(), e);
      } catch (KeyStoreException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCMS " + e.getMessage(), e);
      } catch (NoSuchAlgorithmException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCMS " + e.getMessage(), e);
      } catch (CertificateEncodingException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCMS " + e.getMessage(), e);
      } catch (OperatorCreationException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCMS " + e.getMessage(), e);
      } catch (CMSException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCMS " + e.getMessage(), e);
      } catch (IOException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager",
          "getCMS " + e.getMessage(), e);
      }
      return cms;
    }

    @Override
    public X509Certificate[] getCertChain(final String resourceId,
                                          final char[] resourceIdEncryptionKey) {
      X509Certificate[] cert = null;
      final KeyStore ks = getAndroidKeyStore();
      if (ks != null) {
        try {
          // The chain returned has at most one certificate, or is null when nothing is found for
          // the alias.
          X509Certificate x509 = KeyStoreHelper.getCertificateIfPresent(ks, resourceId);
          if (x509 != null) {
            cert = new X509Certificate[]{x509};
          }
        } catch (KeyStoreException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "Get certificate chain  from  key store failed for:" + resourceId, e);
        }
      }
      return cert;
    }

    @Override
    public void clear() {
      LogUtil.info("SystemKeyStoreManager", "Clear key store called:");
      final KeyStore ks = getAndroidKeyStore();
      if (ks != null) {
        try {
          // Every alias the store lists is deleted; an exception ends the loop and leaves the
          // remaining entries in place.
          final Enumeration<String> keyAliases = ks.aliases();
          while (keyAliases.hasMoreElements()) {
            ks.deleteEntry(keyAliases.nextElement());
          }
        } catch (KeyStoreException e) {
          LogUtil.errorWithCause("SystemKeyStoreManager", "Clear key store exception", e);
        }
      }
    }

    @Override
    public KeyStore loadKeyStore(String fileName, char[] password) {
      // Checking the file first returns null for a missing file without opening it or logging an
      // error.
      if (!context.getFileStreamPath(fileName).exists()) {
        return null;
      }
      try (java.io.InputStream in = context.openFileInput(fileName)) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads in 4096-byte chunks until read stops returning data; a 10000-byte file arrives as
        // 4096, 4096 and 1808 bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
          bytes.write(buffer, 0, n);
        }
        // Any IOException or GeneralSecurityException from reading or parsing is logged and gives
        // null.
        return KeyStoreHelper.loadPkcs12(bytes.toByteArray(), password);
      } catch (IOException | GeneralSecurityException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager", "loadKeyStore " + fileName, e);
      }
      return null;
    }

    @Override
    public boolean importCertificate(String base64Pkcs12, char[] pkcs12Password, String fileName, char[] storePassword) {
      try {
        // The incoming base64 store is opened with pkcs12Password and re-serialized under
        // storePassword, so loadKeyStore must later be given storePassword for this file.
        byte[] bytes = KeyStoreHelper.serializeKeyStore(
                KeyStoreHelper.loadKeyStoreFromBase64(base64Pkcs12, pkcs12Password), storePassword);
        if (bytes == null) {
          return false;
        }
        // MODE_PRIVATE makes the file accessible only to this app and replaces any earlier file
        // with the same name.
        try (java.io.OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
          out.write(bytes);
        }
        return true;
      } catch (IOException | GeneralSecurityException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager", "importCertificate " + fileName, e);
      }
      return false;
    }

    @Override
    public boolean hasCertificate(String fileName, char[] password) {
      KeyStore store = loadKeyStore(fileName, password);
      try {
        // Goes through loadKeyStore, so a missing file, or one that fails to load with password,
        // counts as having no certificate.
        return store != null && KeyStoreHelper.getFirstKeyCertificate(store) != null;
      } catch (KeyStoreException e) {
        LogUtil.errorWithCause("SystemKeyStoreManager", "hasCertificate " + fileName, e);
      }
      return false;
    }

    @Override
    public void deleteCertificate(String fileName) {
      // The boolean from Context.deleteFile is not checked, so deleting a missing file passes
      // silently.
      context.deleteFile(fileName);
    }
}
