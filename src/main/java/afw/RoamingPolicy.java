package afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

import app.security.AfwUtils;
import app.log.LogUtil;
import app.database.DBAdapter;
import app.util.SimplePolicy;
import policy.CachedPolicyController;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controls the single data-roaming policy (key 2107) for work mode. Policies are stored in profile
 * table 92 and applied later through loadPolicies.
 */
public class RoamingPolicy extends CachedPolicyController {
    private static final String TAG = "f";

    static HashMap<String, Integer> policyKeys = new HashMap<String, Integer>();
    static HashMap<Integer, Integer> resourceIds = new HashMap<Integer, Integer>();

    //payload index: payload id, and the policies’ index.
    static Map<String, Map<String, Integer>> payloadPolicies = new HashMap<String,Map<String,Integer>>();

       // All supported Managed System policies keys goes here.
    static{
            Integer key= 2107;
            //Please add policy key name  here .
            policyKeys.put("RoamingDataEnabled",key);
            resourceIds.put(key, R.string.policy_enable_disable_roaming_data);
            // The payload entry holds the same policyKeys map object, so a key added to policyKeys
            // is also listed under this payload.
            payloadPolicies.put("com.telravio.mobile.roaming.androidforwork.payload", policyKeys);
    }
    public static HashMap<Integer, Integer> getResourceIds() {
        return resourceIds;
    }

    public static HashMap<String, Integer> getPolicyKeys() {
        return policyKeys;
    }
    private DevicePolicyManager devicePolicyManager = (DevicePolicyManager) IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
    private ComponentName adminComponent = DAReceiver.getComponentName(context);
    private HashMap<Integer, String> restrictionKeys;
    private int pendingCount;
    private boolean hasPolicies;
    public RoamingPolicy() {
        initRestrictionKeys();
    }


    /**
     * The result is the restriction state read back after the call. It is true when the
     * restriction was already present, and false only if it is still missing or a
     * SecurityException was thrown.
     */
    private boolean addRestriction(String restricion) {
        boolean result = false;
        try {
           UserManager userManager = (UserManager) IdentityApplication.getInstance().getSystemService(Context.USER_SERVICE);


            if(!userManager.hasUserRestriction(restricion))
            {
                 devicePolicyManager.addUserRestriction(adminComponent, restricion);

            }


            result=userManager.hasUserRestriction(restricion);
            LogUtil.debug(TAG, "addUserRestriction key: " + restricion + " success: " + result);
        } catch (SecurityException se) {
            LogUtil.errorWithCause(TAG, "addUserRestriction: " + restricion + " Failed: ", se);
        }
        return result;
    }

    /*Apply the declared policies*/
    private void applyPolicy(SimplePolicy pol)
    {
        // A failed attempt is still stored, with applied set to false, so updateStatus counts it
        // as pending and a later loadPolicies retries it.
        if (!pol.policyResult && pol.policySupported)                                  // policy is supported and not already applied
        {
            // Boolean.valueOf gives false for anything but "true" (any case), including null, and
            // false adds the restriction.
            pol.policyResult = applyPolicyKey(pol.policyKey, Boolean.valueOf(pol.policyValue));
            LogUtil.debug(TAG, "policy applied: " + pol.policyResult);
            DBAdapter.getInstance().insertPolicy("profile", pol);
        }

    }

    /**
     * This mirrors addRestriction: true means the restriction is absent afterwards, including when
     * it was never set.
     */
    private boolean clearRestriction(String restricion) {
        boolean result = false;
        try {
            UserManager userManager = (UserManager) IdentityApplication.getInstance().getSystemService(Context.USER_SERVICE);


            if (userManager.hasUserRestriction(restricion)) {
                devicePolicyManager.clearUserRestriction(adminComponent, restricion);
            }

            result = !userManager.hasUserRestriction(restricion);
            LogUtil.debug(TAG, "clearUserRestriction key: " + restricion + " success: " + result);
        } catch (SecurityException se) {
            LogUtil.warn(TAG, "Shouldn't be here, Not supported API clearUserRestriction ");
        }
                return result;

    }

    /**
     * Only key 2107 gets a value, taken from the plist element's text. Any other key yields a
     * policy with a null value.
     */
    private SimplePolicy createPolicy2(int key, NSObject ele) {
            String value = null;
            boolean isSupported = false;
            switch (key) {
                case 2107:
                    value = ele.toString();
                    break;

                // Insert relevant code for any new policies added

                default:
                    LogUtil.warn(TAG, "unsupported Key: " + key);
                    break;
            }

             isSupported = isSupported(key);
            LogUtil.debug(TAG, "policyKey: " + key + " support: " + isSupported);

            // 92 matches getTableId, so the policy belongs to this controller's table. It always
            // starts unapplied.
            SimplePolicy sp = new SimplePolicy(key, 92, value, false, isSupported);
            return sp;
        }



    private void initRestrictionKeys()
    {
        // This builds the key map only once per instance.
        if (restrictionKeys == null) {
            restrictionKeys = new HashMap<Integer, String>();
            //Please insert key provided by Android here.
            restrictionKeys.put(2107, UserManager.DISALLOW_DATA_ROAMING);

            // Insert relevant code for any new policies added

        }
    }

    private boolean isSupported(int key) {
        boolean result = false;
        switch (key) {
            case 2107:
                // The policy is supported only for a device owner. Under a profile owner it is
                // stored but never applied or reverted.
                result = AfwUtils.isDeviceOwner(IdentityApplication.getInstance());

                break;

            // Insert relevant code for any new policies added

            default:
                LogUtil.warn(TAG, "unsupported Key: " + key);
                break;
        }
        return result;
    }

    // reverts every policy in the given map
    private void revertAll(HashMap<Integer, SimplePolicy> policies) {
        for (SimplePolicy sp : policies.values()) {
            prepareRemoval(sp);
        }
    }

    //Merge policy basically compare between existing policy/policy applied with new incoming policy
    private boolean mergePolicy(SimplePolicy incoming, SimplePolicy existing) {
        boolean merged = false;
        // Matching keys count as merged even when the values differ. The applied flag carries over
        // only for equal values (ignoring case), so a changed value is applied again on the next
        // load.
        if(incoming!=null && existing!=null && incoming.policyKey==existing.policyKey){
            if(incoming.policyValue.equalsIgnoreCase(existing.policyValue)){
                incoming.policyResult=existing.policyResult;
            }
            merged = true;
        }
        return merged;
    }

    @Override

    public void reset()
     {

         applyRemovals("com.telravio.mobile.roaming.androidforwork");


     }
    @Override
    public void applyRemovals(String eventId) {

        // Outside work mode nothing is reverted and the stored rows are kept.
        if(!AfwUtils.isAfwMode(this.context)){
            LogUtil.debug(TAG, "removePolicies: AfwRoaming Policies Not a in afw device mode");
            return;
        }

        DBAdapter dbAdapter = DBAdapter.getInstance();
        HashMap<Integer, SimplePolicy> policies = dbAdapter.getProfilePolicies(92);
        // The revert runs before the delete because it needs the stored rows to know which
        // restrictions to clear.
        revertAll(policies);
        dbAdapter.deleteProfiles(92);
    }

    //create/update policy.
     @Override
     public boolean
      apply(NSDictionary plist_dict) {

            // When inactive, the payload is dropped and the stored policies stay unchanged.
            if (!store.isEntitled()) {
                LogUtil.info(TAG, "the payload is not saved as the afw profile is not created or entitlement is false");
                return false;
            }

            // "content" must be an array. Only its first element is read.
            NSObject[] plistObjectArray = ((NSArray) plist_dict.objectForKey("content")).getArray();

            LogUtil.info(TAG, "the afw roaming settings payload has number of content: " + plistObjectArray.length);
            // An empty content array returns true without reverting or replacing any stored
            // policy.
            if(plistObjectArray.length >0)
            {
                //The configuration profile is expected to send all the policies in one content, as they come from the same console ui.
                NSDictionary policyContents = (NSDictionary) plistObjectArray[0];
                List<SimplePolicy> newPolicies = new ArrayList<>();

                DBAdapter dbAdapter = DBAdapter.getInstance();
                // we need to Revert all policies that are no longer present there.
                HashMap<Integer, SimplePolicy> activePolicies = dbAdapter.getProfilePolicies(92);
                // Only known keys are read. A known key missing from the payload is left in
                // activePolicies and gets reverted below.
                Iterator<Map.Entry<String, Integer>> it = getPolicyKeys().entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<String, Integer> entry = it.next();
                    //Get the policyValue for the payloadKey.
                    NSObject policyValue = policyContents.objectForKey(entry.getKey());

                   LogUtil.debug(TAG, "Cloud key: " + entry.getKey() + " value: " + policyValue);

                    if(policyValue!=null)
                    {
                        //For the payload key, get its Integer policy key
                        Integer policyKey = entry.getValue();
                        //create Policy that needs to be applied.
                        //This policy isnt persisted yet.
                        SimplePolicy sp = createPolicy2(policyKey, policyValue);
                        //just merge policy ,no real application yet
                        // sp.policyResult is false
                        if (mergePolicy(sp, activePolicies.get(policyKey))) {
                            //MergePolicy worked then remove it from the list.
                            activePolicies.remove(policyKey);
                        }
                        newPolicies.add(sp);

                    }


                }
                // revert the stored policies that were not merged.
                revertAll(activePolicies);

                // The table is replaced wholesale. Nothing is applied here; the new rows wait for
                // loadPolicies.
                dbAdapter.deleteProfiles(92);
                // store the new policies
                dbAdapter.insertPolicies("profile", newPolicies);


            }

            return true;
        }






    @Override
    protected int getTableId() {
        return 92;
    }

//Check with the incoming ID & return the policies,its only applied to
    @Override
    protected Map<String, Integer> getPolicyIndex(String componentId){return payloadPolicies.get(componentId);}


    // reverts a single policy by clearing its restriction
    @Override
    protected boolean prepareRemoval(SimplePolicy sp) {
        // Unsupported policies are skipped. The result is true whether or not the clear succeeded.
        if (sp.policySupported) {
            int key = sp.policyKey;
            switch (key) {
                case 2107:
                    clearRestriction(restrictionKeys.get(key));
                    break;

            }
        }

        return true;
    }



    /* Applies a single policy. */

    public boolean applyPolicyKey(int key, boolean payloadValue) {
        // payloadValue true means roaming is allowed, so the restriction is cleared. False adds
        // it. Support is checked again at apply time, so losing device owner status returns false.
        boolean success = false;

        //Check the restriction is supported or not.
        if (isSupported(key)) {

            switch (key) {
                case 2107:
                    //add restriction only when the value of payload key =false
                    //Clear restriction only when the value of payloadkey=true;

                    success =payloadValue?clearRestriction(restrictionKeys.get(key)):
                            addRestriction(restrictionKeys.get(key));
                  break;


// Insert relevant code for any new policies added
            }
        }

        return success;

    }

    @Override
    protected boolean checkPrecondition(NSDictionary plist) {
        return AfwUtils.isDeviceOwner(context);
    }

    @Override
    public void countCompliant()
    {
        // The counters reset on every call, so outside work mode both report zero or false.
        pendingCount = 0;
        hasPolicies = false;
        if (AfwUtils.isAfwMode(IdentityApplication.getInstance())) {

            List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(92);
            if (policies.size()>0) {
                hasPolicies = true;
                for (SimplePolicy sp : policies) {
                    // Pending means supported but not yet applied.
                    if (sp.policySupported && !sp.policyResult)
                        pendingCount++;
                }
            }
        }

    }
    @Override
    public boolean hasPolicies()
    {
        return hasPolicies;
    }
    @Override
    public int getCompliantCount()
    {
        return pendingCount;
    }


    @Override
    public JSONObject evaluatePolicy(NSObject plist, String eventName) throws JSONException {
        return evaluate(plist,eventName);
    }

  @Override
  public void loadPolicies()
    {
        LogUtil.debug(TAG, "loadRoamingPolicies-begin");

        // Nothing is applied until the work profile state is active.
        if(!store.isEntitled()){
            LogUtil.debug(TAG, "applyPolicies: Afw Roaming Policies Not supported");
            return;
        }
        // get policies from DB
        DBAdapter dbAdapter = DBAdapter.getInstance();
        HashMap<Integer, SimplePolicy> policies = dbAdapter.getProfilePolicies(92);

      LogUtil.debug(TAG, "policies number: " + policies.size());
      // let's apply them.
      for (SimplePolicy pol : policies.values()) {
          applyPolicy(pol);
      }
        LogUtil.debug(TAG, "loadRoamingPolicies-end");

    }


}
