/*
 * Maps the Play Store payload to status table "knox_googleplay", with key 5701 joining the plist
 * key "AllowPlayStore" to the status column "knox_googleplay_enable". Each method builds a new map
 * on every call.
 */
package app.playstore;

import app.policy7.PolicyMapping;

import java.util.HashMap;
import java.util.Map;

public class PlayStorePolicyDefinitions
{
	public static Map<String, PolicyMapping> getPolicyDefinitions()
	{
		Map<String, PolicyMapping> mappings = new HashMap<String, PolicyMapping>();
		mappings.put("com.telravio.mobile.playstore.knox.payload", new PolicyMapping("knox_googleplay", getKeyNames(), getValueNames()));
		return mappings;
	}



	public static Map<Integer, String> getValueNames()
	{
		Map<Integer, String> names = new HashMap<Integer, String>();
		names.put(5701, "knox_googleplay_enable");
		return names;
	}



	public static Map<String, Integer> getKeyNames()
	{
		Map<String, Integer> keyNames = new HashMap<String, Integer>();
		keyNames.put("AllowPlayStore", 5701);
		return keyNames;
	}
}
