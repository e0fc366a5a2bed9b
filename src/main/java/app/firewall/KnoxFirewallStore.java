/*
 * Stores Knox firewall rules and URL filter settings as type and value rows in the knox_firewall
 * table. It serves them to the policy framework as a map from type to value set, and
 * getPolicyMappings supplies the matching names. saveProfile reads the current rows, clears the
 * table and writes rules from a new plist profile. Without a Knox license it keeps only values
 * that were already stored, so such a profile can drop rules but never add new ones. After
 * writing, it sets a preference flag that marks the policy as changed.
 */
package app.firewall;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.license.LicenseStore;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;

@SuppressWarnings("WeakerAccess")
public final class KnoxFirewallStore extends KeyedPolicyHandler<Set<String>> {
    /**
     * These six constants are the values stored in the policy_type column; the first four also key
     * the maps in KnoxFirewallConfig.
     */
    public final static int IPTABLES_ALLOW_RULES = 1;
    public final static int IPTABLES_DENY_RULES = 2;
    public final static int IPTABLES_REDIRECT_EXCEPTIONS_RULES = 3;
    public final static int IPTABLES_REROUTE_RULES = 4;
    public final static int URL_FILTER_LIST = 5;
    public final static int URL_FILTER_REPORT_ENABLED = 6;

    private final String TABLE_NAME = "KnoxFirewallManagerTable";

    private static KnoxFirewallStore instance;

    /**
     * Creates the shared instance on first call, without locking.
     */
    public static KnoxFirewallStore getInstance() {
        if (instance == null) {
            instance = new KnoxFirewallStore();
        }
        return instance;
    }

    @Override
    protected Map<String, PolicyMapping> getPolicyMappings() {
        return KnoxFirewallConfig.getPayloadMap();
    }

    @Override
    protected Map<Integer, Set<String>> getPolicyValues(String appId) {
        // The app id is not used; every caller gets the whole table grouped by type.
        return readPolicies();
    }

    public void clearTable() {
        // Removes every row, whatever its type.
        database.deleteAll("knox_firewall");
    }

    @Override
    @SuppressLint("Range")
    public void saveProfile(final NSDictionary policies) {
        // Holds the values already stored for each type; without a Knox license they act as the
        // only values the new profile may keep.
        Set<String> allowRules = new HashSet<>();
        Set<String> denyRules = new HashSet<>();
        Set<String> reRouteRules = new HashSet<>();
        Set<String> redirectExRules = new HashSet<>();
        Set<String> urlFilterList = new HashSet<>();
        boolean reportEnabled = false;
        // Records whether a report flag row existed at all, separately from its value.
        boolean oldReportToggleData = false;
        Cursor sqlCursor = null;
        try {
            sqlCursor = database.queryTable("knox_firewall", null, null, null, null);
            if (sqlCursor != null && sqlCursor.moveToFirst()) {
                do {
                    int type = sqlCursor.getInt(sqlCursor.getColumnIndex("policy_type"));
                    String value = sqlCursor.getString(sqlCursor.getColumnIndex("policy_value"));
                    switch (type) {
                        case IPTABLES_ALLOW_RULES:
                            allowRules.add(value);
                            break;
                        case IPTABLES_REROUTE_RULES:
                            reRouteRules.add(value);
                            break;
                        case IPTABLES_DENY_RULES:
                            denyRules.add(value);
                            break;
                        case IPTABLES_REDIRECT_EXCEPTIONS_RULES:
                            redirectExRules.add(value);
                            break;
                        case URL_FILTER_LIST:
                            urlFilterList.add(value);
                            break;
                        case URL_FILTER_REPORT_ENABLED:
                            oldReportToggleData = true;
                            // Any stored value other than "0", including null, counts as enabled.
                            reportEnabled = !"0".equals(value);
                            break;
                        default:
                            break;
                    }
                } while (sqlCursor.moveToNext());
            }
        } finally {
            if (sqlCursor != null) {
                sqlCursor.close();
            }
        }
        // The old rows are already copied into the sets above, so clearing now loses nothing the
        // filtering below needs.
        clearTable();
        List<ContentValues> rows = new ArrayList<>();
        // With a Knox license every profile value is saved; without one, a value is saved only if
        // it was already stored under the same type.
        boolean saveAll = LicenseStore.isKnoxLicensed();

        // Example without a license: stored allow rules {"a","b"} and profile allow list ["b","c"]
        // save only "b", and "a" disappears because the table was cleared.
        appendPolicyRows(policies, "IptablesAllowRules", IPTABLES_ALLOW_RULES, rows, allowRules, saveAll);
        appendPolicyRows(policies, "IptablesDenyRules", IPTABLES_DENY_RULES, rows, denyRules, saveAll);
        appendPolicyRows(policies, "IptablesRedirectExceptionsRules", IPTABLES_REDIRECT_EXCEPTIONS_RULES, rows, redirectExRules, saveAll);
        appendPolicyRows(policies, "IptablesRerouteRules", IPTABLES_REROUTE_RULES, rows, reRouteRules, saveAll);
        appendPolicyRows(policies, "URLFilterList", URL_FILTER_LIST, rows, urlFilterList, saveAll);

        NSObject reportEnabledPlist = policies.objectForKey("URLFilterReportEnabled");
        if (reportEnabledPlist != null) {
            // Licensed: the profile's flag is saved. Unlicensed: a row is written only if one
            // existed before, and it keeps the old value, ignoring the profile's. If the profile
            // lacks the key, no row is written in either case.
            if (saveAll || oldReportToggleData) {
                // The plist value must be an NSNumber, or the cast throws ClassCastException.
                boolean enableFlag = ((NSNumber) reportEnabledPlist).boolValue();
                ContentValues reportEnabledValues = new ContentValues();
                reportEnabledValues.put("policy_type", URL_FILTER_REPORT_ENABLED);
                if (saveAll) {
                    reportEnabledValues.put("policy_value", enableFlag);
                } else {
                    reportEnabledValues.put("policy_value", reportEnabled);
                }
                rows.add(reportEnabledValues);
            }
        }

        database.insertAll("knox_firewall", rows);
        // The Knox provider reports this flag, so the container firewall re-applies the table.
        PrefUtils.setBoolean("KNOX_FIREWALL_POLICY_CHANGED", true);
    }

    /**
     * Adds one row per string in the profile array under the key, subject to the license filter. A
     * missing key adds nothing. Array elements must be NSString, or the cast throws. Repeated
     * strings in the array produce repeated rows.
     */
    private void appendPolicyRows(final NSDictionary policies, final String key, int type, List<ContentValues> values, Set<String> knownValues, boolean saveAll) {
        NSObject policyObject = policies.objectForKey(key);
        if (policyObject != null) {
            for (NSObject object : ((NSArray) policyObject).getArray()) {
                NSString wrapper = (NSString) object;
                if (saveAll || knownValues.contains(wrapper.toString())) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("policy_type", type);
                    contentValues.put("policy_value", wrapper.toString());
                    values.add(contentValues);
                }
            }
        }
    }

    /**
     * Groups every row into a set per type, so repeated values collapse. It returns an empty map
     * when the query gives a null cursor or no rows.
     */
    @SuppressLint("Range")
    private Map<Integer, Set<String>> readPolicies() {
        Cursor cursor = database.queryTable("knox_firewall", null, null, null, null);
        Map<Integer, Set<String>> policies = new HashMap<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("policy_type"));
                    String value = cursor.getString(cursor.getColumnIndex("policy_value"));
                    Set<String> values = policies.get(type);
                    // The first value seen for a type creates that type's set.
                    if (values == null) {
                        values = new HashSet<>();
                    }
                    values.add(value);
                    policies.put(type, values);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return policies;
    }
}
