/*
 * Installs and removes certificates through a ClientCertificateManager that each subclass supplies
 * from getClientCertificateManager, and reads the TIMA keystore policy through the controller's
 * enterprise manager. Before an install, initCCMProfile makes sure the profile whitelists all
 * packages; if that step fails, the install is skipped. Every public method catches exceptions,
 * logs them under tag and returns false, so callers see failures as a boolean result rather than
 * as thrown exceptions.
 */
package keystore2;

import app.knox.KnoxContainerController;
import app.log.LogUtil;

import com.samsung.android.knox.keystore.CCMProfile;
import com.samsung.android.knox.keystore.CertificateProfile;
import com.samsung.android.knox.keystore.ClientCertificateManager;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseCertificateManager implements CertificateManager {
    protected KnoxContainerController context;
    /**
     * Resolved at run time, so log lines carry the concrete subclass's name, such as
     * KnoxCertificateManager.
     */
    protected final String tag = getClass().getSimpleName();

    BaseCertificateManager(KnoxContainerController context) {
        this.context = context;
    }

    /**
     * Returns true when the profile already whitelists all packages, or when setting that flag and
     * storing the profile succeeds; any exception yields false. A missing profile is replaced by a
     * fresh one before the flag is set.
     */
    private boolean initCCMProfile() {
        boolean bRet = false;
        try {
            ClientCertificateManager ccm = getClientCertificateManager();
            CCMProfile ccmProfile = ccm.getCCMProfile();
            if (ccmProfile == null) {
                LogUtil.debug(tag, "initCCMProfile, create a new CCMProfile");
                ccmProfile = new CCMProfile();
            }
            if (ccmProfile.whiteListAllPackages) {
                // All packages already whitelisted
                bRet = true;
            } else {
                ccmProfile.whiteListAllPackages = true;
                // Fetches the manager again rather than reusing ccm. The profile stored is the one
                // read above, with only the flag changed.
                bRet = getClientCertificateManager().setCCMProfile(ccmProfile);
            }
        } catch (Exception e) {
            LogUtil.errorWithCause(tag, "initCCMProfile failed", e);
        }
        return bRet;
    }

    protected abstract ClientCertificateManager getClientCertificateManager() throws Exception;

    @Override
    public boolean isTimaKeystoreEnabled() {
        boolean bEnable = false;
        try {
            // Any exception along this call chain is logged and reported as disabled.
            bEnable = context.getEnterpriseManager().getTimaKeystorePolicy().isTimaKeystoreEnabled();
        } catch (Exception e) {
            LogUtil.errorWithCause(tag, "isTimaKeyStoreEnabled failed", e);
        }
        return bEnable;
    }

    @Override
    public boolean installCertificate(byte[] pkcs12data, String alias, String password) {
        // Whitelist all packages
        if (!initCCMProfile()) {
            return false;
        }
        // Only whether a password was given is logged, never its value.
        boolean passwordExist = StringUtils.isNotEmpty(password);
        LogUtil.debug(tag, "installCertificate, alias: " + alias + ", passwordExist: " + passwordExist);
        boolean bRet = false;
        CertificateProfile profile = new CertificateProfile();
        profile.allowAllPackages = true;
        profile.alias = alias;
        try {
            bRet = getClientCertificateManager().installCertificate(profile, pkcs12data, password);
        } catch (Exception e) {
            LogUtil.errorWithCause(tag, "installCertificate failed", e);
        }
        return bRet;
    }

    @Override
    public boolean uninstallCertificate(String alias) {
        boolean bRet = false;
        try {
            ClientCertificateManager ccm = getClientCertificateManager();
            bRet = ccm.deleteCertificate(alias);
        } catch (Exception e) {
            LogUtil.errorWithCause(tag, "uninstallCertificate failed", e);
        }
        return bRet;
    }
}
