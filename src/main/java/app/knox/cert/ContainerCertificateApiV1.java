/*
 * Implements CertificateApi for the container of a KnoxConfigCloningController. Certificate policy
 * comes from the enterprise manager itself, while provisioning comes from that manager's container
 * manager for the controller's container id. Every method resolves these again on each call, and
 * returns false, or -1 for storage status, when the enterprise manager is null.
 */
package app.knox.cert;

import app.knox.KnoxConfigCloningController;

import app.log.LogUtil;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;

import java.security.cert.Certificate;

public class ContainerCertificateApiV1 implements CertificateApi {
    private KnoxConfigCloningController container;
    protected final String logTag = getClass().getSimpleName();

    public ContainerCertificateApiV1(KnoxConfigCloningController container) {
        this.container = container;
    }

    /**
     * Null when the controller has no enterprise manager; otherwise the enterprise-wide policy,
     * not a container-scoped one.
     */
    private CertificatePolicy getPolicy() {
        if (this.container.getEnterpriseKnoxManager() != null) {
            return this.container.getEnterpriseKnoxManager().getCertificatePolicy();
        }
        return null;
    }

    /**
     * Null when the enterprise manager is missing; otherwise the provisioning of the container
     * selected by the controller's container id.
     */
    private CertificateProvisioning getProvisioning() {
        if (this.container.getEnterpriseKnoxManager() != null) {
            return this.container.getEnterpriseKnoxManager().getKnoxContainerManager(this.container.getContainerId()).getCertificateProvisioning();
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
        PermissionApplicationPrivateKey privateKey = new PermissionApplicationPrivateKey(pkgName, host, port, alias);
        boolean result = getPolicy().addPermissionApplicationPrivateKey(privateKey);
        LogUtil.debug(this.logTag, "addPermissionApplicationPrivateKey result: ");
        return result;
    }
}
