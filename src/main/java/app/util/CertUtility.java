/*
 * Static helpers for certificate data: comparing a Base64 digest with a file's raw bytes, parsing
 * X.509 bytes, loading PKCS#12 stores, and asking the agent service whether an alias holds a
 * certificate. Each method logs its checked exceptions and returns false or null instead of
 * throwing them.
 */
package app.util;

import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.apache.xml.security.exceptions.Base64DecodingException;
import org.apache.xml.security.utils.Base64;

import app.knox.aidl.AgentService;
import app.knox.aidl.CertificateInfoSAFE;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.security.KeyStoreHelper;
import identity.sdk.SdkConstants;

public final class CertUtility {
	/**
	 * Decodes the Base64 text and compares it byte for byte with the whole content of the file at
	 * sourceCorp. Differing lengths, a decode error and a read error all give false.
	 */
	public static boolean compareBase64Digest(String base64Digest,
			String sourceCorp) {
		try {
			byte[] calculatedDigest = Base64.decode(base64Digest);
			byte[] sourceDigest = FileUtility.readFileBytes(sourceCorp);
			return Arrays.equals(calculatedDigest, sourceDigest);
		} catch (Base64DecodingException e) {
			LogUtil.warn("CertUtilility", e.getMessage());
		} catch (IOException e) {
			LogUtil.warn("CertUtilility", e.getMessage());
		}
		return false;
	}

	/**
	 * Uses the provider named by SdkConstants.tag. Returns null on a parse error or if that
	 * provider is unavailable.
	 */
	public static X509Certificate parseCertificate(byte[] bytes) {
		X509Certificate certificate = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", SdkConstants.tag);
			certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(bytes));
		} catch (CertificateException e) {
			LogUtil.errorException("CertUtilility", e);
		} catch (NoSuchProviderException e) {
			LogUtil.errorException("CertUtilility", e);
		}
		return certificate;
	}

	/**
	 * Returns null when the PKCS#12 data or the password is rejected. A null password throws
	 * NullPointerException at toCharArray.
	 */
	public static KeyStore loadKeyStore(byte[] bytes, String password) {
		KeyStore pfx = null;
		try {
			pfx = KeyStoreHelper.loadPkcs12(bytes,
					password.toCharArray());
		} catch (KeyStoreException e) {
			LogUtil.errorException("CertUtilility", e);
		} catch (NoSuchProviderException e) {
			LogUtil.errorException("CertUtilility", e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.errorException("CertUtilility", e);
		} catch (CertificateException e) {
			LogUtil.errorException("CertUtilility", e);
		} catch (IOException e) {
			LogUtil.errorException("CertUtilility", e);
		}
		return pfx;
	}

	/**
	 * True only when the agent service is bound and returns info with a non-null certificate for
	 * the alias in the given store type. A remote failure gives false.
	 */
	public static boolean hasCertificate(String alias, int storeType) {
		boolean result = false;

		try {
			SamsungAgentManager manager = SamsungAgentManager.getInstance();
			AgentService service = manager.getAgentService();
			if (service != null) {
				CertificateInfoSAFE info2 = service.getCertificateFromKeystore(alias, storeType);
				result = info2 != null && info2.certificate != null;
			}
		} catch (RemoteException e) {
			LogUtil.warnException("CertUtilility", e);
		}

		return result;
	}
}
