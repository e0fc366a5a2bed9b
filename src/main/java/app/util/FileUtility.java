package app.util;

import android.content.Context;
import android.os.RemoteException;

import app.knox.aidl.AgentService;
import app.knox.aidl.CertificateInfoSAFE;
import app.log.LogUtil;
import app.vpn.VpnConfiguration;

import com.telravio.directcontrol.IdentityApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.spongycastle.util.encoders.Base64;

/**
 * Static helpers for files in the app's files directory and for certificates managed through
 * AgentService. Failures are logged and reported as false or null; only readFileBytes lets an
 * IOException reach the caller.
 */
public final class FileUtility {

	/**
	 * Create a file. If file content(data) is null, nothing is written and
	 * false is returned. If file already exists, then file will be overwrote.
	 * 
	 * @param data
	 * @param path
	 *            file path
	 * @return true if all right
	 */
	public static boolean createFile(byte[] data, String path) {
		LogUtil.debug("FileUltility", "createFile start: " + path);
		boolean createdState = false;

		if (data != null) {

			// The path is used as given, not resolved against the app's files directory as the
			// other helpers here do.
			File f = new File(path);
			if (f.exists()) {
				// The delete result is ignored because FileOutputStream truncates an existing file
				// anyway.
				f.delete();
			}

			// Begin to write data to file.
			FileOutputStream fos = null;

			try {
				fos = new FileOutputStream(f);
				fos.write(data);
				fos.flush();

				// Set only after both write and flush succeed; a failed write can leave a partial
				// file behind while returning false.
				createdState = true;
			} catch (FileNotFoundException err) {
				LogUtil.error("FileUltility", err.getMessage());
			} catch (IOException IOErr) {
				LogUtil.error("FileUltility", IOErr.getMessage());
			} finally {
				// Runs on every path; a failure while closing is only logged and does not change
				// the returned value.
				IOUtils.closeQuietly(fos);
			}
		}

		LogUtil.debug("FileUltility", "createFile end: " + path);
		return createdState;
	}
	
	/**
	 * Delete a file in the app's files directory. Synchronized so that only
	 * one thread deletes at a time.
	 * 
	 * @param filename
	 * @return true if successful, false otherwise
	 */
	public synchronized static boolean deleteFile(String filename) {
		boolean result = false;

		// A missing file returns false without calling Context.deleteFile, so false means either
		// absent or not deleted.
		if (fileExists(filename)) {
			LogUtil.debug("FileUltility", "file exists, delete it:" + filename);
			result = IdentityApplication.getInstance().deleteFile(filename);
		}

		return result;
	}

	/**
	 * delete target directory together with all files in it
	 * 
	 * @param target
	 */
	public static void deleteDirectory(File target) {
		File[] files = target.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		// Children are removed first because File.delete fails on a non-empty directory. When
		// listFiles returns null, only this delete is attempted.
		target.delete();
	}

	/**
	 * Install a certificate read from a file through the agent service.
	 * 
	 * @param certType
	 *            Certificate type
	 * @param certName
	 *            Certificate name
	 * @param fileName
	 *            Certificate file name
	 * @param password
	 *            Certificate password
	 * @param aliasPrefix
	 *            prefix for generated certificate name
	 * @return true if the certificate installed successfully, false otherwise.
	 */
	public static boolean installCertificate(AgentService service, int certType,
			String certName, String fileName, String password,
			int aliasPrefix) {
		LogUtil.debug("FileUltility", "installCertificate-Begin");

		boolean isCertInstalled = false;
		if (service == null) {
			LogUtil.debug("FileUltility", "service is null");
			return isCertInstalled;
		}

		try {
			// The name is resolved against the files directory. A null name or a missing file
			// gives null, so no remote call is made and the result stays false.
			byte[] certData = FileUtility.readFileBytes(fileName);

			if (certData != null) {
				isCertInstalled = service.installCertificate(certType, certData,
						certName, password, aliasPrefix);
			}
		} catch (RemoteException e) {
			LogUtil.errorWithCause("FileUltility", "installCertificate", e);
		} catch (IOException ioException) {
			LogUtil.errorWithCause("FileUltility", "installCertificate", ioException);
		}

		LogUtil.debug("FileUltility", "installCertificate-End result: "
				+ isCertInstalled);
		return isCertInstalled;
	}

	/**
	 * Installs the client .pfx into the "anyconnect" store unless the service's
	 * "acme_cert_vpn_client" entry of type 4 already appears there.
	 */
	public static boolean installClientCertificateAnyConnect(
			VpnConfiguration vpnConfig, AgentService service) {
		boolean isCertInstalled = false;
		if (service == null) {
			LogUtil.debug("FileUltility", "service is null");
			return isCertInstalled;
		}

		try {

			// Check whether the client certificate is already in the AnyConnect store;
			// an existing one counts as installed
			List<CertificateInfoSAFE> certList = service
					.getClientCertificates("anyconnect");
			CertificateInfoSAFE certSource = service.getCertificateFromKeystore(
					"acme_cert_vpn_client", 4);
			// Without both the store list and the source entry there is nothing to compare, so the
			// file is installed unconditionally.
			if (certList != null && certSource != null) {
				for (CertificateInfoSAFE certDest : certList) {
					// Entries match on equal certificate fields; the first match ends the search.
					if (certDest.certificate.equals(certSource.certificate)) {
						isCertInstalled = true;
						break;
					}
				}

				if (!isCertInstalled) {
					isCertInstalled = service
							.installClientCertificate("anyconnect", 
									FileUtility
									.readFileBytes("acme_cert_vpn_client.pfx"),
							vpnConfig.clientCertPassword);
				}
			} else {
				// Install client certificate from the .pfx file
				byte[] certData = FileUtility
						.readFileBytes("acme_cert_vpn_client.pfx");
				if (certData != null) {
					isCertInstalled = service
							.installClientCertificate("anyconnect",
									certData,
							vpnConfig.clientCertPassword);
				}
			}

		} catch (RemoteException e) {
			LogUtil.errorWithCause("FileUltility",
					"installClientCertificateAnyConnect", e);
		} catch (IOException ioException) {
			LogUtil.errorWithCause("FileUltility",
					"installClientCertificateAnyConnect", ioException);
		}

		LogUtil.debug("FileUltility", "installAcmeCert-End");
		return isCertInstalled;
	}

	/**
	 * Check whether the certificate is exist in store 
	 * @param service
	 * @param certType
	 * @param certName
	 * @param aliasPrefix
	 */
	public static boolean isCertExist(AgentService service, int certType,
			String certName, int aliasPrefix) {
		boolean isCert = false;

		LogUtil.debug("FileUltility", "isCertExist-begin certType: " + certType
				+ " certName: " + certName);
		try {
			// A RemoteException leaves false, so an unreachable service looks the same as an
			// absent certificate.
			isCert = service.containsCertificateAlias(certName, certType, aliasPrefix);
		} catch (RemoteException e) {
			LogUtil.errorWithCause("FileUltility", "isCertExist", e);
		}

		LogUtil.debug("FileUltility", "isCertExist-end found: " + isCert);
		return isCert;
	}

	/**
	 * Check whether the file is exist 
	 * @param fileName
	 **/

	public static boolean fileExists(String fileName) {
		File file = new File(IdentityApplication.getInstance()
				.getFilesDir() + "/" + fileName);
		return file.exists();
	}

	/** read file as byte array */
	public static byte[] readFileBytes(String fileName) throws IOException {
		if (fileName == null) {
			return null;
		}

		byte[] fileData = null;

		Context context = IdentityApplication.getInstance();

		FileInputStream fis = null;
		File file = new File(context.getFilesDir() + "/" + fileName);

		try {
			fis = new FileInputStream(file);

			long size = file.length();
			// The whole file goes into one array, whose length must fit in an int.
			if (size > Integer.MAX_VALUE) {
				throw new IOException("The file is too big");
			}

			fileData = new byte[(int) size];

			int offset = 0;
			int nRead = fis.read(fileData, offset, ((int) size) + offset);

			// read may return fewer bytes than asked. For a 10-byte file returning 6 then 4,
			// offset goes 6, then 10 and the loop ends. A -1 (end of stream) stops it early.
			while ((offset < size) && (nRead >= 0)) {
				offset += nRead;
				int restLen = ((int) size) - offset;

				nRead = fis.read(fileData, offset, restLen);
			}

			// The file ended before its reported length, for example by shrinking while being
			// read; this is reported instead of returning zero-padded data.
			if (offset < size) {
				throw new IOException("The file was not completely read: "
						+ file.getName());
			}
		} catch (FileNotFoundException e) {
			// Only a missing file becomes null; other IOExceptions propagate.
			LogUtil.warnException("FileUltility", e);
			fileData = null;
		} finally {
			IOUtils.closeQuietly(fis);
		}

		return fileData;
	}

	public static void removeAllCertFiles() {
		LogUtil.debug("FileUltility", "removeAllAcmeCertFiles-Begin");
		Context context = IdentityApplication.getInstance();
		File folder = new File(context.getFilesDir() + "/");
		File[] listOfFiles = folder.listFiles();
		for (File fileItem : listOfFiles) {
			String fileName = fileItem.getName();
			LogUtil.debug("FileUltility", "fileName: " + fileName);
			// Selection is by file suffix alone. deleteFile takes the bare name, which works
			// because the folder listed is the same files directory.
			if (fileItem.getName().endsWith(".key")
					|| fileItem.getName().endsWith(".cer")
					|| fileItem.getName().endsWith(".pfx")) {
				FileUtility.deleteFile(fileName);
			}
		}

		LogUtil.debug("FileUltility", "removeAllAcmeCertFiles-End");
	}

	public static void removeAllCerts(AgentService service) {
		LogUtil.debug("FileUltility", "removeAllAcmeCerts-Begin");

		if (service == null) {
			LogUtil.debug("FileUltility", "service is null");
			return;
		}

		try {
			// One remote call with the prefix "acme_"; which entries match is decided by the
			// service.
			service.removeCertificatesByAliasPrefix("acme_");
		} catch (RemoteException e) {
			LogUtil.errorException("FileUltility", e);
		}

		LogUtil.debug("FileUltility", "removeAllAcmeCerts-End");
	}

	public static boolean removeCert(AgentService service,
			String certName, int certType, int aliasPrefix) {
		LogUtil.debug("FileUltility", "removeAcmeCert:" + certName
				+ " type: " + certType);
		// Starts true so that a certificate that is absent, or whose existence check failed,
		// counts as removed.
		boolean result = true;

		if (service == null) {
			return false;
		}

		try {
			if (isCertExist(service, certType, certName, aliasPrefix)) {
				result = service.removeCertificate(certName, certType, aliasPrefix);
				LogUtil.debug("FileUltility", "remove vpn client cert: "
						+ result);
			}
		} catch (RemoteException e) {
			LogUtil.debug("FileUltility", e.getMessage());
		}

		LogUtil.debug("FileUltility", "removeAllVPNCertificate-end");
		return result;
	}
	
	public static boolean saveBase64File(String base64CertData, String fileName) {
		boolean result = false;
		if (base64CertData != null) {
			// A null input writes nothing and returns false.
			byte[] certAsBytes = Base64.decode(base64CertData);
			result = saveFile(certAsBytes, fileName);
		}
		LogUtil.debug("FileUltility", "saveFile-end. result:" + result);
		return result;
		
	}

	/**
	 * Save File
	 * 
	 * @param certAsBytes
	 * @param fileName
	 * @return
	 *         <p>
	 *         true if successful, false otherwise
	 */
	public static boolean saveFile(byte[] certAsBytes, String fileName) {
		LogUtil.debug("FileUltility", "saveFile-start certData bytes: ");
		boolean result = false;
		// An empty array counts as failure, unlike createFile, which writes an empty file.
		if (certAsBytes != null && certAsBytes.length > 0) {
			// It is not a problem if file not exist.
			deleteFile(fileName);
			FileOutputStream fos = null;
			try {

				fos = IdentityApplication.getInstance()
						.openFileOutput(fileName, Context.MODE_PRIVATE);
				fos.write(certAsBytes);
				result = true;
			} catch (FileNotFoundException e) {
				LogUtil.error("FileUltility", e.getMessage());
			} catch (IOException ex) {
				LogUtil.error("FileUltility", ex.getMessage());
			} catch (IllegalArgumentException exp) {
				LogUtil.error("FileUltility", exp.getMessage());
			} finally {
				IOUtils.closeQuietly(fos);
			}
			// A failed write removes any partial file so that later reads do not see truncated
			// data.
			if (!result) {
				deleteFile(fileName);
			}
		}
		LogUtil.debug("FileUltility", "saveFile-end certdata bytes. result:"
				+ result);
		return result;
	}

}
