/*
 * Encrypts and decrypts strings with RSA keys from a user-certificate keystore loaded through
 * KeyStoreManagerFactory with a stored password. The public key comes from the keystore's first
 * certificate and the private key from its first key, using the same RSA/ECB/PKCS1Padding and
 * Base64 scheme as CipherManagerM. The constructor needs an Application context and throws
 * CipherException when the keystore cannot be loaded; CipherFactory caches the instance. On
 * failure encrypt returns null and decrypt returns its input.
 */
package app.cipher;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.log.LogUtil;
import app.security.KeyStoreHelper;
import keystore.KeyStoreManagerFactory;

/**
 * A class that uses user certificated to encrypt and decrypt data.
 */
public class CipherManagerPreM implements CipherManager {
    private static final String TAG = "g";
    /**
     * Set once in the constructor; never null on a built instance.
     */
    private KeyStore keyStore = null;

    /**
     * A constructor that creates an instance of this class to encrypting data by using user certificate.
     *
     * @param context The application context
     * @throws CipherException On keyStore is empty
     */
    public CipherManagerPreM(Context context) throws CipherException {
        if (!(context instanceof Application)) {
            // A RuntimeException, not a CipherException, so CipherFactory does not catch it and it
            // escapes getManagerForType.
            throw new RuntimeException("must use an ApplicationContext");
        }
        keyStore = loadUserKeyStore(context);
        if (keyStore == null) {
            // This checked exception is what makes CipherFactory fall back to the default manager.
            throw new CipherException("Failed to get keyStore from User cert");
        }
    }

    /**
     * Load {@link KeyStore} with user certificate.
     *
     * @param context The application context
     * @return User {@link KeyStore}
     */
    private KeyStore loadUserKeyStore(Context context) {
        // The keystore file name is fixed, and the password comes from KeyStoreHelper for this
        // context.
        return KeyStoreManagerFactory.getManager(context, KeyStoreManagerFactory.KeyStoreType.User_Cert)
                .loadKeyStore("userCertificate.key", KeyStoreHelper.getStoredPassword(context));
    }

    /**
     * Get user certificate.
     *
     * @return User certificate
     * @throws KeyStoreException
     */
    private X509Certificate getUserCertificate() throws KeyStoreException {
        // encrypt uses this certificate's public key while decrypt uses getFirstPrivateKey, so
        // values round-trip only when both refer to the same key pair.
        return KeyStoreHelper.getFirstKeyCertificate(keyStore);
    }

    @Override
    public String encrypt(String value) {
        try {
            // TextUtils.isEmpty does not treat whitespace as empty, so unlike CipherManagerM a
            // whitespace-only string is encrypted here.
            if (TextUtils.isEmpty(value)) {
                return null;
            }

            Certificate certificate = getUserCertificate();
            if (certificate != null) {
                PublicKey publicKey = certificate.getPublicKey();
                // Initialize a cipher with RSA encryption.
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] valBytes = cipher.doFinal(value.getBytes());
                return Base64.encodeToString(valBytes, Base64.DEFAULT);
            } else {
                // A null return here lets CipherController fall back to the default manager.
                LogUtil.error(TAG, "Failed to encrypt as cert is null");
            }
        } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException | KeyStoreException e) {
            LogUtil.errorWithCause(TAG, "encrypt", e);
        }
        return null;
    }

    @Override
    public int getType() {
        return CipherFactory.TYPE_PRE_M;
    }

    @Override
    public boolean deleteKey() {
        // Always reports failure and leaves the user keystore untouched.
        return false;
    }

    @Override
    public String decrypt(String value) {
        try {
            if (TextUtils.isEmpty(value)) {
                return value;
            }

            // No user certificate is in use.
            if (getUserCertificate() == null) {
                // Without a certificate the value is treated as not encrypted and returned as is.
                return value;
            }

            Key privateKey = KeyStoreHelper.getFirstPrivateKey(keyStore);
            // Initialize a cipher with RSA encryption.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            // Base64.DEFAULT matches the encoding in encrypt, and new String uses the same default
            // charset as getBytes.
            byte[] valBytes = cipher.doFinal(Base64.decode(value, Base64.DEFAULT));
            return new String(valBytes);
        } catch (NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | NoSuchPaddingException | KeyStoreException | IllegalBlockSizeException | UnrecoverableKeyException e) {
            LogUtil.errorWithCause(TAG, "decrypt", e);
        }
        // Any logged failure returns the Base64 ciphertext unchanged.
        return value;
    }
}
