/*
 * Keeps restriction policies from a plist payload in the "profile" table under profile type 6, and
 * later pushes them to the device settings. apply checks support, then saveSafePayload turns the
 * first "content" dictionary into policies through the policy table, merges them with the stored
 * rows and writes the set back without applying it. loadPolicies then decides, per key, whether
 * the API level and hardware support it, sets the supported values not yet applied, stores the
 * results and aligns USB debugging. reset and applyRemovals pass each supported key to
 * applyPolicyFlag and delete the rows, while refresh and load fill the inherited cache read by
 * getEntries, hasPolicies and getCompliantCount.
 */
package app.policy3;

import android.content.Context;
import android.nfc.NfcManager;
import android.telephony.TelephonyManager;

import app.policy6.SamsungAgentManager;
import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.util.SimplePolicy;
import app.passcode.PasscodePolicy;
import app.passcode.PasscodePolicyFactory;
import app.prefs.PrefUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import policy.CachedPolicyController;

public final class RestrictionSafePolicyController extends CachedPolicyController {
    /**
     * Recomputed by refresh as the number of cached entries that are supported but still have
     * policyResult false; getCompliantCount returns it as is.
     */
    private int compliantCount;
    /**
     * Used by saveSafePayload for the device check; clearSafePolicy fetches the singleton again
     * instead of using this field.
     */
    private SamsungAgentManager deviceState = SamsungAgentManager.getInstance();

    /**
     * Rewrites policySupported in place, and for some keys also policyResult, from the API level
     * and hardware; keys not named in the switches keep whatever flags they already had. Setting
     * policyResult to false makes loadSafePolicies set that key again.
     */
    private void updateSupport(List<SimplePolicy> list) {
        for (SimplePolicy simplePolicy : list) {
            LogUtil.debug("RestrictionSafePolicyController", "object: " + simplePolicy.toString());
            int i = simplePolicy.policyKey;
            if (i != 87) {
                if (i != 89) {
                    switch (i) {
                        case 60:
                        case 61:
                        case 62:
                        case 63:
                        case 66:
                        case 67:
                        case 68:
                        case 69:
                        case 70:
                            break;
                        case 64:
                        case 65:
                            // Keys 64 and 65 need API level 6 or higher and an NFC adapter;
                            // otherwise they are marked unsupported and unapplied.
                            if (!KnoxApiLevel.isApiLevelBelow6() && isNfcAvailable()) {
                                simplePolicy.policySupported = true;
                                continue;
                            }
                            simplePolicy.policySupported = false;
                            simplePolicy.policyResult = false;
                            continue;
                        default:
                            switch (i) {
                                case 80:
                                case 81:
                                case 82:
                                case 83:
                                    // Keys 80 to 83 are always unsupported here, and their stored
                                    // policyResult is left unchanged.
                                    simplePolicy.policySupported = false;
                                    continue;
                                case 84:
                                    break;
                                case 85:
                                    // Key 85 needs API level 11 or higher.
                                    if (KnoxApiLevel.isApiLevelBelow11()) {
                                        simplePolicy.policySupported = false;
                                        simplePolicy.policyResult = false;
                                        continue;
                                    }
                                    simplePolicy.policySupported = true;
                                    continue;
                                default:
                                    continue;
                            }
                            break;
                    }
                    // Policies 60-63, 66-70 and 84 depend only on the Knox API level
                    simplePolicy.policySupported = KnoxApiLevel.isApiLevelAtLeast6();
                    simplePolicy.policyResult = false;
                    continue;
                }
                // Key 89 follows telephony capability and leaves policyResult as it was.
                simplePolicy.policySupported = isCallPhoneSupport();
                continue;
            }
            // Key 87 needs API level 6 and the settings provider reporting restriction support.
            if (KnoxApiLevel.isApiLevelAtLeast6()) {
                simplePolicy.policySupported = RestrictionPolicyProvider.getSettings().isRestrictionSupported();
                continue;
            }
            simplePolicy.policySupported = false;
        }
    }

    /**
     * Rows must be read before the delete: each supported row's key goes to applyPolicyFlag,
     * unsupported rows are deleted without that call, and then all rows of the profile type are
     * removed.
     */
    private void clearPolicies(int profileType) {
        LogUtil.debug("RestrictionSafePolicyController", "clearPolicy: " + profileType);
        DBAdapter instance = DBAdapter.getInstance();
        List policyList = instance.getPolicyList(profileType);
        Iterator it = policyList.iterator();
        while (it.hasNext()) {
            SimplePolicy simplePolicy = (SimplePolicy) it.next();
            if (simplePolicy.policySupported) {
                RestrictionPolicyMap.applyPolicyFlag(simplePolicy.policyKey, RestrictionPolicyProvider.getSettings());
            }
        }
        int deleteRows = instance.deleteRows("profile", "profiletype=?", new String[]{String.valueOf(profileType)});
        LogUtil.debug("RestrictionSafePolicyController", "clearPolicy size: " + policyList.size() + " row deleted: " + deleteRows);
    }

    private void clearSafePolicy() {
        boolean isSafeDevice = SamsungAgentManager.getInstance().isSafeDevice();
        LogUtil.debug("RestrictionSafePolicyController", "clearSAFERestrictionPolicy isSAFE:" + isSafeDevice);
        if (isSafeDevice) {
            clearPolicies(6);
        }
    }

    /**
     * True only when key 55 is stored and its value is not "true" (Boolean.valueOf ignores case,
     * so "TRUE" counts as true); a missing key gives false, so no passcode prompt.
     */
    private boolean allowPasscodePolicy() {
        Map profilePolicies = DBAdapter.getInstance().getProfilePolicies(6);
        return profilePolicies.containsKey(55) && !Boolean.valueOf(((SimplePolicy) profilePolicies.get(55)).policyValue).booleanValue();
    }

    private List<SimplePolicy> parsePolicies(NSDictionary hashmapWrapper) {
        ArrayList<SimplePolicy> arrayList = new ArrayList<>();
        Object[][] policyTable = RestrictionPolicyMap.getPolicyTable();
        for (int i = 0; i < policyTable.length; i++) {
            Object[] entry = policyTable[i];
            // Each table row is {payload key name, Integer policy key}. Only names present in the
            // payload are kept, in table order, and each value must be a NSNumber.
            String policyName = (String) entry[0];
            int policyKey = ((Integer) entry[1]).intValue();
            if (hashmapWrapper.objectForKey(policyName) != null) {
                LogUtil.debug("RestrictionSafePolicyController", "policyName:" + policyName + "  policyKey:" + policyKey);
                SimplePolicy simplePolicy = new SimplePolicy();
                simplePolicy.policyKey = policyKey;
                simplePolicy.policyValue = String.valueOf(((NSNumber) hashmapWrapper.objectForKey(policyName)).boolValue());
                // New entries start as supported and not applied, so loadSafePolicies will try to
                // set them unless updateSupport changes their support first.
                simplePolicy.policyCategory = 6;
                simplePolicy.policySupported = true;
                simplePolicy.policyResult = false;
                arrayList.add(simplePolicy);
            }
        }
        return arrayList;
    }

    private boolean isNfcAvailable() {
        return ((NfcManager) IdentityApplication.getInstance().getSystemService(Context.NFC_SERVICE)).getDefaultAdapter() != null;
    }

    private boolean isCallPhoneSupport() {
        // 0 is TelephonyManager.PHONE_TYPE_NONE, so any other phone type counts as able to place
        // calls.
        if (((TelephonyManager) IdentityApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() != 0) {
            LogUtil.debug("RestrictionSafePolicyController", "Support call");
            return true;
        }
        LogUtil.debug("RestrictionSafePolicyController", "Does not support call");
        return false;
    }

    /**
     * Reads the stored rows, fixes their support flags, applies the pending ones, writes every row
     * back with its result and then re-evaluates USB debugging.
     */
    private void loadSafePolicies() {
        LogUtil.debug("RestrictionSafePolicyController", "loadSAFERestrictionPolicies-begin");
        DBAdapter instance = DBAdapter.getInstance();
        List policyList = instance.getPolicyList(6);
        updateSupport(policyList);
        RestrictionSettings settings = RestrictionPolicyProvider.getSettings();
        Iterator it = policyList.iterator();
        while (it.hasNext()) {
            SimplePolicy simplePolicy = (SimplePolicy) it.next();
            // Rows already applied are skipped, so a second load with unchanged values calls
            // setPolicyValue for none of them; a set that returns false stays false and is retried
            // on the next load.
            if (simplePolicy.policySupported && !simplePolicy.policyResult) {
                boolean booleanValue = Boolean.valueOf(simplePolicy.policyValue);
                simplePolicy.policyResult = RestrictionPolicyMap.setPolicyValue(simplePolicy.policyKey, booleanValue, settings);
            }
        }
        instance.insertPolicies("profile", policyList);
        // Runs after the rows are written, so the key 45 row it reads carries the latest stored
        // value.
        syncUsbDebugging();
        LogUtil.debug("RestrictionSafePolicyController", "loadSAFERestrictionPolicies-begin");
    }

    /**
     * Only stores the merged policies; apart from applyPolicyFlag for dropped keys, nothing
     * reaches the device until loadSafePolicies runs.
     */
    private void saveSafePayload(NSDictionary hashmapWrapper) {
        LogUtil.debug("RestrictionSafePolicyController", "saveSAFERestrictionProfilePayload-begin");
        // A payload without "content" throws NullPointerException here; only array[0] is used, and
        // any further dictionaries are ignored.
        NSObject[] array = ((NSArray) hashmapWrapper.objectForKey("content")).getArray();
        LogUtil.info("RestrictionSafePolicyController", "the safe restriction payload has number of contents: " + array.length);
        boolean isSafeDevice = this.deviceState.isSafeDevice();
        // An empty array or a device that is not SAFE leaves the stored rows untouched.
        if (array.length > 0 && isSafeDevice) {
            NSDictionary contentWrapper = (NSDictionary) array[0];
            DBAdapter instance = DBAdapter.getInstance();
            List policyList = instance.getPolicyList(6);
            List<SimplePolicy> newPolicies = parsePolicies(contentWrapper);
            Iterator it = policyList.iterator();
            RestrictionSettings settings = RestrictionPolicyProvider.getSettings();
            while (it.hasNext()) {
                SimplePolicy simplePolicy = (SimplePolicy) it.next();
                // Example: stored {34:"true", 45:"false"} and payload {34:false, 56:true} gives 34
                // changed to "false" with result reset, 45 removed and passed to applyPolicyFlag
                // if supported, and 56 appended below.
                if (!mergePolicyEntry(simplePolicy, newPolicies)) {
                    it.remove();
                    if (simplePolicy.policySupported) {
                        int i = simplePolicy.policyKey;
                        RestrictionPolicyMap.applyPolicyFlag(i, settings);
                    }
                }
            }
            // Matched entries were taken out of newPolicies by mergePolicyEntry, so only keys not
            // stored before are added.
            policyList.addAll(newPolicies);
            // Delete then insert replaces the whole stored set for profile type 6 with the merged
            // list.
            instance.deleteRows("profile", "profiletype=?", new String[]{String.valueOf(6)});
            instance.insertPolicies("profile", policyList);
        }
        LogUtil.debug("RestrictionSafePolicyController", "saveSAFERestrictionProfilePayload---->End isSafeDevice: " + isSafeDevice);
    }

    /**
     * Returns true if a new entry has the same key; a value that differs, ignoring case, replaces
     * the old one and clears policyResult so it is applied again, while an equal value keeps its
     * result. The match is removed from the list and the method returns at once, so the loop never
     * continues over the changed list.
     */
    private boolean mergePolicyEntry(SimplePolicy simplePolicy, List<SimplePolicy> list) {
        for (SimplePolicy newPolicy : list) {
            if (newPolicy.policyKey == simplePolicy.policyKey) {
                if (!newPolicy.policyValue.equalsIgnoreCase(simplePolicy.policyValue)) {
                    simplePolicy.policyValue = newPolicy.policyValue;
                    simplePolicy.policyResult = false;
                }
                list.remove(newPolicy);
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        applyRemovals("com.telravio.mobile.restrictions.safe");
    }

    @Override
    public void applyRemovals(String payloadType) {
        clearSafePolicy();
    }

    @Override
    public boolean apply(NSDictionary hashmapWrapper) {
        LogUtil.debug("RestrictionSafePolicyController", "savePolicy-begin");
        // When isSupported is false, nothing is parsed or stored and the caller gets false.
        if (!isSupported()) {
            LogUtil.info("RestrictionSafePolicyController", "the safe entitlment is false");
            return false;
        }
        saveSafePayload(hashmapWrapper);
        LogUtil.debug("RestrictionSafePolicyController", "savePolicy-end");
        return true;
    }

    @Override
    protected int getTableId() {
        return 6;
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String payloadType) {
        return RestrictionPolicyMap.safePayloadPolicies.get(payloadType);
    }

    /**
     * A missing row counts as allowed; a stored row is allowed only when its value is "true",
     * ignoring case.
     */
    public boolean isPolicy34Allowed() {
        SimplePolicy simplePolicy = this.database.getProfilePolicies(6).get(34);
        return simplePolicy == null || Boolean.valueOf(simplePolicy.policyValue).booleanValue();
    }

    /**
     * Same rule as isPolicy34Allowed, for key 36.
     */
    public boolean isPolicy36Allowed() {
        SimplePolicy simplePolicy = this.database.getProfilePolicies(6).get(36);
        return simplePolicy == null || Boolean.valueOf(simplePolicy.policyValue).booleanValue();
    }

    public Map<Integer, SimplePolicy> getEntries() {
        // Returns the cache field itself, not a copy; it is whatever refresh or load last
        // assigned.
        return this.cache;
    }

    @Override
    public void refresh() {
        // The count is reset before reading, so nothing carries over from the previous map; a null
        // map leaves the cache null and the count at zero.
        this.compliantCount = 0;
        HashMap<Integer, SimplePolicy> map = this.database.getProfilePolicies(6);
        this.cache = map;
        if (map != null) {
            for (SimplePolicy simplePolicy : map.values()) {
                if (simplePolicy.policySupported && !simplePolicy.policyResult) {
                    this.compliantCount++;
                }
            }
        }
    }

    @Override
    public boolean hasPolicies() {
        return this.cache != null && this.cache.size() > 0;
    }

    /**
     * Only the first stored row for key 56 is used, and the device is written only when that value
     * differs from getPolicyValue(56); the set result is only logged.
     */
    public synchronized void reSyncPowerOff() {
        List policiesByTypeAndKey = DBAdapter.getInstance().getPoliciesByTypeAndKey(6, 56);
        if (policiesByTypeAndKey.size() > 0) {
            boolean booleanValue = Boolean.valueOf(((SimplePolicy) policiesByTypeAndKey.get(0)).policyValue).booleanValue();
            if (booleanValue != RestrictionPolicyMap.getPolicyValue(56)) {
                LogUtil.debug("RestrictionSafePolicyController", "reSyncPowerOff-begin");
                RestrictionSettings settings = RestrictionPolicyProvider.getSettings();
                boolean policyValue = RestrictionPolicyMap.setPolicyValue(((SimplePolicy) policiesByTypeAndKey.get(0)).policyKey, booleanValue, settings);
                LogUtil.debug("RestrictionSafePolicyController", "reSyncPowerOff-result: " + policyValue);
            }
        }
    }

    @Override
    public int getCompliantCount() {
        return this.compliantCount;
    }

    /**
     * Decides USB debugging from the container flag and the stored key 45 row: with neither,
     * debugging is allowed; with a container but no row, it is disallowed; with a row, its value
     * wins. Example: container true, row "false" gives false.
     */
    public synchronized void syncUsbDebugging() {
        boolean policyValue;
        boolean hasPolicy;
        boolean containerExisted = PrefUtils.getBoolean("KnoxContainerExisted", false);
        boolean allowUsbDebugging = true;
        LogUtil.debug("RestrictionSafePolicyController", "trySetUsbDebuggingWhenContainerIsCreatedRemoved-begin created: " + containerExisted);
        List policiesByTypeAndKey = DBAdapter.getInstance().getPoliciesByTypeAndKey(6, 45);
        if (policiesByTypeAndKey.size() > 0) {
            policyValue = Boolean.valueOf(((SimplePolicy) policiesByTypeAndKey.get(0)).policyValue).booleanValue();
            hasPolicy = true;
        } else {
            policyValue = false;
            hasPolicy = false;
        }
        if (containerExisted || hasPolicy) {
            allowUsbDebugging = policyValue;
        }
        RestrictionSettings settings = RestrictionPolicyProvider.getSettings();
        // Settings are written only on a difference, so repeated calls with the same state change
        // nothing.
        if (allowUsbDebugging != settings.isUsbDebuggingEnabled()) {
            settings.setUsbDebuggingEnable(allowUsbDebugging);
        }
        LogUtil.debug("RestrictionSafePolicyController", "trySetUsbDebuggingWhenContainerIsCreatedRemoved-begin");
    }

    @Override
    public JSONObject evaluatePolicy(NSObject plistObject, String payloadType) throws JSONException {
        return evaluate(plistObject, payloadType);
    }

    @Override
    public void load(File file) {
        // The file argument is not used; the cache is filled from stored profile type 6 rows.
        this.cache = this.database.getProfilePolicies(6);
    }

    @Override
    public void loadPolicies() {
        LogUtil.debug("RestrictionSafePolicyController", "loadRestrictionPolicies-start");
        // Evaluated before loadSafePolicies; the set-password screen opens only when key 55 is
        // stored as non-true and the current password is not sufficient.
        boolean allowPasscodePolicy = allowPasscodePolicy();
        loadSafePolicies();
        if (allowPasscodePolicy) {
            PasscodePolicy passcodePolicy = PasscodePolicyFactory.getPasscodePolicy();
            if (!passcodePolicy.isPasswordSufficient()) {
                passcodePolicy.launchSetPasswordActivity();
            }
        }
        LogUtil.debug("RestrictionSafePolicyController", "loadRestrictionPolicies-end");
    }
}
