/*
 * Holds the fixed tables that tie passcode payload names to numeric policy ids and ids to status
 * names, and turns stored policy values into text for display. PasscodeController uses the two
 * maps to read payloads and to look up statuses. getPolicyLabel and getDisplayValue turn an id and
 * its stored string into localized strings from the app resources. The maps are filled once in the
 * static initializer and shared by every caller.
 */
package knox.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import app.log.LogUtil;

public class PasscodeUtils {

    /**
     * Both maps cover the same fourteen ids, and every id lookup in the controller goes through
     * them.
     */
    private static Map<String, Integer> policyKeyByName = new HashMap<String, Integer>();
    private static Map<Integer, String> policyNameByKey = new HashMap<Integer, String>();

    // Payload key names to policy ids, and policy ids to stored status names
    static {
        // Keys are the exact, case-sensitive names read from the Passcode dictionary.
        policyKeyByName.put("visible", 5001);
        policyKeyByName.put("maxCharOccur", 5002);
        policyKeyByName.put("maxCharSeq", 5003);
        policyKeyByName.put("maxFailedAttempts", 5004);
        policyKeyByName.put("maxNumSeq", 5005);
        policyKeyByName.put("maxPINAgeInDays", 5006);
        policyKeyByName.put("minComplexChars", 5007);
        policyKeyByName.put("minChangeLength", 5008);
        policyKeyByName.put("maxInactivity", 5010);
        policyKeyByName.put("minPasswordLength", 5013);
        policyKeyByName.put("forbidden", 5011);
        policyKeyByName.put("pinHistory", 5009);
        policyKeyByName.put("pinQuality", 5012);
        policyKeyByName.put("FingerprintAuthEnabled",
                5016);

        // These names are the keys buildPasscodeResult looks up in the knox_passcode status map.
        policyNameByKey.put(5001, "knox_passcode_visibility");
        policyNameByKey.put(5002, "knox_passcode_max_char_occur");
        policyNameByKey.put(5003,
                "knox_passcode_max_char_seq_len");
        policyNameByKey.put(5004,
                "knox_passcode_max_attempt");
        policyNameByKey.put(5005, "knox_passcode_max_num_seq_len");
        policyNameByKey.put(5006, "knox_passcode_pwd_expired");
        policyNameByKey.put(5007, "knox_passcode_min_complex_char");
        policyNameByKey.put(5008, "knox_passcode_min_char_change_len");
        policyNameByKey.put(5010, "knox_passcode_lock_delay");
        policyNameByKey.put(5013, "knox_passcode_min_length");
        policyNameByKey.put(5011, "knox_passcode_forbidden_string");
        policyNameByKey.put(5009, "knox_passcode_pwd_history");
        policyNameByKey.put(5012, "knox_passcode_pwd_quality");
        policyNameByKey.put(5016, "knox_passcode_fingerprint");
    }

    /**
     * Turns the JSON array stored for the forbidden-strings key into one entry per line; an array
     * of 1234 and abcd becomes two lines with no trailing newline. An empty array gives an empty
     * string. Text that is not a JSON array is logged and also gives an empty string.
     */
    private static String joinLines(String valueObjectStr) {
        String value = "";
        try {
            JSONArray arr = new JSONArray(valueObjectStr);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < arr.length(); i++) {
                builder.append(arr.getString(i));
                if (i != arr.length() - 1) {
                    builder.append("\n");
                }
            }

            value = builder.toString();

        } catch (JSONException e) {
            LogUtil.errorWithCause("PasscodeUtils", "getDisplayValue ", e);
        }
        return value;
    }

    private static String getPassQualityDisplay(Context c, String valueStr) {
        // -1 marks no match. Resource ids are positive, so the final check falls back to the raw
        // string for unknown or unparsable values.
        int value = -1;
        try {
            // A value that is not an integer, such as "abc", throws NumberFormatException here and
            // is shown unchanged.
            int quality = Integer.valueOf(valueStr);
            switch (quality) {
                case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                    value = R.string.policy_knox_passcode_pwd_quality_no_requirement;
                    break;

                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    value = R.string.policy_knox_passcode_pwd_quality_pattern;
                    break;

                case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:
                    value = R.string.policy_knox_passcode_pwd_quality_weak_biometric;
                    break;
                // The controller replaces 69632 with SOMETHING before storing, so rows it writes
                // never reach this case.
                case 69632:
                    value = R.string.policy_knox_passcode_pwd_quality_fingerprint;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                    value = R.string.policy_knox_passcode_pwd_quality_pin;
                    break;

                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                    value = R.string.policy_knox_passcode_pwd_quality_alphabetic;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                    value = R.string.policy_knox_passcode_pwd_quality_alphanumeric;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    value = R.string.policy_knox_passcode_pwd_quality_complex;
                    break;

                // Unlisted qualities, for example 7, leave value at -1 and are shown as the stored
                // number.
                default:
                    LogUtil.debug("PasscodeUtils", "getDisPlayPassQualityValue unknown quality: " + quality);
                    break;

            }

        } catch (NumberFormatException e) {
            LogUtil.errorWithCause("PasscodeUtils", "getPassQualityValue", e);
        }

        return value > 0 ? c.getString(value) : valueStr;
    }

    /**
     * Returns the localized label for one of the fourteen policy ids, or null for any other id, so
     * callers must handle null.
     */
    public static String getPolicyLabel(Context c, int key) {
        int value = -1;

        switch (key) {
            case 5010:
                value = R.string.policy_knox_passcode_pwd_lock_delay;
                break;

            case 5007:
                value = R.string.policy_knox_passcode_min_complex_char;
                break;

            case 5013:
                value = R.string.policy_knox_passcode_min_length;
                break;

            case 5012:
                value = R.string.policy_knox_passcode_pwd_quality;
                break;

            case 5006:
                value = R.string.policy_knox_passcode_max_pwd_age;
                break;

            case 5001:
                value = R.string.policy_knox_passcode_visibility;
                break;

            case 5011:
                value = R.string.policy_knox_passcode_forbidden_str;
                break;

            case 5004:
                value = R.string.policy_maximum_failed_passwords_for_device_disable;
                break;

            case 5008:
                value = R.string.policy_knox_passcode_min_pwd_change_len;
                break;

            case 5009:
                value = R.string.policy_knox_passcode_pwd_history;
                break;

            case 5003:
                value = R.string.policy_maximum_character_sequence_length;
                break;

            case 5002:
                value = R.string.policy_maximum_character_occurrences;
                break;

            case 5005:
                value = R.string.policy_maximum_numeric_sequence_length;
                break;

            case 5016:
                value = R.string.policy_knox_passcode_fingerprint;
                break;
            default:
                LogUtil.debug("PasscodeUtils", "Unknown key: " + key);
                break;
        }

        return value > 0 ? c.getString(value) : null;
    }

    /**
     * Only the forbidden-strings and quality ids are reformatted; any other stored value, such as
     * a length of "6" or a visibility of "true", is returned as given.
     */
    public static String getDisplayValue(Context c, int key, String value) {
        switch (key) {
            case 5011:
                value = joinLines(value);
                break;
            case 5012:
                value = getPassQualityDisplay(c, value);
                break;
            default:
                // do nothing for other
                break;
        }

        return value;
    }

    /**
     * Returns the shared static map itself, not a copy, so a change made by any caller affects
     * every later lookup.
     */
    public static Map<Integer, String> getNamesByKey() {
        return policyNameByKey;
    }

    /**
     * The same shared map that applyPolicies and buildPasscodeResult read; no copy is made.
     */
    public static Map<String, Integer> getKeysByName() {
        return policyKeyByName;
    }

}
