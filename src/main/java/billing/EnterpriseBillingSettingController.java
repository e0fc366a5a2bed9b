package billing;

import android.content.ContentValues;

import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;
import app.util.SimplePolicy;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the Knox enterprise billing payload. Its setting is one row of the "profile" table with
 * profiletype 30 and policy key 8001, whose value is the profile JSON that app.billing.BillingPolicy
 * applies to the container: {"ProfileName":"p","APN":[{"name":"a","MCC":"m1","MNC":"m2"}]}.
 */
public final class EnterpriseBillingSettingController extends KeyedPolicyHandler<SimplePolicy> {
    private static EnterpriseBillingSettingController instance;

    private EnterpriseBillingSettingController() {
    }

    public static EnterpriseBillingSettingController getInstance() {
        if (instance == null) {
            instance = new EnterpriseBillingSettingController();
        }
        return instance;
    }

    @Override
    protected Map<String, PolicyMapping> getPolicyMappings() {
        Map<String, Integer> keyToId = new HashMap<>();
        keyToId.put("ProfileName", 8001);
        keyToId.put("APN", 8001);
        Map<Integer, String> idToName = new HashMap<>();
        idToName.put(8001, "knox_billing_setting");
        Map<String, PolicyMapping> mappings = new HashMap<>();
        mappings.put("com.telravio.mobile.enterprisebillingsetting.knox.payload",
                new PolicyMapping("knox_billing", keyToId, idToName));
        return mappings;
    }

    @Override
    protected Map<Integer, SimplePolicy> getPolicyValues(String payloadKey) {
        return policyStore.getProfilePolicies(30);
    }

    /**
     * Replaces the stored billing profile with the one of this payload; a payload without a
     * ProfileName clears it.
     */
    @Override
    public void saveProfile(NSDictionary payload) {
        List<ContentValues> rows = new ArrayList<>();
        String profileName = PListUtils.getString(payload, "ProfileName");
        if (profileName != null) {
            try {
                JSONObject profile = new JSONObject();
                profile.put("ProfileName", profileName);
                JSONArray apns = new JSONArray();
                NSObject[] items = PListUtils.getArray(payload, "APN");
                if (items != null) {
                    for (NSObject item : items) {
                        if (item instanceof NSDictionary) {
                            NSDictionary apn = (NSDictionary) item;
                            apns.put(new JSONObject()
                                    .put("name", PListUtils.getString(apn, "name", ""))
                                    .put("MCC", PListUtils.getString(apn, "MCC", ""))
                                    .put("MNC", PListUtils.getString(apn, "MNC", "")));
                        }
                    }
                }
                profile.put("APN", apns);
                ContentValues row = new ContentValues();
                row.put("policykey", 8001);
                row.put("policyvalue", profile.toString());
                row.put("profiletype", 30);
                rows.add(row);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        policyStore.deleteProfiles(30);
        policyStore.insertAll("profile", rows);
        // Read by the container side (BillingConfig) as its changed flag.
        PrefUtils.setBoolean("KNOX_BILLING_SETTING_CHANGED", true);
    }

    /** The stored billing profile JSON, or null when none is set. */
    public String getPolicyValue() {
        return policyStore.getPolicyValueMap(30).get(8001);
    }

    /** The result that the container side reported for the billing setting, or null. */
    public Integer getPolicyResult() {
        return policyStore.getKnoxStatusMap("knox_billing").get("knox_billing_setting");
    }

    /** 1 when a billing profile is set and its result is status 2 or 3 (not applied), else 0. */
    public int getEnabledCount() {
        Integer result = getPolicyValue() == null ? null : getPolicyResult();
        return result != null && (result == 2 || result == 3) ? 1 : 0;
    }
}
