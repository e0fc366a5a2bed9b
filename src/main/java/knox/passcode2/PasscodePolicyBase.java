package knox.passcode2;

import app.knox.ContainerManagerBase;

import android.content.ContentValues;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Basic class used for applying password policies to Knox.
 */
@SuppressWarnings("rawtypes")
public abstract class PasscodePolicyBase<T extends ContainerManagerBase> extends BasePolicy<T> {

    protected PasscodePolicyBase(T container) {
        super(container);
    }

    /**
     * Saves an indication as to whether fingerprint authentication is supported.
     */
    public void saveFingerprintSupport(boolean value) {
        // Updates the stored policy row under key 5016, the same key loadPolicies reads into
        // fingerprintEnabled. Only rows with profile type 4 are changed, and the updated row count
        // is only logged.
        ContentValues uv = new ContentValues();
        uv.put("policysupport", value);
        int rows = KnoxProviderUtils.updateProfile(uv, "policykey=? AND profiletype=?",
                new String[]{String.valueOf(5016),
                        String.valueOf(4)});
        LogUtil.debug(TAG, "updateFingerprintSupport: " + value + " row " + rows);
    }

    @Override
    public void loadConfig() {
        // Load and save passcode policies from DB
        HashMap<Integer, String> policies = KnoxProviderUtils.getKnoxPasscodes();
        // An empty map saves a fresh PasscodeSettings with every int at -1 and every Boolean and
        // list null. apply() then falls back to its defaults, which undoes the policies set
        // earlier.
        if (policies.size() == 0) {
            // Undo existing policies by clearing the configuration
            LogUtil.debug(TAG, "No policies defined");
            setConfig(new PasscodeSettings());
            return;
        }

        String settingString;
        // A key missing from the map leaves its field at the unset default. Integer.valueOf throws
        // NumberFormatException on non-numeric text, which ends the load before saveConfig.
        // Boolean.valueOf gives true only for "true" in any case, and false for anything else.
        PasscodeSettings settings = new PasscodeSettings();

        settingString = policies.get(5001);
        if (settingString != null) {
            settings.setPasswordVisible(Boolean.valueOf(settingString));
        }

        settingString = policies.get(5002);
        if (settingString != null) {
            settings.setMaxCharOccurrences(Integer.valueOf(settingString));
        }

        settingString = policies.get(5003);
        if (settingString != null) {
            settings.setMaxCharSequenceLength(Integer.valueOf(settingString));
        }

        settingString = policies.get(5004);
        if (settingString != null) {
            settings.setMaxFailedAttempts(Integer.valueOf(settingString));
        }

        settingString = policies.get(5005);
        if (settingString != null) {
            settings.setMaxNumericSequenceLength(Integer.valueOf(settingString));
        }

        settingString = policies.get(5006);
        if (settingString != null) {
            settings.setPasswordExpirationDays(Integer.valueOf(settingString));
        }

        settingString = policies.get(5007);
        if (settingString != null) {
            settings.setMinComplexChars(Integer.valueOf(settingString));
        }

        settingString = policies.get(5008);
        if (settingString != null) {
            settings.setMinCharChangeLength(Integer.valueOf(settingString));
        }

        settingString = policies.get(5009);
        if (settingString != null) {
            settings.setPasswordHistoryLength(Integer.valueOf(settingString));
        }

        settingString = policies.get(5010);
        if (settingString != null) {
            settings.setLockDelaySeconds(Integer.valueOf(settingString));
        }

        settingString = policies.get(5011);
        if (settingString != null) {
            try {
                // The value must be a JSON array. A parse failure is logged and forbiddenStrings
                // stays null, while the keys after it still load.
                JSONArray jsonArray = new JSONArray(settingString);
                List<String> forbiddenStrings = new ArrayList<>(jsonArray.length());
                for (int i=0; i < jsonArray.length(); i++) {
                    forbiddenStrings.add(jsonArray.getString(i));
                }
                settings.setForbiddenStrings(forbiddenStrings);
            } catch (JSONException e) {
                LogUtil.errorWithCause(TAG, "forbidden string in db is not a json array",e);
            }
        }

        settingString = policies.get(5012);
        if (settingString != null) {
            settings.setPasswordQuality(Integer.valueOf(settingString));
        }

        settingString = policies.get(5013);
        if (settingString != null) {
            settings.setMinPasswordLength(Integer.valueOf(settingString));
        }

        settingString = policies.get(5014);
        if (settingString != null) {
            settings.setMaxSequentialRepeats(Integer.valueOf(settingString));
        }

        settingString = policies.get(5015);
        if (settingString != null) {
            settings.setLockTimeout(Integer.valueOf(settingString));
        }

        settingString = policies.get(5016);
        if (settingString != null) {
            settings.setFingerprintEnabled(Boolean.valueOf(settingString));
        }

        setConfig(settings);
    }

    /**
     * Gets a flag to indicate whether the password change is enforced on next login.
     */
    public abstract boolean isPasswordChangeEnforced();

    /**
     * Gets a flag as to whether the content in the two given string lists is the same.
     *
     * @param list1 the first list.
     * @param list2 the second list.
     *
     * @return <code>true</code> if the content and nullability of the two lists are the
     *      same, and <code>false</code> otherwise.
     */
    protected boolean sameForbiddenStrings(List<String> list1, List<String> list2) {
        // Any mix of one null and one non-null list counts as different, including null against an
        // empty list.
        if ((list1 == null && list2 != null) || (list1 != null && list2 == null)) {
            // One list is null and the other isn't. They're definitely different.
            return false;
        }

        if (list1 == list2) {
            // could be both null or the same string list
            return true;
        }

        // The lists are compared as sets in both directions, so order and duplicates are ignored.
        // For example, [a, a, b] equals [b, a].
        Set<String> set = new HashSet<>(list1);
        for (String str : list2) {
            if (!set.contains(str)) {
                return false;
            }
        }

        set = new HashSet<>(list2);
        for (String str : list1) {
            if (!set.contains(str)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Prints out the given logs.
     *
     * @param message The title for the string list.
     * @param strings The string list.
     */
    protected void logStrings(String message, List<String> strings) {
        LogUtil.debug(TAG, message);
        // A null list logs only the title line.
        if (strings == null) {
            return;
        }

        for (String string : strings) {
            LogUtil.debug(TAG, string);
        }

    }
}
