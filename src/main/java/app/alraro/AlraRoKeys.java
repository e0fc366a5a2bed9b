/*
 * Defines the integer ids of the recognized Knox payload keys and builds the map from each payload
 * key string to its id. Lookups against that map are exact and case-sensitive, so the mixed casing
 * of the strings below is part of the contract.
 */
package app.alraro;

import java.util.HashMap;
import java.util.Map;

/**
 * These ids select the handler in AlraRoProcessor.getHandler and the branch taken in
 * buildKeyResult.
 */
public class AlraRoKeys {
	public static final int ContainerCreate = 7;
	public static final int AppWhiteList = 2;
	public static final int PerAppVpn = 3;
	public static final int AllAppVpn = 4;
	public static final int PerDeviceAppVpn = 5;
	public static final int AllDeviceAppVpn = 6;
	public static final int Passcode = 1;
	public static final int KnoxContainerType = 9;
	public static final int KnoxContainerName = 10;
	public static final int AllowDataSync = 8;
	
	/**
	 * Builds a new map on every call, with ten entries, one per constant. A key absent from it,
	 * such as "passcode" in lower case, yields null, which AlraRoProcessor reports as not
	 * recognized.
	 */
	public static Map<String, Integer> getKeyTypeMap() {
	    Map<String, Integer> keyMap = new HashMap<String, Integer>();
	    keyMap.put("Passcode", Passcode);
	    keyMap.put("appWhitelist", AppWhiteList);
	    keyMap.put("perAppVpn", PerAppVpn);
	    keyMap.put("AllAppVpn",AllAppVpn);
	    keyMap.put("perDeviceAppVpn", PerDeviceAppVpn);
	    keyMap.put("AllDeviceAppVpn",AllDeviceAppVpn);
	    keyMap.put("containerCreate", ContainerCreate);
	    keyMap.put("knoxContainerType", KnoxContainerType);
	    keyMap.put("KnoxContainerName", KnoxContainerName);
	    keyMap.put("AllowDataSync", AllowDataSync);
		return keyMap;
				
	}
}
