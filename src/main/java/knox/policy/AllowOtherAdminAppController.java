/*
 * Handles one Knox device restriction, the "AllowOtherAdminAppInstallation" setting with id 10001,
 * as a lazily created singleton on top of KeyedPolicyHandler, storing it in policyStore under
 * profile type 37. saveProfile turns a plist dictionary into SimplePolicy rows and replaces the
 * stored type-37 rows, resetPolicies deletes them, and getPolicyValues reads them back for the
 * base class. getPolicyMappings links the payload type to these ids and target names.
 * syncKnoxDevicePolicy asks the Knox agent service to sync and announces the update by local
 * broadcast.
 */
package knox.policy;

import android.content.Intent;
import android.os.RemoteException;

import app.knox.aidl.KnoxAgentService;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.PolicyComplianceChecker;
import app.policy6.SamsungAgentManager;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;
import app.util.SimplePolicy;

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AllowOtherAdminAppController extends KeyedPolicyHandler<SimplePolicy> {
    private static AllowOtherAdminAppController instance;
    /**
     * keyToId and idToKey each hold the single pair 10001 and "AllowOtherAdminAppInstallation".
     * keyToId feeds the policy mapping and idToKey drives buildPolicies, so a new setting must be
     * added to both.
     */
    private HashMap<String, Integer> keyToId;
    private HashMap<Integer, String> idToKey;

    @Override
    protected boolean shouldCheckSavedOwnership() {
        return false;
    }

    private AllowOtherAdminAppController() {
        idToKey = new HashMap<Integer, String>();
        idToKey.put(10001, "AllowOtherAdminAppInstallation");
        keyToId = new HashMap<String, Integer>();
        keyToId.put("AllowOtherAdminAppInstallation", 10001);
    }

    public static AllowOtherAdminAppController getInstance() {
        if (instance == null) {
            instance = new AllowOtherAdminAppController();
        }
        return instance;
    }

    @Override
    protected Map<Integer, SimplePolicy> getPolicyValues(String target) {
        return policyStore.getProfilePolicies(37);
    }

    @Override
    protected Map<String, PolicyMapping> getPolicyMappings() {
        Map<String, PolicyMapping> policyMapping = new HashMap<String, PolicyMapping>();
        policyMapping.put("com.telravio.mobile.preventotheradminapp.knox.payload",
                new PolicyMapping("knox_device_restriction", keyToId, getPolicyKeyMap()));
        return policyMapping;
    }

    /**
     * Static, and builds a new map on each call, so callers can read the id-to-target name without
     * the instance and never share one copy.
     */
    public static Map<Integer, String> getPolicyKeyMap() {
        Map<Integer, String> policyKeyToTarget = new HashMap<Integer, String>();
        policyKeyToTarget.put(10001, "knox_device_restriction_allowadminappinstallation");
        return policyKeyToTarget;
    }

    public void resetPolicies() {
        LogUtil.debug("AllowOtherAdminAppController", "resetPolicies");
        policyStore.deleteProfiles(37);
        LogUtil.debug("AllowOtherAdminAppController", "resetPolicies-end");
    }

    public void saveProfile(NSDictionary profile) {
        LogUtil.debug("AllowOtherAdminAppController", "saveProfile");
        // Returning here leaves any previously stored type-37 rows in place.
        if (KnoxApiLevel.isApiLevelBelow11()) {
            LogUtil.info("AllowOtherAdminAppController", "skip handling AllowOtherAdminAppInstallation as it is for knox2.0");
            return;
        }

        List<SimplePolicy> policies = buildPolicies(profile);
        // Delete, then insert: a profile without the key yields an empty list, so saving it clears
        // the stored setting rather than keeping the old value.
        policyStore.deleteProfiles(37);
        policyStore.insertPolicies("profile", policies);
        LogUtil.debug("AllowOtherAdminAppController", "saveProfile end");
    }

    public void syncKnoxDevicePolicy() {
        if (PolicyComplianceChecker.countDeviceRestrictionPolicies() > 0) {
            IdentityApplication context = IdentityApplication.getInstance();
            // The flag is set before the service lookup, so it stays true even when the service is
            // null or the sync call throws.
            PrefUtils.setBoolean("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED", true);
            try {
                KnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (service != null) {
                    LogUtil.debug("AllowOtherAdminAppController", "syncKnoxDeviceRestrictionPolicy");
                    service.syncKnoxPolicy(126);
                    Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
                    // Carries the same 126 that is passed to syncKnoxPolicy.
                    intent.putExtra("content type", 126);
                    LocalBroadcaster.getInstance(context).sendBroadcast(intent);
                }
            } catch (RemoteException x) {
                LogUtil.debugException("AllowOtherAdminAppController", x);
            }
        }
    }

    private List<SimplePolicy> buildPolicies(NSDictionary profile) {
        LogUtil.debug("AllowOtherAdminAppController", "getAuditLogPolicies");
        List<SimplePolicy> policies = new ArrayList<SimplePolicy>();
        Iterator it = idToKey.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            // Only keys present in the dictionary produce a row. For example, a profile holding
            // AllowOtherAdminAppInstallation gives one SimplePolicy with id 10001, type 37, the
            // value's toString() text and the flags false and true.
            if (profile.objectForKey((String) entry.getValue()) != null) {
                NSObject thisPolicy = profile.objectForKey((String) entry.getValue());
                SimplePolicy policy = null;
                switch ((Integer) entry.getKey()) {
                    case 10001:
                        policy = new SimplePolicy((Integer) entry.getKey(), 37, thisPolicy.toString(), false, true);
                        break;
                    default:
                        LogUtil.debug("AllowOtherAdminAppController", "getAuditLogPolicies don't support this key " + entry.getKey());
                }
                if (policy != null) {
                    policies.add(policy);
                }
            }
        }
        LogUtil.debug("AllowOtherAdminAppController", "getAuditLogPolicies-end");
        return policies;
    }
}
