/*
 * Base for Knox policy handlers that report their results as JSON. checkPrecondition admits a
 * profile only when Knox is supported, Knox mode is active and, by default, the saved
 * "KnoxContainerOwned" flag is true. buildPayloadResults builds one JSON result per payload
 * identifier, with buildItemJson as the per-item hook, and passes each result through
 * summarizeResult. apply hands dictionary payloads to saveProfile, while the bookkeeping and
 * removal methods do nothing and report no policies. Static helpers build single-key JSON wrappers
 * and merge nested objects.
 */
package app.policy7;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.Iterator;

import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import policy.AbstractPolicyController;

public abstract class JsonPolicy<T> extends AbstractPolicyController<T> {

    public boolean isFailedStatus(Integer status) {
        // Only statuses 2 and 3 count as failed; null and any other value give false.
        if ( status == null ) {
            return false;
        }
        return ( status == 3 || status == 2 );
    }

    protected boolean isKnoxAvailable() {
        return SamsungAgentManager.getInstance().isKnoxSupported();
    }

    @Override
    protected boolean checkPrecondition(NSDictionary dictionary) {
        return isKnoxOwnedContainer();
    }

    protected boolean isKnoxOwnedContainer() {
        // The return expression evaluates as (owned && shouldCheckSavedOwnership()) ? saved :
        // owned. A false live check therefore always gives false, and with the default a true one
        // still needs the saved flag that KnoxContainerEvents writes.
        boolean owned = isKnoxAvailable() && KlmsActivator.isKnoxModeActivated();
        // Optionally fall back to the saved ownership flag
        return owned && shouldCheckSavedOwnership() ? isKnoxContainerOwnedSaved() : owned;
    }

    protected boolean isKnoxContainerOwnedSaved() {
        return PrefUtils.getBoolean("KnoxContainerOwned", false);
    }

    protected boolean shouldCheckSavedOwnership() {
        // Returning false here makes isKnoxOwnedContainer rely on the live check alone.
        return true;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject policy, String groupPolicyKey) throws JSONException {
        return evaluate(policy, groupPolicyKey);
    }

    @Override
    protected JSONObject buildPayloadResults(NSObject[] policyDicts) throws JSONException {
        JSONObject payloadResults = new JSONObject();
        for ( NSObject policyValue : policyDicts ) {
            String uuid = getIdentifier(policyValue);
            // Items with a blank identifier get resultNotValid instead. A null identifier is
            // stored under the empty key, and a repeated identifier replaces the earlier result.
            JSONObject result = StringUtils.isBlank(uuid) ? resultNotValid() : buildItemJson(uuid, (NSDictionary) policyValue);
            summarizeResult(result);
            payloadResults.put(StringUtils.defaultString(uuid), result);
        }
        return payloadResults;
    }

    public JSONObject buildItemJson(String uuid, NSDictionary policyDict) throws JSONException {
        // Returns null in this class; buildPayloadResults calls it once for each item whose
        // identifier is not blank.
        return null;
    }

    @Override
    public void reset() {
        // Nothing to uninstall for these.
    }

    @Override
    public void applyRemovals(String groupPolicyKey) {
        // No-op.
    }

    /**
     * Hands each payload of the profile's "content" to saveProfile.
     */
    @Override
    public boolean apply(NSDictionary restrictions) {
        NSObject[] payloads = PListUtils.getArray(restrictions, "content");
        // Entries that are not dictionaries are skipped, so the result is true only if at least
        // one payload reached saveProfile; a missing content array gives false.
        boolean handled = false;
        if (payloads != null) {
            for (NSObject payload : payloads) {
                if (payload instanceof NSDictionary) {
                    saveProfile((NSDictionary) payload);
                    handled = true;
                }
            }
        }
        return handled;
    }

    /**
     * Stores one payload; handlers that keep their policies override it.
     */
    public void saveProfile(NSDictionary payload) {
    }

    @Override
    public void checkPolicy() {
        // No-op.
    }

    @Override
    public boolean hasPolicies() {
        // Since loadPolicies and countCompliant are empty, this class stores nothing, so it
        // reports no policies and a compliant count of zero.
        return false;
    }

    @Override
    public int getCompliantCount() {
        return 0;
    }

    @Override
    public void loadPolicies() {
    }

    @Override
    public void countCompliant() {
    }


    // Static helpers for building nested JSON wrappers.
    public static JSONObject newNestedObject(String key, String nestedKey) throws JSONException {
        return wrapInKey(key, new JSONObject());
    }

    public static JSONObject newDeepNestedObject(String key, String nestedKey, String deepNestedKey) throws JSONException {
        // Produces {key:{nestedKey:{}}}; for example, ("a","b","c") gives {"a":{"b":{}}}.
        return wrapInKey(key, newNestedObject(nestedKey, deepNestedKey));
    }

    public static JSONObject newKeyedObject(String key) throws JSONException {
        return wrapInKey(key, new JSONObject());
    }

    public static JSONObject newNestedKeyedObject(String key, String nestedKey) throws JSONException {
        // For ("a","b") this gives {"a":{"b":{}}}.
        return wrapInKey(key, newKeyedObject(nestedKey));
    }

    public static JSONObject wrapInKey(String key, JSONObject value) throws JSONException {
        JSONObject wrapper = new JSONObject();
        wrapper.put(key, value);
        return wrapper;
    }

    public static JSONObject mergeJson(JSONObject target, JSONObject updates) throws JSONException {
        // If one side is null, the other is returned as it is, which is how object-valued keys
        // missing from target get added.
        if ( target == null )
            return updates;
        if ( updates == null )
            return target;
        // Recurses key by key and changes target in place, carrying over only values that are JSON
        // objects. Merging {"a":{"x":{}},"b":3} into {"a":{"y":{}}} yields {"a":{"y":{},"x":{}}},
        // and b is skipped because 3 is not an object.
        for ( Iterator<String> keys = updates.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject mergeInto = target.optJSONObject(key);
            JSONObject result = mergeJson(mergeInto, updates.optJSONObject(key));
            if ( result != null ) {
                target.put(key, result);
            }
        }
        return target;
    }

}
