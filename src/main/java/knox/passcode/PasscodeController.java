/*
 * Turns the Passcode dictionary of a Knox payload into database rows of profile type 4, and
 * reports for each payload key whether the policy was recognized, pending, stored and applied.
 * saveProfile and applyPolicies convert each known key through toContentValues, replace all type 4
 * rows at once and set a preference flag marking the policy as changed. buildItemJson walks the
 * same dictionary and builds its JSON status from the stored values and the knox_passcode status
 * map. PasscodeUtils supplies both the name-to-id map and the id-to-status-name map, so the two
 * paths agree on which keys exist.
 */
package knox.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.ContentValues;

import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.policy7.JsonPolicy;
import app.prefs.PrefUtils;
import policy.AbstractPolicyController;
import app.policy6.MdmSettings;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PasscodeController extends JsonPolicy {

    /**
     * Created lazily by getInstance; the constructor is package-private, so code in this package
     * can also build separate instances.
     */
    private static PasscodeController instance = null;
    private MdmSettings mdmSettings;

    /**
     * Ignores the key: while the Knox container ownership is not saved, every key reports Pending
     * in buildPasscodeResult, ahead of any stored-value check.
     */
    public boolean isPending(int key) {
        return !isKnoxContainerOwnedSaved();
    }

    /**
     * Accepts every id, so with this implementation an id found in the name map always moves on to
     * the pending check.
     */
    public boolean isSupportedKey(int key) {
        return true;
    }

    // Builds the profile row for one policy key; returns null when there is no value to store
    private ContentValues toContentValues(int key, NSObject value, Map<Integer, String> storedPolicyValues) {

        // support stays true except for id 5016 on API levels not above 11. In that case valueStr
        // is null and no row is built, so every returned row carries policysupport true.
        boolean support = true;
        String valueStr = null;

        // Without a Knox license the payload value is ignored and the value already stored for the
        // same id is reused. Re-applying a profile therefore keeps only ids that were both stored
        // before and present in the new payload.
        if (isKnoxSupported()) {
            switch (key) {
                // These keys need a NSNumber value. Any other plist type throws
                // ClassCastException out of applyPolicies, before the old rows are deleted.
                case 5002:
                case 5004:
                case 5007:
                case 5009:
                case 5003:
                case 5005:
                case 5008:
                case 5006:
                case 5010:
                    // Stored as the decimal integer, for example NSNumber 5 becomes "5".
                    valueStr = String.valueOf(((NSNumber)value).intValue());
                    break;
                case 5011:
                    // The forbidden-strings value is serialized as JSON; PasscodeUtils.joinLines
                    // later parses it as a JSON array for display.
                    valueStr = PListUtils.toJSONPropertyList(value);
                    break;
                case 5001:
                    // Stored as the string "true" or "false".
                    valueStr = String.valueOf(((NSNumber)value).boolValue());
                    break;
                case 5012:
                    int passQuality = ((NSNumber)value).intValue();

                    // The deprecated fingerprint quality falls back to SOMETHING
                    if (passQuality == 69632) {
                        LogUtil.debug("PasscodeController", "password quality finger is deprecated, fall back to something");
                        passQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                    }

                    valueStr = String.valueOf(passQuality);
                    break;
                case 5013:
                    int minLength = ((NSNumber)value).intValue();
                    // For knox 1.x, the minimum length is capped at six
                    if (KnoxApiLevel.isApiLevelBelow11() && minLength > 6) {
                        LogUtil.debug("PasscodeController", "knox 1.x minLength: " + minLength);
                        minLength = 6;
                    }
                    valueStr = String.valueOf(minLength);
                    break;
                case 5016:
                    // On API levels not above 11 the fingerprint key yields no row at all, rather
                    // than a row marked unsupported.
                    if (KnoxApiLevel.isApiLevelAbove11()) {
                        valueStr = String.valueOf(((NSNumber)value).boolValue());
                    } else {
                        valueStr = null;
                        LogUtil.debug("PasscodeController", "Fingerprint Not Support in: " + KnoxApiLevel.isApiLevelAbove11());
                    }
                    support = KnoxApiLevel.isApiLevelAbove11();
                    break;
                // Each of the fourteen ids in PasscodeUtils.getKeysByName has its own case, so
                // this branch only handles ids outside that map.
                default:
                    LogUtil.warn("PasscodeController", "Unknown key: " + key);
                    valueStr = null;
                    break;

            }
        } else {
            if (storedPolicyValues.containsKey(key)) {
                // For non-knox, read the value from database.
                valueStr = storedPolicyValues.get(key);
            }
        }
        // A null valueStr drops the key from the profile, so it is missing from the stored values
        // and buildPasscodeResult later reports it NotValid.
        if (valueStr != null) {
            ContentValues values = new ContentValues();
            values.put("policykey", key);
            values.put("policyvalue", valueStr);
            values.put("policysupport", support);
            values.put("profiletype", 4);
            return values;
        }
        return null;
    }

    /**
     * Get the Passcode policy controller singleton instance.
     */
    public static PasscodeController getInstance() {
        if (instance == null) {
            instance = new PasscodeController();
        }
        return instance;
    }

    private JSONObject buildPasscodeResult(String source, NSDictionary dict) throws JSONException {
        // The name map resolves each payload key to an id; the id map gives the status name used
        // to look up the knox_passcode status.
        Map<String, Integer> policyKeys = PasscodeUtils.getKeysByName();
        Map<Integer, String> policyNames = PasscodeUtils.getNamesByKey();

        // Get the stored value
        Map<Integer, String> storedValues = getStoredPolicyValues();
        Map<String, Integer> knoxPasscodePolicyStatus = getPolicyKeyMap();

        // Starts null and is built up through mergeJson one entry at a time, so an empty
        // dictionary returns null.
        JSONObject result = null;
        for (Map.Entry<String, NSObject> item : dict.entrySet()) {
            String key = item.getKey();

            Integer policyIntKey = policyKeys.get(key);
            JSONObject sonResult = null;
            // Payload names absent from getKeysByName are reported here, although applyPolicies
            // simply skips them.
            if (policyIntKey == null) {
                sonResult = newDeepNestedObject("NotRecognized", key, "Not recognized key");
            } else if (!isSupportedKey(policyIntKey)) {
                // not supported by client
                sonResult = newDeepNestedObject("NotSupported", key, "Not supported Key");
            } else if (isPending(policyIntKey)) {
                sonResult = newDeepNestedObject("Pending", key, "Waiting for user action");
            } else {
                // Check if we have got stored value for target policy key
                String storedValue = storedValues.get(policyIntKey);
                // A known key without a stored row means conversion produced no value, for example
                // the fingerprint key on an older API level, or an unlicensed device with no
                // earlier row.
                if (storedValue == null) {
                    sonResult = newDeepNestedObject("NotValid", key, "Invalid key");
                } else {
                    String name = policyNames.get(policyIntKey);
                    if (name == null) {
                        // return status is not valid if we can't find
                        // the key
                        sonResult = newDeepNestedObject("NotValid", key, "Invalid key, Client can't find the Key");
                    } else {
                        // The stored status of the policy name decides between failure and success
                        if (isFailedStatus(knoxPasscodePolicyStatus.get(name))) {
                            sonResult = newDeepNestedObject("Failure", key, "Failed to apply");
                        } else {
                            sonResult = newNestedKeyedObject("Success", key);
                        }
                    }
                }
            }

            result = mergeJson(result, sonResult);
        }
        return result;
    }

    Map<String, Integer> getPolicyKeyMap() {
        // Maps status names, such as those in PasscodeUtils.getNamesByKey, to the integer status
        // that isFailedStatus checks.
        return DBAdapter.getInstance().getKnoxStatusMap("knox_passcode");
    }

    Map<Integer, String> getStoredPolicyValues() {
        // Reads the profile type 4 values, the same type that applyPolicies deletes and rewrites.
        return DBAdapter.getInstance().getPolicyValueMap(4);
    }

    PasscodeController() {
        mdmSettings = MdmSettings.getInstance(IdentityApplication.getInstance());
    }

    public void clearPolicies() {
        // Removes every stored passcode row and raises the change flag, the same outcome as
        // applyPolicies with a null dictionary.
        DBAdapter.getInstance().deleteProfiles(4);
        notifyPolicyChanged();
    }

    private void notifyPolicyChanged() {
        // Set after every clear or apply, even when no row actually changed.
        PrefUtils.setBoolean("KNOX_PASSCODE_POLICY_CHANGED", true);
    }

    private boolean isKnoxSupported() {
        return LicenseStore.isKnoxLicensed();
    }

    @Override
    public JSONObject buildItemJson(String identifier, NSDictionary dict) throws JSONException {
        JSONObject result = null;
        // Any other identifier gets the generic not-recognized result and no template.
        if (!StringUtils.equals(identifier, "com.telravio.mobile.knox.payload")) {
            result = AbstractPolicyController.resultNotRecognized();
        } else {
            result = createResultTemplate(identifier);

            // Only the first-level Passcode dictionary is processed and
            // merged into the result
            NSObject payLoad = dict.get("Passcode");

            // A payload without a Passcode entry returns the bare template.
            if (payLoad != null) {
                JSONObject passcodeResult = null;

                if (payLoad instanceof NSDictionary) {
                    passcodeResult = buildPasscodeResult("Passcode", (NSDictionary)payLoad);
                } else {
                    passcodeResult = newDeepNestedObject("NotValid", "Passcode", "Can't read the passcode payLoad");
                }

                // Writes into the template's Result object in place; getJSONObject throws
                // JSONException if the template has no Result object.
                mergeJson(result.getJSONObject("Result"), passcodeResult);
            }
        }

        return result;
    }

    /** Stores the Passcode dictionary of one Knox payload, the one that buildItemJson reports. */
    @Override
    public void saveProfile(NSDictionary payload) {
        applyPolicies(PListUtils.getDictionary(payload, "Passcode"));
    }

    public void applyPolicies(NSDictionary payLoad) {
        DBAdapter db = DBAdapter.getInstance();
        ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();

        if (payLoad != null) {
            // Read before the old rows are deleted, so the non-Knox branch of toContentValues can
            // carry old values into the new rows.
            HashMap<Integer, String> storedPolicyValues = db.getPolicyValueMap(4);
            Map<String, Integer> keys = PasscodeUtils.getKeysByName();
            // Only the fourteen known names are read; any other payload entry is ignored here.
            for (Map.Entry<String, Integer> keyEntry : keys.entrySet()) {
                NSObject value = payLoad.objectForKey(keyEntry.getKey());
                if (value != null) {
                    ContentValues item = toContentValues(keyEntry.getValue(), value, storedPolicyValues);
                    if (item != null) {
                        contentValues.add(item);
                    }
                }
            }
        }

        LogUtil.debug("PasscodeController", "Number of knox password profile: " + contentValues.size());
        // All old type 4 rows are removed even when nothing was converted, so a payload without
        // known keys clears the profile.
        db.deleteProfiles(4);
        if (contentValues.size() > 0) {
            db.insertAll("profile", contentValues);
        }

        notifyPolicyChanged();
    }
}
