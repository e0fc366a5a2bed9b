/*
 * Loads, reads and writes PKCS#12 keystores and signs data as CMS. Keystores come from base64
 * text, raw bytes or a file in the app's private storage, and the file path runs through
 * loadKeyStoreFile into serializeKeyStore when exporting. Other helpers pick a certificate or
 * private key by alias or by the first key entry, and signCms wraps data in a SHA1withRSA
 * signature that carries the signer certificate. The keystore password is chosen through a
 * preference flag that generatePassword sets and getStoredPassword reads.
 */
package app.security;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.spongycastle.cert.jcajce.JcaCertStore;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.CMSSignedDataGenerator;
import org.spongycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.spongycastle.util.Store;

import keystore.KeyStoreManager;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import identity.sdk.SdkConstants;

public final class KeyStoreHelper {
    static {
        // Runs once when the class is first loaded, so the Bouncy Castle provider is registered
        // before any method here runs.
        Security.addProvider(new BouncyCastleProvider());
    }

    public static X509Certificate getFirstKeyCertificate(KeyStore keyStore) throws KeyStoreException {
        String alias = "";
        Enumeration enumeration = keyStore.aliases();
        // Stops at the first alias that is a key entry. If none is a key entry, alias keeps the
        // last one seen. For an empty store the initial value is looked up, and getCertificate
        // returns null for an unknown alias.
        while (enumeration.hasMoreElements()) {
            alias=(String) enumeration.nextElement();
            if (keyStore.isKeyEntry(alias)) {
                break;
            }
        }

        return (X509Certificate) keyStore.getCertificate(alias);
    }

    /**
     * Checks whether certificate is present in keystore, if not present returns null
     */
    public static X509Certificate getCertificateIfPresent(KeyStore keyStore, String alias) throws KeyStoreException {
        // Surrounding whitespace in the caller's alias is ignored, and a null alias throws
        // NullPointerException here.
        alias = alias.trim();
        boolean isCertPresent = keyStore.containsAlias(alias);

        LogUtil.info("KeyStoreUtils", "isCertPresent" + isCertPresent);
        X509Certificate cert = null;
        // The certificate is read only when the alias exists, so an absent alias returns null.
        if (isCertPresent) {
            cert = (X509Certificate) keyStore.getCertificate(alias);
        }
        return cert;
    }

    public static byte[] exportKeyStoreBytes(Context context, String fileName, char[] loadPassword, char[] savePassword) {
        // The file is read with loadPassword and re-encoded under savePassword. A missing or
        // unreadable file makes loadKeyStoreFile return null, which serializeKeyStore turns into a
        // null result.
        KeyStore keyStore = loadKeyStoreFile(context, fileName, loadPassword);
        return serializeKeyStore(keyStore, savePassword);
    }

    public static byte[] serializeKeyStore(KeyStore keyStore, char[] password) {
        byte[] keystorebytes = null;
        ByteArrayOutputStream baos = null;
        // A null keystore or any failure while storing leaves keystorebytes null, so callers get
        // null rather than an exception.
        if (keyStore != null) {
            try {
                baos = new ByteArrayOutputStream();
                keyStore.store(baos, password);
                keystorebytes = baos.toByteArray();
            } catch (IOException ex) {
                LogUtil.error("KeyStoreUtils", ex.getMessage(), ex);
            } catch (KeyStoreException ex) {
                LogUtil.error("KeyStoreUtils", ex.getMessage(), ex);
            } catch (NoSuchAlgorithmException ex) {
                LogUtil.error("KeyStoreUtils", ex.getMessage(), ex);
            } catch (CertificateException ex) {
                LogUtil.error("KeyStoreUtils", ex.getMessage(), ex);
            } finally {
                StreamUtils.closeQuietly(baos);
            }
        } else {
            StreamUtils.closeQuietly(null);
        }
        return keystorebytes;
    }

    public static KeyStore loadKeyStoreFromBase64(String base64, char[] password) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {

        // Android's Base64.decode throws IllegalArgumentException on malformed input, before any
        // keystore work starts.
        return loadPkcs12(Base64.decode(base64, Base64.DEFAULT), password);
    }

    public static KeyStore loadPkcs12(byte[] keystore, char[] password) throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
        // Unlike loadKeyStoreFile, every failure here propagates to the caller. A wrong password
        // shows up as an IOException from load.
        KeyStore pkcs12Store = KeyStore.getInstance("PKCS12", SdkConstants.tag) ;
        ByteArrayInputStream is = null;
        try {
            is = new ByteArrayInputStream(keystore);
            pkcs12Store.load(is, password);
        } finally {
            StreamUtils.closeQuietly(is);
        }

        return pkcs12Store;
    }

    /**
     * If the flag is set the device based password is used, otherwise the
     * default password.
     *
     * @return The password to use when reading the user's certificate keystore.
     */
    public static char[] getStoredPassword(Context context) {
        // In this class only generatePassword sets the "p_s" flag, so until it runs the default
        // password is returned.
        boolean doNotDoAutoPassword = PrefUtils.getBoolean("p_s", false);

        if (doNotDoAutoPassword == true) {
            return DeviceUtils.getDeviceUdid(context).toCharArray();
        } else {
            return KeyStoreManager.DEFAULT_PASSWORD;
        }
    }

    public static boolean hasUserCertificate(Context context) {
        // getFileStreamPath resolves the name inside the app's private files directory. Only the
        // file's existence is checked, not whether it loads.
        return context.getFileStreamPath("userCertificate.key").exists();
    }

    private static KeyStore loadKeyStoreFile(Context context, String keyStoreFileName, char[] password) {
        KeyStore keystore = null;
        FileInputStream in = null;
        try {
            // A missing file returns null without an exception. Any failure while opening or
            // loading is logged and also yields null.
            if (context.getFileStreamPath(keyStoreFileName).exists()) {
                in = context.openFileInput(keyStoreFileName);
                KeyStore loaded = KeyStore.getInstance("PKCS12", SdkConstants.tag);
                loaded.load(in, password);
                // The store is assigned only after load succeeds, so a partly loaded store is
                // never returned.
                keystore = loaded;
            }
        } catch (Exception ex) {
            LogUtil.error("KeyStoreUtils", ex.getMessage(), ex);
        } finally {
            StreamUtils.closeQuietly(in);
        }
        return keystore;
    }

    public static Key getFirstPrivateKey(KeyStore pkcsSt) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

        String alias = "";
        Enumeration aliases = pkcsSt.aliases();
        // Uses the same search as getFirstKeyCertificate: the first key-entry alias, otherwise the
        // last alias, otherwise the initial value.
        while (aliases.hasMoreElements()) {
            alias = (String) aliases.nextElement();
            if (pkcsSt.isKeyEntry(alias)) {
                break;
            }
        }

        alias = alias.trim();

        return pkcsSt.getKey(alias, null);//TODO: is null correct here as password?
    }

    public static Key getPrivateKey(KeyStore pkcsSt, String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Only the trimmed alias is used for the key lookup, and a null alias throws
        // NullPointerException here.
        String trimmedAlias = alias.trim();

        LogUtil.info("KeyStoreUtils", "privateKeyFromPkcs12 is cert present" + pkcsSt.containsAlias(alias) + ":" + alias);

        return pkcsSt.getKey(trimmedAlias, null);//TODO: is null correct here as password?
    }

    public static byte[] signCms(byte[] dataToBeSign, X509Certificate certificate, PrivateKey privateKey, String provider) throws OperatorCreationException, CertificateEncodingException, CMSException, IOException {

        CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

        // SHA1withRSA needs an RSA private key. Building the signer with a key it cannot use fails
        // with OperatorCreationException.
        String sigAlg = "SHA1withRSA";
        // A null or empty provider leaves both the signer and the digest calculator on the default
        // JCA provider lookup. Otherwise both are bound to the named provider.
        if (StringUtils.isEmpty(provider) == true) {
            ContentSigner sha1Signer = new JcaContentSignerBuilder(sigAlg).build(privateKey);
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(sha1Signer, certificate));
        } else {
            ContentSigner sha1Signer = new JcaContentSignerBuilder(sigAlg).setProvider(provider).build(privateKey);
            gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()).build(sha1Signer, certificate));

        }

        // Embedding the signer certificate lets a verifier check the signature from the CMS output
        // alone.
        gen.addCertificates(buildCertStore(certificate));

        CMSProcessableByteArray content = new CMSProcessableByteArray(dataToBeSign);

        // Encapsulating places the signed bytes inside the CMS structure, so the output is an
        // attached signature rather than a detached one.
        boolean encapsulate = true;
        CMSSignedData signedData = gen.generate(content, encapsulate);

        // Returns the ASN.1 encoding of the SignedData structure.
        return signedData.getEncoded();
    }

    public static char[] generatePassword(Context context) {
        // The flag is set before returning, so later getStoredPassword calls take the device-UDID
        // branch and derive the password the same way.
        PrefUtils.setBoolean("p_s", true);
        return DeviceUtils.getDeviceUdid(context).toCharArray();
    }

    private static Store buildCertStore(X509Certificate cert) throws CertificateEncodingException {
        // Builds a one-element store, so signCms includes only the signer certificate.
        List certList = new ArrayList();
        certList.add(cert);
        return new JcaCertStore(certList);
    }
}
