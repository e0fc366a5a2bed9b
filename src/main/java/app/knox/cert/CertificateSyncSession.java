/*
 * Holds the certificate records that one sync pass works on. It maps its applied state onto the
 * inverse of a shared container-certificate policy-changed flag, so setApplied(true) clears the
 * flag and isApplied() then returns true.
 */
package app.knox.cert;

import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class CertificateSyncSession extends BaseConfig {
    /**
     * Set by the sync tasks' loadConfig and read by their apply; stays null until setCertificates
     * is called.
     */
    List<KnoxCertificateRecord> certificates;

    @Override // knox.provider.BaseConfig
    public boolean isApplied() {
        return !KnoxProviderUtils.isKnoxContainerCertificatePolicyChanged();
    }

    @Override // knox.provider.BaseConfig
    public void setApplied(boolean enabled) {
        KnoxProviderUtils.setKnoxContainerCertificatePolicyChanged(!enabled);
    }

    public List<KnoxCertificateRecord> getCertificates() {
        return this.certificates;
    }

    public void setCertificates(List<KnoxCertificateRecord> certificates) {
        this.certificates = certificates;
    }
}
