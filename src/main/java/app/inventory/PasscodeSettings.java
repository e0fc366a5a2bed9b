package app.inventory;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps setting ids to names and groups the names by payload package.
 */
public final class PasscodeSettings
{
    /**
     * This is public and mutable. Code elsewhere can replace or edit the per-package map after the
     * static block runs.
     */
    public static Map<String, Map<String, Integer>> settingIdsByPackage = new HashMap<String, Map<String, Integer>>();
    
    private static HashMap<Integer, String> idToName = new HashMap<Integer, String>();
    
    private static HashMap<String, Integer> nameToId;

    static 
    {
    	idToName.put(700, "ResetDataCallLogging");
    	idToName.put(701, "DataUsageTimer");
    	idToName.put(702, "CallingCaptureEnabled");
    	idToName.put(703, "DataCallStatisticsEnabled");
    	idToName.put(704, "DataCallLoggingEnabled");
    	idToName.put(705, "SMSCaptureEnabled");
    	idToName.put(706, "WifiStatisticEnabled");

        nameToId = new HashMap<String, Integer>();
        Integer tempId;
        // Inverts idToName. Every name is distinct, so no entry is lost.
        for (Integer i : idToName.keySet())
        {
        	tempId = Integer.valueOf(i);
        	nameToId.put(idToName.get(tempId), tempId);
        }
        
        // The package map therefore holds six settings, 701–706. Only idToName keeps 700.
        nameToId.remove("ResetDataCallLogging");
        
        settingIdsByPackage.put("com.telravio.mobile.deviceinventory.safe.payload", nameToId);
    }
    
    /**
     * Returns the live map, not a copy, so changes made by a caller are seen by every other user.
     */
    public static HashMap<Integer, String> getIdToNameMap()
    {
    	return idToName;
    }
}
