/*
 * Keystore handler without the container requirement. It uses a KnoxCertificateManager when the
 * container manager is a KnoxContainerController and NoOpPolicy otherwise, and keeps
 * KeyStorePolicy's install, removal and readiness unchanged.
 */
package policy.handler;

import app.knox.ContainerManagerBase;
import app.knox.KnoxContainerController;
import app.cert.CertificateRecord;
import app.security.AfwUtils;

import com.telravio.directcontrol.IdentityApplication;

import keystore2.CertificateManager;
import keystore2.KnoxCertificateManager;

public class TimaKeyStoreOnlyPolicy extends KeyStorePolicy {
    private TimaKeyStoreOnlyPolicy(CertificateManager keyStoreHelper) {
        super(keyStoreHelper);
    }

    public static Policy create(ContainerManagerBase containerManager) {
        if (containerManager instanceof KnoxContainerController) {
            return new TimaKeyStoreOnlyPolicy(new KnoxCertificateManager((KnoxContainerController) containerManager));
        } else {
            return NoOpPolicy.create();
        }
    }

    @Override
    public boolean isApplicable(CertificateRecord cert) {
        // Non-CA records with both settings on come here; every other record outside work-profile
        // mode satisfies AgentServicePolicy's condition instead.
        return !AfwUtils.isAfwMode(IdentityApplication.getInstance())
                && isDeviceSettingEnabled() && isTimaKeyStoreEnabled() && !cert.caCert;
    }
}
