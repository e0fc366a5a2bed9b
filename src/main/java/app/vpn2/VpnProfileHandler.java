/*
 * Builds JSON status for each dictionary of a VPN profile payload. buildPayloadResults first finds
 * the profile's user-defined name, then calls buildProfileResult for every dictionary. That method
 * checks the name itself or, for keys the subclass supports, a certificate. It wraps the outcome
 * in a result template tagged with the identifier. Subclasses supply the profile id, the supported
 * keys, the certificate path and the expected-value checks.
 */
package app.vpn2;

import app.policy7.JsonPolicy;
import app.util.FileUtility;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import policy.AbstractPolicyController;

public abstract class VpnProfileHandler<T> extends JsonPolicy<T> {
	
	/**
	 * Returns the name from the first dictionary whose "id" equals getProfileId, ignoring case, or
	 * null when none matches.
	 */
	private String findUserDefinedName(NSObject[] objects)
	{
		for (NSObject obj : objects) 
		{
			if (obj instanceof NSDictionary) 
			{
				NSDictionary dict = (NSDictionary)obj;
				String persistentID = PListUtils.getString(dict, "id");
	            if (StringUtils.equalsIgnoreCase(persistentID, getProfileId())) {
	            	return PListUtils.getString(dict, "UserDefinedName");
	            }
			}
		}
		return null;
	}

	/**
	 * A result from createResult that has "Success" is returned unchanged. Otherwise the payload's
	 * own "content" must be non-blank and the resolved file must exist, or a NotValid result
	 * replaces it.
	 */
	private JSONObject validateCertName(String certName, NSDictionary source) throws JSONException {
	    JSONObject result = createResult("content", certName);
        if (!result.has("Success")) {
        	String originalCertName = PListUtils.getString(source, "content");
        	if (StringUtils.isBlank(originalCertName)) {
            	result = newDeepNestedObject("NotValid",  "content", "Invalid format can't find the cert name");
            } else {
            	String fullPathCertName = resolveCertName(certName);
            	if (!FileUtility.fileExists(fullPathCertName)) {
            		result = newDeepNestedObject("NotValid",  "content", "Invalid, can't find the cert in Client");
            	}
            }
		}
        
        return result;
	}

	
	/**
	 * A blank profile name, or an identifier that is neither the profile id nor a supported key,
	 * gives the not-recognized result.
	 */
	public JSONObject buildProfileResult(String ident, NSDictionary source, String profileName) throws JSONException
	{
		JSONObject result = null;
		if (StringUtils.isNoneBlank(profileName)) {
			if (StringUtils.equalsIgnoreCase(ident, getProfileId())) {
				result = createResult("UserDefinedName", profileName);
			} else if (getSupportedKeys().contains(ident)) {
				// The profile name is the value checked as the certificate name here.
				result = validateCertName(profileName, source);
			}
		}
		if (result != null) {
			JSONObject eachResult = createResultTemplate(ident);
			mergeJson(eachResult.getJSONObject("Result"), result);
			result = eachResult;
		} else {
			result = AbstractPolicyController.resultNotRecognized();
		}
		
		result.put("Identifier", ident);
		return result;
	}

	@Override
	protected JSONObject buildPayloadResults(NSObject[] objects) throws JSONException {
		JSONObject overall = new JSONObject();

        String profileName = findUserDefinedName(objects);
        
        // Each non-blank identifier's object is cast to NSDictionary. Results are keyed by
        // identifier, so a repeated identifier keeps only its last result.
        for(NSObject obj: objects){
        	String ident = this.getIdentifier(obj);
			JSONObject result = null; 
			if (StringUtils.isBlank(ident)) {
				result = resultNotValid();
			} else {
				result = buildProfileResult(ident, (NSDictionary)obj, profileName);
			}
            summarizeResult(result);
            overall.put(ident, result);
        }
		
		return overall;		
	}
    
	protected abstract String resolveCertName(String plistCertName);
	
	protected abstract Set<String> getSupportedKeys();

	protected abstract String getProfileId();
	protected abstract JSONObject createResult(String propName, String expected) throws JSONException;
}
