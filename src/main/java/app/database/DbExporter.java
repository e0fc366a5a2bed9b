/*
 * Masks secret values in place in an SQLite database file and in JSON trees. exportDatabase opens
 * the file read-write. For each known table that hasTable finds, it sets up a TableMasker with the
 * secret columns, an optional row filter and optional JSON keys, then calls applyMasking. A
 * TableMasker either overwrites whole columns with a fixed mask or, when JSON keys are set, reads
 * each row and rewrites only the matching keys through maskJsonString. maskJsonObject and
 * maskJsonArray recurse into each other, and maskJsonObject also goes back into maskJsonString for
 * string values that hold nested JSON.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper Class to mask passwords and other secrets in an enrollment SQLite database
 * and in JSON data before export.
 */
public class DbExporter {
    /**
     * Masks a fixed set of columns in one table. The columns, where and whereArgs chosen before
     * applyMasking decide which cells change, and the setters return this so calls chain.
     */
    static class TableMasker {
        private SQLiteDatabase db;
        private String table;
        private String[] columns;
        private String where;
        private String[] whereArgs;
        private String[] jsonKeys;
        /**
         * Alias under which queryRows exposes each row's SQLite rowid, so applyMasking can update
         * exactly the row it read without relying on any other column.
         */
        private static final String ROW_ID = "masker_rowid";

        public TableMasker(SQLiteDatabase db, String table, String... columns) {
            this.db = db;
            this.table = table;
            this.columns = columns;
        }

        private List<ContentValues> queryRows() {
            // Selects the rowid alias plus every column, filtered by the optional where and
            // whereArgs; a null where selects all rows.
            Cursor cursor = db.query(table, new String[]{"rowid AS " + ROW_ID, "*"}, where, whereArgs, null, null, null);
            List<ContentValues> rows = new ArrayList<>();
            if (cursor != null) {
                // moveToFirst returns false on an empty result, which leaves rows empty and makes
                // applyMasking a no-op.
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues values = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, values);
                        rows.add(values);
                    } while (cursor.moveToNext());
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            return rows;
        }

        /**
         * There are two modes. With JSON keys set, each row is read and rewritten cell by cell.
         * Without them, a single UPDATE sets every listed column to the mask in all rows matching
         * where.
         */
        public void applyMasking() {
            if (jsonKeys != null && jsonKeys.length > 0) {
                // A set so each key lookup during the recursive walk is a hash lookup instead of
                // an array scan.
                Set<String> jsonKeySet = new HashSet<>(Arrays.asList(jsonKeys));
                List<ContentValues> rows = queryRows();

                // Update one by one.
                for (ContentValues row : rows) {
                    ContentValues masked = new ContentValues();
                    // For each cell, text that is not JSON becomes the mask. JSON has only the
                    // values under the given keys masked, e.g. {"EncryptedText":"abc","ssid":"x"}
                    // becomes {"EncryptedText":"******","ssid":"x"}. A null cell stays null
                    // because maskJsonString returns null for null input.
                    for (String column : columns) {
                        String json = row.getAsString(column);
                        if (json != null && !isJson(json)) {
                            masked.put(column, "******");
                        } else {
                            masked.put(column, maskJsonString(json, "******", jsonKeySet));
                        }
                    }
                    // Conflicts are ignored rather than failing the export. Each update is scoped
                    // to the rowid of the row it was read from.
                    db.updateWithOnConflict(table, masked, "rowid=?",
                            new String[]{String.valueOf(row.getAsLong(ROW_ID))}, SQLiteDatabase.CONFLICT_IGNORE);
                }
            } else {
                ContentValues values = new ContentValues();
                for (String column : columns) {
                    values.put(column, "******");
                }
                // Writes the mask even into cells that were null or empty, since this mode does no
                // per-cell check.
                db.update(table, values, where, whereArgs);
            }
        }

        /**
         * Accepts text that parses as either a JSON object or a JSON array; scalar JSON such as a
         * bare number or quoted string counts as not JSON and gets fully masked.
         */
        private static boolean isJson(String value) {
            try {
                new JSONObject(value);
                return true;
            } catch (JSONException e1) {
                try {
                    new JSONArray(value);
                    return true;
                } catch (JSONException e2) {
                    return false;
                }
            }
        }

        /**
         * Setting at least one key switches applyMasking into per-row JSON mode; leaving it unset
         * or empty keeps whole-column masking.
         */
        public TableMasker setJsonKeys(String... jsonKeys) {
            this.jsonKeys = jsonKeys;
            return this;
        }

        public TableMasker setWhere(String where) {
            this.where = where;
            return this;
        }

        public TableMasker setWhereArgs(String... whereArgs) {
            this.whereArgs = whereArgs;
            return this;
        }
    }

    /**
     * Array elements have no keys, so only objects nested inside can have values masked. Unlike
     * string values in maskJsonObject, plain string elements here are not parsed as JSON.
     */
    public static void maskJsonArray(JSONArray array, String mask, Set<String> keysToClear) throws JSONException {
        int length = array.length();
        for( int i = 0; i < length; i++){
            Object object = array.get(i);

            if ( object instanceof JSONObject){
                maskJsonObject((JSONObject) object, mask, keysToClear);
            } else if ( object instanceof JSONArray ){
                maskJsonArray((JSONArray) object, mask, keysToClear);
            }
            // values that are neither an object nor an array are left as they are
        }
    }

    /**
     * Tries to parse the text as an object first, then as an array, masks it and returns the
     * re-serialized text, which may differ in formatting from the input. Text that is neither, and
     * null, comes back unchanged.
     */
    public static String maskJsonString(String json, String mask, Set<String> keysToClear) {
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                maskJsonObject(object, mask, keysToClear);
                json = object.toString();
                return json;
            } catch (JSONException e1) {
                try {
                    JSONArray array = new JSONArray(json);
                    maskJsonArray(array, mask, keysToClear);
                    json = array.toString();
                    return json;
                } catch (JSONException e2) {
                }
            }
        }
        return json;
    }


    /**
     * Replaces the values of all given keys with the mask, recursively.
     *
     * @param json
     * @param mask
     * @param keysToClear
     * @throws JSONException
     */
    public static void maskJsonObject(JSONObject json, String mask, Set<String> keysToClear) throws JSONException {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A matching key is masked whatever its value type, so a whole nested object or array
            // under it is replaced and its contents are not visited.
            if (keysToClear.contains(key)) {
                json.put(key, mask);
            } else {
                Object obj = json.opt(key);
                if (obj instanceof JSONObject) {
                    maskJsonObject((JSONObject) obj, mask, keysToClear);
                } else if ( obj instanceof JSONArray ){
                    maskJsonArray((JSONArray) obj, mask, keysToClear);
                } else if ( obj instanceof String) {    //try best effort
                    json.put(key, maskJsonString((String) obj, mask, keysToClear));
                }
            }
        }
    }

    /**
     * Masks every value under "EncryptedText" at any depth of the given object, changing it in
     * place.
     */
    public static void maskEncryptedFields(JSONObject json) throws JSONException {
        Set<String> keysToClear = new HashSet<String>();
        keysToClear.add("EncryptedText");
        maskJsonObject(json, "******", keysToClear);
    }

    /**
     * Builds a new top-level object, copies json's entries into it and then masks the copy;
     * fieldsToClear are matched at any depth.
     */
    public static JSONObject copyAndMaskJson(JSONObject json, String... fieldsToClear) {
        JSONObject copy = new JSONObject();
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object obj = json.opt(key);
                // opt returns null for a key with no value, so only entries that have a value are
                // copied.
                if (obj != null) {
                    copy.put(key, obj);
                }
            }
            maskJsonObject(copy, "******", new HashSet<String>(Arrays.asList(fieldsToClear)));
        } catch (JSONException e) {
            LogUtil.errorWithCause("DBExporter", "copyAndConvertJson", e);
        }
        return copy;
    }


    /**
     * Rewrites the file at databaseFilePath in place; no copy is made first, so the masked values
     * replace the stored ones.
     */
    public static void exportDatabase(String databaseFilePath) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(databaseFilePath, null, SQLiteDatabase.OPEN_READWRITE);

        LogUtil.info("DBExporter", "exportDatabase start convert data.");
        // Each block runs only if its table exists, so a database that lacks some of these tables
        // is still processed.
        if (hasTable(db, "wifi")) {
            TableMasker wifiTable = new TableMasker(db, "wifi", "password", "clientcertpassword",
                    "wepkey1", "wepkey2", "wepkey3", "wepkey4", "password");
            wifiTable.setJsonKeys("EncryptedText").applyMasking();
        }

        if (hasTable(db, "vpn")) {
            TableMasker vpnTable = new TableMasker(db, "vpn", "password", "presharedkey", "clientcertpassword");
            vpnTable.setJsonKeys("EncryptedText").applyMasking();
        }

        if (hasTable(db, "exchangeaccount")) {
            TableMasker exchange = new TableMasker(db, "exchangeaccount", "clientcertpassword");
            exchange.setJsonKeys("EncryptedText").applyMasking();
        }

        if (hasTable(db, "enterprise_vpn")) {
            TableMasker enterprise_vpn = new TableMasker(db, "enterprise_vpn", "password", "psk", "ca_cert_pwd", "user_cert_pwd");
            enterprise_vpn.setJsonKeys("EncryptedText").applyMasking();
        }

        if (hasTable(db, "genericvpn")) {
            TableMasker genericvpn = new TableMasker(db, "genericvpn", "user_cert_password");
            genericvpn.setJsonKeys("EncryptedText").applyMasking();
        }

        // Only rows with policykey 109 are touched, and only the listed JSON keys inside
        // policy_subvalue; other cells in those rows keep their values.
        if (hasTable(db, "policy_subValue_table")) {
            TableMasker profile = new TableMasker(db, "policy_subValue_table", "policy_subvalue");
            profile.setWhere("policykey=?")
                    .setWhereArgs(String.valueOf(109))
                    .setJsonKeys("default_Pin", "current_Pin", "lastTried_Pin").applyMasking();
        }

        if (hasTable(db, "profile")) {
            TableMasker profile = new TableMasker(db, "profile", "policyvalue");
            profile.setWhere("policykey=?").
                    setWhereArgs(String.valueOf(109))
                    .setJsonKeys("defaultPin", "newPin").applyMasking();
        }

        // A second pass over profile with a different policykey and key set; each pass updates
        // only the rows its own filter selects.
        if (hasTable(db, "profile")) {
            TableMasker profile = new TableMasker(db, "profile", "policyvalue");
            profile.setWhere("policykey=?").
                    setWhereArgs(String.valueOf(9001))
                    .setJsonKeys("password").applyMasking();
        }

        // No JSON keys are set, so every password cell in the table becomes the mask, including
        // null ones.
        if (hasTable(db, "afw_certs")) {
            TableMasker afw_certs = new TableMasker(db, "afw_certs", "password");
            afw_certs.applyMasking();
        }


        if (hasTable(db, "otp_accounts")) {
            TableMasker otp_accounts = new TableMasker(db, "otp_accounts", "otp_account");
            otp_accounts.setJsonKeys("EncryptedText").applyMasking();
        }

        if (hasTable(db, "knox_certs")) {
            TableMasker knox_certs = new TableMasker(db, "knox_certs", "password");
            knox_certs.applyMasking();
        }
        LogUtil.info("DBExporter", "exportDatabase convert data end.");

        db.close();
    }

    /**
     * Counts sqlite_master entries of type table with the given name, so a view or index with that
     * name does not count. Returns true for a count above zero, and false when no row comes back.
     */
    public static boolean hasTable(SQLiteDatabase db, String table) {
        boolean exist = false;
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", table});
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            exist = count > 0;
        } else {
            cursor.close();
        }
        return exist;
    }


}
