/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.keystore.CertificateInfo): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

public class CertificateInfo {
    private final Certificate certificate;
    private String alias;
    private int keystore;

    public CertificateInfo(Certificate certificate) {
        this.certificate = certificate;
    }

    CertificateInfo(Certificate certificate, String alias, int keystore) {
        this(certificate);
        this.alias = alias;
        this.keystore = keystore;
    }

    public String getAlias() { return alias; }
    public Certificate getCertificate() { return certificate; }
    public int getKeystore() { return keystore; }
}
