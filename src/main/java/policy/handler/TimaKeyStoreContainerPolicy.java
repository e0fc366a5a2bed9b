/*
 * Keystore handler for private keys inside an existing container. It is built on a
 * LegacyCertificateManager when the container manager is a KnoxContainerController, and create
 * returns NoOpPolicy otherwise.
 */
package policy.handler;

import app.knox.ContainerManagerBase;
import app.knox.KnoxContainerController;
import app.cert.CertificateRecord;
import app.prefs.PrefUtils;
import app.security.AfwUtils;

import com.telravio.directcontrol.IdentityApplication;

import keystore2.CertificateManager;
import keystore2.LegacyCertificateManager;

public class TimaKeyStoreContainerPolicy extends KeyStorePolicy {
    private TimaKeyStoreContainerPolicy(CertificateManager keyStoreHelper) {
        super(keyStoreHelper);
    }

    public static Policy create(ContainerManagerBase containerManager) {
        if (containerManager instanceof KnoxContainerController) {
            return new TimaKeyStoreContainerPolicy(new LegacyCertificateManager((KnoxContainerController) containerManager));
        } else {
            return NoOpPolicy.create();
        }
    }

    @Override
    public boolean isApplicable(CertificateRecord cert) {
        // Applies only to non-CA records when the container flag, device setting and keystore
        // setting are all on. This is the exact opposite of ManagedProfilePolicy's condition under
        // the same flag.
        return !AfwUtils.isAfwMode(IdentityApplication.getInstance())
                && PrefUtils.getBoolean("KnoxContainerExisted", false)
                && isDeviceSettingEnabled() && isTimaKeyStoreEnabled() && !cert.caCert;
    }

    @Override
    public boolean isInstalled(CertificateRecord cert) {
        // Reports every record as installed, overriding KeyStorePolicy's false.
        return true;
    }
}
