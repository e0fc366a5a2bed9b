/*
 * Holds the fixed tables that link audit-log policy ids, plist key names and enable keys. The
 * static block fills the id-to-name map and then builds the name-to-id map from it, so the two
 * agree. getPayloadPolicies wraps both directions in a PolicyMapping under one payload key, and
 * AuditLogController uses it together with getIdToNameMap.
 */
package app.auditlog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.policy7.PolicyMapping;

public final class AuditLogPolicies {
	
	public static final int AUDITLOG_ENABLED = 5501;
	
	/**
	 * The only entry is AUDITLOG_ENABLED, and it must be added before the reverse map is built
	 * below.
	 */
	private static HashMap<Integer,String> idToNameMap = new HashMap<Integer,String>();	
	private static HashMap<String, Integer> nameToIdMap;
	
	static {
		idToNameMap.put(AUDITLOG_ENABLED, "AuditLogEnabled");
		
		nameToIdMap = new HashMap<String, Integer>();
		// Builds the inverse by copying each pair in reverse. Two ids with the same name would
		// leave only one of them in nameToIdMap.
		for (Iterator<Integer> it = idToNameMap.keySet().iterator(); it.hasNext();) {
			Integer key = it.next();
            nameToIdMap.put(idToNameMap.get(key), key);
		}
	}
	
	public static Map<String, PolicyMapping> getPayloadPolicies() {
		// Builds a new map on each call, holding one payload key.
		Map<String, PolicyMapping> payloadPolicies = new HashMap<String, PolicyMapping>();

		payloadPolicies.put("com.telravio.mobile.auditlog.knox.payload", new PolicyMapping("knox_auditlog",nameToIdMap,getEnableKeyMap()));
		
		return payloadPolicies;
	}
	
    public static Map<Integer, String> getEnableKeyMap() {
    	// Builds a new map on each call that pairs AUDITLOG_ENABLED with its enable key.
    	Map<Integer, String> enableKeyMap = new HashMap<Integer, String>();
    	enableKeyMap.put(AUDITLOG_ENABLED, "knox_auditlog_enable");
    	return enableKeyMap;
    }
	
	
	/**
	 * Returns the live static map, not a copy. nameToIdMap is built once at class load and does
	 * not follow later changes to this map.
	 */
	public static HashMap<Integer,String> getIdToNameMap() {
		return idToNameMap;
	}
}
