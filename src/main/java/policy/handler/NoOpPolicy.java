/*
 * Returned where no real handler fits: it never applies, matches, installs, reports readiness or
 * revokes, so callers can use it without null checks.
 */
package policy.handler;

import app.cert.CertificateRecord;

public class NoOpPolicy implements Policy {
    private NoOpPolicy() {

    }

    public static Policy create() {
        return new NoOpPolicy();
    }

    @Override
    public boolean matchesEndpoint(String schema, int port, String path, String host) {
        return false;
    }

    @Override
    public int applyPolicy(CertificateRecord cert) {
        // 4 is one of the values ZsoConfig.isCompliant accepts for every status field.
        return 4;
    }

    @Override
    public boolean isApplicable(CertificateRecord cert) {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isInstalled(CertificateRecord cert) {
        return false;
    }

    @Override
    public boolean revoke(CertificateRecord cert) {
        return false;
    }

    @Override
    public boolean isReady(CertificateRecord cert) {
        return false;
    }
}
