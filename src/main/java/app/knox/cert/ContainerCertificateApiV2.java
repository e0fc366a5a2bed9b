/*
 * Implements CertificateApi for a LegacyKnoxContainerController. Both certificate policy and
 * provisioning come from the controller's container manager, which is looked up again on every
 * call. Each method returns false, or -1 for storage status, when that manager is null.
 */
package app.knox.cert;

import app.knox.LegacyKnoxContainerController;

import app.log.LogUtil;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;

import java.security.cert.Certificate;

public class ContainerCertificateApiV2 implements CertificateApi {
    private LegacyKnoxContainerController container;
    protected final String logTag = getClass().getSimpleName();

    public ContainerCertificateApiV2(LegacyKnoxContainerController container) {
        this.container = container;
    }

    /**
     * Null when the container manager is null; otherwise that manager's certificate policy.
     */
    private CertificatePolicy getPolicy() {
        if (this.container.getContainerManager() != null) {
            return this.container.getContainerManager().getCertificatePolicy();
        }
        return null;
    }

    /**
     * Null when the container manager is null; otherwise that manager's provisioning.
     */
    private CertificateProvisioning getProvisioning() {
        if (this.container.getContainerManager() != null) {
            return this.container.getContainerManager().getCertificateProvisioning();
        }
        return null;
    }

    @Override // app.knox.cert.CertificateApi
    public boolean clearPrivateKeyPermission() {
        if (getPolicy() == null) {
            return false;
        }
        return getPolicy().clearPermissionApplicationPrivateKey();
    }

    @Override // app.knox.cert.CertificateApi
    public int getCredentialStorageStatus() {
        if (getProvisioning() == null) {
            return -1;
        }
        return getProvisioning().getCredentialStorageStatus();
    }

    @Override // app.knox.cert.CertificateApi
    public boolean installCertificate(String type, byte[] value, String privateKeyAlias, String pkiCredentialContainerPassword, int keystore) {
        if (getProvisioning() == null) {
            return false;
        }
        return getProvisioning().installCertificateToKeystore(type, value, privateKeyAlias, pkiCredentialContainerPassword, keystore);
    }

    @Override // app.knox.cert.CertificateApi
    public boolean deleteCertificate(Certificate cert, int keystore) {
        if (getProvisioning() == null) {
            return false;
        }
        if (cert != null) {
            CertificateInfo certInfo = new CertificateInfo(cert);
            return getProvisioning().deleteCertificateFromKeystore(certInfo, keystore);
        }
        return false;
    }

    @Override // app.knox.cert.CertificateApi
    public boolean addPrivateKeyPermission(String pkgName, String host, int port, String alias) {
        if (getPolicy() == null) {
            return false;
        }
        LogUtil.debug(this.logTag, "addPermissionApplicationPrivateKey, pkgName: " + pkgName + ", host: " + host + ", port: " + port + ", alias: " + alias);
        PermissionApplicationPrivateKey privateKey = new PermissionApplicationPrivateKey(pkgName, host, port, alias);
        return getPolicy().addPermissionApplicationPrivateKey(privateKey);
    }
}
