/*
 * Keeps the audit-log policy profile and manages the audit log files and their upload. saveProfile
 * turns a plist into SimplePolicy rows through buildAuditLogPolicies and replaces the stored rows
 * of profile 22, and resetPolicies clears them. Each log file is paired with a JSON preference
 * entry whose key is the file's name: saveLogMetadata writes it, and sendLogFile reads it to build
 * an upload request for LogUploadService. A file whose entry is missing or unreadable is deleted,
 * together with its entry, instead of being uploaded. sendLogFile, deleteLogFile and
 * saveLogMetadata are synchronized on the single instance.
 */
package app.auditlog;

import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.LogUploadService;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

import app.policy7.PolicyMapping;
import app.policy7.KeyedPolicyHandler;

import app.log.LogUtil;

import app.prefs.PrefUtils;

public final class AuditLogController extends KeyedPolicyHandler<SimplePolicy> {
	
	/**
	 * Created on the first getInstance call and reused after that, because the constructor is
	 * private.
	 */
	private static AuditLogController instance;

	private AuditLogController() {}
	
	public static AuditLogController getInstance(){
		if(instance == null)
			instance = new AuditLogController();
		return instance;
	}

	@Override
	protected boolean shouldCheckSavedOwnership() {
		return false;
	}

	@Override
	protected Map<String, PolicyMapping> getPolicyMappings() {
		return AuditLogPolicies.getPayloadPolicies();
	}

	/**
	 * Ignores policyKey and always returns profile 22, the same profile id that
	 * buildAuditLogPolicies, resetPolicies and saveProfile use.
	 */
	@Override
	protected Map<Integer, SimplePolicy> getPolicyValues(String policyKey) {
		return policyDb.getProfilePolicies(22);
	}
	
	/**
	 * Walks every id/name pair in AuditLogPolicies and reads the plist by the name. Names absent
	 * from the plist are skipped. Only AUDITLOG_ENABLED yields a policy; any other id is logged
	 * and dropped, so an empty or unrelated plist gives an empty list.
	 */
	private List<SimplePolicy> buildAuditLogPolicies(NSDictionary plist) {
		LogUtil.debug("AuditLogController","getAuditLogPolicies");
		
    	List<SimplePolicy> pol = new ArrayList<SimplePolicy>();

    	Iterator<Entry<Integer, String>> it = AuditLogPolicies.getIdToNameMap().entrySet().iterator();
	    while (it.hasNext()) {
	    	Entry<Integer,String> e = it.next();
    		String plistkey = e.getValue();
    		if (plist.objectForKey(plistkey) != null) {      		
    			NSObject plo = plist.objectForKey(plistkey);
    			
    			SimplePolicy sp = null;
    			
    			switch (e.getKey()) {
    				case AuditLogPolicies.AUDITLOG_ENABLED:
    					// The stored value is the plist object's toString form, tagged with
    					// profile 22.
    					sp = new SimplePolicy(e.getKey(),22,plo.toString(),false,true);
    					break;
    				default:
    					sp = null;
    					LogUtil.debug("AuditLogController","getAuditLogPolicies don't support this key "+ e.getKey());
    			}

	    		if (sp != null)
	    			pol.add(sp);
	    	}
    	}
    	
    	LogUtil.debug("AuditLogController","getAuditLogPolicies-end");
    	return pol;
	}

    /**
     * File.list returns null when the directory is missing or cannot be read, so nothing is sent
     * in that case. Each bare entry name goes to sendLogFile, which looks up its metadata by that
     * name.
     */
    public void sendAllLogFiles() {
        File dir = new File(getLogDirectory());

        String[] fileList = dir.list();
        if(null != fileList) {
            for (String fileName : fileList) {
                sendLogFile(fileName);
            }
        }
    }
    public void deleteAllLogFiles() {
            // Removes both the files and their preference entries, through deleteLogFile, for
            // every name in the directory.
            File dir = new File(getLogDirectory());
            String[] fileList = dir.list();
            if(null != fileList) {
                for (String fileName : fileList) {
                    deleteLogFile(fileName);
                }
            }
        }

    /*
     * queue the log file for upload
     * */
    public synchronized void sendLogFile(String fileName) {
    	// Queues the named log file for upload.
    	LogUtil.debug("AuditLogController", "sendLogFile-begin:" + fileName);
        if (fileName!=null) {
        	// The preference key is the file name itself, so only files named by formatLogFileName
        	// (for example "AuditLogs-1970-01-01-00-00-00") have metadata. With no entry, the file
        	// is deleted and nothing is queued.
        	String settingText = PrefUtils.getString(fileName, null);
        	if (settingText == null) {
        		deleteLogFile(fileName);
        		return;
        	}
        	try {
        		JSONObject settingJSON = new JSONObject(settingText);
        		// getBoolean and getString throw JSONException when the key is missing or has the
        		// wrong type, which lands in the catch below.
        		final boolean LogWifiOnly = settingJSON.getBoolean("wifionly");
        		final String mailAddress = settingJSON.getString("emailaddress");
	
	        	// The request carries the bare file name, not the full path, along with the
	        	// address and the wifi-only flag read from the metadata.
	        	JSONObject obj = new JSONObject();
	        	obj.put("LogType", 1);
	        	obj.put("FileName", fileName);
	        	obj.put("MailPayload", mailAddress);
	        	obj.put("WifiOnly", LogWifiOnly);
	        	String logPraram = obj.toString();
	        	
	        	LogUploadService.enqueueUpload(logPraram);
	
        	} catch (JSONException e) {
				// Unparseable metadata deletes both the file and its entry, so a bad file is not
				// retried on the next sendAllLogFiles.
				deleteLogFile(fileName);
        		LogUtil.debug("AuditLogController", e.getMessage());
        	}
        }
        else {
        	LogUtil.debug("AuditLogController", "File name is null");
        }
    }

    /* 
     * delete the log file
     * */
    public synchronized void deleteLogFile(String fileName) {
		// Drops the metadata first, so the entry is removed even when the file no longer exists.
		PrefUtils.remove(fileName);

		// Plain concatenation works because getLogDirectory ends with a slash, so fileName must be
		// a bare name.
		final String fullName = getLogDirectory() + fileName;
		File delFile = new File(fullName);
    	boolean deleteResult = false;
		if (delFile.exists()) {
			deleteResult = delFile.delete();
		} else {
			LogUtil.debug("AuditLogController", "File " + fullName + " don't exist");
		}
		
    	LogUtil.debug("AuditLogController", "delete File: " + fullName
				+ " result: " + deleteResult); 

    }

    /* 
     * return the directory of the log files
     * */
	public String getLogDirectory() {
		// Resolves a fixed subfolder of the application's private files directory, with a trailing
		// slash that deleteLogFile and sendLogFile rely on.
		IdentityApplication context = IdentityApplication.getInstance();
		String mAppPath = context.getFilesDir().toString();
		String dirPath = mAppPath + "/TelravioAuditLog/";
		return dirPath;
	}

	private String formatLogFileName(String timeStamp) {
		// timeStamp must be decimal milliseconds since the epoch. A non-numeric value throws
		// NumberFormatException, which saveLogMetadata does not catch.
		long longtime = Long.parseLong(timeStamp);		
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");		
		// Formatted in the default time zone; with "0" under UTC the result is
		// "AuditLogs-1970-01-01-00-00-00".
		return "AuditLogs"+"-"+format.format(new Date(longtime));
	}

    /**
     * Stores the email address and the wifi-only flag under the formatted file name, so a later
     * sendLogFile for that file can build its upload request.
     */
    public synchronized void saveLogMetadata(String timeStamp, String LogEmailAddress, boolean LogWifiOnly) {
		JSONObject settingJSON = new JSONObject();
		try {
			settingJSON.put("timestamp", timeStamp);
			settingJSON.put("emailaddress", LogEmailAddress);
			settingJSON.put("wifionly", LogWifiOnly);
			PrefUtils.setString(formatLogFileName(timeStamp), settingJSON.toString());
		} catch (JSONException e) {
			LogUtil.debug("AuditLogController", e.getMessage());
			deleteLogFile(timeStamp);
		}    	
    }
    
	public void resetPolicies(){
		LogUtil.debug("AuditLogController","resetPolicies");
		// Removes every stored row of profile 22 and adds nothing back.
		policyDb.deleteProfiles(22);
		LogUtil.debug("AuditLogController","resetPolicies-end");
	}

	public void saveProfile(NSDictionary plist){
		LogUtil.debug("AuditLogController","saveProfile");
		// The plist is converted before the old rows are deleted. The new list is then inserted
		// under "profile", so the stored profile holds exactly what the plist supplied.
		List<SimplePolicy> policies = buildAuditLogPolicies(plist);
		policyDb.deleteProfiles(22);
		policyDb.insertPolicies("profile", policies);
		LogUtil.debug("AuditLogController","saveProfile end");
	}
}
