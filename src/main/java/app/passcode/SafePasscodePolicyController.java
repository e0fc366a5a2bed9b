/*
 * Stores and enforces a passcode restriction payload on devices that SamsungAgentManager reports
 * as SAFE devices. apply checks isSupported and then hands the payload to saveSafeProfile. That
 * method reads the first dictionary in the "content" array and, through buildSafePolicies and
 * addOptionalPolicies, turns each key present into a SimplePolicy with code 300 to 311 and
 * category 8. It then merges these with the stored rows and rewrites every category-8 row of the
 * "profile" table. reset and applyRemovals pass each stored row to setPasswordSettingsSafe and
 * then delete them all. countCompliant fills policyExists and nonCompliantCount, which hasPolicies
 * and getCompliantCount return afterwards, so it must run first for those values to be current.
 */
package app.passcode;

import android.annotation.SuppressLint;
import android.content.Context;

import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;

/**
 * Category 8 is the value getTableId returns and the one every DB read, delete and new
 * SimplePolicy in this class uses for the SAFE passcode set.
 */
public final class SafePasscodePolicyController extends PasscodePolicyController {
    /**
     * Maps a payload type to its key-to-code table. Only SafePasscodePolicyKeys.payloadType is
     * registered, so any other name gives null from getPolicyIndex.
     */
    private Map <String, Map<String, Integer>> policyGroups = new HashMap<>();
    /**
     * Maps each payload key name to its numeric code; buildSafePolicies writes the same codes 300
     * to 311 into SimplePolicy.policyKey, and the base keys 11 to 20 are listed too so
     * getPolicyIndex covers them.
     */
    private HashMap<String,Integer> policyCodes;
    /**
     * Set only by countCompliant; false until it runs and finds at least one stored row on a SAFE
     * device.
     */
    private boolean policyExists;
    /**
     * Number of stored rows that are supported but not yet applied, recomputed from zero on each
     * countCompliant call.
     */
    private int nonCompliantCount;

    public SafePasscodePolicyController() {

        // Built in the constructor so getPolicyIndex returns the table as soon as the object
        // exists.
        initPolicyKeyMap();
    }
    
    
    /**
     * On a device that is not a SAFE device only the log lines run and the stored rows stay in the
     * DB.
     */
    private void resetSafeProfile() {
        LogUtil.debug("PasscodePolicyController", "doResetSafeProfile-begin");
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            // SAFE device: reset all SAFE policies and corresponding MDM settings to default values
            LogUtil.debug("PasscodePolicyController", "deleteAllRestrictions: " + PasscodePolicyFactory.getPasscodePolicy().isEncryptionEnabled());
            DBAdapter dbAdapter = DBAdapter.getInstance();
            // Rows are read before the delete below so each one can still be passed to
            // setPasswordSettingsSafe; an empty list skips the loop but the delete still runs.
            List<SimplePolicy> pwdPolicies = dbAdapter.getPolicyList(8);
            LogUtil.debug("PasscodePolicyController", "pwdPolicies.size() = " + pwdPolicies.size());

            for(SimplePolicy pol : pwdPolicies) {
                setPasswordSettingsSafe(pol);
            }

            // remove corresponding policies from DB
            dbAdapter.deleteRows("profile", "profiletype=?", new String[] { String.valueOf(8) });
        }

        LogUtil.debug("PasscodePolicyController", "doResetSafeProfile-end");
    }
    
    private void initPolicyKeyMap() {
        // A fresh map on each call, registered under the single payload type at the end.
        policyCodes = new HashMap<>();
        policyCodes.put(PasscodePolicyKeys.forcePinKey, 20);
        policyCodes.put(PasscodePolicyKeys.minLengthKey, 11);
        policyCodes.put(PasscodePolicyKeys.maxFailedAttemptsKey, 12);
        policyCodes.put(PasscodePolicyKeys.maxInactivityKey, 13);
        policyCodes.put(PasscodePolicyKeys.requireAlphanumericKey, 14);
        policyCodes.put(PasscodePolicyKeys.minComplexCharsKey, 15);
        policyCodes.put(PasscodePolicyKeys.maxPinAgeInDaysKey, 16);
        policyCodes.put(PasscodePolicyKeys.pinHistoryKey, 17);
        policyCodes.put(SafePasscodePolicyKeys.screenLockVisibilityKey, 300);
        policyCodes.put(SafePasscodePolicyKeys.excludeExternalWipeKey, 301);
        policyCodes.put(SafePasscodePolicyKeys.maxCharSequenceKey, 302);
        policyCodes.put(SafePasscodePolicyKeys.maxFailedPasswordsForDisableKey, 303);
        policyCodes.put(SafePasscodePolicyKeys.maxNumericSequenceKey, 304);
        policyCodes.put(SafePasscodePolicyKeys.maxCharOccurrencesKey, 305);
        policyCodes.put(SafePasscodePolicyKeys.minCharChangeKey, 306);
        policyCodes.put(SafePasscodePolicyKeys.passwordChangeTimeoutKey, 307);
        policyCodes.put(SafePasscodePolicyKeys.passwordPatternKey, 308);
        policyCodes.put(SafePasscodePolicyKeys.passwordVisibilityKey, 309);
        policyCodes.put(SafePasscodePolicyKeys.forbiddenStringsKey, 310);
        policyCodes.put(SafePasscodePolicyKeys.fingerprintAuthKey, 311);
        policyGroups.put(SafePasscodePolicyKeys.payloadType,policyCodes);
    }
    
    /**
     * Acts only on rows whose policySupported is true; every row built in this class has it set,
     * so only rows loaded from the DB with it cleared are skipped without any call.
     */
    private void setPasswordSettingsSafe(SimplePolicy perSafeObject) {
        LogUtil.debug("PasscodePolicyController", "setPasswordSettingsSAFE-begin Object: " + perSafeObject.toString());
        PasscodePolicy pwdPolicy = PasscodePolicyFactory.getPasscodePolicy();
        if (perSafeObject.policySupported) {
            // Each case makes one fixed call on the shared PasscodePolicy, whatever the row's
            // policyValue holds; a key outside 300 to 311 only logs.
            switch (perSafeObject.policyKey) {
                case 300: // ScreenLockPatternVisibilityEnabled
                    pwdPolicy.setStorageEncryption(true);
                    break;
                case 301: // ExcludeExternalStorageForFailedPasswordsWipe
                    pwdPolicy.setRequireEncryption(false);
                    break;
                case 302: // MaximumCharacterSequenceLength
                    pwdPolicy.isPinHistorySupported(0);
                    break;
                case 303: // MaximumFailedPasswordsForDeviceDisable
                    pwdPolicy.isRequireAlphanumericSupported(0);
                    break;
                case 304: // MaximumNumericSequenceLength
                    pwdPolicy.isPinAgeSupported(0);
                    break;
                case 305: // MaximumCharacterOccurrences
                    pwdPolicy.isPasswordAgeSupported(0);
                    break;
                case 306: // MinimumCharacterChangeLength
                    pwdPolicy.isMinComplexSupported(0);
                    break;
                case 307: // PasswordChangeTimeout
                    pwdPolicy.isMaxInactivitySupported(0);
                    break;
                case 308: // PasswordPattern
                    pwdPolicy.isEncryptionEnabled();
                    break;
                case 309: // PasswordVisibilityEnabled
                    pwdPolicy.setCameraDisabled(true);
                    break;
                case 310: // ForbiddenStrings
                    ArrayList<String> forbiddenStrings = new ArrayList<>();
                    forbiddenStrings.add("");
                    pwdPolicy.applyPolicyNames(forbiddenStrings);
                    break;
                case 311: // FingerprintAuthEnabled
                    pwdPolicy.setComplexRule(1, true);
                    break;
                default:
                    LogUtil.debug("PasscodePolicyController", "Passcode policy is not found: " + perSafeObject.policyKey);
                    break;
            }
        }

        LogUtil.debug("PasscodePolicyController", "setPasswordSettingsSAFE-end");
    }
    
    /**
     * Sets PREF_NEED_ENFORCE_PWD_GP_CHANGED to true as soon as one new policy with key 302, 304,
     * 305, 308 or 310 has no stored row with an equal value, then returns. The flag is never
     * cleared here. Example: stored 304 = "3" and new 304 = "4" find the key, the values differ,
     * exist stays false, and the flag is set.
     */
    private void checkEnforcePolicyChange(List<SimplePolicy> currentPolicies, List<SimplePolicy> policiesNew) {
        LogUtil.debug("PasscodePolicyController", "checkNeedEnforcePwdPoliciesChange->begin");
        Context context = IdentityApplication.getInstance().getApplicationContext();
        MdmSettings.getInstance(context);
        boolean needEnforcePolicyChanged;
        boolean exist;
        for(SimplePolicy p_new : policiesNew) {
            int polKey = p_new.policyKey;
            needEnforcePolicyChanged = polKey == 302 || polKey == 308
                    || polKey == 310 || polKey == 304 || polKey == 305;
            if (!needEnforcePolicyChanged) {
                // The policy key isn't need enforce.
                continue;
            }
            // Below Knox API level 6, key 302 is ignored, so changing it there never raises the
            // flag.
            if (polKey == 302 && KnoxApiLevel.isApiLevelBelow6()) {
                LogUtil.debug("PasscodePolicyController", "checkMaximumCharcterOnlySupportGreaterThanV4");
                continue;
            }
            exist = false;
            // only the first stored policy with the same key is compared
            for (SimplePolicy p_old : currentPolicies){
                if (p_new.policyKey != p_old.policyKey) {
                    continue;
                }
                // Compares plain strings, so "5" and "5" match; values built by String.valueOf
                // compare equal when the payload numbers match.
                if (p_new.policyValue.equals(p_old.policyValue)) {
                    exist = true;
                }
                break;
            }
            LogUtil.debug("PasscodePolicyController", "exist=" + exist);
            if (!exist) {
                PrefUtils.setBoolean("PREF_NEED_ENFORCE_PWD_GP_CHANGED", true);
                LogUtil.debug("PasscodePolicyController", "The need enforce password GP's value has been added.");
                return;
            }
        }

        LogUtil.debug("PasscodePolicyController", "checkNeedEnforcePwdPoliciesChange->end");
    }
    
    /**
     * The payload must carry a "content" array, and only its first element is read as the policy
     * dictionary.
     */
    private void saveSafeProfile(NSDictionary value) {
        LogUtil.debug("PasscodePolicyController", "doSaveSafePasscodeProfile-begin");
        NSObject[] pos = ((NSArray)value.objectForKey("content")).getArray();
        LogUtil.info("PasscodePolicyController", "the safe restriction payload has number of contents: " + pos.length);
        boolean isSAFEDevice = SamsungAgentManager.getInstance().isSafeDevice();
        LogUtil.debug("PasscodePolicyController", "isSAFEDevice: " + isSAFEDevice);
        // An empty content array or a device that is not a SAFE device stores nothing and leaves
        // PREF_PWD_ENFORCED unchanged.
        if (pos.length > 0 && isSAFEDevice) {
            // Save password related policy set to DB
            PrefUtils.setBoolean("PREF_PWD_ENFORCED", false);
            NSDictionary pd = (NSDictionary) pos[0];
            DBAdapter dbAdapter = DBAdapter.getInstance();
            List<SimplePolicy> oldPolicies = dbAdapter.getPolicyList(8);
            List<SimplePolicy> policiesNew = buildSafePolicies(pd);
            // Must run before the merge loop, because mergeExistingPolicy removes matched entries
            // from policiesNew and overwrites the stored values being compared here.
            checkEnforcePolicyChange(oldPolicies, policiesNew);
            // After this loop, oldPolicies holds only keys also in the payload, with updated
            // values, and policiesNew holds only keys that are new. Example: stored {302:"4",
            // 309:"true"} and payload {302:"6", 310:[...]} keep 302 with "6" and policyResult
            // false, reset 309 and drop it, and leave 310 to be appended.
            Iterator<SimplePolicy> iter = oldPolicies.iterator();
            while (iter.hasNext()) {
                SimplePolicy p = iter.next();
                if (!mergeExistingPolicy(p, policiesNew)) {
                    iter.remove();
                    oldPolicies.remove(p);
                    // Need reset the policy in SAFE device after delete it from DB.
                    setPasswordSettingsSafe(p);
                }
            }
            oldPolicies.addAll(policiesNew);
            // The whole category-8 set is replaced by deleting every row and inserting the merged
            // list, so the DB ends up matching the latest payload.
            dbAdapter.deleteRows("profile", "profiletype=?", new String[] { String.valueOf(8) });
            dbAdapter.insertPolicies("profile", oldPolicies);
        }

        LogUtil.debug("PasscodePolicyController", "doSaveSafePasscodeProfile-end");
    }
    
    /**
     * Checks the keys in a fixed order from 300 to 307 and then adds 308 to 311 through
     * addOptionalPolicies. Absent keys are skipped, and a value of the wrong plist type throws
     * ClassCastException. Booleans are stored as "true" or "false" and integers as decimal
     * strings, for example 4 becomes "4".
     */
    private List<SimplePolicy> buildSafePolicies(NSDictionary pd) {
        LogUtil.debug("PasscodePolicyController", "getSAFEPasscodePolicies-begin");
        List<SimplePolicy> policies = new ArrayList<>();
        boolean enabledValue;
        int intValue;
        if (pd.objectForKey("ScreenLockPatternVisibilityEnabled") != null) {
            enabledValue = ((NSNumber)pd.objectForKey("ScreenLockPatternVisibilityEnabled")).boolValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 300;
            setting.policyValue = String.valueOf(enabledValue);
            setting.policyCategory = 8;
            setting.policySupported = true;
            // Every new row starts with policyResult false, so countCompliant counts it as
            // unapplied until something sets the result.
            setting.policyResult = false;
            policies.add(setting);
        }
        if (pd.objectForKey("ExcludeExternalStorageForFailedPasswordsWipe") != null) {
            enabledValue = ((NSNumber)pd.objectForKey("ExcludeExternalStorageForFailedPasswordsWipe")).boolValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 301;
            setting.policyValue = String.valueOf(enabledValue);
            setting.policyCategory = 8;
            setting.policySupported = true;
            setting.policyResult = false;
            policies.add(setting);
        }

        if (pd.objectForKey("MaximumCharacterSequenceLength") != null) {
            intValue = ((NSNumber)pd.objectForKey("MaximumCharacterSequenceLength")).intValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 302;
            setting.policyValue = String.valueOf(intValue);
            setting.policySupported = true;
            setting.policyResult = false;
            setting.policyCategory = 8;
            policies.add(setting);
        }
        
        if (pd.objectForKey("MaximumFailedPasswordsForDeviceDisable") != null) {
            intValue = ((NSNumber)pd.objectForKey("MaximumFailedPasswordsForDeviceDisable")).intValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 303;
            setting.policyValue = String.valueOf(intValue);
            setting.policySupported = true;
            setting.policyResult = false;
            setting.policyCategory = 8;
            policies.add(setting);
        }

        if (pd.objectForKey("MaximumNumericSequenceLength") != null) {
            intValue = ((NSNumber)pd.objectForKey("MaximumNumericSequenceLength")).intValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 304;
            setting.policyValue = String.valueOf(intValue);
            setting.policySupported = true;
            setting.policyResult = false;
            setting.policyCategory = 8;
            policies.add(setting);
        }

        if (pd.objectForKey("MaximumCharacterOccurrences") != null) {
            intValue = ((NSNumber)pd.objectForKey("MaximumCharacterOccurrences")).intValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 305;
            setting.policyValue = String.valueOf(intValue);
            setting.policySupported = true;
            setting.policyResult = false;
            setting.policyCategory = 8;
            policies.add(setting);
        }
        if (pd.objectForKey("MinimumCharacterChangeLength") != null) {
            intValue = ((NSNumber)pd.objectForKey("MinimumCharacterChangeLength")).intValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 306;
            setting.policyValue = String.valueOf(intValue);
            setting.policySupported = true;
            setting.policyResult = false;
            setting.policyCategory = 8;
            policies.add(setting);
        }

        if (pd.objectForKey("PasswordChangeTimeout") != null) {
            intValue = ((NSNumber)pd.objectForKey("PasswordChangeTimeout")).intValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 307;
            setting.policyValue = String.valueOf(intValue);
            setting.policySupported = true;
            setting.policyResult = false;
            setting.policyCategory = 8;
            policies.add(setting);
        }
        addOptionalPolicies(pd, policies);
        LogUtil.debug("PasscodePolicyController", "getSAFEPasscodePolicies-end");

        return policies;
    }
    
    /**
     * Fills in the non-numeric and later keys. PasswordPattern is stored as its raw string, and
     * ForbiddenStrings as JSON array text: ["abc","xyz"] for two entries or "[]" for an empty
     * array.
     */
    private void addOptionalPolicies(NSDictionary pd, List<SimplePolicy> policies) {
        LogUtil.debug("PasscodePolicyController", "getSAFEPasscodePolicies2-begin");
        boolean enabledValue;
        if (pd.objectForKey("PasswordPattern") != null) {
            String patternValue = ((NSString)pd.objectForKey("PasswordPattern")).toString();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 308;
            setting.policyValue = patternValue;
            setting.policySupported = true;
            setting.policyResult = false;
            setting.policyCategory = 8;
            policies.add(setting);
        }
        if (pd.objectForKey("PasswordVisibilityEnabled") != null) {
            enabledValue = ((NSNumber)pd.objectForKey("PasswordVisibilityEnabled")).boolValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 309;
            setting.policyValue = String.valueOf(enabledValue);
            setting.policyResult = false;
            setting.policySupported = true;
            setting.policyCategory = 8;
            policies.add(setting);
        }

        if (pd.objectForKey("ForbiddenStrings") != null) {
            NSObject values = pd.objectForKey("ForbiddenStrings");
            if (values != null) {
                JSONArray jsonArr = new JSONArray();
                // Each element must be an NSString; any other element type throws
                // ClassCastException while the list is being built.
                NSObject[] pos = ((NSArray)values).getArray();
                for (NSObject po : pos) {
                    jsonArr.put(((NSString)po).toString());
                }
                SimplePolicy setting = new SimplePolicy();
                setting.policyKey = 310;
                setting.policyValue = jsonArr.toString();
                setting.policyResult = false;
                setting.policySupported = true;
                setting.policyCategory = 8;
                policies.add(setting);
            }
        }

        if (pd.objectForKey("FingerprintAuthEnabled") != null) {
            enabledValue = ((NSNumber)pd.objectForKey("FingerprintAuthEnabled")).boolValue();

            SimplePolicy setting = new SimplePolicy();
            setting.policyKey = 311;
            setting.policyValue = String.valueOf(enabledValue);
            setting.policyResult = false;
            setting.policySupported = true;
            setting.policyCategory = 8;
            policies.add(setting);
        }
        LogUtil.debug("PasscodePolicyController", "getSAFEPasscodePolicies2-end");
    }
    
    /**
     * Returns true when p's key appears in newPolicies. A differing value is copied into p and
     * policyResult is cleared, so the policy counts as unapplied again. The match is removed from
     * newPolicies; removing inside the for-each is harmless only because the method returns right
     * after.
     */
    private boolean mergeExistingPolicy(SimplePolicy p, List<SimplePolicy> newPolicies) {
        for (SimplePolicy newPolicy : newPolicies) {
            if (newPolicy.policyKey == p.policyKey) {
                if (!newPolicy.policyValue.equals(p.policyValue)) {
                    p.policyValue = newPolicy.policyValue;
                    p.policyResult = false;
                }
                newPolicies.remove(newPolicy);
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        // Reset uses the SAFE group name and so runs the same full removal as applyRemovals.
        applyRemovals("com.telravio.mobile.password.safe");
    }

    @Override
    @SuppressLint({"NewApi", "NewApi"})
    public void applyRemovals(String gpName) {
        // Removal always resets and deletes the entire stored SAFE set, not a subset.
        resetSafeProfile();
    }

    @Override
    public boolean apply(NSDictionary value) {
        // When isSupported is false, nothing is stored and false is returned. Otherwise true is
        // returned even if saveSafeProfile stored nothing because the device is not a SAFE device
        // or the content was empty.
        if (!isSupported()) {
            LogUtil.info("PasscodePolicyController", "the safe entitlment is false");
            return false;
        }
        saveSafeProfile(value);
        return true;
    }

    @Override
    protected int getTableId() {
        return 8;
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String policyName) {
        // Only SafePasscodePolicyKeys.payloadType gives a map; any other name, or null, gives
        // null.
        return policyGroups.get(policyName);
    }

    /**
     * Counts stored rows that are supported and not yet applied. Example: rows {302 applied, 309
     * not applied and supported, 310 not applied and supported} give policyExists true and
     * nonCompliantCount 2. A SecurityException is logged and leaves whatever values had been
     * reached.
     */
    @Override
    public void countCompliant() {
        LogUtil.info("PasscodePolicyController", "checkPasswordCompliance-begin");
        policyExists = false;
        nonCompliantCount = 0;

        try {
            // 1. check SAFE device
            if (SamsungAgentManager.getInstance().isSafeDevice()) {
                // get stored password policies
                List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(8);
                if (policies.size() > 0) {
                    // 2. count the number of unapplied supported policies in the GP on SAFE device
                    policyExists = true;
                    for (SimplePolicy p : policies) {
                        if (p.policyResult) {
                            continue;
                        }
                        if (p.policySupported) {
                            nonCompliantCount++;
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtil.warn("PasscodePolicyController", e.getMessage());
        }

        LogUtil.info("PasscodePolicyController", "mDoesPolicyExist: " + policyExists + " " + "mNonCompliantPolicyNumber: " + nonCompliantCount);
    }

    @Override
    public boolean hasPolicies() {
        return policyExists;
    }

    @Override
    public boolean isPasswordSufficient() {
        // Asks the shared PasscodePolicy directly and does not depend on the stored rows or on
        // countCompliant.
        return PasscodePolicyFactory.getPasscodePolicy().checkCompliance();
    }

    @Override
    public int getCompliantCount() {
        // Returns the non-compliant count from the last countCompliant call, which is zero before
        // the first call.
        return nonCompliantCount;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject pos, String profileID) throws JSONException {
        // Delegates to the base class evaluate with the same arguments.
        return evaluate(pos, profileID);
    }

    @Override
    public void loadPolicies() {
        LogUtil.debug("PasscodePolicyController", "loadPasswordPolicies-BEGIN");
        // Only adds log lines around the base class loading.
        super.loadPolicies();
        LogUtil.debug("PasscodePolicyController", "loadPasswordPolicies-End");

    }
   
}
