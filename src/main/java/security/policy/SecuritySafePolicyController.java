package security.policy;

import app.util.SimplePolicy;

import app.database.DBAdapter;
import app.log.LogUtil;
import policy.CachedPolicyController;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Policy controller for Security Safe policies.
 */
public final class SecuritySafePolicyController extends CachedPolicyController {

    private static final String TAG = "SecuritySafePolicyController";
        
    private static SecuritySafePolicyController instance = null;
    
    private  boolean doesPolicyExist;
    private  int nonCompliantPolicyNumber;
       
    /**
     * Lazily creates the shared instance on the first call; later calls return the same object.
     */
    public static SecuritySafePolicyController getInstance() {
        if(instance == null) {
            instance = new SecuritySafePolicyController();
        }
        
        return instance;
    }
    
    /**
     * Reset the policy value to default.
     *
     * @param policy The policy data.
     */
    private void resetPolicyValue(SimplePolicy policy) {
        LogUtil.debug(TAG, "resetPolicy-begin object: " + policy.policyKey);

        // Keys 107, 108 and 410 are switched off by applying the value "false". Keys 106 and 109
        // are undone through dedicated manager calls instead of a stored value.
        SecurityPolicyManager policyManager = SecurityPolicyManagerFactory.getPolicyManager();
        switch (policy.policyKey)
        {
            case 108:
                policy.policyValue = String.valueOf(false);
                policyManager.applyDebugLogging(policy);
                break;
            case 107:
                policy.policyValue = String.valueOf(false);
                policyManager.enableRebootBanner(policy);
                break;
            case 410:
                policy.policyValue = String.valueOf(false);
                policyManager.markPolicyCompliant(policy);
                break;
            case 106:
                // The setter runs only when encryption is currently required, so a reset never
                // issues a redundant change. Its result is only logged.
                if(policyManager.isRequireExternalStorageCardEncryption()) {
                    LogUtil.debug(TAG, "reset Required external storage: "
                            + policyManager.setRequireExternalStorageCardEncryption(false));
                }
                break;
            case 109:
                policyManager.canEnforceSimLock();
                break;
            default:
                LogUtil.debug(TAG, "reset policy value: " + policy.policyKey + ", value=" + policy.policyValue);
                break;
        }
        
        LogUtil.debug(TAG, "resetPolicy-end");
    }
    
    /**
     * Apply a security safe policy
     *
     * @param policy The policy data.
     */
    private void applyPolicy(SimplePolicy policy) {
        SecurityPolicyManager policyManager = SecurityPolicyManagerFactory.getPolicyManager();
        // Key 108 applies the stored debug-logging value when loaded.
        switch (policy.policyKey)
        {
            case 108:
                policyManager.applyDebugLogging(policy);
                break;
            case 107:
                policyManager.enableRebootBanner(policy);
                break;
            case 410:
                policyManager.markPolicyCompliant(policy);
                break;
            case 106:
                policyManager.checkInternalStorageEncryptionStatus(policy);
                break;
            case 109:
                policyManager.applySimLock(policy);
                break;
            default:
                LogUtil.debug(TAG, "policy not found, policy=" + policy.policyKey + ", value=" + policy.policyValue);
                break;
        }
    }
    
    /**
     * Looks for the incoming policy with the same key as the installed policy,
     * takes over its value when it changed and removes it from the incoming list.
     * 
     * @param policy installed policy
     * @param installedPolicy incoming policies
     * @return true if installed matched with incoming policy, else return false.
     */    
    private boolean consumeMatchingPolicy(SimplePolicy policy, List<SimplePolicy> installedPolicy) {
        // Only the first entry with the same key is consumed; later duplicates of that key stay in
        // the list and are added as new policies.
        for(SimplePolicy installed: installedPolicy) {
            if(installed.policyKey == policy.policyKey)      {
                // Values are compared ignoring case, so "TRUE" against "true" is not a change. A
                // changed value clears policyResult, so countCompliant counts the policy as
                // non-compliant while it is supported.
                if(!installed.policyValue.equalsIgnoreCase(policy.policyValue)) {
                    policy.policyValue = installed.policyValue;
                    policy.policyResult = false;
                }
                // Removing inside the for-each works only because the method returns right after.
                // Continuing the loop would throw ConcurrentModificationException.
                installedPolicy.remove(installed);
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all previously installed profiles for Security Safe payload.
     *
     */    
    @Override
    public void reset() {
        // applyRemovals does not use the payload id and always clears table 10.
        applyRemovals("com.telravio.mobile.security.safe");
    }
    
    /**
     * Removes policies.
     * 
     * @param payload The Payload ID for which removal operation is to be performed.
     */    
    @Override
    public void applyRemovals(String payload) {
        LogUtil.debug(TAG, "resetPolicy-begin");
        DBAdapter adapter = DBAdapter.getInstance();
        List<SimplePolicy> policyList = adapter.getPolicyList(10);

        // Each stored policy is reset before its rows are deleted, so the device settings are
        // turned off while their values are still known.
        for (SimplePolicy policy : policyList) {
            // remove safe policies
            resetPolicyValue(policy);
        }
        adapter.deleteProfiles(10);
        LogUtil.debug(TAG, "resetPolicy-end");    
    }
    
    /**
     * Save the new Security Safe Policies into database table.
     * 
     * @param policies The incoming poicy data.
     * @return false if the safe entitlement is missing, else true.
     */
    @SuppressWarnings("CastToConcreteClass")
    @Override
    public boolean apply(NSDictionary policies) { 
        LogUtil.debug(TAG, "saveSecurityPolicies-begin");
        
        // Without the entitlement nothing is read or written, and the caller gets false.
        if(!isSupported()) {
            LogUtil.info(TAG, "the safe entitlment is false");
            return false;
        }
        
        NSArray array = (NSArray)policies.objectForKey("content");
        NSObject[] obj = array.getArray();
       
        int effectKey = 10;
        DBAdapter adapter = DBAdapter.getInstance();
        // Only the first profile in content is used. An empty array leaves the stored policies
        // untouched and still returns true.
        if (obj.length > 0) {
            NSDictionary profile = (NSDictionary) obj[0];
            
            // get incoming and installed policies
            List<SimplePolicy> currentPolicies  = getSecurityPolicies(profile, effectKey);
            List<SimplePolicy> installedPolicies = adapter.getPolicyList(effectKey);
            
            // Iterator.remove is needed because entries are dropped while walking the list.
            // Afterwards installedPolicies holds only kept keys, and currentPolicies only keys
            // that are new.
            Iterator<SimplePolicy> iterator = installedPolicies.iterator();
            while (iterator.hasNext()) {
                SimplePolicy policy = iterator.next();
                // Get consume policy if it installed already
                if (!consumeMatchingPolicy(policy, currentPolicies)) {
                    // Reset policy value to default
                    iterator.remove();
                    resetPolicyValue(policy);
                }
            }

            // The table is rewritten from the merged list. Example: installed {107, 410} and
            // incoming {107, 109} reset and drop 410, keep 107 with the incoming value, add 109,
            // and store {107, 109}.
            installedPolicies.addAll(currentPolicies);
            adapter.deleteProfiles(effectKey);
            adapter.insertPolicies("profile", installedPolicies);
        }
        LogUtil.debug(TAG, "saveSecurityPolicies-end");
        return true;
    }

    /**
     * Return the value of the policy table id database.
     * 
     * @return Security policy id.
     */
    @Override
    protected int getTableId() {
        return 10;
    }
    
    /**
     * Return the value of the policy index value policy maps.
     * 
     * @return policy index
     */
    @Override
    protected Map<String,Integer> getPolicyIndex(String payloadName) {
        return PolicyMaps.safePayloadPolicies.get(payloadName);
    }

    /**
     * Return true if the policy (or sub policy) iterator expansion is required.
     * 
     * @param plistKey The cloud plistkey name corrsponding to the policy.
     * @param key The policy key.
     * 
     * @return Return true when it requires
     */
    @Override
    protected boolean shouldExpandKey(String plistKey, Integer key) { 
        
        // A plist key with no client key is logged and never expanded. Only the SIM lock key 109
        // is expanded.
        if (key == null) {
            LogUtil.warn(TAG, "client key is null for the cloud key: " + plistKey);
            return false;
        }        
        
        switch ( key) {
            case 109:  return true; 
            default: return false;                
        }
    }
    
    /**
     * Builds the policy objects from the plist of the security policy data.
     *
     * @param securityPolicies The hashmap contains a plist of the security 
     * policy data.
     * @param effectKey The storage key used in the db soup object.
     * 
     * @return A list of policy objects.
     */
    public List<SimplePolicy> getSecurityPolicies(NSDictionary securityPolicies,int effectKey) {
        LogUtil.debug(TAG, "getSecurityPolicies-begin");
        
        List<SimplePolicy>policyList = new ArrayList<SimplePolicy>();
     
        SimplePolicy sp = null;
        Integer policyKey;
        StringBuilder value = new StringBuilder();
        
        Map<Integer, String> policyIndex = PolicyMaps.getPolicyNamesById();
        Set<Map.Entry<Integer, String>> set = policyIndex.entrySet();
        for (Iterator<Map.Entry<Integer,String>> i = set.iterator(); i.hasNext(); ) {
           Map.Entry<Integer, String> entry = i.next();
           if(securityPolicies.objectForKey(entry.getValue()) != null)
            {
              NSObject po = securityPolicies.objectForKey(entry.getValue());
              // The builder is shared across entries, so it must be cleared here or the values of
              // earlier keys would be prepended.
              value.setLength(0);
              
              policyKey = entry.getKey();
              switch(policyKey) {
                    case 106:
                    case 107:
                    case 108:
                        // add the plain value
                        if(po != null) {
                            value.append(po.toString());
                        }
                        sp = new SimplePolicy(entry.getKey(), effectKey, value.toString(), false, true);
                        break;
                    case 109:
                        if(po != null) {
                            // The SIM lock value is stored as a JSON string, which
                            // SimLockManager.setSimLock parses back with JSONObject.
                            value.append(PListUtils.toJSONPropertyList(po));
                            sp = new SimplePolicy(entry.getKey(), effectKey, value.toString(), false, true);
                        } else {
                            LogUtil.error(TAG, "object can't be null");
                        }
                        break;
                    case 410 :
                        if(po != null) {
                            value.append(po.toString());
                        }
                        sp = new SimplePolicy(entry.getKey(), effectKey, value.toString(), false, true);
                       break;
                } 
                if(sp != null ) {
                    policyList.add(sp);           
                }
            }
        }
      
        LogUtil.debug(TAG, "getSecurityPolicies-end");
        return policyList;
    }
    
    /**
     * Gets Sim removal status from the policy table.
     *
     * @return True if SIM removal Audit is enabled.
     */
    public boolean isSimRemovalAuditEnabled() {
        List<SimplePolicy> values = DBAdapter.getInstance().getPoliciesByTypeAndKey(
                10,
                410);
        
        boolean ret = false;
        // No stored row means false. Boolean.valueOf yields true only for "true" in any case, so
        // every other value is false too.
        if(values != null && values.size() > 0) {
            ret = Boolean.valueOf(values.get(0).policyValue);
        }
        
        LogUtil.info(TAG, "isSimRemovalAuditEnabled: " + ret);
        return ret;
    }
    
    /**
     * Resets the Sim Profile when no SIM PIN policy is stored.
     *
     */
    public void resetSimProfileIfUnset() {

        boolean ret = DBAdapter.getInstance().hasProfile(
                10,
                109);
        
        LogUtil.debug(TAG, "hasSimPinPolicy " + ret);
        // The SIM manager is touched only when no key 109 row is stored in table 10.
        if(!ret) {
            LogUtil.debug(TAG, "reset Sim profile");
            SecurityPolicyManagerFactory.getPolicyManager().canEnforceSimLock();
        }
    }
    
    /**
     * Check whether there are the non compliant Security policies. 
     */
    @Override
    public void countCompliant() {
       LogUtil.info(TAG, "checkSecurityNonCompilance-begin");
       //reset the value
       this.doesPolicyExist = false;
       this.nonCompliantPolicyNumber = 0;
       List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(10);
       if (policies.size() > 0) {
           this.doesPolicyExist = true;
           for (SimplePolicy policy : policies) {
               // Unsupported policies are never counted, whatever their result.
               if (!policy.policyResult && policy.policySupported) {
                   this.nonCompliantPolicyNumber++;                
               }
           }
       }
       
       LogUtil.info(TAG, "mDoesPolicyExist: "
               + this.doesPolicyExist + " mNonCompliantPolicyNumber: "
               + this.nonCompliantPolicyNumber);
    }

    /**
     * Check if there are any Security policies.
     * 
     * @return Return true if there are security policies.
     */
    @Override
    public boolean hasPolicies() {
        return this.doesPolicyExist;
    }
    
    /**
     * 
     * @return Return the number of the non compliant policies.
     */
    @Override
    public int getCompliantCount() {
        // Returns the non-compliant count, despite the method name.
        return this.nonCompliantPolicyNumber;
    }

    /**
     * Overriding base class function for evaluating policy and returning JSONObject. 
     * 
     * @param plistObject the policy item from the policy payload
     * @param timestamp the profile timestamp written into the result
     * @return the evaluated JSONObject of the policy
     * @throws JSONException
     */    
    @Override
    public JSONObject evaluatePolicy(NSObject plistObject, String timestamp) throws JSONException{
        return evaluate(plistObject, timestamp);
    }

    /**
     * Load the security safe policy from database table, and apply them.
     */ 
    @Override 
    public void loadPolicies() {
        LogUtil.debug(TAG, "loadSecurityPolicies-begin");
        
       DBAdapter adapter = DBAdapter.getInstance();
       List<SimplePolicy> policies = adapter.getPolicyList(10);
       for (SimplePolicy securityPolicy : policies) {
           LogUtil.debug(TAG, "policies: "+securityPolicy.policyKey);
           this.applyPolicy(securityPolicy);
       }
       // The same list is written back after every policy has been applied.
       adapter.insertPolicies("profile", policies);
       LogUtil.debug(TAG, "loadSecurityPolicies-begin");
    }

}
