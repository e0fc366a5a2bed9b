package certpinning;

import android.content.Context;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.log.LogUtil;
import app.prefs.PrefUtils;

/**
 * Trust manager of the identity HTTP client: the system's trust check, then the certificate
 * pinning of CertPinningManager (pref ENABLE_CERT_PINNING, default on). With trustAllCert every
 * server certificate is accepted.
 */
public class CertPinningTrustManager implements X509TrustManager {
    private static final String TAG = "CertPinningTrustManager";

    private final boolean trustAllCert;
    private final Context context;
    private final X509TrustManager systemTrustManager;

    public CertPinningTrustManager(boolean trustAllCert, Context context)
            throws NoSuchAlgorithmException, KeyStoreException {
        this.trustAllCert = trustAllCert;
        this.context = context;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                found = (X509TrustManager) tm;
                break;
            }
        }
        if (found == null) {
            throw new KeyStoreException("No X509TrustManager in the system");
        }
        this.systemTrustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        systemTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (trustAllCert) {
            return;
        }
        systemTrustManager.checkServerTrusted(chain, authType);
        if (PrefUtils.getBoolean("ENABLE_CERT_PINNING", true)
                && !CertPinningManager.getInstance().isCertPinned(chain[0].getEncoded())) {
            LogUtil.warn(TAG, "Server certificate is not pinned: " + chain[0].getSubjectDN());
            throw new CertPinningException("Server certificate is not pinned");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustAllCert ? new X509Certificate[0] : systemTrustManager.getAcceptedIssuers();
    }
}
