/*
 * Installs and removes certificates through the platform device policy manager when
 * AfwUtils.isAfwMode reports work-profile mode. CA records are Base64-decoded and handed to the
 * manager directly. Other records are unpacked from a password-protected key store into a key pair
 * stored under the record's alias. The manager and admin component are looked up once in the
 * constructor and reused by every call; PolicyFactory caches a single instance, so that lookup
 * happens once per process.
 */
package policy.handler;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import app.cert.CertificateRecord;
import app.log.LogUtil;
import app.policy6.CertificateUtils;
import app.security.AfwUtils;
import app.security.KeyStoreHelper;
import app.security.StreamUtils;
import app.util.AppLockUtils;

public class AfwCertificatePolicy extends PolicyBase {
    private static final String TAG = "d";

    private DevicePolicyManager devicePolicyManager;
    private ComponentName adminComponent;

    public AfwCertificatePolicy() {
        this.devicePolicyManager = (DevicePolicyManager) IdentityApplication.getInstance()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminComponent = DAReceiver.getComponentName(IdentityApplication.getInstance());
    }

    @Override
    public boolean matchesEndpoint(String schema, int port, String path, String host) {
        return false;
    }

    @Override
    public int applyPolicy(CertificateRecord cert) {
        boolean installSuccess;
        // A CA record's content holds Base64 certificate bytes, while other records hold a whole
        // key store, so the two need different install calls.
        if (cert.caCert) {
            byte[] decodedCertContent = org.spongycastle.util.encoders.Base64.decode(cert.content);
            installSuccess = devicePolicyManager.installCaCert(adminComponent, decodedCertContent);
        } else {
            installSuccess = installPrivateKey(cert);
        }

        // 1 on success and 3 on failure, the same codes AgentServicePolicy and
        // ManagedProfilePolicy return; KeyStorePolicy returns 21 on success instead.
        return installSuccess ? 1 : 3;
    }

    @Override
    public boolean isApplicable(CertificateRecord cert) {
        return AfwUtils.isAfwMode(IdentityApplication.getInstance());
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isInstalled(CertificateRecord cert) {
        // Only CA certificates can be checked here; a key-pair record always reports not
        // installed.
        return cert.caCert
                && devicePolicyManager.hasCaCertInstalled(adminComponent, org.spongycastle.util.encoders.Base64.decode(cert.content));
    }

    @Override
    public boolean revoke(CertificateRecord cert) {
        if (cert.caCert) {
            byte[] certBytes = org.spongycastle.util.encoders.Base64.decode(cert.content);
            // uninstallCaCert returns nothing, so success is judged by checking again afterwards.
            devicePolicyManager.uninstallCaCert(adminComponent, certBytes);
            return !isInstalled(cert);
        } else {
            return devicePolicyManager.removeKeyPair(adminComponent, cert.alias);
        }
    }

    @Override
    public boolean isReady(CertificateRecord cert) {
        // Key pairs need a device screen lock before they can be installed; CA certificates don't
        // wait for one.
        return cert.caCert || AppLockUtils.isDeviceScreenLockSet();
    }

    private boolean installPrivateKey(CertificateRecord cert) {
        try {
            // The password must be non-null, because toCharArray would throw a
            // NullPointerException that none of the catches below handle.
            char[] password = cert.password.toCharArray();
            KeyStore keyStore = KeyStoreHelper.loadKeyStoreFromBase64(cert.content, password);
            X509Certificate crt = CertificateUtils.getFirstCertificate(keyStore);

            // The first key entry must be a private key, otherwise the cast throws
            // ClassCastException, which is also outside the catches.
            PrivateKey pk = (PrivateKey) CertificateUtils.getFirstKey(keyStore);

            return devicePolicyManager.installKeyPair(adminComponent, pk, crt, cert.alias);
        } catch (KeyStoreException keyStoreException) {
            LogUtil.errorWithCause(TAG, "Unable to load private key KeyStoreException:", keyStoreException);
        } catch (CertificateException certEx) {
            LogUtil.errorWithCause(TAG, "Unable to load private key CertificateException:", certEx);
        } catch (NoSuchAlgorithmException nsaEx) {
            LogUtil.errorWithCause(TAG, "Unable to load private key NoSuchAlgorithmException:", nsaEx);
        } catch (IOException ioEx) {
            LogUtil.errorWithCause(TAG, "Unable to load private key IOException:", ioEx);
        } catch (UnrecoverableKeyException ukEx) {
            LogUtil.errorWithCause(TAG, "Unable to load private key UnrecoverableKeyException:", ukEx);
        } catch (NoSuchProviderException providerEx) {
            LogUtil.errorWithCause(TAG, "Unable to load private key NoSuchProviderException:", providerEx);
        } finally {
            StreamUtils.closeQuietly(null);
        }

        // Reached only after a logged checked exception, so any load failure becomes false and
        // applyPolicy then reports 3.
        return false;
    }
}
