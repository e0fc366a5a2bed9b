/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.keystore.ClientCertificateManager): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.keystore;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

/** Client certificates (PKCS12) kept by alias, and the one CCM profile. */
public class ClientCertificateManager {
    private final Map<String, KeyStore> certificates = new LinkedHashMap<>();
    private CCMProfile profile;

    public synchronized CCMProfile getCCMProfile() { return profile; }
    public synchronized boolean setCCMProfile(CCMProfile profile) { this.profile = profile; return profile != null; }

    public synchronized boolean installCertificate(CertificateProfile certProfile, byte[] pkcs12, String password) {
        if (certProfile == null || certProfile.alias == null || pkcs12 == null) return false;
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(new ByteArrayInputStream(pkcs12), password == null ? new char[0] : password.toCharArray());
            certificates.put(certProfile.alias, store);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized boolean deleteCertificate(String alias) { return certificates.remove(alias) != null; }
}
