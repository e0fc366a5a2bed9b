/*
 * Installs certificates into a managed container through a CertificateApi backend chosen by the
 * kind of container manager present. create checks the controller types in order and wraps the
 * first match in its backend. Any other manager, including null, gets a NoOpPolicy. Endpoint
 * matching and readiness are forwarded to the backend.
 */
package policy.handler;

import app.knox.ContainerManagerBase;
import app.knox.KnoxConfigCloningController;
import app.knox.LegacyKnoxContainerController;
import app.knox.cert.CertificateApi;
import app.knox.cert.ContainerCertificateApiV1;
import app.knox.cert.ContainerCertificateApiV2;
import app.cert.CertificateRecord;
import app.prefs.PrefUtils;
import app.security.AfwUtils;

import android.util.Base64;

import com.telravio.directcontrol.IdentityApplication;

public class ManagedProfilePolicy extends PolicyBase {
    private CertificateApi backend;
    public ManagedProfilePolicy(CertificateApi backend) {
        this.backend = backend;
    }

    public static Policy create(ContainerManagerBase containerManager) {
        if (containerManager instanceof LegacyKnoxContainerController) {
            return new ManagedProfilePolicy(new ContainerCertificateApiV2((LegacyKnoxContainerController) containerManager));
        } else if (containerManager instanceof KnoxConfigCloningController) {
            return new ManagedProfilePolicy(new ContainerCertificateApiV1((KnoxConfigCloningController) containerManager));
        } else {
            return NoOpPolicy.create();
        }
    }

    @Override
    public boolean matchesEndpoint(String schema, int port, String path, String host) {
        // Returns whatever the backend reports when granting private-key access for this host,
        // scheme, port and path, so a true result also means the permission was added.
        return backend.addPrivateKeyPermission(host, schema, port, path);
    }

    @Override
    public int applyPolicy(CertificateRecord cert) {
        byte[] data = Base64.decode(cert.content, Base64.DEFAULT);
        return backend.installCertificate(cert.getStoreType(), data, cert.alias, cert.password, cert.getStoreLocation()) ? 1 : 3;
    }

    @Override
    public boolean isApplicable(CertificateRecord cert) {
        // Requires the stored container flag. Under that flag it is the exact complement of
        // TimaKeyStoreContainerPolicy's condition, so exactly one of the two applies to each
        // record.
        return !AfwUtils.isAfwMode(IdentityApplication.getInstance())
                && PrefUtils.getBoolean("KnoxContainerExisted", false)
                && (cert.caCert || !isDeviceSettingEnabled() || !isTimaKeyStoreEnabled());
    }

    @Override
    public boolean isSupported() {
        // Calling this clears the backend's private-key permissions as a side effect and returns
        // the result of that call.
        return backend.clearPrivateKeyPermission();
    }

    @Override
    public boolean isInstalled(CertificateRecord cert) {
        return false;
    }

    @Override
    public boolean revoke(CertificateRecord cert) {
        // Removal passes the loaded certificate rather than the alias.
        return backend.deleteCertificate(cert.loadCertificate(), cert.getStoreLocation());
    }

    @Override
    public boolean isReady(CertificateRecord cert) {
        return backend.getCredentialStorageStatus() == 1;
    }
}
