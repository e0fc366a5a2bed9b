/*
 * Encrypts and decrypts strings with an RSA key pair held in the Android Keystore under a fixed
 * alias, creating the pair the first time it is needed. Encryption uses the public key from the
 * entry's certificate, decryption the private key, both with RSA/ECB/PKCS1Padding, and ciphertext
 * travels as Base64. The constructor throws CipherException when the keystore cannot be loaded,
 * which CipherFactory turns into a fallback to the default manager. Failures are logged, not
 * thrown: encrypt returns null so the caller can fall back, while decrypt returns its input
 * unchanged.
 */
package app.cipher;

import android.annotation.TargetApi;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;

/**
 * The Class that encrypts and decrypts values with {@link KeyStore}, this method requires SDK 23 or higher
 *
 */
@TargetApi(Build.VERSION_CODES.M)
public class CipherManagerM implements CipherManager {

    /**
     * Set once in the constructor and non-null on any successfully built instance.
     */
    KeyStore keyStore = null;

    public CipherManagerM () throws CipherException {
        keyStore = loadKeyStore();
        if (keyStore == null) {
            throw new CipherException("Failed to init android keyStore");
        }
    }

    /**
     * Errors are only logged, so a failed generation shows up later as a missing entry in
     * getPrivateKeyEntry.
     */
    private synchronized void generateKey() {
        String alias = "TelravioKeyAlias";
        try {
            LogUtil.info("CipherManagerM", "Key not yet exist, generate a new one.");
            final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // Keystore keys work only with the paddings authorized here, so this must agree with
            // the PKCS1Padding transformation used by encrypt and decrypt.
            generator.initialize(new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                            | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            LogUtil.info("CipherManagerM", "initialize complete.");

            // The pair is stored in the keystore under the alias as a side effect; the returned
            // pair is not needed.
            generator.generateKeyPair();
            LogUtil.info("CipherManagerM", "Generate key complete.");
        } catch (NoSuchAlgorithmException e) {
            LogUtil.errorWithCause("CipherManagerM", "generateKey", e);
        } catch (NoSuchProviderException e) {
            LogUtil.errorWithCause("CipherManagerM", "generateKey", e);
        } catch (InvalidAlgorithmParameterException e) {
            LogUtil.errorWithCause("CipherManagerM", "generateKey", e);
        }
    }

    /**
     * A KeyStore must be loaded before use; AndroidKeyStore takes no stream, hence load(null). Any
     * failure returns null, which makes the constructor throw.
     */
    private KeyStore loadKeyStore() {
        try {
            KeyStore keyStore;
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (KeyStoreException e) {
            LogUtil.warnWithCause("CipherManagerM", "getManager ", e);
        } catch (CertificateException e) {
            LogUtil.warnWithCause("CipherManagerM", "getManager ", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.warnWithCause("CipherManagerM", "getManager ", e);
        } catch (IOException e) {
            LogUtil.warnWithCause("CipherManagerM", "getManager ", e);
        }
        return null;
    }

    /**
     * Creates the key if the alias is missing, then reads the entry. It returns null when the
     * entry is absent, is not a private key entry, or cannot be read.
     */
    private synchronized KeyStore.PrivateKeyEntry getPrivateKeyEntry() {
        String alias = "TelravioKeyAlias";
        KeyStore.Entry keyEntry;
        try {
            if (!keyStore.containsAlias(alias)) {
                generateKey();
            }

            try {
                // Android Keystore entries have no password, so no protection parameter is passed.
                keyEntry = keyStore.getEntry(alias, null);
            } catch (NullPointerException e) {
                LogUtil.warnWithCause("CipherManagerM", "The key didn't exist although the alias is already created.", e);
                // Regenerates once and reads again; a second NullPointerException reaches the
                // outer catch and the method returns null.
                generateKey();
                keyEntry = keyStore.getEntry(alias, null);
            }
            // If generation failed silently, getEntry yields null, which fails this check.
            if (keyEntry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) keyEntry);
            } else {
                LogUtil.error("CipherManagerM", "getEntry keyEntry is not a privateKeyEntry");
            }

        } catch (KeyStoreException e) {
            LogUtil.errorWithCause("CipherManagerM", "getEntry", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.errorWithCause("CipherManagerM", "getEntry", e);
        } catch (UnrecoverableEntryException e) {
            LogUtil.errorWithCause("CipherManagerM", "getEntry", e);
        } catch (NullPointerException e) {
            LogUtil.errorWithCause("CipherManagerM", "Alias created, but the key still can't be created.", e);
        }
        return null;
    }

    @Override
    public String encrypt(String value) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry();

            // The key is fetched before the blank check, so blank input still creates the key. A
            // null return tells CipherController to retry with the default manager.
            if (privateKeyEntry == null || !StringUtils.isNoneBlank(value)) {
                return null;
            }

            // The keystore creates a certificate holding the public key together with the pair.
            Certificate certificate = privateKeyEntry.getCertificate();

            if (certificate != null) {
                PublicKey publicKey = certificate.getPublicKey();

                //initialize a cipher with RSA encryption in AndroidKeyStore
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);

                // getBytes uses the platform default charset; decrypt rebuilds the string with new
                // String, which uses the same default.
                byte[] valBytes = cipher.doFinal(value.getBytes());

                // Base64.DEFAULT wraps output with line breaks, which Base64.decode in decrypt
                // accepts.
                return Base64.encodeToString(valBytes, Base64.DEFAULT);
            } else {
                LogUtil.error("CipherManagerM", "Failed to encrypt as cert is null");
            }

        } catch (NoSuchAlgorithmException e) {
            LogUtil.errorWithCause("CipherManagerM", "encrypt", e);
        } catch (InvalidKeyException e) {
            LogUtil.errorWithCause("CipherManagerM", "encrypt", e);
        } catch (NoSuchPaddingException e) {
            LogUtil.errorWithCause("CipherManagerM", "encrypt", e);
        } catch (BadPaddingException e) {
            LogUtil.errorWithCause("CipherManagerM", "encrypt", e);
        } catch (IllegalBlockSizeException e) {
            LogUtil.errorWithCause("CipherManagerM", "encrypt", e);
        }
        // Reached only after a logged failure; unchecked exceptions are not caught here.
        return null;
    }

    @Override
    public int getType() {
        return CipherFactory.TYPE_M;
    }

    @Override
    public boolean deleteKey() {
        try {
            // After deletion, the next call generates a new pair, and values encrypted under the
            // old key cannot be decrypted with it.
            keyStore.deleteEntry("TelravioKeyAlias");
            return true;
        } catch (KeyStoreException e) {
            LogUtil.errorWithCause("CipherManagerM", "deleteKey",e);
        }
        return false;
    }

    @Override
    public String decrypt(String value) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry();
            // Unlike encrypt, the failure path returns the input as is, so blank or unreadable
            // values pass through.
            if (privateKeyEntry == null || !StringUtils.isNoneBlank(value)) {
                return value;
            }

            PrivateKey privateKey = privateKeyEntry.getPrivateKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Base64.decode throws IllegalArgumentException on malformed input, which is not
            // caught here and reaches the caller.
            byte [] valBytes = cipher.doFinal(Base64.decode(value, Base64.DEFAULT));

            return new String(valBytes);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.errorWithCause("CipherManagerM", "decrypt", e);
        } catch (InvalidKeyException e) {
            LogUtil.errorWithCause("CipherManagerM", "decrypt", e);
        } catch (NoSuchPaddingException e) {
            LogUtil.errorWithCause("CipherManagerM", "decrypt", e);
        } catch (BadPaddingException e) {
            LogUtil.errorWithCause("CipherManagerM", "decrypt", e);
        } catch (IllegalBlockSizeException e) {
            LogUtil.errorWithCause("CipherManagerM", "decrypt", e);
        }
        // Any logged cipher failure returns the ciphertext unchanged.
        return value;
    }
}
