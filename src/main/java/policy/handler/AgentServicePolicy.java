/*
 * Installs, checks and removes certificates through an agent service, for devices outside
 * work-profile mode. The service is passed to create once, and each operation that calls it first
 * checks it for null, logging and failing instead. Its applicability is the exact complement of
 * TimaKeyStoreOnlyPolicy's for the same record, so outside work-profile mode exactly one of the
 * two claims each record.
 */
package policy.handler;

import android.os.RemoteException;

import app.cert.CertificateRecord;
import app.knox.aidl.AgentService;
import app.log.LogUtil;
import app.security.AfwUtils;
import app.util.CertUtility;
import app.util.FileUtility;

import com.telravio.directcontrol.IdentityApplication;

public class AgentServicePolicy extends PolicyBase {
    private static final String TAG = "h";
    private AgentService agentService;

    private AgentServicePolicy(AgentService agentService) {
        this.agentService = agentService;
    }

    public static Policy create(AgentService agentService) {
        return new AgentServicePolicy(agentService);
    }

    private boolean isAgentAvailable() {
        if (agentService == null) {
            LogUtil.error(TAG, "agentService is null");
            return false;
        }
        return true;
    }

    @Override
    public boolean matchesEndpoint(String schema, int port, String path, String host) {
        return false;
    }

    @Override
    public int applyPolicy(CertificateRecord cert) {
        // A null service short-circuits to 3 without touching FileUtility; otherwise the install
        // result maps to 1 or 3.
        return isAgentAvailable()
                && FileUtility.installCertificate(agentService, cert.getCertKind(), cert.certFileName,
                cert.getPfxFileName(), cert.password, cert.getStoreLocation()) ? 1 : 3;

    }

    @Override
    public boolean isApplicable(CertificateRecord cert) {
        return !AfwUtils.isAfwMode(IdentityApplication.getInstance())
                && (cert.caCert || !isDeviceSettingEnabled() || !isTimaKeyStoreEnabled());
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isInstalled(CertificateRecord cert) {
        // Checks the store location directly rather than asking the agent, so it still answers
        // when the service is null.
        return CertUtility.hasCertificate(cert.certFileName, cert.getStoreLocation());
    }

    @Override
    public boolean revoke(CertificateRecord cert) {
        return isAgentAvailable()
                && FileUtility.removeCert(agentService, cert.certFileName, cert.getCertKind(), cert.getStoreLocation());
    }

    @Override
    public boolean isReady(CertificateRecord cert) {
        if (!isAgentAvailable()) {
            return false;
        }

        try {
            // Only status 1 counts as ready; any other value, or a failed remote call, yields
            // false.
            return agentService.getCredentialStorageStatus() == 1;
        } catch (RemoteException e) {
            LogUtil.errorWithCause(TAG, "isReadyToInstall", e);
        }

        return false;
    }
}
