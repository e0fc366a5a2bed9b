/*
 * Reports per-key apply status for the two Knox VPN payload types. buildItemJson accepts only two
 * identifiers. For each payload key listed by the subclass's getPolicyKeyMap, it calls applyEntry
 * and merges the result into the template's "Result" object. applyEntry checks the payload against
 * the subclass's stored mappings and against the apply results kept under "knox_vpn". The abstract
 * methods supply the mapping table, the accepted keys and the API-level checks.
 */
package app.vpn2;

import app.database.DBAdapter;
import app.policy7.JsonPolicy;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import policy.AbstractPolicyController;

public abstract class KnoxVpnPayloadHandler extends JsonPolicy {

	@Override
	public JSONObject buildItemJson(String identifier, NSDictionary hashMap) throws JSONException {
		JSONObject result;
		if (StringUtils.equals(identifier, "com.telravio.mobile.perappvpn2.payload") 
				|| StringUtils.equals(identifier, "com.telravio.mobile.knox.payload")){	

			Set<Map.Entry<String, NSObject>> entrySet = hashMap.entrySet();
			
			boolean isPerAppVpn = isPerAppPayload(identifier);
			
			result = createResultTemplate(identifier);
			for (Map.Entry<String, NSObject> entry : entrySet) {
				String key = entry.getKey();
				// Only the null test uses the mapped value, so the map works as a set of accepted
				// keys, and other keys get no result at all.
				String vpnKeyName = getPolicyKeyMap().get(key);
				if (vpnKeyName == null) {
					continue;
				}
				// The identifier is passed as vpnKeyName and becomes the prefix of the
				// apply-status keys.
				JSONObject vpnObject = applyEntry(identifier, entry, isPerAppVpn);
				mergeJson(result.optJSONObject("Result"), vpnObject);
			}
			
		} else {
			result = AbstractPolicyController.resultNotRecognized();
		}
		
		return result;
	}

	/**
	 * Compared ignoring case, and any other identifier, the Knox one included, counts as not
	 * per-app.
	 */
	protected boolean isPerAppPayload(String identifier) {
		return StringUtils.equalsIgnoreCase(identifier, "com.telravio.mobile.perappvpn2.payload");
	}

	JSONObject applyEntry(String vpnKeyName, Map.Entry<String, NSObject> entry, boolean isPerAppVpn) throws JSONException {
		String profileId = entry.getKey();
		// Remains NotValid when the value is neither an array nor a string, or is a string that
		// does not match the stored "*" mapping.
		JSONObject result = newDeepNestedObject("NotValid", profileId, "Invalid format");
		if (!isKeySupported(profileId, isPerAppVpn)){
			result = newDeepNestedObject("NotSupported", profileId, "not supported");			
		} else if (!isKnoxOwnedContainer()) {
			result = newDeepNestedObject("Pending", profileId, "waiting for the precondition");
		} else {
			HashMap<String, Integer> allApplyResult = DBAdapter.getInstance().getKnoxStatusMap("knox_vpn");

			Map<String, String> vpnNameMap = getVpnNameMap(isPerAppVpn);
			
			NSObject plistObject = entry.getValue();
			if (plistObject instanceof NSArray) {
				NSArray arrayWrapper = (NSArray) plistObject;
				NSObject[] arr = arrayWrapper.getArray();
				// Starts true, so an empty array, or one holding no dictionaries, reports Success.
				boolean complete = true;
				for (NSObject obj : arr) {
					if (obj instanceof NSDictionary) {
						NSDictionary hashmap= (NSDictionary)obj;
						
						String pkgName = PListUtils.getString(hashmap, "package");
						String vpn = PListUtils.getString(hashmap, "vpn");	
						
						// Compared ignoring case, and a package with no stored mapping fails
						// unless its "vpn" is also missing.
						if (StringUtils.equalsIgnoreCase(vpnNameMap.get(pkgName), vpn)) {
							// Example: identifier "com.telravio.mobile.knox.payload" and package
							// "p" look up "com.telravio.mobile.knox.payloadp". Only status 1
							// counts as applied; a missing entry fails.
							Integer applyResult = allApplyResult.get((vpnKeyName + pkgName));
							complete &= applyResult!= null && applyResult == 1;
						} else {
							complete = false;
						}
					}
				}					
				result = complete ? newNestedKeyedObject("Success", profileId) :  newDeepNestedObject("Failure", profileId, "Failed to apply");
			} else if (plistObject instanceof NSString){
				if (StringUtils.equalsIgnoreCase(vpnNameMap.get("*"), plistObject.toString())) {
					Integer applyResult = allApplyResult.get((vpnKeyName + "*"));
					boolean complete = applyResult!= null && applyResult == 1;
					result = complete ? newNestedKeyedObject("Success", profileId) : newDeepNestedObject("Failure", profileId, "Failed to apply");
				}				
			}
		}
		return result;
	}

	abstract Map<String, String> getVpnNameMap(boolean isPerAppVpn);

	abstract Map<String, String> getPolicyKeyMap();

	abstract boolean isKeySupported(String profileId, boolean isPerAppVpn);
	
}
