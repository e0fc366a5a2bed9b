/*
 * Stores and applies the Knox advanced restriction profile, kept in DBAdapter as policy rows of
 * category 27. saveProfile turns a plist dictionary into up to two rows: key 5901 for trusted boot
 * verification and key 5902 for a JSON text of the CC mode settings. The CC mode readers parse row
 * 5902 back, with fallbacks. syncGarlaRo asks the Knox agent service to apply content type 121 and
 * then sends a local broadcast; clearProfile runs it after deleting, while saveProfile only
 * writes.
 */
package garlaro;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.policy6.SamsungAgentManager;

import app.knox.aidl.KnoxAgentService;

import app.policy7.PolicyMapping;
import app.policy7.KeyedPolicyHandler;

import app.database.DBAdapter;

import app.log.LogUtil;

/**
 * Propagates policy values to device
 *
 */
public final class AdvancedRestrictionController extends KeyedPolicyHandler<SimplePolicy> {

    private static final String TAG = "AdvancedRestrictionController";
    private static AdvancedRestrictionController instance = null;

    private AdvancedRestrictionController() {
    }

    public static AdvancedRestrictionController getInstance() {
        if (instance == null) {
            instance = new AdvancedRestrictionController();
        }
        return instance;
    }

    @Override
    protected Map<String, PolicyMapping> getPolicyMappings() {
        return GarlaRoConfig.getGarlaRoPolicies();
    }

    @Override
    protected Map<Integer, SimplePolicy> getPolicyValues(String payloadId) {
        // Ignores payloadId: every payload reads the whole category 27 profile.
        return DBAdapter.getInstance().getProfilePolicies(27);
    }

    @Override
    protected boolean shouldCheckSavedOwnership() {
        return false;
    }

    /**
     * Reads the knox_garlaro status map, whose cc mode key name comes from GarlaRoConfig; with no
     * entry it returns 3, which the CC mode dialog treats like any status other than 1.
     */
    public int getCcModeStatus() {
        HashMap<String, Integer> status = DBAdapter.getInstance().getKnoxStatusMap("knox_garlaro");
        if (status.containsKey("knox_garlaro_cc_mode")) {
            return status.get("knox_garlaro_cc_mode");
        } else {
            return 3;
        }
    }

    public int getCcModeMaxAttemptsBeforeWipe() {
        // Stays 10 when there is no key 5902 row, when the JSON lacks the key or when it does not
        // parse. Example: a stored value {"CCModeEnable":true,"CCModeMaximumAttemptsBeforeWipe":5}
        // yields 5; only the first matching row is read.
        int maxFailedPassCode = 10;
        List<SimplePolicy> ccModePolicy = DBAdapter.getInstance().getPoliciesByTypeAndKey(27, 5902);
        if (ccModePolicy.size() > 0) {
            SimplePolicy ccModeSimplePolicy = ccModePolicy.get(0);
            JSONObject ccModeObject;
            try {
                ccModeObject = new JSONObject(ccModeSimplePolicy.policyValue);
                if (ccModeObject.has("CCModeMaximumAttemptsBeforeWipe")) {
                    maxFailedPassCode = ccModeObject.getInt("CCModeMaximumAttemptsBeforeWipe");
                }
            } catch (JSONException e) {
                LogUtil.debugException(TAG, e);
            }
        }
        return maxFailedPassCode;
    }

    public boolean isCcModeEnabled() {
        LogUtil.debug(TAG, "isCCModeEnabledGPValue-->begin");
        boolean result = false;
        // Reads the same row as the wipe limit; the result stays false when the row, the key or
        // valid JSON is missing, and a non-boolean value also lands in the catch and leaves false.
        List<SimplePolicy> ccModePolicy = DBAdapter.getInstance().getPoliciesByTypeAndKey(27, 5902);
        if (ccModePolicy.size() > 0) {
            SimplePolicy ccModeSimplePolicy = ccModePolicy.get(0);
            JSONObject ccModeObject;
            try {
                ccModeObject = new JSONObject(ccModeSimplePolicy.policyValue);
                if (ccModeObject.has("CCModeEnable")) {
                    result = ccModeObject.getBoolean("CCModeEnable");
                }
            } catch (JSONException e) {
                LogUtil.warnException(TAG, e);
            }
        }
        LogUtil.debug(TAG, "isCCModeEnabledGPValue-->end, result=" + result);
        return result;
    }


    public void clearProfile() {
        // Deletes before syncing so the agent applies the now empty profile.
        DBAdapter.getInstance().deleteProfiles(27);
        syncGarlaRo();
    }

    public void saveProfile(NSDictionary garlaRoDict) {
        LogUtil.debug(TAG, "saveProfile--->beign");
        List<SimplePolicy> list = new ArrayList<>();
        NSObject odeTrustBootObject = garlaRoDict.objectForKey("ODETrustedBootVerification");
        if (odeTrustBootObject != null) {
            SimplePolicy simplePolicy = new SimplePolicy();
            simplePolicy.policyKey = 5901;
            simplePolicy.policyCategory = 27;
            simplePolicy.policyValue = odeTrustBootObject.toString();
            simplePolicy.policySupported = true;

            list.add(simplePolicy);
        }
        // The CCMode entry must be a dictionary; any other plist type makes this cast throw.
        NSDictionary totalCcModeObject = (NSDictionary) garlaRoDict.objectForKey("CCMode");
        if (totalCcModeObject != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                // A sub-entry absent from the plist gives null, and put with null drops the key,
                // so the readers then fall back to false and 10.
                jsonObject.put("CCModeEnable", totalCcModeObject.objectForKey("CCModeEnable"));
                jsonObject.put("CCModeMaximumAttemptsBeforeWipe",
                        totalCcModeObject.objectForKey("CCModeMaximumAttemptsBeforeWipe"));
            } catch (JSONException e) {
                LogUtil.debugException(TAG, e);
            }

            SimplePolicy simplePolicy = new SimplePolicy();
            simplePolicy.policyKey = 5902;
            simplePolicy.policyCategory = 27;
            simplePolicy.policyValue = jsonObject.toString();
            simplePolicy.policySupported = false;

            list.add(simplePolicy);
        }
        DBAdapter adapter = DBAdapter.getInstance();
        // Replaces the whole category: old rows go first, so an input with neither entry leaves
        // the profile empty. No sync follows here.
        adapter.deleteProfiles(27);
        adapter.insertPolicies("profile", list);
        LogUtil.debug(TAG, "saveProfile--->end");
    }


    private void sendPolicyUpdateBroadcast() {
        Intent policyUpdateBroadcastIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        // Carries the same content type 121 that syncGarlaRo passes to the agent.
        policyUpdateBroadcastIntent.putExtra("content type", 121);
        Context appContext = IdentityApplication.getInstance().getApplicationContext();
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(policyUpdateBroadcastIntent);
    }

    /**
     * To sync Advanced Restrictions policy.
     */
    public void syncGarlaRo() {
        try {
            // With no agent service nothing is synced or broadcast; the broadcast follows the call
            // whatever its result, but not after a RemoteException.
            KnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (service != null) {
                boolean result = service.syncKnoxPolicy(121);
                LogUtil.debug(TAG, "sync adavanced restrictions, result : " + result);
                sendPolicyUpdateBroadcast();
            }
        } catch (RemoteException e) {
            LogUtil.debugException(TAG, e);
        }
    }

}
