/*
 * Defines the certificate operations each container wrapper offers: installing and deleting
 * keystore certificates, granting or clearing private-key permissions, and reading credential
 * storage status.
 */
package app.knox.cert;

import java.security.cert.Certificate;

public interface CertificateApi {
    boolean addPrivateKeyPermission(String pkgName, String host, int port, String alias);

    boolean clearPrivateKeyPermission();

    boolean deleteCertificate(Certificate certificate, int keystore);

    int getCredentialStorageStatus();

    boolean installCertificate(String type, byte[] value, String privateKeyAlias, String password, int keystore);
}
