/*
 * Describes the Knox device account payload. Its payload type maps to a PolicyMapping named
 * knox_device_account, which pairs each payload key with a list type id and each id with a stored
 * list name.
 */
package app.dravador;

import java.util.HashMap;
import java.util.Map;

import app.policy7.PolicyMapping;

public class DeviceAccountKeys {
    public static final int TYPE_WHITELIST = 2;
    public static final int TYPE_BLACKLIST = 1;
	    
    public static Map<String, PolicyMapping> getPayloadDefinitions() {
    	   Map<String, PolicyMapping> result = new HashMap<String, PolicyMapping>();
           PolicyMapping mapping = new PolicyMapping("knox_device_account",
                    getAccountKeyTypes(),
                    getListNames());
           result.put("com.telravio.mobile.deviceaccount.knox.payload", mapping);
           return result;
	}
    
    /**
     * Chained with getAccountKeyTypes, "ContainerAccountsAdditionWhiteList" leads to 2 and then to
     * "knox_device_account_whitelist", and the blacklist key leads to 1 and the blacklist name.
     */
    public static Map<Integer, String> getListNames() {
    	   Map<Integer, String> policyMap = new HashMap<Integer, String>();
    	   policyMap.put(TYPE_WHITELIST, "knox_device_account_whitelist");
    	   policyMap.put(TYPE_BLACKLIST, "knox_device_account_blacklist");
    	   return policyMap;
    }
    
    public static Map<String, Integer> getAccountKeyTypes() {
        Map<String, Integer> payloadPolicyMap = new HashMap<String, Integer>();
        payloadPolicyMap.put("ContainerAccountsAdditionWhiteList", TYPE_WHITELIST);
        payloadPolicyMap.put("ContainerAccountsAdditionBlackList", TYPE_BLACKLIST);
        return payloadPolicyMap;
    }
}
