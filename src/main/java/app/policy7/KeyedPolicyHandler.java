/*
 * Builds the JSON result for one app's keyed policy dictionary. buildItemJson looks up the
 * PolicyMapping for the identifier, turns each dictionary key into an integer id through that
 * mapping, and checks the id with isKeySupported and the subclass's getPolicyValues. It then asks
 * applyPolicyValue for a per-key result and merges that result into the template's "Result"
 * object. applyPolicyValue reads the stored status map when the mapping has an id-to-status table,
 * and otherwise falls back to validateValue for SimplePolicy values. Subclasses supply the
 * mappings and the per-id values.
 */
package app.policy7;

import policy.AbstractPolicyController;
import app.util.SimplePolicy;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle keyed policy by mapping keys to integers
 */
public abstract class KeyedPolicyHandler<T> extends JsonPolicy {

    @Override
    public JSONObject buildItemJson(String appIdentifier, NSDictionary policyValues) throws JSONException {
        // An unknown identifier or a container that is not Knox-owned returns early with a
        // whole-item status, skipping all per-key work; the identifier is still put into the
        // result in every branch.
        PolicyMapping  policyMapping = getPolicyMappings().get(appIdentifier);
        JSONObject result;
        if (policyMapping == null) {
            result = AbstractPolicyController.resultNotRecognized();
        } else if (!isKnoxOwnedContainer())  {
            result = AbstractPolicyController.resultPending();
        } else {
            result = createResultTemplate(appIdentifier);

            // Reserved keys are removed from the key set before the loop so they are never
            // reported as unrecognised.
            removeReservedKeys(policyValues.keySet());
            Map<String, Integer> keyToIdMap = policyMapping.getKeyToIdMap();
            String jsonString = policyMapping.getConfigJson();
            // The mapping's first argument names the status group (e.g. "knox_browser"); its
            // stored results by status key. Stays null when the name is blank, and is then passed
            // to applyPolicyValue as its keyToIdMap.
            HashMap jsonConfigMap = null;
            if (StringUtils.isNoneBlank(jsonString)) {
                jsonConfigMap = policyStore.getKnoxStatusMap(jsonString);
            }
            Map<Integer,T> policyValueMap = getPolicyValues(appIdentifier);
            // Each key is classified in order: no id, unsupported id, no stored value, then
            // applied. For example, with keyToIdMap {"A":5} and a dictionary holding "A" and "B",
            // "B" lands under NotRecognized and only "A" goes on to the later checks.
            for (Map.Entry<String, NSObject> entry : policyValues.entrySet()) {
                String key = entry.getKey();
                Integer id = keyToIdMap.get(key);
                JSONObject singleValueResult;
                if (id == null) {
                    singleValueResult = wrapInKey("NotRecognized", newNestedObject(key, "Not recognized key"));
                } else if (!isKeySupported(id)) {
                    singleValueResult = wrapInKey("NotSupported", newNestedObject(key, "Not supported key"));
                } else {
                    T value = policyValueMap.get(id);
                    if (value == null) {
                        singleValueResult = wrapInKey("NotValid", newNestedObject(key, "Not valid key"));
                    } else {
                        singleValueResult = applyPolicyValue(id, key, value, jsonConfigMap, policyMapping);
                    }
                }

                // Each per-key object is merged into the shared "Result" object built by
                // createResultTemplate, so results for different keys accumulate under their
                // status groups.
                mergeJson(result.optJSONObject("Result"), singleValueResult);
            }
        }

        result.put("Identifier", appIdentifier);

        return result;
    }

    /**
     * keyToIdMap here is the status map that buildItemJson reads, not policyMapping's map.
     * Returns null when idToValueMap has no entry for policyId, or when neither branch applies.
     */
    protected JSONObject applyPolicyValue(int policyId, String key, T value,  Map<String, Integer> keyToIdMap, PolicyMapping policyMapping) throws JSONException {
        JSONObject singleValueResult = null;
        Map<Integer, String> idToValueMap = policyMapping.getIdToValueMap();

        if (idToValueMap != null) {
            String jsonKey = idToValueMap.get(policyId);
            if (jsonKey != null) {
                Integer existingPolicyId = keyToIdMap != null ? keyToIdMap.get(jsonKey) : null;
                // Reports Failure when the stored status for the mapped key is a failed one, and
                // Success otherwise.
                if(isFailedStatus(existingPolicyId)){
                    singleValueResult = newDeepNestedObject("Failure", key, "Failed to apply policy");
                } else {
                    singleValueResult = newNestedKeyedObject("Success", key);
                }

            }
        } else if (value instanceof SimplePolicy) {
            singleValueResult = validateValue(key, (SimplePolicy) value);
        }
        return singleValueResult;
    }

    /**
     * The checks run in priority order, so a blank value is reported as NotValid even when it is
     * also unsupported or failed. The first argument becomes the key inside the nested object.
     */
    protected JSONObject validateValue(String appIdentifier, SimplePolicy value) throws JSONException {
        JSONObject result;

        if (StringUtils.isBlank(value.policyValue)){
            result = newDeepNestedObject("NotValid", appIdentifier, "InValid value");
        } else if (!value.policySupported){
            result = newDeepNestedObject("NotSupported", appIdentifier, "Not support key");
        } else if (!value.policyResult){
            result = newDeepNestedObject("Failure", appIdentifier, "Failed to apply this policy");
        } else {
            result = newNestedKeyedObject("Success", appIdentifier);
        }

        return result;
    }

    /**
     * Accepts every id by default; subclasses override this to report chosen ids as NotSupported.
     */
    protected boolean isKeySupported(int id) {
        return  true;
    }

    /**
     * Keyed by app identifier; a missing entry makes buildItemJson answer NotRecognized for the
     * whole item.
     */
    protected abstract Map<String, PolicyMapping> getPolicyMappings();

    /**
     * Values are indexed by the ids from keyToIdMap; an id with no entry here is reported as
     * NotValid.
     */
    protected abstract Map<Integer,T> getPolicyValues(String appIdentifier);
}
