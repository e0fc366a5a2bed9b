/*
 * Turns work-profile restriction payloads into stored policy rows in table 32 and enforces them
 * through DevicePolicyManager and user restrictions. apply stores the incoming values, merging
 * each one with its stored counterpart so that a matching value keeps its result, and resets
 * stored keys the payload dropped. loadPolicies then enforces every supported row that is not yet
 * applied and records the outcome. applyRemovals and reset undo each stored row through
 * prepareRemoval before deleting the table. countCompliant must run before hasPolicies and
 * getCompliantCount, which only return the figures it last computed.
 */
package afw.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.UserManager;

import app.util.SimplePolicy;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;
import app.database.DBAdapter;
import app.security.AfwUtils;
import policy.CachedPolicyController;

public class AfwRestrictionManager extends CachedPolicyController{

    private static final String LOG_TAG = "AfwRestrictionManager";

    private DevicePolicyManager devicePolicyManager = (DevicePolicyManager) IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
    private ComponentName adminComponent = DAReceiver.getComponentName(context);
    /**
     * Maps policy keys to UserManager restriction names. Data sharing and screen capture have no
     * entry because they go through setSharingFromWorkToPersonal and setScreenCapture instead.
     */
    private HashMap<Integer, String> restrictionNames;
    private boolean policiesPresent;
    /**
     * Number of supported rows not yet applied, as counted by the last countCompliant call.
     */
    private int pendingCount;

    public AfwRestrictionManager() {
        super();
        initRestrictionNames();
    }

    private boolean addRestriction(String restriction) {
        boolean success = false;
        try {
            UserManager userManager  = (UserManager) IdentityApplication.getInstance().getSystemService(Context.USER_SERVICE);
            // Adding only when the restriction is absent skips a needless policy call. Success is
            // then read back from UserManager, so it is also true when the restriction was already
            // set.
            if(!userManager.hasUserRestriction(restriction)){
                devicePolicyManager.addUserRestriction(adminComponent, restriction);
            }
            success = userManager.hasUserRestriction(restriction);
            LogUtil.debug(LOG_TAG, "addUserRestriction key: " + restriction + " success: " + success );
        } catch (SecurityException e) {
            // A SecurityException is logged and leaves success false instead of propagating.
            LogUtil.errorWithCause(LOG_TAG, "addUserRestriction: " + restriction + " Failed: ", e);
        }
        return success;
    }

    private boolean clearRestriction(String restriction) {
        boolean success = false;
        try {
            UserManager userManager  = (UserManager) IdentityApplication.getInstance().getSystemService(Context.USER_SERVICE);
            if(userManager.hasUserRestriction(restriction)) {
                devicePolicyManager.clearUserRestriction(adminComponent, restriction);
            }
            // Success means the restriction is gone afterwards, so clearing one that was never set
            // also counts as success.
            success = !userManager.hasUserRestriction(restriction);
            LogUtil.debug(LOG_TAG, "clearUserRestriction key: " + restriction + " success: " + success );
        } catch (SecurityException e){
            LogUtil.warn(LOG_TAG,"Shouldn't be here, Not supported API clearUserRestriction ");
        }
        return success;
    }

    /**
     * Builds the table-32 row for a cloud value. For the five payload keys the value is stored as
     * its toString text, which applyPolicy later parses with Boolean.valueOf, so a value printing
     * as "true" is enforced as true. Any other key gets a null value.
     */
    private SimplePolicy createPolicy3(int policyKey, NSObject value){
        String policyValue = null;
        switch (policyKey) {
            case AfwPolicyKeys.KEY_LIMIT_CROSS_PROFILE_COPY_PASTE:
            case AfwPolicyKeys.KEY_PERMIT_DATA_SHARING_FROM_WORK_TO_PERSONAL:
            case AfwPolicyKeys.KEY_PERMIT_SCREEN_CAPTURE:
            case AfwPolicyKeys.KEY_PERMIT_USB_DEBUGGING:
            case AfwPolicyKeys.KEY_PERMIT_UNKNOWN_SOURCES:
                policyValue = value.toString();
                break;

            default:
                LogUtil.warn(LOG_TAG, "unsupported Key: " + policyKey);
                break;
        }
        // Support is decided now, from the current device-owner state, and is stored with the row
        // so later passes skip unsupported keys.
        boolean support = isKeySupported(policyKey);

        LogUtil.debug(LOG_TAG, "policyKey: " + policyKey + " support: " + support);
        return new SimplePolicy(policyKey, 32, policyValue, false, support);
    }

    private boolean setScreenCapture(boolean disabled){
        boolean success = false;

        try {
            boolean status = devicePolicyManager.getScreenCaptureDisabled(adminComponent);
            LogUtil.debug(LOG_TAG,"isScreenCaptureDisabled " + status);
            // Writes only on a mismatch and then re-reads, so success reflects the actual device
            // state rather than the call.
            if (status != disabled) {
                devicePolicyManager.setScreenCaptureDisabled(adminComponent, disabled);
            }
            success = devicePolicyManager.getScreenCaptureDisabled(adminComponent) == disabled;
        } catch (SecurityException e){
            LogUtil.warnWithCause(LOG_TAG, "setScreenCaptureDisabled ", e);
        }
        LogUtil.debug(LOG_TAG, "setScreenCaptureDisabled success: " +success );
        return success ;
    }

    private boolean setSharingFromWorkToPersonal(boolean toPersonal){
        boolean success = true;
        LogUtil.debug(LOG_TAG, "enableSharingFromWorkToPersonal-begin enable: " +toPersonal );
        Context context = IdentityApplication.getInstance();
        // Enabling adds an ACTION_SEND filter for any MIME type with
        // FLAG_MANAGED_CAN_ACCESS_PARENT, so shares started in the work profile can resolve to
        // apps in the parent profile.
        if (toPersonal) {
            DevicePolicyManager dpm = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            try {
                IntentFilter intentFilter = new IntentFilter(
                        Intent.ACTION_SEND);
                intentFilter.addDataType("*/*");
                dpm.addCrossProfileIntentFilter(DAReceiver.getComponentName(context), intentFilter,
                        DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
            } catch (IntentFilter.MalformedMimeTypeException e) {
                LogUtil.errorWithCause(LOG_TAG, "failed to enable sharing from work to personal", e);
                success = false;
            }

        } else {
            DevicePolicyManager dpm = (DevicePolicyManager) context
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);

            // This removes every cross-profile filter this admin added, not only the send filter,
            // before AfwUtils.enableCrossProfileIntents runs. Success stays true on this path.
            dpm.clearCrossProfileIntentFilters(DAReceiver.getComponentName(context));

            AfwUtils.enableCrossProfileIntents(context, DAReceiver.getComponentName(context));
        }
        LogUtil.debug(LOG_TAG, "enableSharingFromWorkToPersonal-end success: " +success );

        return success;
    }

    /**
     * Enforces a row only when it is supported and not yet applied, then saves the outcome. A
     * failed row is therefore retried on the next loadPolicies, and a successful one is skipped.
     * Boolean.valueOf gives false for anything but a case-insensitive "true", including null.
     */
    private void applyPolicy(SimplePolicy policy) {
        if (!policy.policyResult && policy.policySupported){
            boolean result = applyPolicyValue(policy.policyKey,Boolean.valueOf(policy.policyValue));
            policy.policyResult = result;
            DBAdapter.getInstance().insertPolicy("profile", policy);
        }
    }

    /**
     * The two cross-profile keys are unsupported when this app is the device owner. The other four
     * known keys are always supported, and any unknown key is not.
     */
    private boolean isKeySupported(int policyKey) {
        boolean support = true;
        switch (policyKey) {
            case AfwPolicyKeys.KEY_LIMIT_CROSS_PROFILE_COPY_PASTE:
            case AfwPolicyKeys.KEY_PERMIT_DATA_SHARING_FROM_WORK_TO_PERSONAL:
                 support = !AfwUtils.isDeviceOwner(IdentityApplication.getInstance());
                 break;
            case AfwPolicyKeys.KEY_PERMIT_SCREEN_CAPTURE:
            case AfwPolicyKeys.KEY_PERMIT_USB_DEBUGGING:
            case AfwPolicyKeys.KEY_PERMIT_UNKNOWN_SOURCES:
            case AfwPolicyKeys.KEY_REMOVE_CREDENTIALS_ON_DECOMMISION:
                break;
            default:
                support = false;
                LogUtil.warn(LOG_TAG, "unsupported Key: " + policyKey);
                break;
        }
        return support ;
    }

    /**
     * Returns true whenever both rows exist with the same key, even if their values differ. Only
     * equal values, compared ignoring case, copy the stored result onto the new row. For example,
     * cloud "true" against stored "TRUE" with result true keeps the row marked applied, while
     * stored "false" leaves the new row's result as built.
     */
    private boolean mergePolicy(SimplePolicy localPolicy, SimplePolicy cloudPolicy) {
        boolean result = false;
        if(localPolicy != null && cloudPolicy != null  && localPolicy.policyKey == cloudPolicy.policyKey ) {
            if (localPolicy.policyValue.equalsIgnoreCase(cloudPolicy.policyValue)) {
                localPolicy.policyResult = cloudPolicy.policyResult;
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean apply(NSDictionary content) {
        if(!store.isEntitled() ){
            LogUtil.info(LOG_TAG, "the payload is not saved as the afw profile is not created or entitlement is false");
            return false;
        }

        List<SimplePolicy> policys = new ArrayList<>();
        // Only the first dictionary in the content array is read. An empty array leaves the table
        // untouched and still returns true.
        NSObject[] objects = ((NSArray) content.objectForKey("content")).getArray();
        LogUtil.info(LOG_TAG, "the afw restriction payload has number of content: " + objects.length);
        if (objects.length > 0) {
            NSDictionary wrapper = (NSDictionary) objects[0];
            DBAdapter dbAdapter = DBAdapter.getInstance();
            HashMap<Integer, SimplePolicy> profilePolicies = dbAdapter.getProfilePolicies(32);
            for (Map.Entry<String, Integer> entry : AfwPolicyKeys.getCloudKeyToPolicyKey().entrySet()) {
                NSObject value = wrapper.objectForKey(entry.getKey());
                LogUtil.debug(LOG_TAG, "Cloud key: " + entry.getKey() + " value: " + value );
                if (value != null) {
                    int policyKey = entry.getValue();
                    SimplePolicy cloudPolicy = createPolicy3(policyKey, value);
                    // A matched stored row is dropped from the map, so what remains are keys
                    // absent from this payload, which resetPolicies undoes. For example, stored
                    // keys 2104 and 2105 with a payload holding only PermitScreenCapture resets
                    // 2105 by clearing the debugging restriction.
                    if (mergePolicy(cloudPolicy, profilePolicies.get(policyKey))) {
                        profilePolicies.remove(policyKey);
                    }
                    policys.add(cloudPolicy);
                }
            }
            resetPolicies(profilePolicies);
            // The whole table is replaced by the new rows; enforcement is left to loadPolicies.
            dbAdapter.deleteProfiles(32);
            dbAdapter.insertPolicies("profile", policys);
        }
        return true;
    }

    @Override
    public void applyRemovals(String payloadKey) {
        // Outside work-profile mode the stored rows are left in place. payloadKey is not read, so
        // every row in table 32 is undone and deleted.
        if(!AfwUtils.isAfwMode(context)) {
            LogUtil.debug(LOG_TAG,"removePolicies: AfwRestriction Policies Not a in afw device mode");
            return;
        }
        DBAdapter dbAdapter = DBAdapter.getInstance();
        HashMap<Integer, SimplePolicy> policies = dbAdapter.getProfilePolicies(32);
        resetPolicies(policies);
        dbAdapter.deleteProfiles(32);
    }

    private void resetPolicies(HashMap<Integer, SimplePolicy> policies) {
        for (SimplePolicy policy : policies.values()) {
            prepareRemoval(policy);
        }
    }

    /**
     * Puts a supported key back to its unrestricted state: sharing filters are cleared, screen
     * capture is re-enabled, and other keys have their user restriction cleared by name. It
     * returns true whatever the individual calls report.
     */
    @Override
    protected boolean prepareRemoval(SimplePolicy policy) {
        int policyKey = policy.policyKey;
        if (policy.policySupported) {
            switch (policyKey) {
                case AfwPolicyKeys.KEY_PERMIT_DATA_SHARING_FROM_WORK_TO_PERSONAL:
                    setSharingFromWorkToPersonal(false);
                    break;

                case AfwPolicyKeys.KEY_PERMIT_SCREEN_CAPTURE:
                    setScreenCapture(false);
                    break;

                default:
                    clearRestriction(restrictionNames.get(policyKey));
                    break;
            }
        }
        return true;
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String payloadKey) {
        return AfwPolicyKeys.getPayloadPolicies(payloadKey);
    }

    @Override
    protected boolean checkPrecondition(NSDictionary content) {
        return AfwUtils.isAfwMode(this.context);
    }

    /**
     * The meaning of value depends on the key. For the Permit keys true lifts the restriction, so
     * PermitScreenCapture true calls setScreenCapture(false) and PermitUSBDebugging false adds
     * DISALLOW_DEBUGGING_FEATURES. For the remaining keys true adds the restriction, so
     * LimitCrossProfileCopyPaste true adds DISALLOW_CROSS_PROFILE_COPY_PASTE. Unsupported keys
     * return false without touching the device.
     */
    public boolean applyPolicyValue(int key, boolean value) {
        if (isKeySupported(key)) {
            switch (key) {
                case AfwPolicyKeys.KEY_PERMIT_DATA_SHARING_FROM_WORK_TO_PERSONAL:
                    return setSharingFromWorkToPersonal(value);

                case AfwPolicyKeys.KEY_PERMIT_SCREEN_CAPTURE:
                    return setScreenCapture(!value);

                case AfwPolicyKeys.KEY_PERMIT_USB_DEBUGGING:
                case AfwPolicyKeys.KEY_PERMIT_UNKNOWN_SOURCES:
                    return value ? clearRestriction(restrictionNames.get(key)) :
                            addRestriction(restrictionNames.get(key));

                default:
                    return !value ? clearRestriction(restrictionNames.get(key)) :
                            addRestriction(restrictionNames.get(key));
            }
        } else {
            return false;
        }
    }

    private void initRestrictionNames() {
        // The null check keeps the map from being rebuilt if this is called again.
        if (restrictionNames == null){
            restrictionNames = new HashMap<>();
            restrictionNames.put(AfwPolicyKeys.KEY_LIMIT_CROSS_PROFILE_COPY_PASTE, UserManager.DISALLOW_CROSS_PROFILE_COPY_PASTE);
            restrictionNames.put(AfwPolicyKeys.KEY_REMOVE_CREDENTIALS_ON_DECOMMISION, UserManager.DISALLOW_FACTORY_RESET);
            restrictionNames.put(AfwPolicyKeys.KEY_PERMIT_UNKNOWN_SOURCES, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES);
            restrictionNames.put(AfwPolicyKeys.KEY_PERMIT_USB_DEBUGGING, UserManager.DISALLOW_DEBUGGING_FEATURES);
        }
    }

    @Override
    public void countCompliant() {
        // The counters are reset first, so an early return outside work-profile mode reports no
        // policies and zero pending.
        pendingCount = 0;
        policiesPresent = false;
        if(!AfwUtils.isAfwMode(IdentityApplication.getInstance())) {
            return;
        }
        List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(32);
        if (policies.size() > 0) {
            policiesPresent = true;
            for (SimplePolicy policy : policies) {
                // Only supported rows still unapplied are counted; unsupported rows never add to
                // the total.
                if(policy.policySupported && !policy.policyResult) {
                    pendingCount++;
                }
            }
        }
    }

    @Override
    public boolean hasPolicies() {
        return policiesPresent;
    }

    @Override
    public int getCompliantCount() {
        return pendingCount;
    }

    /**
     * Table 32 is the same id that every DBAdapter call in this class uses.
     */
    @Override
    protected int getTableId() {
        return 32;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject restriction, String payloadKey) throws JSONException {
        return this.evaluate(restriction, payloadKey);
    }

    /**
     * Stored rows are applied in HashMap order, so no order between keys is guaranteed.
     */
    @Override
    public void loadPolicies() {
        if(!store.isEntitled() ) {
            LogUtil.debug(LOG_TAG,"applyPolicies: AfwRestriction Policies Not supported");
            return;
        }
        HashMap<Integer, SimplePolicy> policies  = DBAdapter.getInstance().getProfilePolicies(32);
        LogUtil.debug(LOG_TAG, "policies number: " + policies.size());
        for (SimplePolicy policy : policies.values()) {
            applyPolicy(policy);
        }
        LogUtil.debug(LOG_TAG, "loadRestrictionPolicies-end");
    }

    /**
     * Behaves the same as applyRemovals, which ignores its argument, so the identifier passed here
     * has no effect.
     */
    @Override
    public void reset() {
        applyRemovals("com.telravio.mobile.restrictions.androidforwork");
    }
}
