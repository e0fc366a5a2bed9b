/*
 * Stores Knox email permissions as (permisson_type, permission_value) rows in
 * knox_email_permission and reports how each permission type was applied. Types 1 and 2 hold
 * allowed values for forwarding and HTML format, and type 3 holds the account addition switch,
 * with the codes taken from KnoxEmailPolicyMaps. saveProfile reads the current rows, clears the
 * table and inserts a new set filtered by the Knox license. getPolicyValues groups the stored rows
 * by type for the KeyedPolicyHandler base class.
 */
package app.knox.email;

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

import org.json.JSONException;
import org.json.JSONObject;

import app.license.LicenseStore;
import app.policy7.JsonPolicy;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;

public final class KnoxEmailPermissionManager extends KeyedPolicyHandler<Set<String>> {
    private final String logTag = "KnoxEmailPermissionManager";
    private static KnoxEmailPermissionManager instance;
    private KnoxEmailPermissionManager() {
    }
    public static KnoxEmailPermissionManager getInstance() {
        if (instance == null) {
            instance = new KnoxEmailPermissionManager();
        }
        return instance;
    }

    @SuppressLint("Range")
    private Map<Integer, Set<String>> queryPermissionMap() {
        Map<Integer, Set<String>> permissionMap = new HashMap<>();
        // A null cursor yields an empty map. Several rows of one type collect into one set, and
        // duplicate values merge.
        Cursor cursor = database.queryTable("knox_email_permission", null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int permisson_type  = cursor.getInt(cursor.getColumnIndex("permisson_type"));
                    String permission_value = cursor.getString(cursor.getColumnIndex("permission_value"));

                    // Query the set for given permission type
                    Set<String> valueSet = permissionMap.get(permisson_type);

                    // Create a new set if not exist
                    if (null == valueSet) {
                        valueSet = new HashSet<>();
                    }

                    // Update the value set
                    valueSet.add(permission_value);
                    // Putting the set back matters only the first time a type appears, since later
                    // puts store the same set again.
                    permissionMap.put(permisson_type, valueSet);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return permissionMap;
    }

    private void addPermissionValues(NSDictionary dict, String valueKey, int permissionType,
                                     List<ContentValues> records,
                                     Set<String> allowedPermissions, boolean isKnoxEntLicense) {
        NSObject obj = dict.objectForKey(valueKey);
        if (obj != null) {
            // A missing key adds nothing, and a value that is not an array of strings fails with
            // ClassCastException. Without the Knox license, only values already in
            // allowedPermissions are kept.
            for (NSObject item : ((NSArray) obj).getArray()) {
                NSString strItem = (NSString) item;
                if (isKnoxEntLicense || allowedPermissions.contains(strItem.toString())) {
                    ContentValues record = new ContentValues();
                    record.put("permisson_type", permissionType);
                    record.put("permission_value", strItem.toString());
                    records.add(record);
                }
            }
        }
    }

    @Override
    protected Map<String, PolicyMapping> getPolicyMappings() {
        return KnoxEmailPolicyMaps.getPayloadMap();
    }

    @Override
    protected Map<Integer, Set<String>> getPolicyValues(String payloadId) {
        // Returns the whole table regardless of payloadId.
        return queryPermissionMap();
    }

    @Override
    protected JSONObject applyPolicyValue(int permissionType, String profileName, Set<String> newValues,
                                               Map<String, Integer> typeMap, PolicyMapping mapping) throws JSONException {
        // Forwarding (1) and HTML format (2) are checked value by value
        if (permissionType == 1 ||
        permissionType == 2) {
            // If the mapping has no value key for the type, the result is NotValid and no values
            // are checked.
            String valueKey = mapping.getIdToValueMap().get(permissionType);
            if (valueKey != null) {
                boolean failed = false;
                // Post the updated permission values of the type
                for (String value : newValues) {
                    // The lookup key joins the value key and the value with nothing in between. If
                    // isFailedStatus returns true for any single value, the whole type reports
                    // Failure.
                    failed |= isFailedStatus(typeMap.get(valueKey + value));
                }

                // An empty value set leaves failed false and reports Success. For example, values
                // {a, b} where isFailedStatus is true only for b give Failure.
                return failed ? JsonPolicy.newDeepNestedObject(
                        "Failure",
                        profileName,
                        "Failed to apply") :
                        JsonPolicy.newNestedKeyedObject("Success", profileName);
            } else {
                return JsonPolicy.newDeepNestedObject(
                        "NotValid",
                        profileName,
                        "Invalid format");
            }
        } else {
            // Type 3 and any other type use the base class's handling.
            return super.applyPolicyValue(permissionType, profileName, newValues, typeMap, mapping);
        }
    }
    public void clearPermissions() {
        // Raises the same changed flag that saveProfile sets after inserting.
        database.deleteAll("knox_email_permission");
        PrefUtils.setBoolean("KNOX_EMAILPERMISSION_POLICY_CHANGED", true);
    }

    @SuppressLint("Range")
    public void saveProfile(NSDictionary dict) {
        // These record what was stored before the table is cleared, since without the license only
        // values already there can be kept.
        boolean prebootPermissionBoolean = false;
        boolean hasPrebootEnableAccountAddition = false;
        Set<String> fromEmailForwarding = new HashSet<>();
        Set<String> fromEmailUseHtmlFormat = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = database.queryTable("knox_email_permission", null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("permisson_type"));
                    String value = cursor.getString(cursor.getColumnIndex("permission_value"));
                    if (type == 1) {
                        fromEmailForwarding.add(value);
                    } else if (type == 2) {
                        fromEmailUseHtmlFormat.add(value);
                    } else if (type == 3) {
                        // Any stored value other than "0" reads as true, and with several type-3
                        // rows the last one read wins.
                        prebootPermissionBoolean = !"0".equals(value);
                        hasPrebootEnableAccountAddition = true;
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Clearing after the read and before the insert means a payload without any of the three
        // keys leaves the table empty.
        clearPermissions();
        List<ContentValues> records = new ArrayList<>();
        boolean isKnoxEntLicense = LicenseStore.isKnoxLicensed();
        // For example, without the license, stored forwarding {a} and a payload listing a and b
        // store only a. With the license, both are stored.
        addPermissionValues(dict, "EmailForwarding",
                1, records, fromEmailForwarding, isKnoxEntLicense);
        addPermissionValues(dict, "EmailUseHtmlFormat",
                2, records, fromEmailUseHtmlFormat, isKnoxEntLicense);

        NSObject enableAddition = dict.objectForKey("AccountAddition");
        // Without the license, a type-3 row is written only if one existed before, and it keeps
        // its old value instead of the payload's. The payload value must still be present and must
        // be an NSNumber.
        if (enableAddition != null && (isKnoxEntLicense || hasPrebootEnableAccountAddition)) {
            boolean enable = ((NSNumber) enableAddition).boolValue();

            // Priority order: knox ent license > preboot permission
            ContentValues r = new ContentValues();
            r.put("permisson_type", 3);
            if (isKnoxEntLicense) {
                r.put("permission_value", enable);
            } else {
                r.put("permission_value", prebootPermissionBoolean);
            }
            records.add(r);
        }

        // An empty records list leaves the table empty after the clear above.
        database.insertAll("knox_email_permission", records);
        PrefUtils.setBoolean("KNOX_EMAILPERMISSION_POLICY_CHANGED", true);
    }
}
