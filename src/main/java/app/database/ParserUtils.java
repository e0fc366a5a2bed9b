/*
 * Translates between the model objects WebAppTag, MobileApp, WebApp and DeviceInfo and database
 * rows. The ...ToValues methods build ContentValues for writing, and the cursor methods read the
 * cursor's current row into a new object. Each read and write pair uses the same column names, so
 * a change to one side must be mirrored in the other. Booleans are stored as integers through
 * boolToInt and read back with intToBool. Every column lookup goes through DbUtils.getColumnIndex,
 * so a missing column wipes data and kills the process instead of returning an error.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.appmanager.MobileApp;
import app.appmanager.WebApp;
import app.appmanager.WebAppTag;
import app.browser.CbeUtils;
import app.device.model.DeviceInfo;
import app.log.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class collects functions related
 * to object to model parsing, which includes
 * object extraction from cursors and value
 * map construction for object inserting
 * into database.
 */
public final class ParserUtils {
    /**
     * Convert the boolean to int
     *
     * @param in boolean
     * @return integer
     */
    public static int boolToInt(boolean in) {
        // true maps to 1 and false to 0, the form intToBool reads back.
        return (in ? 1 : 0);
    }


    /**********************************************************************
     *
     * Web App Category
     *
     */


    /**
     * Create a category object and load the
     * data from the cursor
     *
     * @param theCursor a <code>Cursor</code> instance
     * @return a new <code>WebAppTag</code> instance
     */
    public static WebAppTag cursorToCategory(Cursor theCursor) {
        // Reads only the cursor's current row, so the caller must already have moved it onto a
        // valid row; a null or closed cursor gives null.
        if (null == theCursor || theCursor.isClosed()) {
            return null;
        }
        
        // The category column supplies the tag's constructor argument, and the other columns fill
        // its fields.
        WebAppTag theCategory = new WebAppTag(theCursor.getString(DbUtils.getColumnIndex(theCursor, "category")));
        theCategory.kind = theCursor.getString(DbUtils.getColumnIndex(theCursor, "type"));
        theCategory.group = theCursor.getString(DbUtils.getColumnIndex(theCursor, "name"));
        theCategory.label = theCursor.getString(DbUtils.getColumnIndex(theCursor, "display_name"));
        final String appKeys = theCursor.getString(DbUtils.getColumnIndex(theCursor, "appKeys"));
        // appKeys holds the text written by categoryToValues. An empty string, which is stored
        // when appNames was null, fails to parse, so the error is logged and appNames is left as
        // the constructor set it.
        try {
            theCategory.appNames = new JSONArray(appKeys);
        } catch (JSONException e) {
            LogUtil.error("ParserUtils", "getAppTagFromCursor failed");
        }

        return theCategory;
    }


    /**
     * Keys match the columns cursorToCategory reads, so a tag can be written and read back field
     * for field.
     */
    public static ContentValues categoryToValues(WebAppTag theCategory) {
        ContentValues theValues = new ContentValues();
        theValues.put("category", theCategory.name);
        theValues.put("type", theCategory.kind);
        theValues.put("name", theCategory.group);
        theValues.put("display_name", theCategory.label);

        //store the app keys as string instead of json array
        String appkeys;
        // A null appNames is stored as an empty string, not NULL.
        if (theCategory.appNames == null) {
            appkeys = "";
        } else {
            appkeys = theCategory.appNames.toString();
        }
        theValues.put("appKeys", appkeys);

        return theValues;
    }

    /**********************************************************************
     *
     * Mobile App
     *
     */
    public static ContentValues appToValues(MobileApp theApp) {
        ContentValues theValues = new ContentValues();
        // Row ids of zero or less are left out so that a new row gets its id from the database; a
        // positive id is written into _id as is.
        if(theApp.rowId > 0){
            theValues.put("_id", theApp.rowId);
        }
        theValues.put("rowkey", theApp.rowKey);
        theValues.put("name", theApp.description);
        theValues.put("displayname", theApp.displayName);
        theValues.put("icon", theApp.icon);
        theValues.put("description", theApp.packageVersion);
        theValues.put("package_name", theApp.packageName);
        // required is stored as 1 or 0 in the recommended column, and cursorToApp converts it back
        // with intToBool.
        theValues.put("recommended", boolToInt(theApp.required));
        theValues.put("status", theApp.status);
        theValues.put("type", theApp.type);
        theValues.put("version_code", theApp.versionCode);
        theValues.put("version_name", theApp.versionName);
        theValues.put("install_target", theApp.installTarget);
        // secure is put as given into hide, while cursorToApp reads that column back as an int
        // through intToBool.
        theValues.put("hide", theApp.secure);
        theValues.put("patition_key", theApp.label);

        return theValues;
    }

    /**********************************************************************
     *
     * Web App general data
     *
     */
    public static ContentValues webAppToValues(WebApp theApp) {
        ContentValues theValues = new ContentValues();

        // Same rule as appToValues: _id is set only for positive row ids.
        if(theApp.rowId > 0)
            theValues.put("_id", theApp.rowId);
        theValues.put("rowkey", theApp.rowKey);
        theValues.put("name", theApp.description);
        theValues.put("displayname", theApp.displayName);
        theValues.put("icon", theApp.icon);
        theValues.put("description", theApp.packageVersion);
        theValues.put("url", theApp.url);
        theValues.put("username", theApp.username);
        theValues.put("base_web_app_type", theApp.sortOrder);
        theValues.put("web_app_type", theApp.displayMode);
        theValues.put("is_password_set", boolToInt(theApp.locked));
        theValues.put("username_ro", boolToInt(theApp.requiresLogin));
        theValues.put("showstate", theApp.installState);
        theValues.put("need_mobile_browser_plugin", boolToInt(theApp.system));
        theValues.put("need_browser_extension", boolToInt(theApp.favorite));
        theValues.put("hide", theApp.secure);
        theValues.put("lockedreason", theApp.category);
        theValues.put("is_unsupported_ceb_version", boolToInt(theApp.installed));
        // This field uses the CbeUtils conversion in both directions, matching cursorToWebApp.
        theValues.put("user_agent", CbeUtils.boolToInt(theApp.launchable));
        theValues.put("min_cbe_version", theApp.revision);
        theValues.put("is_username_shared", boolToInt(theApp.hasCredentials));
        theValues.put("is_new_app", boolToInt(theApp.needsUpdate));
        theValues.put("admin_tag", theApp.userTag);
        theValues.put("category", theApp.homeUrl);
        // The last four fields are put as given rather than through boolToInt, while
        // cursorToWebApp reads these columns back as ints through intToBool.
        theValues.put("is_derived_creds_supported", theApp.pinned);
        theValues.put("CanViewCreds", theApp.enabled);
        theValues.put("CanSaveCreds", theApp.visible);
        theValues.put("ISTOTPEnabled", theApp.pendingUpdate);

        return theValues;
    }


    /**********************************************************************
     *
     * Device data
     *
     */

    private static DeviceInfo deviceFromCursor(Cursor cursor) {
        // Null or closed cursors give null, which cursorToDeviceMap skips.
        if (null == cursor || cursor.isClosed()) {
            return null;
        }
        // Reads thirteen columns, the same names deviceToValues writes; last_seen is the only one
        // read as a long.
        return new DeviceInfo.DeviceInfoBuilder().setDeviceId(cursor.getString(DbUtils.getColumnIndex(cursor, "_id")))
            .setName(cursor.getString(DbUtils.getColumnIndex(cursor, "name")))
            .setSimpleName(cursor.getString(DbUtils.getColumnIndex(cursor, "simple_name")))
            .setType(cursor.getString(DbUtils.getColumnIndex(cursor, "type")))
            .setState(cursor.getString(DbUtils.getColumnIndex(cursor, "state")))
            .setLastSeen(cursor.getLong(DbUtils.getColumnIndex(cursor, "last_seen")))
            .setModelName(cursor.getString(DbUtils.getColumnIndex(cursor, "model_name")))
            .setCapacityDisplay(cursor.getString(DbUtils.getColumnIndex(cursor, "capacity")))
            .setAvailableCapacityDisplay(cursor.getString(DbUtils.getColumnIndex(cursor, "available_capacity")))
            .setOsVersion(cursor.getString(DbUtils.getColumnIndex(cursor, "version")))
            .setSerial(cursor.getString(DbUtils.getColumnIndex(cursor, "serial")))
            .setImagePath(cursor.getString(DbUtils.getColumnIndex(cursor, "image_path")))
            .setPhoneNumber(cursor.getString(DbUtils.getColumnIndex(cursor, "phone_number")))
            .build();
    }

    /**
     * Keyed by device id, so two rows with the same id leave only the later one. A null cursor
     * gives an empty map; otherwise the cursor is closed after the walk.
     */
    static HashMap<String, DeviceInfo> cursorToDeviceMap(Cursor cursor){
        HashMap<String, DeviceInfo> results = new HashMap<>();
        if (cursor != null) {
            // moveToNext walks on from the current position, so a fresh cursor, which starts
            // before the first row, yields every row.
            while (cursor.moveToNext()) {
                DeviceInfo result = deviceFromCursor(cursor);
                if(result != null) {
                    results.put(result.getDeviceId(), result);
                }
            }
            cursor.close();
            // An empty result is only logged, and the empty map is still returned.
            if (results.isEmpty()) {
                LogUtil.debug("ParserUtils", "Loading devices from database has some error.");
            }
        }
        return results;
    }

    /**********************************************************************
     *
     * App data
     *
     */

    /**
     * Create a app object and load the
     * data from the cursor
     *
     * @param theCursor a <code>Cursor</code> instance
     * @return a new <code>MobileApp</code> instance
     */
    public static MobileApp cursorToApp(Cursor theCursor) {
        // Reads the current row only; a null or closed cursor gives null.
        if (null == theCursor || theCursor.isClosed()) {
            return null;
        }

        MobileApp theApp = new MobileApp();
        theApp.rowId = theCursor.getLong(DbUtils.getColumnIndex(theCursor, "_id"));
        theApp.rowKey = theCursor.getString(DbUtils.getColumnIndex(theCursor, "rowkey"));
        theApp.description = theCursor.getString(DbUtils.getColumnIndex(theCursor, "name"));
        theApp.displayName = theCursor.getString(DbUtils.getColumnIndex(theCursor, "displayname"));
        theApp.icon = theCursor.getString(DbUtils.getColumnIndex(theCursor, "icon"));
        theApp.packageVersion = theCursor.getString(DbUtils.getColumnIndex(theCursor, "description"));
        theApp.packageName = theCursor.getString(DbUtils.getColumnIndex(theCursor, "package_name"));
        // Any positive stored value becomes true, and 0 or a negative value becomes false.
        theApp.required = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "recommended")));
        theApp.status = theCursor.getInt(DbUtils.getColumnIndex(theCursor, "status"));
        theApp.type = theCursor.getInt(DbUtils.getColumnIndex(theCursor, "type"));
        theApp.versionCode = theCursor.getInt(DbUtils.getColumnIndex(theCursor, "version_code"));
        theApp.versionName = theCursor.getString(DbUtils.getColumnIndex(theCursor, "version_name"));
        theApp.installTarget = theCursor.getInt(DbUtils.getColumnIndex(theCursor, "install_target"));
        theApp.secure = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "hide")));
        theApp.label = theCursor.getString(DbUtils.getColumnIndex(theCursor, "patition_key"));

        return theApp;
    }

    /**
     * Returns null both for a null cursor and for a cursor with no rows, which is closed first, so
     * callers must check for null rather than for an empty list.
     */
    public static List<MobileApp> cursorToAppList(Cursor theCursor) {
        List<MobileApp> theApps = null;
        if (theCursor != null) {
            if(theCursor.getCount() == 0) {
                theCursor.close();
                return null;
            }
            theApps = new ArrayList<MobileApp>();
            // Continues from the cursor's current position; each row becomes one MobileApp,
            // appended in cursor order.
            while (theCursor.moveToNext()) {
                theApps.add(cursorToApp(theCursor));
            }

            theCursor.close();
            // After a nonzero getCount, an empty list only happens when the cursor was already
            // past its last row.
            if (theApps.isEmpty()) {
                LogUtil.debug("ParserUtils", "Loading apps from database has some error.");
            }

        }
        return theApps;
    }


    /**********************************************************************
     *
     * Web App DB kv operation
     *
     */
    /**
     * Create a app object and load the
     * data from the cursor
     *
     * @param theCursor a <code>Cursor</code> instance
     * @return a new <code>WebApp</code> instance
     */
    public static WebApp cursorToWebApp(Cursor theCursor) {
        // Reads the current row only; a null or closed cursor gives null.
        if (null == theCursor || theCursor.isClosed()) {
            return null;
        }

        WebApp theApp = new WebApp();
        theApp.rowId = theCursor.getLong(DbUtils.getColumnIndex(theCursor, "_id"));
        theApp.rowKey = theCursor.getString(DbUtils.getColumnIndex(theCursor, "rowkey"));
        theApp.description = theCursor.getString(DbUtils.getColumnIndex(theCursor, "name"));
        theApp.displayName = theCursor.getString(DbUtils.getColumnIndex(theCursor, "displayname"));
        theApp.icon = theCursor.getString(DbUtils.getColumnIndex(theCursor, "icon"));
        theApp.packageVersion = theCursor.getString(DbUtils.getColumnIndex(theCursor, "description"));
        theApp.url = theCursor.getString(DbUtils.getColumnIndex(theCursor, "url"));
        theApp.username = theCursor.getString(DbUtils.getColumnIndex(theCursor, "username"));
        theApp.sortOrder = theCursor.getInt(DbUtils.getColumnIndex(theCursor, "base_web_app_type"));
        theApp.displayMode = theCursor.getInt(DbUtils.getColumnIndex(theCursor, "web_app_type"));
        theApp.locked = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "is_password_set")));
        theApp.requiresLogin = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "username_ro")));
        theApp.installState = theCursor.getInt(DbUtils.getColumnIndex(theCursor, "showstate"));
        theApp.system = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "need_mobile_browser_plugin")));
        theApp.favorite = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "need_browser_extension")));
        theApp.secure = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "hide")));
        theApp.category = theCursor.getString(DbUtils.getColumnIndex(theCursor, "lockedreason"));
        theApp.installed = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "is_unsupported_ceb_version")));
        // Read back with CbeUtils, matching how webAppToValues writes this column.
        theApp.launchable = CbeUtils.intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "user_agent")));
        theApp.revision = theCursor.getString(DbUtils.getColumnIndex(theCursor, "min_cbe_version"));
        theApp.hasCredentials = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "is_username_shared")));
        theApp.needsUpdate = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "is_new_app")));
        theApp.userTag = theCursor.getString(DbUtils.getColumnIndex(theCursor, "admin_tag"));
        theApp.homeUrl = theCursor.getString(DbUtils.getColumnIndex(theCursor, "category"));
        theApp.pinned = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "is_derived_creds_supported")));
        theApp.enabled = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "CanViewCreds")));
        theApp.visible = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "CanSaveCreds")));
        theApp.pendingUpdate = intToBool(theCursor.getInt(DbUtils.getColumnIndex(theCursor, "ISTOTPEnabled")));

        return theApp;
    }

    /**
     * Unlike cursorToAppList, a cursor with no rows gives an empty list; only a null cursor gives
     * null. The cursor is closed after the walk.
     */
    public static List<WebApp> cursorToWebAppList(Cursor theCursor) {
        if (theCursor != null) {
            List<WebApp> theApps = new ArrayList<WebApp>();
            while (theCursor.moveToNext()) {
                theApps.add(cursorToWebApp(theCursor));
            }
            theCursor.close();
            return theApps;
        }
        return null;
    }

    /**
     * Convert the integer to boolean
     *
     * @param in integer
     * @return boolean
     */
    public static boolean intToBool(int in) {
        // Any positive value is true and anything else is false, e.g. 2 gives true, while 0 and -1
        // give false.
        return (in > 0 ? true : false);
    }

        /**
         * Writes the device id into _id, so rows are keyed by device; the keys match the columns
         * deviceFromCursor reads.
         */
        public static ContentValues deviceToValues(DeviceInfo theDevice) {
        ContentValues theValues = new ContentValues();
        theValues.put("_id", theDevice.getDeviceId());
        theValues.put("name", theDevice.getName());
        theValues.put("simple_name", theDevice.getSimpleName());
        theValues.put("type", theDevice.getType());
        theValues.put("state", theDevice.getState());
        theValues.put("last_seen", theDevice.getLastSeen());
        theValues.put("model_name", theDevice.getModelName());
        theValues.put("capacity", theDevice.getCapacityDisplay());
        theValues.put("available_capacity", theDevice.getAvailableCapacityDisplay());
        theValues.put("version", theDevice.getOsVersion());
        theValues.put("serial", theDevice.getSerial());
        theValues.put("image_path", theDevice.getImagePath());
        theValues.put("phone_number", theDevice.getPhoneNumber());
        return theValues;
    }
}
