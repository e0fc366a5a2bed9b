/*
 * Turns a Knox payload dictionary into a JSON status report and forwards saves to the policy
 * handlers that own its keys. Each payload key is looked up in the AlraRoKeys map. Ids with a
 * handler singleton delegate to that handler's buildItemJson with the whole payload. Container
 * keys and unknown keys are judged here by buildKeyResult against the saved container state. Every
 * key's result is merged into one template built for the payload type.
 */
package app.alraro;

import app.knox4.KnoxRestrictionManager;
import app.policy7.ContainerAppRegistry;
import app.policy7.JsonPolicy;
import app.vpn2.KnoxPerAppVpnManager;
import app.vpn2.KnoxPerDeviceAppVpnManager;
import knox.passcode.PasscodeController;
import policy.AbstractPolicyController;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>This class processes the Samsung Knox payload.
 *
 */
public class AlraRoProcessor extends JsonPolicy {

    @Override
    public JSONObject buildItemJson(String payloadType, NSDictionary payload) throws JSONException {
        JSONObject itemJson = null;
        // StringUtils.equals is null-safe, so a null type also lands here, and any type other than
        // the Knox one is reported without reading the payload.
        if (! StringUtils.equals(payloadType, "com.telravio.mobile.knox.payload")) {
            // return notRecognized.
            itemJson = AbstractPolicyController.resultNotRecognized();
        } else {
            itemJson = createResultTemplate(payloadType);
            Set<String> keys = payload.keySet();
            removeReservedKeys(keys);
            Map<String, Integer> payloadKeys = AlraRoKeys.getKeyTypeMap();
            Iterator<Map.Entry<String, NSObject>> iter = payload.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, NSObject> entry = iter.next();
                String key = entry.getKey();

                Integer keyId = payloadKeys.get(key);
				// An unmapped key gives a null id and so a null handler, and it falls to
				// buildKeyResult to be reported NotRecognized.
				JsonPolicy handler = getHandler(keyId);
				JSONObject result;			
				// Handlers receive the whole payload, not the entry value. A handler mapped from
				// two keys, such as perAppVpn and AllAppVpn, therefore builds its JSON once for
				// each of those keys present.
				if (handler != null) 
		    	    result = handler.buildItemJson(payloadType, payload);
				else 
				    result = buildKeyResult(payloadType, key, entry.getValue(), keyId);
				 
				JsonPolicy.mergeJson(itemJson, result);
            }
        }
        return itemJson;
    }
	
    /** Hands the payload to the handler of each of its keys, once a handler, as buildItemJson reports them. */
    @Override
    public void saveProfile(NSDictionary payload) {
        // The set keeps handlers in first-seen key order. A payload holding both perDeviceAppVpn
        // and AllDeviceAppVpn saves through KnoxPerDeviceAppVpnManager a single time, while
        // containerCreate and the container type and name keys save nothing here.
        Set<JsonPolicy> handlers = new LinkedHashSet<>();
        Map<String, Integer> payloadKeys = AlraRoKeys.getKeyTypeMap();
        for (String key : payload.keySet()) {
            try {
                JsonPolicy handler = getHandler(payloadKeys.get(key));
                if (handler != null) {
                    handlers.add(handler);
                }
            } catch (JSONException e) {
                // getHandler builds no JSON
            }
        }
        for (JsonPolicy handler : handlers) {
            handler.saveProfile(payload);
        }
    }

    @Override
    protected boolean shouldCheckSavedOwnership() {
    	return false;
    }
    
    @Override
	protected boolean checkPrecondition(NSDictionary payload) {	
        // True only for a Knox-owned container whose "content" array holds exactly one dictionary
        // with containerCreate, perDeviceAppVpn or AllDeviceAppVpn. An empty array, two entries or
        // a non-dictionary entry all give false.
        if (isKnoxOwnedContainer()) {
           NSArray content = (NSArray)payload.objectForKey("content");
           int length = content.getArray().length;
           if (length == 1) {
               NSObject object = content.getArray()[0];
               if (object instanceof NSDictionary) {
                  NSDictionary data = (NSDictionary) object;
                  if (data.containsKey("containerCreate") ||
                      data.containsKey("perDeviceAppVpn") ||
                      data.containsKey("AllDeviceAppVpn")) {
            	      return true;
                  }
               }
           }
        } 
		return false;
	}
    
    JsonPolicy getHandler(Integer keyId) throws JSONException {
		 // Ids 7, 9 and 10 have no case below, so like null they yield no handler.
		 if (keyId == null) return null;
	     switch (keyId) {
	        case AlraRoKeys.Passcode:
	           return PasscodeController.getInstance();
	        case AlraRoKeys.AppWhiteList: 
	           return ContainerAppRegistry.getInstance();
	        case AlraRoKeys.PerAppVpn:
	        case AlraRoKeys.AllAppVpn:
	           return KnoxPerAppVpnManager.getInstance();
	        case AlraRoKeys.PerDeviceAppVpn:
	        case AlraRoKeys.AllDeviceAppVpn:
	           return KnoxPerDeviceAppVpnManager.getInstance();
	        case AlraRoKeys.AllowDataSync:
	           return KnoxRestrictionManager.getInstance();
	        default: return null;
	     }
	}
    
    JSONObject buildKeyResult(String payloadType, String key, NSObject plistValue,
		    Integer keyId) throws JSONException {
        JSONObject json = createResultTemplate(payloadType);
        JSONObject result;  
        // Called from buildItemJson only with null, 7, 9 or 10, since every other id has a
        // handler. The final NotValid branch is reached only by direct calls with those other ids.
        if (keyId == null) {
           result = newDeepNestedObject("NotRecognized", key, "Not Recognized Key");
        } else if (keyId == AlraRoKeys.ContainerCreate) {
           // Boolean.parseBoolean accepts only "true", ignoring case. Success means the value
           // matches the saved container state: false with no saved container is Success, while
           // true with none is Pending.
           boolean booleanValue = Boolean.parseBoolean(plistValue.toString());
           boolean knoxContainer = isKnoxContainerOwnedSaved();
           if ((booleanValue == knoxContainer)) {
        	 result = newNestedKeyedObject("Success", key);
           } else {
        	 result = newDeepNestedObject("Pending", key, "Waiting user to create container");
           }
        } else if (keyId == AlraRoKeys.KnoxContainerType || keyId == AlraRoKeys.KnoxContainerName) {
           // The type and name keys succeed only once a container is saved as owned; their value
           // is not read.
           boolean knoxContainer = isKnoxContainerOwnedSaved();
           if (knoxContainer) {
        	   result = newNestedKeyedObject("Success", key);
           } else {
               result = newDeepNestedObject("Pending", key, "Container not yet created");
           }
        } else {
           result = newDeepNestedObject("NotValid", key, "Key is recognized by not valid");
        }
        // The outcome goes under "Result" of a fresh template, which buildItemJson then merges
        // into its own.
        mergeJson(json.getJSONObject("Result"), result);
        return json;
	}
   
}
