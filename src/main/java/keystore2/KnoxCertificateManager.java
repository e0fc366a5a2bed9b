/*
 * Supplies the certificate manager from the controller's enterprise manager policy, so the
 * inherited install, uninstall and profile calls go through it.
 */
package keystore2;

import app.knox.KnoxContainerController;

import com.samsung.android.knox.keystore.ClientCertificateManager;

public class KnoxCertificateManager extends BaseCertificateManager {
    protected final String simpleName = getClass().getSimpleName();

    public KnoxCertificateManager(KnoxContainerController context) {
        super(context);
    }

    @Override
    protected ClientCertificateManager getClientCertificateManager() {
        return context.getEnterpriseManager().getClientCertificateManagerPolicy();
    }
}
