/*
 * Static helpers for reading a KeyStore and unpacking CMS signed data. Loading the class registers
 * the SpongyCastle provider once, before any helper runs. The keystore helpers walk the aliases in
 * enumeration order and stop at the first match.
 */
package app.policy6;

import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSProcessable;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public final class CertificateUtils {

	static {
		// Add the SpongyCastle crypto provider to
		// the available crypto providers.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static X509Certificate getFirstCertificate(KeyStore keyStore)
			throws KeyStoreException {

		X509Certificate certificate = null;
		// Aliases without a certificate are skipped. If no alias has one, or the keystore is
		// empty, null is returned.
		for (Enumeration<String> aliases = keyStore.aliases(); aliases
				.hasMoreElements();) {
			certificate = (X509Certificate) keyStore
					.getCertificate(aliases.nextElement());

			if (certificate != null) {
				break;
			}
		}
		return certificate;
	}

	public static String getFirstAlias(KeyStore keyStore)
			throws KeyStoreException {
		// Takes the first alias without looking at its entry. On an empty keystore, nextElement
		// throws NoSuchElementException.
		return keyStore.aliases().nextElement();
	}

	public static byte[] extractSignedContent(byte[] signature)
			throws CMSException {

		CMSProcessable cmsProcess;
		// Malformed input fails here with CMSException. A detached signature carries no content,
		// so getSignedContent is null and the method returns null.
		CMSSignedData cmsSignature = new CMSSignedData(signature);

		cmsProcess = cmsSignature.getSignedContent();

		byte[] signContent = null;
		if (cmsProcess != null) {
			signContent = (byte[]) cmsProcess.getContent();
		}

		return signContent;
	}

	/**
	 * Extracts the first key from the keystore.
	 *
	 * @param keyStore the keystore to read
	 * @return the first key from keystore.
	 */
	public static Key getFirstKey(KeyStore keyStore)
			throws KeyStoreException, NoSuchAlgorithmException,
			UnrecoverableKeyException {

		Key key = null;
		for (Enumeration<String> aliases = keyStore.aliases(); aliases
				.hasMoreElements();) {
			String alias = aliases.nextElement();
			// Asks for each key with a null password and keeps the first non-null result. Returns
			// null when no alias yields one.
			key = keyStore.getKey(alias, null);
			if (key != null) {
				break;
			}
		}
		return key;

	}

}
