/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.keystore.CertificateProvisioning): a plain device model for builds and tests, not the maker's code.
   Keeps the certificates installed in each keystore (parsed for real: X.509 or PKCS12); credential storage status 1 = unlocked. */
package com.samsung.android.knox.keystore;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class CertificateProvisioning {
    private static final int STORAGE_UNLOCKED = 1;
    private static final int DEFAULT_KEYSTORE = 1;

    private final List<CertificateInfo> installed = new ArrayList<>();
    private int storageStatus = STORAGE_UNLOCKED;

    /** Parses the data as PKCS12 (with its password) or as X.509 certificates; empty when it is neither. */
    private static List<Certificate> parse(String type, byte[] data, String password) {
        List<Certificate> certs = new ArrayList<>();
        if (data == null) return certs;
        try {
            if (type != null && (type.equalsIgnoreCase("PKCS12") || type.equalsIgnoreCase("PFX") || type.equalsIgnoreCase("P12"))) {
                KeyStore p12 = KeyStore.getInstance("PKCS12");
                p12.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
                for (Enumeration<String> e = p12.aliases(); e.hasMoreElements(); ) {
                    Certificate c = p12.getCertificate(e.nextElement());
                    if (c != null) certs.add(c);
                }
            } else {
                certs.addAll(CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(data)));
            }
        } catch (Exception e) {
            certs.clear();
        }
        return certs;
    }

    public synchronized boolean installCertificateToKeystore(String type, byte[] data, String name, String password, int keystore) {
        if (storageStatus != STORAGE_UNLOCKED) return false;
        List<Certificate> certs = parse(type, data, password);
        for (Certificate c : certs) installed.add(new CertificateInfo(c, name, keystore));
        return !certs.isEmpty();
    }

    public boolean installCertificateToKeystore(String type, byte[] data, String name, String password, Integer keystore) {
        return installCertificateToKeystore(type, data, name, password, keystore == null ? DEFAULT_KEYSTORE : keystore.intValue());
    }

    public void installCertificateWithType(String type, byte[] data) {
        installCertificateToKeystore(type, data, null, null, DEFAULT_KEYSTORE);
    }

    /** Installs each .crt/.cer/.pem file found at the top of the external storage. */
    public void installCertificatesFromSdCard() {
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        if (files == null) return;
        for (File f : files) {
            String n = f.getName().toLowerCase();
            if (n.endsWith(".crt") || n.endsWith(".cer") || n.endsWith(".pem")) {
                try {
                    installCertificateToKeystore("X.509", Files.readAllBytes(f.toPath()), f.getName(), null, DEFAULT_KEYSTORE);
                } catch (java.io.IOException ignored) {
                    // an unreadable file is skipped
                }
            }
        }
    }

    public synchronized List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        List<CertificateInfo> list = new ArrayList<>();
        for (CertificateInfo i : installed) if ((i.getKeystore() & keystore) != 0 || i.getKeystore() == keystore) list.add(i);
        return list;
    }

    public synchronized boolean deleteCertificateFromKeystore(CertificateInfo info, int keystore) {
        if (info == null) return false;
        return installed.removeIf(i -> (i.getKeystore() & keystore) != 0 && i.getCertificate().equals(info.getCertificate())
                && (info.getAlias() == null || info.getAlias().equals(i.getAlias())));
    }

    /** The platform's trusted system CAs, where the platform has that store. */
    public List<CertificateInfo> getSystemCertificates() {
        List<CertificateInfo> list = new ArrayList<>();
        try {
            KeyStore ca = KeyStore.getInstance("AndroidCAStore");
            ca.load(null, null);
            for (Enumeration<String> e = ca.aliases(); e.hasMoreElements(); ) {
                String alias = e.nextElement();
                if (alias.startsWith("system:")) list.add(new CertificateInfo(ca.getCertificate(alias), alias, 0));
            }
        } catch (Exception e) {
            // no system CA store on this platform
        }
        return list;
    }

    public synchronized int getCredentialStorageStatus() { return storageStatus; }
    public synchronized void unlockCredentialStorage(String password) { storageStatus = STORAGE_UNLOCKED; }
    public synchronized void resetCredentialStorage() { installed.clear(); storageStatus = STORAGE_UNLOCKED; }
}
