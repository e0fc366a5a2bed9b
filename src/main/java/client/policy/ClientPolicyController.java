/*
 * Keeps a namespaced PolicyCollection of client policies and drives subclasses through the
 * applyPolicy and deletePolicy hooks. apply parses an incoming dictionary with
 * ClientPolicySetParser under the subclass's namespace and merges the result into the stored set
 * without applying anything. loadPolicies then walks the set, deleting entries marked Deleted and
 * applying those marked NotApplied. reset and applyRemovals call deletePolicy on every stored
 * policy and then clear the set. buildPayloadResults and processPolicyGroup report, for each
 * incoming key, the result category of the matching stored policy, found by a uuid built from
 * namespace, group and key.
 */
package client.policy;

import com.telravio.directcontrol.command.payload.ClientPolicySetParser;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;
import app.policy2.Policy;
import app.policy2.PolicyCollection;
import policy.AbstractPolicyController;

/**
 * Base class for all client related policy controllers
 */
public abstract class ClientPolicyController extends AbstractPolicyController {
    /**
     * Shared with subclasses; ClientRestrictionPolicyController hands this same object to
     * UnreachableClientManager, so both read one collection.
     */
    protected PolicyCollection policySet;

    protected ClientPolicyController() {
        // getPolicyNamespace runs here before any subclass constructor body; the overrides shown
        // return string constants, so they do not depend on subclass fields being set yet.
        policySet = new PolicyCollection(getPolicyNamespace(), null);
    }

    /**
     * Remove everything associated with the controller
     */
    @Override
    public void reset() {
        LogUtil.debug("ClientPolicyController", "resetAll");
        // Passing null is harmless because applyRemovals never reads its argument.
        applyRemovals(null);
    }

    /**
     * Remove all applied policies
     */
    @Override
    public void applyRemovals(String jsonObject) {
        LogUtil.debug("ClientPolicyController", "resetPolicy");

        // deletePolicy runs for each policy before clearAll, so subclasses undo side effects while
        // the policy is still stored and findable.
        for (Policy policy : policySet.getPolicies().values()) {
            deletePolicy(policy);
        }

        policySet.clearAll();
    }

    /**
     * Parse the policy and replace the stored policy set with it
     */
    @Override
    public boolean apply(NSDictionary hashmapWrapper) {
        LogUtil.debug("ClientPolicyController", "savePolicy");
        PolicyCollection newPolicies = new ClientPolicySetParser(getPolicyNamespace()).parse(hashmapWrapper).getPolicySet();
        // Always reports success; side effects happen only when loadPolicies runs afterwards.
        policySet.merge(newPolicies);

        return true;
    }

    /**
     * Find a policy in the policy set
     */
    public Policy findPolicy(String group, String key) {
        Policy policy = null;
        Map<String, Policy> storedPolicies = policySet.getPolicies();
        if (storedPolicies != null) {
            // The uuid includes this controller's namespace, so only policies stored under it are
            // found; the result is null when the map is null or has no entry for that uuid.
            String uuid = Policy.buildUuid(getPolicyNamespace(), group, key);
            policy = storedPolicies.get(uuid);
        }
        return policy;
    }

    /**
     * Load all stored policies
     */
    @Override
    public void loadPolicies() {
        LogUtil.debug("ClientPolicyController", "loadPolicy");

        for (Policy policy : policySet.getPolicies().values()) {
            LogUtil.debug("ClientPolicyController", "Load policy " + policy.getPolicyKey());
            Policy.PolicyResult ret = policy.getResult();
            // Only Deleted and NotApplied cause work; Applied, Failed, Pending and every other
            // result are just logged and left as they are.
            switch(ret) {
                case Deleted:
                    deletePolicy(policy);
                    break;

                case NotApplied:
                    applyPolicy(policy);
                    break;

                default:
                    LogUtil.debug("ClientPolicyController", policy.getPolicyKey() + " result: " + ret);
                    break;
            }
        }

        // Called once after the whole loop rather than after each policy.
        policySet.saveChanges();
    }

    /**
     * Apply a policy
     */
    protected abstract boolean applyPolicy(Policy policy);

    /**
     * Delete a policy
     */
    protected abstract boolean deletePolicy(Policy policy);


    /*
     * PolicyController methods
     */
    abstract String getPolicyNamespace();

    @Override
    protected JSONObject buildPayloadResults(NSObject[] policyList) throws JSONException {
        JSONObject payloadResults = new JSONObject();
        // Results are keyed by identifier, and JSONObject.put replaces, so two entries with the
        // same identifier keep only the later result.
        for(NSObject cloudPolicy : policyList) {
            String key = getIdentifier(cloudPolicy);
            // A blank identifier is reported as not valid instead of being processed; otherwise
            // each entry is cast to NSDictionary and must be a dictionary.
            JSONObject payloadResult = StringUtils.isBlank(key) ? resultNotValid() :
                processPolicyGroup(key, (NSDictionary) cloudPolicy);
            summarizeResult(payloadResult);
            payloadResults.put(key, payloadResult);
        }
        return payloadResults;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject policy, String parentRoot) throws JSONException {
        return evaluate(policy, parentRoot);
    }

    public JSONObject processPolicyGroup(String group, NSDictionary payloadDict) throws JSONException {
        // recordResult reads the category objects (NotRecognized, NotValid, Failure, Success,
        // Pending, NotSupported) from this Result object with getJSONObject, which throws
        // JSONException if one is missing.
        JSONObject payloadResult = createResultTemplate(group);
        JSONObject payloadResultResults = payloadResult.getJSONObject("Result");

        // Reserved keys are dropped first so the loop below does not report them as policy keys.
        removeReservedKeys(payloadDict.keySet());
        Map<String, Policy> storedPolicies = policySet.getPolicies();

        for (String key : payloadDict.keySet()) {
            // The Policy is built only to get the uuid for this namespace, group and key; a miss
            // yields null and a NotRecognized entry.
            Policy policy = storedPolicies.get(new Policy(getPolicyNamespace(), group, key).getUuid());
            recordResult(policy, key, payloadResultResults);
        }

        return payloadResult;
    }

    /**
     * Record the key under the result category matching the policy's state
     */
    public void recordResult(Policy policy, String key, JSONObject results) throws JSONException {
        // No stored policy means NotRecognized; a stored policy with a null result means NotValid.
        if (policy == null) {
            LogUtil.debug("ClientPolicyController", " cloud Key " + key + " not recognized");
            results.getJSONObject("NotRecognized").put(key, new JSONObject());
            return;
        }

        Policy.PolicyResult ret = policy.getResult();
        if (ret == null) {
            LogUtil.debug("ClientPolicyController", " cloud Key " + key + " not valid");
            results.getJSONObject("NotValid").put(key, new JSONObject());
            return;
        }

        LogUtil.debug("ClientPolicyController", " cloud Key " + key + " ret: " + ret);

        // Deleted, NotApplied, Failed and PartiallyApplied all land in Failure; for example a
        // stored NotApplied policy is reported under Failure, not Pending. Any result without a
        // case here falls to NotValid.
        switch(ret) {
            case Deleted:
            case NotApplied:
            case Failed:
            case PartiallyApplied:
                results.getJSONObject("Failure").put(key, new JSONObject());
                break;

            case Applied:
                results.getJSONObject("Success").put(key, new JSONObject());
                break;

            case Pending:
                results.getJSONObject("Pending").put(key, new JSONObject());
                break;

            case NotSupport:
                results.getJSONObject("NotSupported").put(key, new JSONObject());
                break;

            default:
                results.getJSONObject("NotValid").put(key, new JSONObject());
                break;

        }
    }

    @Override
    protected boolean checkPrecondition(NSDictionary policy) {
        // No pre-conditions
        return true;
    }

    /**
     * Client controllers always answer false here, and compliance counting is a no-op that reports
     * 0.
     */
    @Override
    public boolean hasPolicies() {
        return false;
    }

    @Override
    public void countCompliant() {
        // Ignore
    }

    @Override
    public int getCompliantCount() {
        // Ignore
        return 0;
    }
}
