package app.policy7;

import com.dd.plist.HashmapWrapper;
import com.dd.plist.PlistObject;

import java.util.Iterator;

import app.prefs.PrefUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import policy.AbstractPolicyController;

public abstract class JsonPolicy<T> extends AbstractPolicyController<T> {

    public boolean isSupportedType(Integer type) {
        // Checked first because comparing a null Integer with an int would unbox it and throw
        // NullPointerException.
        if ( type == null ) {
            return false;
        }
        return ( type == 3 || type == 2 );
    }

    protected boolean isKnoxAvailable() {
        return DeviceMode.isKnoxSupported();
    }

    @Override
    protected boolean checkPrecondition(HashmapWrapper dictionary) {
        // The dictionary is ignored; the precondition is Knox container ownership alone.
        return isKnoxOwnedContainer();
    }

    protected boolean isKnoxOwnedContainer() {
        boolean owned = isKnoxAvailable() && KlmsActivator.isKnoxModeActivated();
        // Optionally fall back to the saved ownership flag
        return owned && shouldCheckSavedOwnership() ? isKnoxContainerOwnedSaved() : owned;
    }

    protected boolean isKnoxContainerOwnedSaved() {
        return PrefUtils.getBoolean("KnoxContainerOwned", false);
    }

    /**
     * Overriding this to return false makes ownership depend on the live Knox state only.
     */
    protected boolean shouldCheckSavedOwnership() {
        return true;
    }

    @Override
    public JSONObject evaluatePolicy(PlistObject policy, String groupPolicyKey) throws JSONException {
        return evaluate(policy, groupPolicyKey);
    }

    @Override
    protected JSONObject buildPayloadResults(PlistObject[] policyDicts) throws JSONException {
        JSONObject payloadResults = new JSONObject();
        for ( PlistObject policyValue : policyDicts ) {
            String uuid = getIdentifier(policyValue);
            // Results are keyed by identifier, so a later entry with the same identifier replaces
            // an earlier one.
            JSONObject result = StringUtils.isBlank(uuid) ? resultNotValid() : buildItemJson(uuid, (HashmapWrapper) policyValue);
            summarizeResult(result);
            payloadResults.put(uuid, result);
        }
        return payloadResults;
    }

    public JSONObject buildItemJson(String uuid, HashmapWrapper policyDict) throws JSONException {
        // The base version returns null; subclasses supply the per-item result.
        return null;
    }

    @Override
    public void uninstall() {
        // Nothing to uninstall for these.
    }

    @Override
    public void applyRemovals(String groupPolicyKey) {
        // No-op.
    }

    @Override
    public boolean apply(HashmapWrapper restrictions) {
        // No-op.
        return false;
    }

    @Override
    public void retry() {
        // No-op.
    }

    @Override
    public boolean hasPolicies() {
        return false;
    }

    @Override
    public int getCompliantCount() {
        return 0;
    }

    @Override
    public void loadPolicies() {
    }


    // Static helpers for building nested JSON wrappers.
    public static JSONObject newNestedObject(String key, String nestedKey) throws JSONException {
        // nestedKey is not used: newNestedObject("a", "b") yields {"a":{}}.
        return wrapInKey(key, new JSONObject());
    }

    public static JSONObject newDeepNestedObject(String key, String nestedKey, String deepNestedKey) throws JSONException {
        // newDeepNestedObject("a", "b", "c") yields {"a":{"b":{}}}, since the inner call ignores
        // its second key.
        return wrapInKey(key, newNestedObject(nestedKey, deepNestedKey));
    }

    public static JSONObject newKeyedObject(String key) throws JSONException {
        return wrapInKey(key, new JSONObject());
    }

    public static JSONObject newNestedKeyedObject(String key, String nestedKey) throws JSONException {
        return wrapInKey(key, newKeyedObject(nestedKey));
    }

    public static JSONObject wrapInKey(String key, JSONObject value) throws JSONException {
        JSONObject wrapper = new JSONObject();
        wrapper.put(key, value);
        return wrapper;
    }

    /**
     * Merges nested objects into target in place; values in updates that are not objects are
     * skipped, so {"a":{"x":1}} merged with {"a":{"y":2,"z":{}}} gives {"a":{"x":1,"z":{}}}.
     */
    public static JSONObject mergeJson(JSONObject target, JSONObject updates) throws JSONException {
        if ( target == null )
            return updates;
        if ( updates == null )
            return target;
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
