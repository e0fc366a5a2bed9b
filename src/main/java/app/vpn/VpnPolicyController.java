/*
 * Handles the VPN profile policy "AllowOnlySecureConnections" (code 1100), stored in the "profile"
 * table under category 16. apply first calls reset, which undoes each stored supported policy on
 * the device through VpnProfileManager and deletes the category 16 rows. It then saves the value
 * found in the first element of the payload's "content" array. loadPolicies later pushes the
 * stored values to the device, sets each policy's supported and result flags, and writes them
 * back. countCompliant reads those flags for hasPolicies and getCompliantCount. Device work runs
 * only when SamsungAgentManager reports a safe device.
 */
package app.vpn;

import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.util.SimplePolicy;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import policy.CachedPolicyController;

/**
 * This class takes care of knox vpn policy.
 */
public final class VpnPolicyController extends CachedPolicyController {

    /**
     * Maps payload key to policy code. getPolicyIndex reaches it through profilePolicyMap, keyed
     * by payload type.
     */
    private static Map<String, Integer> secureConnectionPolicyIds = new HashMap<>();
    private static Map<String, Map<String, Integer>> profilePolicyMap = new HashMap<>();

    static {
        // build VPN code/name/handler map
        secureConnectionPolicyIds.put("AllowOnlySecureConnections", 1100);
        profilePolicyMap.put("com.telravio.profile.vpn.payload",secureConnectionPolicyIds);
    }
    /**
     * Both values are recomputed from scratch on every countCompliant call and are only read
     * afterwards.
     */
    private boolean policyExists;
    // Counter for non-compliant policies.
    private int nonCompliantPolicyNumber;

	@Override
	public void reset(){
		applyRemovals("com.telravio.profile.vpn");
	}

	@Override
	public void applyRemovals(String payloadtype){
		final String LOGTAG = "VPNPolicyController";
        LogUtil.debug(LOGTAG, "resetVPNPolicy-->Begin");
		if(SamsungAgentManager.getInstance().isSafeDevice()) {

	        DBAdapter dbAdapter = DBAdapter.getInstance();
			List<SimplePolicy> vpnPolicies = dbAdapter.getPolicyList(16);

	        VpnProfileManager manager = new VpnProfileManager();
	        for (SimplePolicy policy : vpnPolicies) {
				// Policies marked unsupported were never applied by loadPolicies, so they have
				// nothing to undo.
				if (!policy.policySupported) {
					continue;
				}
	        	if( policy.policyKey == 1100){
	        		manager.allowOnlySecureConnections(false);
		        }else{
			        LogUtil.debug(LOGTAG, "unknown policy name: " + policy.policyKey);
		        }
	        }

	        // The rows are deleted only after the device setting has been reverted, so the stored
	        // values are still available to the loop above.
	        dbAdapter.deleteRows("profile",
	                "profiletype=?",
	                new String[]{String.valueOf(16)});
		}
		
		LogUtil.debug(LOGTAG, "resetVPNPolicy-->end");
	}
	
	@Override
    public boolean apply(NSDictionary hashmapObj) {
		if( !isSupported()){
			LogUtil.info("VPNPolicyController", "the safe entitlment is false");
			return false;
		}
    	// Clears the old rows and the device setting first, so each apply replaces earlier data
    	// instead of adding to it.
    	reset();
        boolean isSafeDevice = SamsungAgentManager.getInstance().isSafeDevice();

        NSObject[] objArray = ((NSArray) hashmapObj.objectForKey("content")).getArray();
        LogUtil.debug("VPNPolicyController", "saveVPNPolicy-begin"
                + " isSAFEDevice: " + isSafeDevice
                + " number of contents in the payload: "+ objArray.length);
        // Only the first content element is read. If it has no AllowOnlySecureConnections key, an
        // empty list is inserted and nothing is stored.
        if (objArray.length>0 && isSafeDevice) {
            NSDictionary obj = (NSDictionary) objArray[0];
            List<SimplePolicy> policyList = new ArrayList<SimplePolicy>();
                if (obj.objectForKey("AllowOnlySecureConnections") != null){
                    SimplePolicy sp = new SimplePolicy();
                    sp.policyKey = 1100;
                    sp.policyCategory = 16;
                    sp.policySupported = true;
                    sp.policyResult = false;
                    sp.policyValue = obj.objectForKey("AllowOnlySecureConnections").toString();
                    policyList.add(sp);
                }
            DBAdapter dbAdapter = DBAdapter.getInstance();
            dbAdapter.insertPolicies("profile", policyList);
        }
        LogUtil.debug("VPNPolicyController", "saveVPNPolicy--->end");
        
        // Returns true even on a device that is not safe and stores nothing then. Only an
        // isSupported failure gives false.
        return true;
    }

    @Override
    protected int getTableId() {
        return 16;
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String payloadType) {
        // Unknown payload types give null.
        return profilePolicyMap.get(payloadType);
    }

    @Override
	public void countCompliant() {
        LogUtil.info("VPNPolicyController", "checkPolicyCompliance-begin");
        policyExists = false;
        nonCompliantPolicyNumber = 0;

		if(SamsungAgentManager.getInstance().isSafeDevice()) {
            DBAdapter dbAdapter = DBAdapter.getInstance();
            List<SimplePolicy> policyList = dbAdapter.getPolicyList(16);
            if (policyList.size() > 0) {
                policyExists = true;
                for (SimplePolicy policy : policyList) {
                    // Counts policies that are supported but whose last application failed. A
                    // policy saved by apply counts until loadPolicies succeeds.
                    if (!policy.policyResult && policy.policySupported) {
                        nonCompliantPolicyNumber++;
                    }
                }
            }
        }
        LogUtil.info("VPNPolicyController", "mDoesPolicyExist: " + policyExists
                + " mNonCompliantPolicyNumber: " + nonCompliantPolicyNumber);
    }

    @Override
    public boolean hasPolicies() {
        return policyExists;
    }

    @Override
    public int getCompliantCount() {
        // Despite the method name, this returns the number of failing supported policies computed
        // by countCompliant, or 0 before the first call.
        return nonCompliantPolicyNumber;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject payloadItem, String policyKey) throws JSONException {
        return evaluate(payloadItem, policyKey);
    }

    @Override
    public void loadPolicies() {
        final String LOGTAG = "VPNPolicyController";
        LogUtil.debug(LOGTAG,"loadVPNPolicy--->Begin");
        DBAdapter dbAdapter = DBAdapter.getInstance();
        List<SimplePolicy> vpnPolicies = dbAdapter.getPolicyList(16);

        VpnProfileManager manager = new VpnProfileManager();
        for (SimplePolicy policy : vpnPolicies) {
        	if( policy.policyKey == 1100){
        		// The policy is applied only on Knox API level 6 or higher. Otherwise it stays
        		// unsupported with result false, and countCompliant and applyRemovals skip it.
        		policy.policySupported =	KnoxApiLevel.isApiLevelAtLeast6();
        		policy.policyResult = false;
        		if(policy.policySupported){
        			// Boolean.valueOf is true only for "true" in any letter case, so any other
        			// stored text turns secure-only connections off.
        			policy.policyResult = manager.allowOnlySecureConnections(Boolean.valueOf(policy.policyValue));
        		}
	        }else{
		        LogUtil.debug(LOGTAG, "unknown policy name: " + policy.policyKey);
	        }
        }

        // The same list is written back so that the updated supported and result flags are saved
        // for countCompliant.
        dbAdapter.insertPolicies("profile", vpnPolicies);
        LogUtil.debug(LOGTAG,"loadVPNPolicy--->end");
    }

}
