/*
 * Turns certificate payloads into stored policy rows and applies them through the agent service.
 * saveProfile sends a trusted CA payload to saveTrustedCaPolicies, which decodes it into files
 * under the app's knox_certs directory and saves one row of profile type 20. Any other payload
 * goes to saveValidationPolicies, which makes up to two rows of profile type 21 and merges them
 * with the rows already stored. A later load walks the stored rows of both types, applies each
 * supported row not yet applied, and writes the results back, so a failed row is tried again on
 * the next load. Resets undo the device settings from the stored rows before deleting those rows.
 */
package knox.certificate;

import android.content.Intent;
import android.os.RemoteException;

import app.policy6.IdentityNotificationManager;
import app.policy6.SamsungAgentManager;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.util.SimplePolicy;
import app.database.DBAdapter;
import app.knox.aidl.AdminPolicyList;
import app.knox.aidl.CertificateHolder;
import app.knox.aidl.KnoxAgentService;
import app.log.IoUtils;
import app.log.LogUtil;
import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

public final class KnoxCertificateManager extends KeyedPolicyHandler<SimplePolicy>{
	/**
	 * Created lazily by getInstance, and every caller shares this one instance.
	 */
	private static KnoxCertificateManager instance = null;
	/**
	 * Supplies the agent service; the apply and reset paths fetch the service from it on each call
	 * and return early when it is not available.
	 */
	private SamsungAgentManager licenseManager = null;
	
	
	private KnoxCertificateManager(){
		licenseManager = SamsungAgentManager.getInstance();
	}
	
	/**
	 * Syncs the agent's trusted CA list for this package with the certificate files on disk,
	 * matching certificates by serial number and issuer. For example, device {A, B} and files {B,
	 * C} remove A and add C. The add result is returned when anything is added; otherwise the
	 * removal result is returned, which is true when nothing had to change. A RemoteException
	 * returns false.
	 */
	private boolean applyCaCertificates(KnoxAgentService knoxAgentService) {
		
		LogUtil.debug("KnoxCertificateManager", "applyCACertificates-->Begin");
		if(knoxAgentService == null){
			LogUtil.debug("KnoxCertificateManager", "knox service is null");
			return false;
		}
		
		// first get existed certificate list, then read certificate list from file, and get removed certificate list and new certificate list
		List<CertificateHolder> existedCertList = getExistedCaCertificates(knoxAgentService);
		// Either list may be null: no entry for this package on the device, or no readable
		// certificate directory.
		List<CertificateHolder> certsList = readCertificatesFromFile();
		
		List<CertificateHolder> needRemovalList = null;
		// With no existing list nothing is removed, and containsCertificate then returns false for
		// every file certificate, so all of them are added.
		if (existedCertList != null) {
			LogUtil.debug("KnoxCertificateManager", "existedCertList is not null, existedCertList.size=" + existedCertList.size());
	        Iterator<CertificateHolder> it = existedCertList.iterator();
	        needRemovalList = new ArrayList<CertificateHolder>();
	        while (it != null && it.hasNext()) {
	        	CertificateHolder certH = it.next();
	            if (!containsCertificate(certH, certsList)){
	            	needRemovalList.add(certH);
	            }
	          }
		}
      
        if (certsList != null) {
        	LogUtil.debug("KnoxCertificateManager", "certsList is not null, certsList.size=" + certsList.size());
	        Iterator<CertificateHolder> iter = certsList.iterator();
	        while (iter != null && iter.hasNext()) {
	        	CertificateHolder certH = iter.next();
	            // Drops certificates already on the device so the add call gets only new ones; the
	            // removal goes through the iterator so the loop is not broken by changing the
	            // list.
	            if (containsCertificate(certH, existedCertList)) {
	            	iter.remove();
	            }
	         }
        }
        
        // remove the stale certificates, then add the new ones
        boolean result = false;
        try {
        	boolean removeResult = true;
        	// Removal runs first, and its result becomes the return value only when there is
        	// nothing to add.
        	if(needRemovalList != null && needRemovalList.size() > 0){
        		LogUtil.debug("KnoxCertificateManager", "needRemovalList.size=" + needRemovalList.size());
        		removeResult = knoxAgentService.removeTrustedCaCertificateList(needRemovalList);
        		LogUtil.debug("KnoxCertificateManager", "removeTrustedCaCertificateList, result=" + removeResult);
        	}
        	
        	if(certsList != null && certsList.size() > 0){
        		LogUtil.debug("KnoxCertificateManager", "certsList.size=" + certsList.size());
        		result = knoxAgentService.addTrustedCaCertificateList(certsList);
        		LogUtil.debug("KnoxCertificateManager", "addTrustedCaCertificateList, result=" + result);
        	}else{
        		result = removeResult;
        	}
        	
        } catch (RemoteException ex) {
        	// A remote failure leaves result false, so the calling row stays unapplied and is
        	// tried again on the next load.
        	LogUtil.debugException("KnoxCertificateManager", ex);
        }
        LogUtil.debug("KnoxCertificateManager", "result=" + result);
        LogUtil.debug("KnoxCertificateManager", "applyCACertificates-->end");
        return result;
	}
	
	/**
	 * Linear search that compares serial number plus issuer DN, not the full encoding; a null list
	 * counts as not containing the certificate. Both holders must carry a certificate, because
	 * both are dereferenced.
	 */
	private boolean containsCertificate(CertificateHolder certH, List<CertificateHolder> certsList) {
		// whether the list contains a certificate with the same serial number and issuer
		if (certsList != null) {
			Iterator<CertificateHolder> it = certsList.iterator();
			while (it.hasNext()) {
				CertificateHolder ch = it.next();
				if (ch.certificate.getSerialNumber().equals(certH.certificate.getSerialNumber()) && ch.certificate.getIssuerDN().equals(certH.certificate.getIssuerDN())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Deletes every file in knox_certs and then the directory itself; the results of File.delete
	 * are ignored.
	 */
	private void deleteAllCertificates(){
		LogUtil.debug("KnoxCertificateManager", "deleteAllCertificates-->begin");
		String path = context.getFilesDir().getAbsolutePath() + File.separator + "knox_certs";
		File certsDirectory = new File(path);
		if(certsDirectory.exists()){
			File[] certFiles = certsDirectory.listFiles();
			if(certFiles != null){
				for(File f : certFiles){
					LogUtil.debug("KnoxCertificateManager", "delete cert file : " + f.getName());
					f.delete();
				}
			}
			certsDirectory.delete();
		}
		LogUtil.debug("KnoxCertificateManager", "deleteAllCertificates-->end");
	}
	
	/**
	 * Picks the policies of the entry whose name equals this app's package name, so certificates
	 * listed under other names are left out of the comparison. Returns null when the list is
	 * missing, when no entry matches, or when the call throws.
	 */
	private List<CertificateHolder> getExistedCaCertificates(KnoxAgentService knoxAgentService) {
		
        List<CertificateHolder> certificateList = null;
		// Get existing certificate list of this package from the Knox agent
		
		LogUtil.debug("KnoxCertificateManager", "getExistedCACertificateList-->Begin");
		if(knoxAgentService == null){
			LogUtil.debug("KnoxCertificateManager", "knoxAgentService is null");
			return null;
		}
		
        List<AdminPolicyList> list = null;
        try {
            list = knoxAgentService.getTrustedCaCertificateList();
            if (list != null) {
            	String packageName = context.getPackageName();
        
            	Iterator<AdminPolicyList> iter = list.iterator();
            	while (iter != null && iter.hasNext()) {
            		AdminPolicyList apl = iter.next();
            		if (apl.name.equals(packageName)) {
            			certificateList = apl.policies;
            			break;
            		}
            	}
            }
          }
          catch (RemoteException ex) {
        	LogUtil.debugException("KnoxCertificateManager" , ex);
          } 
        LogUtil.debug("KnoxCertificateManager", "getExistedCACertificateList-->end, existedCACertslist=" + certificateList);
        return certificateList;
	}
	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized KnoxCertificateManager getInstance(){
		if(instance == null){
			instance = new KnoxCertificateManager();
		}
		return instance;
	}
	
	/**
	 * Reads the two validation keys from a payload; an absent key adds no row, so a payload with
	 * neither key gives an empty list.
	 */
	private List<SimplePolicy> buildCertificatePolicies(NSDictionary policyDict) {
		LogUtil.debug("KnoxCertificateManager", "getCertificatePolicices-->Begin");
		List<SimplePolicy> policies = new ArrayList<SimplePolicy>();

		// Certificate validation check
		NSObject certificateValidationCheckPolicyObj = policyDict.objectForKey("CertificateValidationBeforeInstall");
		if (certificateValidationCheckPolicyObj != null) {
			// Stored as its plain string form; loading parses it with Boolean.valueOf, so any
			// value other than a case-insensitive "true" turns the check off.
			String value = certificateValidationCheckPolicyObj.toString();
			SimplePolicy policy = new SimplePolicy(5402, 21, value, false, true);
			policies.add(policy);
		}
		
		// Revocation check
		NSObject ocspCertificateVerificationCheckPolicyObj = policyDict.objectForKey("AppRevocationCheck");
		if (ocspCertificateVerificationCheckPolicyObj != null) {
			// Stored as JSON text, which parseRevocationPolicy and getRevocationCheckDisplay read
			// as an array of objects with PackageName and RevocationCheck.
			String value = PListUtils.toJSONPropertyList(ocspCertificateVerificationCheckPolicyObj);
			SimplePolicy policy = new SimplePolicy(5403, 21, value, false, true);
			policies.add(policy);
		}

		return policies;
	}
	
	/**
	 * Applies the stored rows of one profile type. Only rows that are supported and not yet
	 * successful are sent, so rows that already succeeded are skipped on repeated loads. Every row
	 * is written back afterwards, changed or not. When the agent service is unavailable, nothing
	 * is applied or written.
	 */
	private void loadCertificatePolicies(int profileType) {

		LogUtil.debug("KnoxCertificateManager", "loadCertificatePolicies-->begin,  profileType=" + profileType);
		KnoxAgentService knoxAgentService = licenseManager.getKnoxAgentService();
		if(knoxAgentService == null){
			LogUtil.debug("KnoxCertificateManager", "knoxService is null");
			return;
		}
		DBAdapter db = DBAdapter.getInstance();
		List<SimplePolicy> certPolicies = db.getPolicyList(profileType);

		LogUtil.debug("KnoxCertificateManager", "certPolicies.size()=" + certPolicies.size());
		
		for (SimplePolicy object : certPolicies) {
			LogUtil.debug("KnoxCertificateManager", "object:" + object.toString());
			if (object.policySupported && !object.policyResult) {
				try {
					switch (object.policyKey) {
					// Applies the whole certificate directory; the row's stored list of names is
					// not read here.
					case 5401:
						// Trusted CA certificates
						object.policyResult = applyCaCertificates(knoxAgentService);
						break;
					case 5402:
						// Certificate validation check
						object.policyResult  = knoxAgentService.enableCertificateValidationAtInstall(Boolean.valueOf(object.policyValue));
						break;
					// Passing false applies the configured levels instead of forcing them to 0.
					case 5403:
						// Revocation check
						object.policyResult = setRevocationCheck(object, false,knoxAgentService);
						break;
					default:
						LogUtil.debug("KnoxCertificateManager", "unknow certificate policy");
						break;
					}
					LogUtil.debug("KnoxCertificateManager", "object.mPolicySetResult=" + object.policyResult);
				} catch (RemoteException e) {
					// A remote failure leaves policyResult false, so the row is tried again on the
					// next load.
					LogUtil.debugException("KnoxCertificateManager", e);
				}
			}
		}
		
		// Writes the results back so the next load sees which rows still need applying.
		db.insertPolicies("profile", certPolicies);
		LogUtil.debug("KnoxCertificateManager", "loadCertificatePolicies-->end");
	}
	
	/**
	 * Builds a map from package name to level out of the stored JSON array. A later entry for the
	 * same package overwrites an earlier one:
	 * [{"PackageName":"a","RevocationCheck":1},{"PackageName":"a","RevocationCheck":2}] gives
	 * {a=2}. A malformed entry stops the parse, but the entries read before it are kept.
	 */
	private HashMap<String, Integer> parseRevocationPolicy(SimplePolicy object) {
		
		HashMap<String, Integer> policies = new HashMap<String, Integer>();
		try {
			JSONArray jsonArray = new JSONArray(object.policyValue);
			for (int i = 0; i < jsonArray.length(); i++ ) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				String packageName = jObject.getString("PackageName");
				int value = jObject.getInt("RevocationCheck");
				policies.put(packageName, value);
			}
		} catch (JSONException e) {
			 LogUtil.debugException("KnoxCertificateManager", e);
		}
		
		return policies;
	}
	
	/**
	 * Parses each file in knox_certs as one X.509 certificate. Returns null when the directory is
	 * missing or cannot be listed. A file that cannot be parsed or opened ends the loop, and only
	 * the certificates read before it are returned.
	 */
	private List<CertificateHolder> readCertificatesFromFile(){
		LogUtil.debug("KnoxCertificateManager", "readCertificatesFromFile-->Begin");
		String path = context.getFilesDir().getAbsolutePath() + File.separator + "knox_certs";
		LogUtil.debug("KnoxCertificateManager", "certsPath=" + path);
		File certsDirectory = new File(path);
		List<CertificateHolder> certsList = null;
		if(certsDirectory.exists()){
			File[] certFiles = certsDirectory.listFiles();
			FileInputStream stream = null;
			if(certFiles != null){
				try {
					CertificateFactory cf = CertificateFactory.getInstance("X.509");
					certsList = new ArrayList<CertificateHolder>();
					LogUtil.debug("KnoxCertificateManager", "certFiles number is : " + certFiles.length);
					for (File f : certFiles) {
						stream = new FileInputStream(f);
						try {
							X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
							CertificateHolder certificateHolder = new CertificateHolder();
							certificateHolder.certificate = cert;
							certsList.add(certificateHolder);
						} finally {
							// Closes each stream as soon as its file is parsed, even when parsing
							// throws.
							IoUtils.closeQuietly(stream);
						}
					}
				}catch (CertificateException ce) {
					LogUtil.debugException("KnoxCertificateManager", ce);
				}catch (FileNotFoundException ex) {
					LogUtil.debugException("KnoxCertificateManager", ex);
				}
				
			}
		}
		
		LogUtil.debug("KnoxCertificateManager", "readCertificatesFromFile-->end");
		return certsList;
	}
	
	/**
	 * Undoes each stored row of the profile type on the device, then deletes every row of that
	 * type whether or not the undo succeeded.
	 */
	private void resetPolicies(int profileType) {
		LogUtil.debug("KnoxCertificateManager", "resetCertificatePolicies--->begin");
		
		DBAdapter db = DBAdapter.getInstance();
		List<SimplePolicy> list = db.getPolicyList(profileType);
		for (SimplePolicy object : list) {
			LogUtil.debug("KnoxCertificateManager", "object:" + object.toString());
			resetCertificatePolicy(object);
		}
		
		int ret = (int) db.deleteProfiles(profileType);
		LogUtil.debug("KnoxCertificateManager", "number=" + ret);
		
		LogUtil.debug("KnoxCertificateManager", "resetCertificatePolicies--->end");
	}
	
	/**
	 * Reverts the device setting for one row using the row's current value: it clears the trusted
	 * CA list, turns install validation off, or sets revocation level 0 for each package the row
	 * lists. Results are only logged, and nothing happens when the service is unavailable.
	 */
	private void resetCertificatePolicy(SimplePolicy object) {
		 
		 LogUtil.debug("KnoxCertificateManager", "resetCertificatePolicies->Begin");
		 KnoxAgentService knoxAgentService = licenseManager.getKnoxAgentService();
		 if(knoxAgentService == null){
			LogUtil.debug("KnoxCertificateManager", "knox service is null");
			return;
		 }
		 
		 try {
			 switch(object.policyKey) {
			 case 5401:
				 // Trusted CA certificates 
				 boolean result = knoxAgentService.clearTrustedCaCertificateList();
				 LogUtil.debug("KnoxCertificateManager", "result=" + result);
				 break;
			 case 5402:
				 // Certificate validation check
				 boolean apiResult = knoxAgentService.enableCertificateValidationAtInstall(false);
				 LogUtil.debug("KnoxCertificateManager", "result=" + apiResult);
				 break;
			 case 5403:
				 // Revocation check
				 setRevocationCheck(object, true, knoxAgentService);
				 break;
			 default:
				 LogUtil.debug("KnoxCertificateManager", "unknow certificate policy"); 
			 }
		 } catch(RemoteException ex) {
			 LogUtil.debugException("KnoxCertificateManager", ex);
		 } 
		 LogUtil.debug("KnoxCertificateManager", "resetCertificatePolicies->end");
	}
	
	/**
	 * Writes each authority's base64 certificate to a file named after its AuthorityName and
	 * returns the names as a JSON array of {AuthorityName} objects. The payload must hold a
	 * TrustedCertificateAuthorities array of dictionaries. A name that writeCertToFile rejects
	 * still appears in the returned array.
	 */
	private JSONArray parseTrustedCaPolicy(NSDictionary dict) {
		
		NSObject[] array  = ((NSArray)dict.objectForKey("TrustedCertificateAuthorities")).getArray();
		
		JSONArray fileNames = new JSONArray();
		for (NSObject obj : array) {
			NSDictionary certHashWrapper = (NSDictionary) obj;
			String name = certHashWrapper.objectForKey("AuthorityName").toString();
			LogUtil.debug("KnoxCertificateManager", "cert name :" + name);
			writeCertToFile(certHashWrapper.objectForKey("CertificateContext").toString(), name);
			try {
				JSONObject fileObject = new JSONObject();
				fileObject.put("AuthorityName", name);
				fileNames.put(fileObject);
			} catch (JSONException ex) {
				LogUtil.debugException("KnoxCertificateManager", ex);
			}
		} 
		return fileNames;
	}
	
	/**
	 * Applies each package's revocation level and returns true only if every package succeeded; an
	 * empty or unparsable value makes no call and returns true. With isReset set, every package is
	 * forced to level 0.
	 */
	private boolean setRevocationCheck(SimplePolicy object, boolean isReset, KnoxAgentService knoxAgentService) {
		LogUtil.debug("KnoxCertificateManager", "setRevocationCheck-->begin");
		if(knoxAgentService == null){
			LogUtil.debug("KnoxCertificateManager", "knoxService is null");
			return false;
		}
		
		HashMap<String, Integer> policies = parseRevocationPolicy(object);
		boolean allSuccess = true;
		
		Iterator<Map.Entry<String, Integer>> iter = policies.entrySet().iterator();
		while (iter != null && iter.hasNext()) {
			Map.Entry<String, Integer> entry = iter.next();
			String packageName = entry.getKey();
			int value = policies.get(packageName);
			LogUtil.debug("KnoxCertificateManager", "packagename=" + packageName  +" ,value="+ value);
			
			// 0: disabled, 1: CRL check, 2: OCSP and CRL check
			if (isReset) {
				value = 0;
			}
			LogUtil.debug("KnoxCertificateManager", "value=" + value);
			
			boolean result = false;
			try {
				switch(value) {
				// Level 0 turns off both checks, and only the result of the OCSP call decides
				// success.
				case 0:
					boolean apiResult = knoxAgentService.enableRevocationCheck(packageName, false);
					LogUtil.debug("KnoxCertificateManager", "enableRevocationCheck--->result=" + apiResult);
					apiResult = knoxAgentService.enableOcspCheck(packageName, false);
					LogUtil.debug("KnoxCertificateManager", "enableOcspCheck--->result=" + apiResult);
					result = apiResult; 
					break;
				case 1:
				case 2:
					apiResult = knoxAgentService.enableRevocationCheck(packageName, true);
					// OCSP is turned on only for level 2 and only after revocation checking was
					// enabled; level 1 leaves OCSP as it was.
					if (apiResult && value == 2) {
						//It will use Ocsp to check the certificate's validation
						apiResult = knoxAgentService.enableOcspCheck(packageName, true);
					}
					result = apiResult;
					break;
				default:
					LogUtil.debug("KnoxCertificateManager", "wrong value....");
					result = false;
				}
				LogUtil.debug("KnoxCertificateManager", "result=" + result);
				
			}catch (RemoteException ex) {
				LogUtil.debugException("KnoxCertificateManager", ex);
			}
			
			// A RemoteException also leaves result false, which marks the whole call as failed.
			if(!result){
				allSuccess = false;
			}
			
		}
		LogUtil.debug("KnoxCertificateManager", "allSuccess=" + allSuccess);
		LogUtil.debug("KnoxCertificateManager", "setRevocationCheck-->end");
		return allSuccess;
	}
	
	/**
	 * Looks for an incoming row with the same key. When the value has changed, the old device
	 * setting is reset first, while object still holds the old value, so for revocation the
	 * packages listed before are the ones turned off. The row then takes the new value and is
	 * marked unapplied. An unchanged row keeps its result. The match is removed from certPolicies,
	 * so the rows left there are keys new to the database. Returns false when no key matches.
	 */
	private boolean mergePolicy(SimplePolicy object, List<SimplePolicy> certPolicies) {
		Iterator<SimplePolicy> iter = certPolicies.iterator();
		boolean find = false;
		if (iter != null) {
			while (iter.hasNext()) {
				SimplePolicy obj = iter.next();
				if (object.policyKey == obj.policyKey) {
					if(!object.policyValue.equals(obj.policyValue)){
						resetCertificatePolicy(object);
						object.policyValue = obj.policyValue;
						object.policyResult = false;
					}
					// Removing from the list during iteration works here only because the loop
					// breaks right after.
					certPolicies.remove(obj);
					find = true;
					break;
				}
			}
		}
		return find;
	}
	
	/**
	 * Creates knox_certs if needed and base64-decodes the content into a file named certName,
	 * replacing any existing file. The canonical-path comparison rejects names that would not land
	 * directly in knox_certs, such as "../x" or "a/b". Write errors are only logged and can leave
	 * a partly written file.
	 */
	private void writeCertToFile(String certConent, String certName) {
		LogUtil.debug("KnoxCertificateManager", "wirteCertToFile-->Begin");
		String filePath = context.getFilesDir().getAbsolutePath() + File.separator + "knox_certs";
		File certsDirectory = new File(filePath);
		if(!certsDirectory.exists()){
			certsDirectory.mkdir();
		}
		filePath = filePath + File.separator + certName;
		LogUtil.debug("KnoxCertificateManager", "certFilePath=" + filePath);
		File certFile = new File(filePath);
		try {
			if (!certsDirectory.getCanonicalFile().equals(certFile.getCanonicalFile().getParentFile())) {
				LogUtil.debug("KnoxCertificateManager", "invalid cert name : " + certName);
				return;
			}
		} catch(IOException ex) {
			LogUtil.debugException("KnoxCertificateManager", ex);
			return;
		}
		if(certFile.exists()){
			certFile.delete();
		}
		
		FileOutputStream stream = null;
		try {
			certFile.createNewFile();
			stream = new FileOutputStream(certFile);
			
			Base64.decode(certConent, stream);
			
		} catch(IOException ex) {
			LogUtil.debugException("KnoxCertificateManager", ex);
		} finally {
			IoUtils.closeQuietly(stream);
		} 
		LogUtil.debug("KnoxCertificateManager", "wirteCertToFile-->end");
		
	}
	
	/**
	 * Builds one "package:label" line per entry and joins the lines with CRLF. An unknown level
	 * gives an empty label, so the line reads just "a:". A JSON error returns the lines built so
	 * far.
	 */
	public String getRevocationCheckDisplay(SimplePolicy object) {
		LogUtil.debug("KnoxCertificateManager", "getRevocationCheckPolicyValueForDisplay->Begin, policy="+object.toString());
		
		String value = "";
		try {
			JSONArray jsonArray = new JSONArray(object.policyValue);
			for (int i = 0; i < jsonArray.length(); i++ ) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				String packageName = jObject.getString("PackageName");
				int intValue = jObject.getInt("RevocationCheck");
				String checkType = "";
				switch (intValue) {
					case 0:
						checkType += context.getString(R.string.revocation_disable);
						break;
					case 2:
						checkType += context.getString(R.string.enable_ocsp_crl_check);
						break;
					case 1:
						checkType += context.getString(R.string.enable_crl_check);
						break;
					default:
						LogUtil.debug("KnoxCertificateManager", "wrong values, intValue=" + intValue);
						break;
				}
				if (value.length() > 0) {
					value += "\r\n";
				}
				value += packageName + ":" + checkType;
			}
		} catch (JSONException e) {
			LogUtil.debugException("KnoxCertificateManager", e);
		}
		LogUtil.debug("KnoxCertificateManager", "value=" + value);
		LogUtil.debug("KnoxCertificateManager", "getRevocationCheckPolicyValueForDisplay-->End");
		
		return value;
	}
	
	/**
	 * Lists the AuthorityName of each entry stored by saveTrustedCaPolicies, one per
	 * CRLF-separated line; a JSON error returns the lines built so far.
	 */
	public String getTrustedCaDisplay(SimplePolicy object) {
		LogUtil.debug("KnoxCertificateManager", "getTrustedCAPolicyVlaueForDisplay->Begin, policy="+object.toString());
		
		String value = "";
		try {
			JSONArray jsonArray = new JSONArray(object.policyValue);
			for (int i = 0; i < jsonArray.length(); i++ ) {
				JSONObject jObject = jsonArray.getJSONObject(i);
				String authorityName = jObject.getString("AuthorityName");
				if (value.length() > 0) {
					value += "\r\n";
				}
				value += authorityName;
			}
		} catch (JSONException e) {
			LogUtil.debugException("KnoxCertificateManager", e);
		}
		LogUtil.debug("KnoxCertificateManager", "value=" + value);
		LogUtil.debug("KnoxCertificateManager", "getTrustedCAPolicyVlaueForDisplay-->End");
		
		return value;
	}
	
	/**
	 * Applies profile type 20 before type 21, then sends a local broadcast with content type 114;
	 * the broadcast goes out even when the agent service was unavailable.
	 */
	public void loadAllPolicies(){
		LogUtil.debug("KnoxCertificateManager", "loadAllKnoxCertificatePolicies-->Begin");
		loadCertificatePolicies(20);
		loadCertificatePolicies(21);
		
		// Notify listeners that the certificate policies were updated
		Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
		intent.putExtra("content type", 114);
		LocalBroadcaster.getInstance(IdentityApplication.getInstance()).sendBroadcast(intent);
		LogUtil.debug("KnoxCertificateManager", "loadAllKnoxCertificatePolicies-->End");
	}
	
	/**
	 * The trusted CA reset runs first and also removes the certificate files.
	 */
	public void resetAllPolicies() {
		LogUtil.debug("KnoxCertificateManager", "resetAllKnoxCertificatePolicies-->Begin");
		resetTrustedCaPolicies();
		resetValidationPolicies();
		LogUtil.debug("KnoxCertificateManager", "resetAllKnoxCertificatePolicies-->End");
	}
	
	public void resetValidationPolicies(){
		LogUtil.debug("KnoxCertificateManager", "resetCertificateValidationPolicies-->Begin");
		resetPolicies(21);
		LogUtil.debug("KnoxCertificateManager", "resetCertificateValidationPolicies-->End");
	}
	
	/**
	 * Rows are reset on the device before the files they came from are deleted.
	 */
	public void resetTrustedCaPolicies(){
		LogUtil.debug("KnoxCertificateManager", "resetTrustedCACertificatePolicies-->Begin");
		resetPolicies(20);
		deleteAllCertificates();
		LogUtil.debug("KnoxCertificateManager", "resetTrustedCACertificatePolicies-->End");
	}
	
	/**
	 * Stores one payload: the trusted CA payload into profile 20, any other into the validation
	 * policies of profile 21.
	 */
	@Override
	public void saveProfile(NSDictionary payload) {
		if (StringUtils.equals(getIdentifier(payload), "com.telravio.mobile.certificate.knox.payload")) {
			saveTrustedCaPolicies(payload);
		} else {
			saveValidationPolicies(payload);
		}
	}

	/**
	 * Does nothing unless the agent is ready. Stored rows missing from the payload are reset on
	 * the device and dropped, matching rows are merged, and new keys are appended; then every row
	 * of type 21 is replaced and a notification is queued. The device settings change only on a
	 * later load.
	 */
	public void saveValidationPolicies(NSDictionary policyDict) {
		LogUtil.debug("KnoxCertificateManager", "saveKnoxCerificateValidationCheckPolicies-->Begin");
		boolean isLicensed = SamsungAgentManager.getInstance().isKnoxAgentReady();
		LogUtil.debug("KnoxCertificateManager", "isKnoxLiscensed=" + isLicensed);
		if(isLicensed){
			List<SimplePolicy> arrayList = buildCertificatePolicies(policyDict);
			
			DBAdapter db = DBAdapter.getInstance();
			List<SimplePolicy> list = db.getPolicyList(21);
			Iterator<SimplePolicy> iter = list.iterator();
			if (iter != null) {
				while (iter.hasNext()) {
					SimplePolicy obj = iter.next();
					// mergePolicy also takes the matched entry out of arrayList, which leaves only
					// new keys for the addAll below.
					if (!mergePolicy(obj, arrayList)) {
						resetCertificatePolicy(obj);
						iter.remove();
					}
				}
			}
			list.addAll(arrayList);
			
			int ret = (int) db.deleteProfiles(21);
			LogUtil.debug("KnoxCertificateManager", "deletePolicySubValueStatus,  ret="+ret);
			db.insertPolicies("profile", list);
			IdentityNotificationManager.getInstance().queueCommandNotification(6017);
		}
		LogUtil.debug("KnoxCertificateManager", "saveKnoxCerificateValidationCheckPolicies-->end");
	}
	
	/**
	 * Does nothing unless the agent is ready. Replaces instead of merging: the old type 20 rows
	 * and files are deleted, new files are written, and one 5401 row holding the JSON list of
	 * names is stored for a later load to apply.
	 */
	public void saveTrustedCaPolicies(NSDictionary policyDict) {
		LogUtil.debug("KnoxCertificateManager", "saveTrustedCACertificatePolicy-->Begin");
		boolean isLicensed = SamsungAgentManager.getInstance().isKnoxAgentReady();
		LogUtil.debug("KnoxCertificateManager", "isKnoxLiscensed=" + isLicensed);
		if(isLicensed){
			DBAdapter db = DBAdapter.getInstance();
			
			// Delete old policy first
			db.deleteProfiles(20);
			// The files are cleared before parsing so that certificates from an earlier payload
			// are not installed with the new ones.
			deleteAllCertificates();
			JSONArray fileNames = parseTrustedCaPolicy(policyDict);
			
			String strFileNames = fileNames.toString();
			LogUtil.debug("KnoxCertificateManager", "strFileNames=" + strFileNames);
			SimplePolicy object = new SimplePolicy(5401, 20, strFileNames, false, true);
			db.insertRow("profile", object.toContentValues());
			IdentityNotificationManager.getInstance().queueCommandNotification(6017);
		}
		
		LogUtil.debug("KnoxCertificateManager", "saveTrustedCACertificatePolicy-->End");
		
	}
	@Override
	protected Map<String, PolicyMapping> getPolicyMappings() {
		return KnoxPolicyTables.buildPolicies();
	}
	@Override
	protected boolean shouldCheckSavedOwnership() {
		return false;
	}
	@Override
	protected Map<Integer, SimplePolicy> getPolicyValues(String argBasePath) {
		// Only the trusted CA identifier maps to type 20; any other base path, including the
		// validation payload, maps to type 21.
		boolean isCerts = StringUtils.equals(argBasePath, "com.telravio.mobile.certificate.knox.payload");
		int tp = isCerts ? 20 : 21;
		return database.getProfilePolicies(tp);
	}
	
}
