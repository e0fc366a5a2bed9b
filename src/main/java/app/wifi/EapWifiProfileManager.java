package app.wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import app.log.LogUtil;
import app.policy6.CertificateUtils;
import app.util.CertUtility;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

/**
 * This class contains wifi configure logic which only apply to api level 18 or higher
 */
public class EapWifiProfileManager extends BaseWifiProfileManager {
  private static final String TAG = "WifiProfileManagerNativeAPI18Plus";
  /**
   * Converts EAP method in WifiConfig to EAP method type defined in WifiEnterpriseConfig
   * 
   * @param option
   *          the profile to read the security type from
   * @return the EAP method, or -1 if none matches
   */
  private int getEapMethodType(WifiConfig option) {
    // Same bit order as getEapType. FAST (0x100) and LEAP (0x20) have no mapping here and give -1.
    int eacTypeValue = option.securityType;
    int eacMethodTye = -1;
    if ((eacTypeValue & 0x40) > 0) {
      eacMethodTye = WifiEnterpriseConfig.Eap.TLS;
    } else if ((eacTypeValue & 0x10) > 0) {
      eacMethodTye = WifiEnterpriseConfig.Eap.PEAP;
    } else if ((eacTypeValue & 0x80) > 0) {
      eacMethodTye = WifiEnterpriseConfig.Eap.TTLS;
    }
    return eacMethodTye;
  }
  
  /**
   * Set CA certificate
   * @param wifiConfiguration
   *          the network to update
   * @param option
   *          the profile holding the certificate
   * @return true is succeeded;false otherwise
   */
  private boolean loadCaCertificate(WifiConfiguration wifiConfiguration, WifiConfig option){
    // A missing CA certificate fails the TLS setup.
    byte[] rootCertBytes = option.getRootCertData();
    if (rootCertBytes == null){
      LogUtil.info(TAG, "handleCACertificates can't find CA cert.");
      return false;
    }
    X509Certificate caCert = CertUtility.parseCertificate(rootCertBytes);
    boolean result = true;
    try {
      wifiConfiguration.enterpriseConfig.setCaCertificate(caCert);
      LogUtil.debug(TAG, "Set CA certificate: " + (caCert == null ? "null" : caCert.getSubjectDN().getName()));
      // setCaCertificate is still called when parsing yields null, but the result is false in that
      // case.
      result = (caCert != null);
    } catch (IllegalArgumentException e) {
      LogUtil.errorWithCause(TAG, "Set CA certificate failed", e);
      result = false;
    }
    return result;
  }
  
  /**
   * Set client certificate and key
   * @param wifiConfiguration
   *          the network to update
   * @param option
   *          the profile holding the certificate
   * @return true is succeeded;false otherwise
   */
  private boolean loadClientCertificate(WifiConfiguration wifiConfiguration, WifiConfig option){
    byte[] userCertBytes = option.getUserCertData();
    if (userCertBytes == null){
      LogUtil.info(TAG, "Can't find user certificate");
      return false;
    }
    // The key store is opened with the profile's client certificate password. Only its first key
    // and first certificate are used.
    KeyStore keyStore = CertUtility.loadKeyStore(userCertBytes, option.clientCertPassword);
    boolean result = true;
    try {
      PrivateKey key = (PrivateKey) CertificateUtils.getFirstKey(keyStore);
      X509Certificate cert = CertificateUtils.getFirstCertificate(keyStore);
      wifiConfiguration.enterpriseConfig.setClientKeyEntry(key, cert);
      LogUtil.debug(TAG, "Set user key and cert: key=" + (key == null ? "null" : key.getFormat()) +
          " ,cert=" + (cert != null ? cert.getSubjectDN().getName() : "null"));
      // Success needs both the key and the certificate.
      result = (cert != null && key != null);
    } catch (KeyStoreException e) {
      LogUtil.errorException(TAG, e);
      result = false;
    } catch (NoSuchAlgorithmException e) {
      LogUtil.errorException(TAG, e);
      result = false;
    } catch (UnrecoverableKeyException e) {
      LogUtil.errorException(TAG, e);
      result = false;
    } catch (IllegalArgumentException e) {
      LogUtil.errorWithCause(TAG, "Set client key failed", e);
      result = false;
    }
    return result;
  }


	@Override
	protected boolean setupEnterprise(WifiConfiguration wifiConfiguration, WifiConfig option) {
		boolean result = false;
		// Without enterpriseConfig nothing is set and false is returned.
		if (null != wifiConfiguration.enterpriseConfig) {
			int eapMethod = getEapMethodType(option);
			if (eapMethod == -1) {
				return false;
			}
			wifiConfiguration.enterpriseConfig.setEapMethod(eapMethod);
			// Phase 2 method and anonymous identity are set for every EAP type, not only for TLS.
			wifiConfiguration.enterpriseConfig.setPhase2Method(option.getInnerAuthenticationCode());
			wifiConfiguration.enterpriseConfig.setAnonymousIdentity(option.getOuterIdentity());
			String username = option.getUsername();
			LogUtil.debug(TAG, "WifiEAP config " + username);
			wifiConfiguration.enterpriseConfig.setIdentity(username);
			wifiConfiguration.enterpriseConfig.setPassword(option.password);
			result = true;
			// TLS needs both the CA certificate and the client key and certificate
			if (wifiConfiguration.enterpriseConfig.getEapMethod() == WifiEnterpriseConfig.Eap.TLS){
         // && skips the client key when the CA certificate fails, and both are needed for success.
         result = loadCaCertificate(wifiConfiguration, option) && loadClientCertificate(
                 wifiConfiguration, option);
			}
		}
		return result;
	}

  @Override
  protected boolean setupCredentials(WifiConfiguration wifiConfiguration, WifiConfig option) {
    boolean result = false;
    // Existing entries keep their EAP method and certificates; only identity and password are
    // replaced. Without enterpriseConfig, false is returned.
    if (null != wifiConfiguration.enterpriseConfig) {
      String username = option.getUsername();
      LogUtil.debug(TAG, "WifiEAP config " + username);
      wifiConfiguration.enterpriseConfig.setIdentity(username);
      wifiConfiguration.enterpriseConfig.setPassword(option.password);
      result = true;
    }
    return result;
  }

}
