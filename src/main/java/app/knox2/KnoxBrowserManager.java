/*
 * Stores a Knox browser profile as rows of the "profile" table under profile type 5, one row per
 * recognised setting found in the "content" payloads of a plist dictionary. handleProfile first
 * reads the stored values, then deletes every type-5 row, collects new rows and inserts them in
 * one batch, so the table holds only the latest profile. The Knox license decides whether payload
 * values are taken; without it, only settings that already had a stored value are written, and
 * they keep that value. Both handleProfile and removeProfile end by setting the
 * "KNOX_BROWSER_POLICY_CHANGED" preference flag.
 */
package app.knox2;

import android.content.ContentValues;
import android.content.Context;

import app.util.SimplePolicy;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.database.DBAdapter;
import app.license.LicenseStore;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;
import app.log.LogUtil;

public final class KnoxBrowserManager extends KeyedPolicyHandler<SimplePolicy> {
    private final String logTag = "KnoxBrowserManager";
    
    /**
     * Shared instance, created on the first getInstance call; the public constructor still allows
     * other instances.
     */
    private static KnoxBrowserManager instance = null;
    
    public KnoxBrowserManager() {
    }
    
    /**
     * Returns the same object on every call after the first.
     */
    public static KnoxBrowserManager getInstance() {
        if (instance == null) {
            instance = new KnoxBrowserManager();
        }
        return instance;
    }
    // ============== Implementation of abstract class ==============

    @Override
    protected Map<String, PolicyMapping> getPolicyMappings() {
        // The payload identifier maps to the name and id tables built in KnoxBrowserPolicyTables.
        return KnoxBrowserPolicyTables.payloadMap();
    }

    @Override
    protected Map<Integer, SimplePolicy> getPolicyValues(String dummy) {
        // The argument is ignored: values always come from the inherited policyStore for profile
        // type 5, the same type handleProfile writes.
        return policyStore.getProfilePolicies(5);
    }

    // ============== Interface of this class ==============

    /** A browser profile is stored as a whole, from its "content" payloads. */
    @Override
    public boolean apply(NSDictionary dict) {
        // Returns true whenever handleProfile returns normally; a malformed dictionary surfaces as
        // an exception instead of false.
        handleProfile(dict, context);
        return true;
    }

    public void handleProfile(NSDictionary dict, Context context){
        LogUtil.debug(logTag, "handleKnoxBrowserProfile-start");

        // "content" must hold an NSArray; if the key is missing, getArray is called on null and
        // throws.
        NSObject[] payloads = ((NSArray) dict.objectForKey("content"))
                .getArray();
        DBAdapter db = DBAdapter.getInstance();
        // Read before the delete below, because the unlicensed branches copy these earlier values
        // into the new rows.
        HashMap<Integer, String> previousPolicyValue = db.getPolicyValueMap(
                5);

        // Checked once, so every payload in this call is handled under the same license state.
        boolean isKnoxSupported = LicenseStore.isKnoxLicensed();

        // Every old type-5 row goes, so a setting absent from the new payloads is no longer
        // stored; if a later cast fails, these rows are already gone and nothing is inserted.
        db.deleteRows("profile",
                "profiletype=?",
                new String[]{String.valueOf(5)});
        // Rows are only collected here and written together after the loop.
        ArrayList<ContentValues> profileValues = new ArrayList<ContentValues>();
        // 中间过渡变量声明
        ContentValues profileValue;
        NSDictionary payloadDict;
        // Each payload must be an NSDictionary and may carry any number of the six settings; a
        // setting present in two payloads yields two rows with the same key.
        for (NSObject pi : payloads) {
            payloadDict = (NSDictionary) pi;
            // The "type" entry must be present, since toString is called on it.
            LogUtil.debug(logTag, "payloadID: "
                    + ((NSString) payloadDict.objectForKey("type"))
                    .toString());
            // A row is made only if the key is present and either the license is active or key
            // 5101 was stored before; e.g. unlicensed with no earlier 5101 row, the setting is
            // skipped entirely.
            if (payloadDict.objectForKey("SetJavaScriptSetting") != null
                    && (isKnoxSupported || previousPolicyValue
                    .containsKey(5101))) {
                profileValue = new ContentValues();
                profileValue
                        .put("policykey",
                                5101);
                LogUtil.debug(
                        logTag,
                        "rawVal:"
                                + payloadDict.objectForKey("SetJavaScriptSetting")
                                .toString());
                // When licensed, the payload entry must be a NSNumber and is stored as "true"
                // or "false". When unlicensed, the earlier stored string is kept and the new
                // payload value is ignored.
                if (isKnoxSupported) {
                    // The entry must be an NSNumber or the cast throws; a plist boolean true is
                    // stored as the string "true".
                    profileValue
                            .put("policyvalue",
                                    String.valueOf(((NSNumber) payloadDict
                                            .objectForKey("SetJavaScriptSetting"))
                                            .boolValue()));
                } else {
                    // Unlicensed: the payload value is ignored and the earlier string, e.g.
                    // "true", is written again.
                    profileValue
                            .put("policyvalue",
                                    previousPolicyValue
                                            .get(5101));
                }
                // Rows must carry type 5 so the delete at the start of the next call and
                // removeProfile find them.
                profileValue.put("profiletype",
                        5);
                profileValues.add(profileValue);
            }

            // Same rule as above for key 5102, read from "SetAutoFillSetting".
            if (payloadDict.objectForKey("SetAutoFillSetting") != null
                    && (isKnoxSupported || previousPolicyValue
                    .containsKey(5102))) {
                profileValue = new ContentValues();
                profileValue
                        .put("policykey",
                                5102);
                LogUtil.debug(
                        logTag,
                        "rawVal:"
                                + payloadDict.objectForKey("SetAutoFillSetting")
                                .toString());
                if (isKnoxSupported) {
                    profileValue
                            .put("policyvalue",
                                    String.valueOf(((NSNumber) payloadDict
                                            .objectForKey("SetAutoFillSetting"))
                                            .boolValue()));
                } else {
                    profileValue
                            .put("policyvalue",
                                    previousPolicyValue
                                            .get(5102));
                }
                profileValue.put("profiletype",
                        5);
                profileValues.add(profileValue);
            }

            // Same rule for key 5103, read from "SetForceFraudWarningSetting".
            if (payloadDict.objectForKey("SetForceFraudWarningSetting") != null
                    && (isKnoxSupported || previousPolicyValue
                    .containsKey(5103))) {
                profileValue = new ContentValues();
                profileValue
                        .put("policykey",
                                5103);
                LogUtil.debug(
                        logTag,
                        "rawVal:"
                                + payloadDict.objectForKey(
                                "SetForceFraudWarningSetting")
                                .toString());
                if (isKnoxSupported) {
                    profileValue
                            .put("policyvalue",
                                    String.valueOf(((NSNumber) payloadDict
                                            .objectForKey("SetForceFraudWarningSetting"))
                                            .boolValue()));
                } else {
                    profileValue
                            .put("policyvalue",
                                    previousPolicyValue
                                            .get(5103));
                }
                profileValue.put("profiletype",
                        5);
                profileValues.add(profileValue);
            }

            // Same rule for key 5104, read from "SetPopupsSetting".
            if (payloadDict.objectForKey("SetPopupsSetting") != null
                    && (isKnoxSupported || previousPolicyValue
                    .containsKey(5104))) {
                profileValue = new ContentValues();
                profileValue
                        .put("policykey",
                                5104);
                LogUtil.debug(
                        logTag,
                        "rawVal:"
                                + payloadDict.objectForKey("SetPopupsSetting")
                                .toString());
                if (isKnoxSupported) {
                    profileValue
                            .put("policyvalue",
                                    String.valueOf(((NSNumber) payloadDict
                                            .objectForKey("SetPopupsSetting"))
                                            .boolValue()));
                } else {
                    profileValue
                            .put("policyvalue",
                                    previousPolicyValue
                                            .get(5104));
                }
                profileValue.put("profiletype",
                        5);
                profileValues.add(profileValue);
            }

            // Same rule for key 5105, read from "SetCookiesSetting".
            if (payloadDict.objectForKey("SetCookiesSetting") != null
                    && (isKnoxSupported || previousPolicyValue
                    .containsKey(5105))) {
                profileValue = new ContentValues();
                profileValue
                        .put("policykey",
                                5105);
                LogUtil.debug(
                        logTag,
                        "rawVal:"
                                + payloadDict.objectForKey("SetCookiesSetting")
                                .toString());
                if (isKnoxSupported) {
                    profileValue
                            .put("policyvalue",
                                    String.valueOf(((NSNumber) payloadDict
                                            .objectForKey("SetCookiesSetting"))
                                            .boolValue()));
                } else {
                    profileValue
                            .put("policyvalue",
                                    previousPolicyValue
                                            .get(5105));
                }
                profileValue.put("profiletype",
                        5);
                profileValues.add(profileValue);
            }

            // Same rule for key 5106, read from "SmartCardAuth".
            if (payloadDict.objectForKey("SmartCardAuth") != null
                    && (isKnoxSupported || previousPolicyValue
                    .containsKey(5106))) {
                profileValue = new ContentValues();
                profileValue
                        .put("policykey",
                                5106);
                LogUtil.debug(
                        logTag,
                        "rawVal:"
                                + payloadDict.objectForKey("SmartCardAuth")
                                .toString());
                if (isKnoxSupported) {
                    profileValue
                            .put("policyvalue",
                                    String.valueOf(((NSNumber) payloadDict
                                            .objectForKey("SmartCardAuth"))
                                            .boolValue()));
                } else {
                    profileValue
                            .put("policyvalue",
                                    previousPolicyValue
                                            .get(5106));
                }
                profileValue.put("profiletype",
                        5);
                profileValues.add(profileValue);
            }
        }
        // With no matching settings the list is empty, leaving no type-5 rows at all.
        db.insertAll("profile", profileValues);
        // Set however many rows were written, including none.
        PrefUtils.setBoolean("KNOX_BROWSER_POLICY_CHANGED", true);
        LogUtil.debug(logTag, "handleKnoxBrowserProfile-end");
    }

    public void removeProfile(Context context){
        LogUtil.debug(logTag, "removeKnoxBrowserProfile-start");
        DBAdapter db = DBAdapter.getInstance();
        // Removes the same type-5 rows handleProfile writes, then raises the same flag.
        db.deleteRows("profile", "profiletype"
                        + "=?",
                new String[]{String
                        .valueOf(5)});
        PrefUtils.setBoolean("KNOX_BROWSER_POLICY_CHANGED", true);
        LogUtil.debug(logTag, "removeKnoxBrowserProfile-end");
    }
}
