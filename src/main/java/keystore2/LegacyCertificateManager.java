/*
 * Supplies the certificate manager from the controller's container manager policy instead of the
 * enterprise manager, for the inherited certificate operations.
 */
package keystore2;

import app.knox.KnoxContainerController;

import com.samsung.android.knox.keystore.ClientCertificateManager;

public class LegacyCertificateManager extends BaseCertificateManager {
    protected final String simpleName = getClass().getSimpleName();

    public LegacyCertificateManager(KnoxContainerController context) {
        super(context);
    }

    @Override
    protected ClientCertificateManager getClientCertificateManager() throws Exception {
        return context.getContainerManager().getClientCertificateManagerPolicy();
    }
}
