/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.keystore.CertificatePolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.keystore;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificatePolicy {
    private final List<X509Certificate> trustedCas = new ArrayList<>();
    private final List<PermissionApplicationPrivateKey> keyPermissions = new ArrayList<>();
    private final Map<String, Boolean> ocsp = new HashMap<>();
    private final Map<String, Boolean> revocation = new HashMap<>();
    private boolean validationAtInstall;

    public synchronized boolean addTrustedCaCertificateList(List<X509Certificate> certs) {
        if (certs == null || certs.isEmpty()) return false;
        for (X509Certificate c : certs) if (!trustedCas.contains(c)) trustedCas.add(c);
        return true;
    }
    public synchronized boolean removeTrustedCaCertificateList(List<X509Certificate> certs) { return certs != null && trustedCas.removeAll(certs); }
    public synchronized boolean clearTrustedCaCertificateList() { trustedCas.clear(); return true; }
    public synchronized List<CertificateControlInfo> getTrustedCaCertificateList() {
        List<CertificateControlInfo> result = new ArrayList<>();
        if (!trustedCas.isEmpty()) {
            CertificateControlInfo info = new CertificateControlInfo();
            Context context = EnterpriseDeviceManager.getContext();
            info.adminPackageName = context != null ? context.getPackageName() : null;
            info.entries = new ArrayList<>(trustedCas);
            result.add(info);
        }
        return result;
    }

    public synchronized boolean addPermissionApplicationPrivateKey(PermissionApplicationPrivateKey permission) { return permission != null && keyPermissions.add(permission); }
    public synchronized boolean clearPermissionApplicationPrivateKey() { keyPermissions.clear(); return true; }

    /** Packages are named, or "*" for all. */
    public synchronized boolean enableOcspCheck(String packageName, boolean enable) { ocsp.put(packageName, enable); return true; }
    public synchronized boolean isOcspCheckEnabled(String packageName) { return ocsp.getOrDefault(packageName, ocsp.getOrDefault("*", false)); }
    public synchronized boolean enableRevocationCheck(String packageName, boolean enable) { revocation.put(packageName, enable); return true; }
    public synchronized boolean isRevocationCheckEnabled(String packageName) { return revocation.getOrDefault(packageName, revocation.getOrDefault("*", false)); }
    public synchronized boolean enableCertificateValidationAtInstall(boolean enable) { validationAtInstall = enable; return true; }
    public synchronized boolean isCertificateValidationAtInstallEnabled() { return validationAtInstall; }
    /** The device notifies the user of a failed certificate check: on unless changed, and nothing here changes it. */
    public boolean isCertificateFailureNotificationEnabled() { return true; }
}
