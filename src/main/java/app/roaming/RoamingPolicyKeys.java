/*
 * Defines the four roaming policy ids and their plist names, and builds once at class load the
 * reverse name-to-id map registered under the roaming payload type.
 */
package app.roaming;

import java.util.HashMap;
import java.util.Map;

public final class RoamingPolicyKeys
{
    /**
     * Public and mutable; it holds a single payload entry, the map built in the static block.
     */
    public static Map<String, Map<String, Integer>> policyKeysByPayload = new HashMap<String, Map<String, Integer>>();
    private static HashMap<Integer, String> policyNameById = new HashMap<Integer, String>();


    static
    {

        policyNameById.put(601, "RoamingDataEnabled");
        policyNameById.put(602, "RoamingPushEnabled");
        policyNameById.put(603, "RoamingSyncEnabled");
        policyNameById.put(604, "RoamingVoiceCallsEnabled");

        // Inverts policyNameById; for example, "RoamingPushEnabled" maps to 602.
        HashMap<String, Integer> result_two = new HashMap<String, Integer>();
        for (Integer key : policyNameById.keySet())
        {
            result_two.put(policyNameById.get(key), key);
        }
        policyKeysByPayload.put("com.telravio.mobile.roaming.safe.payload", result_two);
    }



    public static HashMap<Integer, String> getPolicyNameById()
	{
		return policyNameById;
	}
}
