package keystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Certificate and key entries are addressed by resourceId.
 */
public interface KeyStoreManager {

  /**
   * As an interface field, this array is implicitly public static final and is one instance shared
   * by every user.
   */
  char[] DEFAULT_PASSWORD = "password".toCharArray();

  void removeCert(final String resourceId);

  boolean storeCertAndKey(final String resourceId, final Key key, final Certificate[] chain);

  boolean isCertAvailable(final String resourceId, final char[] resourceIdEncryptionKey);

  boolean saveCert(final String encryptedCertAndPrivateKeyStore,
                      final char[] storeEncryptionKey,
                      final String originalCertResourceId,
                      final char[] resourceIdEncryptionKey);

  void removeCerts(final String[] resourceIds);

  /**
   * Returns a PKCS12 key store holding the private key and certificate stored for the given resource id.
   */
  KeyStore getPkcs12Store(final String resourceId,
                          final char[] resourceIdEncryptionKey);

  PrivateKey getPrivateKey(final String resourceId,
                           final char[] resourceIdEncryptionKey);

  String getCms(String resourceId, char[] resourceIdEncryptionKey);

  X509Certificate[] getCertChain(final String resourceId,
                                 final char[] resourceIdEncryptionKey);

  void clear();

  /** Returns the PKCS12 key store kept in the app file fileName, or null when there is none. */
  KeyStore loadKeyStore(String fileName, char[] password);

  /** Saves the base64 PKCS12 store (opened with pkcs12Password) in the app file fileName under storePassword. */
  boolean importCertificate(String base64Pkcs12, char[] pkcs12Password, String fileName, char[] storePassword);

  boolean hasCertificate(String fileName, char[] password);

  void deleteCertificate(String fileName);

}
