/*
 * Base for the two handlers that install into a keystore through a CertificateManager; subclasses
 * supply only how the manager is built and when they apply. Records are identified by alias for
 * both install and removal. Success is reported as 21 rather than the 1 used by the other
 * handlers.
 */
package policy.handler;

import android.util.Base64;

import app.cert.CertificateRecord;
import app.log.LogUtil;
import app.policy7.KlmsActivator;
import keystore2.CertificateManager;

public abstract class KeyStorePolicy extends PolicyBase {
    private static final String TAG = "c";
    private CertificateManager keyStoreHelper;

    KeyStorePolicy(CertificateManager keyStoreHelper) {
        this.keyStoreHelper = keyStoreHelper;
    }

    /**
     * Re-exposes the PolicyBase checks, since PolicyBase is package-private and this class is
     * public.
     */
    public static boolean isTimaKeyStoreEnabled() {
        return PolicyBase.isTimaKeyStoreEnabled();
    }

    public static boolean isDeviceSettingEnabled() {
        return PolicyBase.isDeviceSettingEnabled();
    }

    @Override
    public boolean matchesEndpoint(String schema, int port, String path, String host) {
        return false;
    }

    @Override
    public int applyPolicy(CertificateRecord cert) {
        byte[] data = Base64.decode(cert.content, Base64.DEFAULT);
        return keyStoreHelper.installCertificate(data, cert.alias, cert.password) ? 21 : 3;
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
        return keyStoreHelper.uninstallCertificate(cert.alias);
    }

    @Override
    public boolean isReady(CertificateRecord cert) {
        // Both the activation flag and the manager's own keystore check must hold; both values are
        // logged to show which one blocked readiness.
        boolean isAgentInstalled = KlmsActivator.isKnoxModeActivated();
        boolean isTimaKeystore = keyStoreHelper.isTimaKeystoreEnabled();
        LogUtil.debug(TAG, "KLMS Activated: " + isAgentInstalled + ", isTimaKeyStoreEnabled: " + isTimaKeystore);
        return isAgentInstalled && isTimaKeystore;
    }
}
