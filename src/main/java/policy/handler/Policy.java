/*
 * The contract each certificate handler implements: decide applicability and readiness, then
 * install, check, revoke and match endpoints for one CertificateRecord.
 */
package policy.handler;

import app.cert.CertificateRecord;

public interface Policy {
    boolean matchesEndpoint(String schema, int port, String path, String host);

    int applyPolicy(CertificateRecord cert);

    boolean isApplicable(CertificateRecord cert);

    boolean isSupported();

    boolean isInstalled(CertificateRecord cert);

    boolean revoke(CertificateRecord cert);

    boolean isReady(CertificateRecord cert);
}
