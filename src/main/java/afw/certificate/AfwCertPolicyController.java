/*
 * Shared base for the certificate policy controllers. It stores records in the afw_certs table
 * keyed by certificate name and installs them through DevicePolicyManager as the device admin
 * component. saveCert is the main path: it parses a dictionary, fills a missing key-pair alias,
 * compares the record with the stored one, then installs and inserts, replaces, or refreshes it.
 * installCert records the outcome in the record's status, and reApplyPendingCertPolicy later
 * retries every record that is not APPLIED. countCompliant must run before hasPolicies and
 * getCompliantCount, which only read the static fields it fills.
 */
package afw.certificate;

import afw.AfwManager.ProfileStatus;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import app.database.DBAdapter;
import app.util.AppLockUtils;
import app.log.LogUtil;
import app.security.KeyStoreHelper;
import app.security.StreamUtils;
import app.policy6.CertificateUtils;
import app.policy6.MdmSettings;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import org.spongycastle.util.encoders.Base64;

import policy.AbstractPolicyController;

public abstract class AfwCertPolicyController extends AbstractPolicyController
{
	/**
	 * These are static, so every subclass instance shares them and the last countCompliant call
	 * sets what both getters return.
	 */
	protected static boolean certsPresent;
	protected static int pendingCount;
    
	protected DevicePolicyManager devicePolicyManager;
	protected ComponentName adminComponent;
	protected MdmSettings afwProfileManager;
	
	/**
	 * Services come from the application singleton, so a controller can be built before any
	 * Context is passed in.
	 */
	protected AfwCertPolicyController() {
	    devicePolicyManager = (DevicePolicyManager) IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
	    adminComponent = DAReceiver.getComponentName(IdentityApplication.getInstance());
	    afwProfileManager = MdmSettings.getInstance(IdentityApplication.getInstance());
	}
    
	protected long addCert(AfwCert newCert)	{
		long rowId = DBAdapter.getInstance().insertRow("afw_certs", newCert.toContentValues());

		LogUtil.debug("AfwCertPolicyController", "Cert: " + newCert.certName + " added rowID: " + rowId);

		return rowId; 
	}
	
	protected int deleteCert(AfwCert cert) {
		// Deletes every row with this certificate name, not just the row with this record's id.
		int deleteCount = DBAdapter.getInstance().deleteRows("afw_certs","certname=?", new String[] { cert.certName });
		LogUtil.debug("AfwCertPolicyController", "Cert: " + cert.certName + " deleted: " + deleteCount);
		return deleteCount;
	}
	
	protected List<AfwCert> findCertsByName(String name) {
		// A null name becomes a null selection and returns every row, which
		// reApplyPendingCertPolicy and the removal paths rely on.
		return DBAdapter.getInstance().getAfwCerts(name==null?null:"certname=?",name!=null?new String[] {name}:null);
	}
	
	/**
	 * Changes the given record's status and returns the same object. A CA certificate is decoded
	 * from Base64 and counts as APPLIED if it is already present or installs successfully,
	 * otherwise ERROR. A key pair is attempted only when a screen lock is set; otherwise it stays
	 * PENDING so a later reApplyPendingCertPolicy can try again.
	 */
	protected AfwCert installCert(AfwCert cert) {
	    if(cert.isCaCert) {
	        byte[] certContent = Base64.decode(cert.content);
	        boolean result = false;
	        if(devicePolicyManager.hasCaCertInstalled(adminComponent, certContent)) {
	            LogUtil.info("AfwCertPolicyController","CA certName " + cert.certName + " already installed");
	            result = true;
	        } else {
                result = devicePolicyManager.installCaCert(adminComponent, certContent);
                LogUtil.info("AfwCertPolicyController","CA certName: " + cert.certName + " result: " + result);                
	        }
	        cert.status = result?ProfileStatus.APPLIED:ProfileStatus.ERROR;
        } else {
            if (AppLockUtils.isDeviceScreenLockSet()){
                boolean result = installPrivateKey(cert);
                LogUtil.info("AfwCertPolicyController","Private key cert " + cert.certName + " installation result:" + result);
                cert.status = result?ProfileStatus.APPLIED:ProfileStatus.ERROR;
            } else {
            	cert.status = ProfileStatus.PENDING;
            }
        }
	    return cert;
	}
	
    /**
     * Re-setup pending certs.
     * */
    protected void reApplyPendingCertPolicy() {
        LogUtil.debug("AfwCertPolicyController", "reApplyPendingCertPolicy-begin");
        // Retries ERROR rows as well as PENDING ones. Each result is written back by name so the
        // new status is saved.
        List<AfwCert> certs = findCertsByName(null);
        if (certs != null && certs.size() > 0) {
            for (AfwCert cert : certs) {
                if (cert.status != ProfileStatus.APPLIED) {
                    // there is pending cert to be setup
                    cert = installCert(cert);
                    updateCert(cert);
                }
            }
        }
    }

	protected boolean installPrivateKey(AfwCert privateKeyCert) {
		try {
			KeyStore ks;
			// Content is a Base64 keystore opened with the record's password. The first
			// certificate and the first key in it are paired and installed under the record's
			// alias.
			ks = KeyStoreHelper.loadKeyStoreFromBase64(privateKeyCert.content,privateKeyCert.password.toCharArray());
			X509Certificate x509cert = CertificateUtils.getFirstCertificate(ks);
			PrivateKey key = (PrivateKey) CertificateUtils.getFirstKey(ks);
			return devicePolicyManager.installKeyPair(adminComponent, key, x509cert, privateKeyCert.alias);
		} catch (KeyStoreException kex) {
			// Each caught failure is logged and ends in false, which installCert turns into ERROR.
			LogUtil.errorWithCause("AfwCertPolicyController", "Unable to load private key KeyStoreException:", kex);
		} catch (CertificateException cex) {
			LogUtil.errorWithCause("AfwCertPolicyController", "Unable to load private key CertificateException:", cex);
		} catch (NoSuchAlgorithmException nsaex) {
			LogUtil.errorWithCause("AfwCertPolicyController", "Unable to load private key NoSuchAlgorithmException:", nsaex);
		} catch (IOException ioex) {
			LogUtil.errorWithCause("AfwCertPolicyController", "Unable to load private key IOException:", ioex);
		} catch (UnrecoverableKeyException ukex) {
			LogUtil.errorWithCause("AfwCertPolicyController", "Unable to load private key UnrecoverableKeyException:", ukex);
		} catch (NoSuchProviderException npex) {
			LogUtil.errorWithCause("AfwCertPolicyController", "Unable to load private key NoSuchProviderException:", npex);
        } finally {
            StreamUtils.closeQuietly(null);
        }
		return false;
	}
	
	/**
	 * An explicit flag overrides the IsCaCert value parsed from the dictionary; null keeps the
	 * parsed value.
	 */
	protected AfwCert saveCert(NSDictionary nsDictionary, Boolean isCACertificate) {
		AfwCert newCert = new AfwCert(nsDictionary);

		if (isCACertificate != null) newCert.isCaCert = isCACertificate.booleanValue();

		if (!newCert.isCaCert) {
		    // A key pair without an alias takes the first keystore entry that holds a key. For
		    // example, with a certificate-only entry "ca" followed by a key entry "mykey", the
		    // alias becomes "mykey". If the keystore fails to load, the error is only logged and
		    // the alias stays empty.
		    if (TextUtils.isEmpty(newCert.alias)) {
		        //Non ca cert but no alias, we get certificate alias from the certificate key store
		        try {
		            KeyStore ks = KeyStoreHelper.loadKeyStoreFromBase64(newCert.content, newCert.password.toCharArray());
		            Enumeration<String> aliases = ks.aliases();
		            while (aliases.hasMoreElements()) {
		                String alias = aliases.nextElement();
		                if (ks.isKeyEntry(alias)) {
		                    newCert.alias = alias;
		                    LogUtil.info("AfwCertPolicyController", "Alias is empty, we use the alias from cert content: " + alias);
		                    break;
		                }
		            }
		        } catch (KeyStoreException e) {
		            LogUtil.errorException("AfwCertPolicyController", e);
		        } catch (NoSuchProviderException e) {
		            LogUtil.errorException("AfwCertPolicyController", e);
		        } catch (NoSuchAlgorithmException e) {
		            LogUtil.errorException("AfwCertPolicyController", e);
		        } catch (CertificateException e) {
		            LogUtil.errorException("AfwCertPolicyController", e);
		        } catch (IOException e) {
		            LogUtil.errorException("AfwCertPolicyController", e);
		        }
		    }
		}

		List<AfwCert> certs = findCertsByName(newCert.certName);
		// A new name is installed before it is inserted, so the stored row already holds the
		// install result.
		if (certs == null || certs.size() == 0) {
			// Install the certificate
			newCert = installCert(newCert);

			addCert(newCert);
		} else {
			AfwCert existingCert = certs.get(0);

			// A changed record, or a stored one in ERROR or PENDING (see AfwCert.equals), is
			// uninstalled and all rows with its name are deleted before the new record is
			// installed and inserted.
			if (!existingCert.equals(newCert)) {
				// Remove the existing certificate
				existingCert = uninstallCert(existingCert);

				deleteCert(existingCert);

				// Install the certificate				
				newCert = installCert(newCert);

				addCert(newCert);
			} else if (newCert.isCaCert) {
			    newCert = installCert(newCert);
			    updateCert(newCert);
			}
		}
		return newCert;
	}
	
	/**
	 * Only CA certificates are removed from the device. A key pair stays installed and the call
	 * just logs it.
	 */
	protected AfwCert uninstallCert(AfwCert cert) {
	    if (cert.isCaCert) {
	        byte[] certContent = Base64.decode(cert.content);
	        LogUtil.info("AfwCertPolicyController", "CA cert uninstall performed:" + cert.certName);
	        devicePolicyManager.uninstallCaCert(adminComponent, certContent);
	    } else {
	        LogUtil.info("AfwCertPolicyController", "No api to remove key pair from key chain" + cert.certName);
	    }

		return cert;
	}
	
	protected long updateCert(AfwCert cert) {
		// Updates every row with this name, overwriting all columns, _id included, with this
		// record's values.
		long updateCount = DBAdapter.getInstance().updateTable("afw_certs", cert.toContentValues(), "certname=?", new String[] { cert.certName });
		LogUtil.debug("AfwCertPolicyController", "Cert: " + cert.certName + " updated: " + updateCount);
		return updateCount;
	}
    
    @Override
    public void countCompliant() {
        // Reset first so a table that has become empty reports no policies and a zero count.
        certsPresent = false;
        pendingCount = 0;
        List<AfwCert>  certs = DBAdapter.getInstance().getAfwCerts(null,null);
        if (certs != null && certs.size() > 0) {
            certsPresent = true;
            for (AfwCert cert : certs) {
                // Counts records not in APPLIED status, so getCompliantCount returns the number
                // still waiting or failed.
                if (cert.status != ProfileStatus.APPLIED) {
                    pendingCount++;
                }
            }
        }
    }
    
    @Override
    public boolean hasPolicies() {
        return certsPresent;
    }
    
    @Override
    public int getCompliantCount() {
        return pendingCount;
    }
}
