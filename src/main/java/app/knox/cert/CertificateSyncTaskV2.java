/*
 * Syncs locally stored certificate records into the keystore of a container reached through a
 * LegacyKnoxContainerController's container manager. loadConfig loads the records into a
 * CertificateSyncSession. apply, synchronized on the task, gates on credential storage readiness,
 * deletes status 1 records, installs status 3 records, marks the policy applied and reports the
 * install outcome. Per-record results are persisted through KnoxProviderUtils.
 */
package app.knox.cert;

import app.knox.LegacyKnoxContainerController;

import app.log.LogUtil;

import app.prefs.PrefUtils;

import android.util.Base64;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import java.util.List;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

public class CertificateSyncTaskV2 extends BasePolicy<LegacyKnoxContainerController> {
    public CertificateSyncTaskV2(LegacyKnoxContainerController controller) {
        super(controller);
    }

    /**
     * Public here, and fetched anew from the controller's container manager on each call.
     */
    public CertificateProvisioning getProvisioning() {
        return getController().getContainerManager().getCertificateProvisioning();
    }

    /**
     * Installs only status 3 records, after Base64-decoding their content. The returned value is
     * the outcome of the last record attempted. For example, [fails, succeeds] gives true, and a
     * list with no status 3 record gives false.
     */
    private boolean installCertificates(CertificateProvisioning provisioning, List<KnoxCertificateRecord> remoteCerts) {
        boolean installResult = false;
        for (KnoxCertificateRecord cert : remoteCerts) {
            if (cert != null && cert.getStatus() == 3) {
                installResult = provisioning.installCertificateToKeystore(cert.getType(), Base64.decode(cert.getContent(), Base64.DEFAULT), cert.getAlias(), cert.getPassword(), cert.getKeystore());
                // A successful install sets status 2 and a failed one leaves 3, and the updated
                // row means failures are picked up again next pass.
                cert.setStatus(installResult ? 2 : 3);
                int updateCount = KnoxProviderUtils.updateKnoxCert(cert);
                LogUtil.debug(this.tag, "Install the cert result: " + installResult + " update db in row: " + updateCount);
            } else {
                LogUtil.warn(this.tag, "the container cert object is null or the status is not APPLY_FAILED. Skip cert install");
            }
        }
        return installResult;
    }

    /**
     * Returns true only for status 1. Any status read is stored in prefs under the container key,
     * whether or not it is 1. A SecurityException is logged, leaves the pref unchanged and yields
     * false.
     */
    private boolean checkCredentialStorage(CertificateProvisioning provisioning) {
        boolean isCredentialStorageReady = false;
        try {
            int status = provisioning.getCredentialStorageStatus();
            LogUtil.debug(this.tag, "getCredentialStorageStatus " + status);
            if (status == 1) {
                isCredentialStorageReady = true;
            }
            PrefUtils.setInt("container_credential_storage_status", status);
        } catch (SecurityException e) {
            LogUtil.errorWithCause(this.tag, "getCredentialStorageStatus: ", e);
        }
        LogUtil.info(this.tag, "isCredentialStorageReady: " + isCredentialStorageReady);
        return isCredentialStorageReady;
    }

    /**
     * Handles status 1 records only, using getInstallInfo to rebuild certificate info from the
     * stored content. When that yields null, the keystore delete is skipped and delResult is
     * false, yet the database row is still deleted. A SecurityException for one record is logged
     * and the rest continue.
     */
    private void removeCertificates(CertificateProvisioning provisioning, List<KnoxCertificateRecord> remoteCerts) {
        for (KnoxCertificateRecord cert : remoteCerts) {
            if (cert != null && cert.getStatus() == 1) {
                try {
                    CertificateInfo certInfo = cert.getInstallInfo();
                    boolean delResult;
                    if (certInfo != null) {
                        LogUtil.debug(this.tag, "delete cert: " + cert.getName());
                        delResult = provisioning.deleteCertificateFromKeystore(certInfo, cert.getKeystore());
                    } else {
                        delResult = false;
                    }
                    int updateCount = KnoxProviderUtils.deleteKnoxCert(cert);
                    LogUtil.debug(this.tag, "delete cert success: " + delResult + " Updated row: " + updateCount);
                } catch (SecurityException e) {
                    LogUtil.errorWithCause(this.tag, "Failed to uninstall " + cert, e);
                }
            } else {
                LogUtil.warn(this.tag, "the container cert object is null or the status is not PENDING_DELETE. Skip cert removal");
            }
        }
    }

    @Override // knox.provider.BasePolicy
    public synchronized void apply() {
        CertificateSyncSession config = (CertificateSyncSession) getConfig();
        List<KnoxCertificateRecord> certs = config.getCertificates();
        CertificateProvisioning api = getProvisioning();
        boolean result = false;
        if (checkCredentialStorage(api)) {
            // The two passes select different statuses and removal leaves status unchanged, so
            // each record is touched at most once.
            removeCertificates(api, certs);
            // installCertificates always runs here and its result is reported
            result = installCertificates(api, certs);
        } else {
            LogUtil.warn(this.tag, "the credential storage is not ready");
        }
        // Clears the policy-changed flag even when storage was not ready, so isApplied() then
        // reports true.
        getConfig().setApplied(true);
        // The reported value is false when storage was not ready or no record had status 3.
        PolicyReporter.report("knox_container_certificate", result);
    }

    @Override // knox.provider.BasePolicy
    public void loadConfig() {
        CertificateSyncSession session = new CertificateSyncSession();
        // Builds a new session each time, so records from a prior pass are dropped.
        session.setCertificates(KnoxProviderUtils.getKnoxCertificates(1));
        setConfig(session);
    }
}
