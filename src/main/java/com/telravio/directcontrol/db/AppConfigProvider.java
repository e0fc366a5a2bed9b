/*
 * Serves per-package configuration through a content provider: it dispatches each query, insert,
 * update or delete by matching the URI, and the first path segment of the URI names the package
 * whose rows are used. The four entry points run checkCaller first, so a caller from another app
 * reaches only URIs under its own package. Settings and commands live in SQLite tables reached
 * through the lazily opened DBAdapter. Each setting change, except to the generatedDate key, is
 * also written as a change record to the MemoryAdapter table and announced on a per-key change
 * URI, and change records are read and deleted through the changes URIs.
 */
package com.telravio.directcontrol.db;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;

import com.telravio.directcontrol.IdentityApplication;

import app.database.DBAdapter;
import app.database.MemoryAdapter;

import java.util.List;

import app.provider.AppConfigUriBuilder;

import app.log.LogUtil;

/**
 * Provider for control app configuration, support get/update user customized configuration string for
 * every third party app.
 */
public class AppConfigProvider extends ContentProvider {

    /**
     * Database adapter for app configuration
     */
    private DBAdapter dbHelper;

    /**
     * The database is not opened here; getDatabase opens it on first use, once getContext is
     * available.
     */
    @Override
    public boolean onCreate() {
        LogUtil.debug(TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        LogUtil.debug(TAG, "query, URI:" + uri);
        // checkCaller throws before any dispatch, so a rejected caller reaches no table.
        checkCaller(uri);

        switch(uriMatcher.match(uri)) {
            case CONFIGS: {
                LogUtil.debug(TAG, "Fetch all configs, uri = " + uri);
                return querySettings(uri, projection, selection, selectionArgs, sortOrder);
            }
            case CONFIGS_BY_KEY: {
                LogUtil.debug(TAG, "Fetch one config, uri = " + uri);
                return querySettingByKey(uri, projection, selection, selectionArgs, sortOrder);
            }
            case CHANGE_RECORDS: {
                return queryChanges(uri, projection, selection, selectionArgs, sortOrder);
            }
            case  COMMANDS: {
                return queryCommands(uri, projection, selection, selectionArgs, sortOrder);
            }
        }
        // Any URI the switch does not handle, such as a change-record id or a command id, gives
        // null instead of an error.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        LogUtil.debug(TAG, "getType, uri:" + uri);
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogUtil.debug(TAG, "insert, URI:" + uri);
        checkCaller(uri);
        switch(uriMatcher.match(uri)) {
            case COMMANDS: {
                Uri rst = insertCommand(uri, values);
                // Observers of the commands URI hear of the insert after the row is stored; the
                // returned URI is the request URI with the new row id appended.
                getContext().getContentResolver().notifyChange(uri, null);
                return rst;
            }
            case CONFIGS: {
                LogUtil.debug(TAG, "Insert a setting, uri = " + uri);
                // The key is read before the package is set, and the package always comes from the
                // URI, so any package the caller put in the values is overwritten.
                String appKey = values.getAsString("setting_key");
                values.put("packagename", uri.getPathSegments().get(0));
                insertSetting(values);
                return uri.buildUpon().appendPath("keys")
                        .appendPath(appKey).build();
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkCaller(uri);
        switch(uriMatcher.match(uri)) {
            case CONFIGS: {
                return deleteAllSettings(uri, selection, selectionArgs);
            }
            case CONFIGS_BY_KEY: {
                return deleteSetting(uri, selection, selectionArgs);
            }
            case CHANGE_RECORD_BY_ID: {
                return deleteChange(uri);
            }
            case  COMMANDS_BY_ID: {
                return deleteCommand(uri);
            }
        }
        // Unhandled URIs delete nothing and report 0 rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkCaller(uri);
        switch(uriMatcher.match(uri)) {
            // Only single-key URIs can be updated; every other URI reports 0 rows.
            case CONFIGS_BY_KEY: {
                return updateSetting(uri, values, selection, selectionArgs);
            }
        };
        return 0;
    }

    /*
     * Private functions
     */
    private void checkCaller(Uri uri) {
        // Calls from this app are always allowed; other callers may only use URIs of their own package
        int uid = Binder.getCallingUid();
        // The application instance supplies the package manager, because the check runs on the
        // calling binder thread.
        Context context = IdentityApplication.getInstance();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The provider's own app may use any package's URIs.
            if (info.applicationInfo.uid == uid) {
                return;
            }
        } catch (NameNotFoundException e) {
            LogUtil.debug(TAG, "Package name not found :" + context.getPackageName());
        }

        // Additional check - package name should equal to the first segment of request URI
        boolean pkgNameMatched = false;
        // Several packages can share one uid, so a match with any of them is accepted.
        String[] packageList = context.getPackageManager().getPackagesForUid(uid);
        String requestUri = uri.getPath();
        if (requestUri != null) {
            int numPkg = packageList.length;
            for (int i = 0; i < numPkg; i++) {
                String pkgName = packageList[i];
                // The trailing slash keeps com.example.app from matching a path that starts with
                // /com.example.app2/.
                String prefix = "/" + pkgName + "/";
                if (requestUri.startsWith(prefix)) {
                    pkgNameMatched = true;
                    break;
                }
            }
        }

        // Throw and exception if caller check failed
        if (!pkgNameMatched) {
            // IllegalAccessError is an Error, so callers that catch only Exception do not catch
            // it.
            throw new IllegalAccessError("Request doesn't come from authorized source.");
        }
    }

    /**
     * The adapter is fetched once and cached in dbHelper for later calls.
     */
    private DBAdapter getDatabase() {
        if (dbHelper == null)
            dbHelper = DBAdapter.getInstanceForContext(getContext());
        return dbHelper;
    }

    private Cursor querySettings(Uri uri, String[] proj, String selection, String[] selectionArgs, String sortOrder) {
        // A URI without path segments falls back to an empty package name.
        String packageName = "";
        List<String> pathList = uri.getPathSegments();
        if (pathList != null && pathList.size() > 0)
            packageName = pathList.get(0);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("appsettings");
        // Strict mode makes the builder check the caller's selection, so it cannot break out of
        // the package filter added below.
        builder.setStrict(true);
        builder.appendWhere("packagename" + "=");
        // The package is quoted as an SQL string literal, so a package name needs no bind
        // argument.
        builder.appendWhereEscapeString(packageName);
        return getDatabase().queryWithBuilder(builder, proj, selection, selectionArgs, sortOrder);
    }

    private Cursor queryCommands(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String packageName = "";
        List<String> pathList = uri.getPathSegments();
        if (pathList != null && pathList.size() > 0)
            packageName = pathList.get(0);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // Same package filter as querySettings, applied to the commands table.
        builder.setTables("appcommands");
        builder.setStrict(true);
        builder.appendWhere("packagename" + "=");
        builder.appendWhereEscapeString(packageName);
        return getDatabase().queryWithBuilder(builder, projection, selection, selectionArgs, sortOrder);
    }

    private void insertSetting(ContentValues values) {
        // The row is written first, and a change record and notification follow only for keys
        // other than generatedDate.
        getDatabase().insertRowWithNullColumn("appsettings", "", values);

        String key = values.getAsString("setting_key");
        if (key.equals("generatedDate")) {
            return;
        }
        String packageName = values.getAsString("packagename");
        String value = values.getAsString("setting_value");
        // The current time in milliseconds serves as both the record id and its key in the memory
        // table.
        long id = System.currentTimeMillis();

        // send notification for a change
        ContentValues settingChange = new ContentValues();

        settingChange.put("id", id);
        settingChange.put("packagename", packageName);
        settingChange.put("setting_key", key);
        settingChange.put("setting_value", value);
        settingChange.put("timestamp", System.currentTimeMillis());
        // save the data to memory table
        MemoryAdapter.getInstance().insertData(String.valueOf(id), settingChange);

        // Listeners watch the package's changes URI with the key appended, so they can observe one
        // key.
        Uri changeNotification = AppConfigUriBuilder.getInstance().changesUri(packageName)
                .buildUpon().appendPath(key).build();
        getContext().getContentResolver().notifyChange(changeNotification, null);
    }

    private int updateSetting(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // The package comes from the URI and overwrites the values, so an update cannot move a row
        // into another package.
        String packageName = uri.getPathSegments().get(0);
        values.put("packagename", packageName);
        String key = values.getAsString("setting_key");
        String value = values.getAsString("setting_value");

        String[] selectionArg = new String[2];
        selectionArg[0] = packageName;
        selectionArg[1] = key;
        // The row is found only by the package and the key from the values; the caller's selection
        // and selectionArgs are not applied.
        String whereClause = "packagename" + "=? and "
                + "setting_key" + "=?";
        int rstCode = (int) getDatabase()
                .updateTable("appsettings", values, whereClause, selectionArg);

        if (key.equals("generatedDate")) {
            return rstCode;
        }

        long id = System.currentTimeMillis();
        // send notification for a change
        ContentValues settingChange = new ContentValues();
        settingChange.put("id", id);
        settingChange.put("packagename", packageName);
        settingChange.put("setting_key", key);
        settingChange.put("setting_value", value);
        // Here the timestamp reuses the id, so both hold the same millisecond value.
        settingChange.put("timestamp", id);
        // save the data to memory table
        MemoryAdapter.getInstance().insertData(String.valueOf(id), settingChange);

        Uri changeNotification = AppConfigUriBuilder.getInstance().changesUri(packageName)
                .buildUpon().appendPath(key).build();
        getContext().getContentResolver().notifyChange(changeNotification, null);

        return rstCode;
    }

    private int deleteSetting(Uri uri, String selection, String[] selectionArgs) {
        String packageName = uri.getPathSegments().get(0);
        // The caller's filter is combined with a package filter, so only this package's rows can
        // be deleted.
        int count = getDatabase().deleteRows("appsettings", restrictToPackage(selection),
                withPackage(packageName, selectionArgs));
        LogUtil.debug(TAG, "Total deleted rows :" + count);
        // The key for the change record is taken from the second caller-supplied selection
        // argument, so callers pass it at that position.
        String key = selectionArgs[1];

        if (key.equals("generatedDate")) {
            return count;
        }

        long id = System.currentTimeMillis();
        ContentValues settingChange = new ContentValues();
        settingChange.put("id", id);
        settingChange.put("packagename", packageName);
        settingChange.put("setting_key", key);
        // A deletion record carries the key but no setting_value.
        settingChange.put("timestamp", id);

        // save the data to memory table
        MemoryAdapter.getInstance().insertData(String.valueOf(id), settingChange);

        Uri changeNotification = AppConfigUriBuilder.getInstance().changesUri(packageName)
                .buildUpon().appendPath(key).build();
        getContext().getContentResolver().notifyChange(changeNotification, null);
        return count;
    }

    private int deleteAllSettings(Uri uri, String selection,
            String[] selectionArgs) {
        String packageName = uri.getPathSegments().get(0);

        // insert change records for each setting of the app before delete them all
        insertChangeRecords(packageName);

        // insertChangeRecords reads the settings that still exist, so it has to run before this
        // delete.
        int count = getDatabase()
                .deleteRows("appsettings", restrictToPackage(selection),
                        withPackage(packageName, selectionArgs));
        LogUtil.debug(TAG, "Total deleted rows :" + count);

        return count;
    }

    /**
     * For example, selection setting_key=? becomes packagename=? AND (setting_key=?); the
     * parentheses keep an OR in the caller's text inside the package filter.
     */
    private static String restrictToPackage(String selection) {
        if (selection == null || selection.isEmpty()) {
            return "packagename=?";
        }
        return "packagename=? AND (" + selection + ")";
    }

    private static String[] withPackage(String packageName, String[] selectionArgs) {
        // For example, ("com.example.app", ["theme"]) gives ["com.example.app", "theme"], which
        // lines up with the leading packagename=? from restrictToPackage.
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = packageName;
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, n);
        }
        return args;
    }

    @SuppressLint("Range")
    private void insertChangeRecords(String packageName) {
        Context context = IdentityApplication.getInstance();
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = AppConfigUriBuilder.getInstance().configUri(packageName);
        // Reads the package's current settings through the content resolver at the builder's
        // config URI; a null cursor means no records are made.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            do {
                String key = cursor.getString(cursor.getColumnIndex("setting_key"));

                // Each row gets its own change record and notification, with an id taken from the
                // clock when that row is handled.
                long id = System.currentTimeMillis();
                ContentValues settingChange = new ContentValues();
                settingChange.put("id", id);
                settingChange.put("packagename", packageName);
                settingChange.put("setting_key", key);
                settingChange.put("timestamp", System.currentTimeMillis());
                // save the data to memory table
                MemoryAdapter.getInstance().insertData(String.valueOf(id), settingChange);

                Uri changeNotification = AppConfigUriBuilder.getInstance().changesUri(packageName)
                        .buildUpon().appendPath(key).build();
                getContext().getContentResolver().notifyChange(changeNotification, null);

                LogUtil.debug(TAG, "change row inserts for key:" + key);
            } while (cursor.moveToNext());
        }
        // The cursor is closed only after the loop has visited every row.
        if (!cursor.isClosed()) {
            cursor.close();
        }
    }

    private Cursor querySettingByKey(Uri uri, String [] proj,
            String selection, String[] selectionArgs, String sortOrder) {
        // For .../com.example.app/config/keys/theme the last segment is theme and the first is
        // com.example.app; for the bare keys path the last segment is keys.
        String matchStr = uri.getLastPathSegment();

        String packageName = "";
        List<String> pathList = uri.getPathSegments();
        if (pathList != null && pathList.size() > 0)
            packageName = pathList.get(0);

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("appsettings");
        builder.setStrict(true);
        builder.appendWhere("packagename" + "=");
        builder.appendWhereEscapeString(packageName);
        // The key is appended as a second escaped literal, so the query matches one package and
        // one key.
        builder.appendWhere(" AND " + "setting_key" + "=");
        builder.appendWhereEscapeString(matchStr);
        return getDatabase().queryWithBuilder(builder, proj, selection, selectionArgs, sortOrder);
    }

    private Cursor queryChanges(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String packageName = "";
        List<String> pathList = uri.getPathSegments();
        if (pathList != null && pathList.size() > 0)
            packageName = pathList.get(0);
        // Change records come from the memory table, not SQLite, and only the package is used to
        // select them.
        return MemoryAdapter.getInstance().querySettingChanges(packageName);
    }

    private int deleteChange(Uri uri) {
        // parseId reads the trailing numeric segment, the same id string the insert paths used as
        // the memory-table key.
        long changeId = ContentUris.parseId(uri);
        return MemoryAdapter.getInstance().deleteData(String.valueOf(changeId));
    }

    private Uri insertCommand(Uri uri, ContentValues values) {
        long id = getDatabase().insertRowWithNullColumn("appcommands", "", values);
        return ContentUris.withAppendedId(uri, id);
    }

    private int deleteCommand(Uri uri) {
        long id = ContentUris.parseId(uri);
        // The id is a parsed long, so it is joined into the text directly; the package goes in as
        // a bind argument so a caller can delete only its own commands.
        return getDatabase().deleteRows("appcommands", "id" + "=" + id + " and " + "packagename" + "=?",
                new String[]{uri.getPathSegments().get(0)});
    }

    /*
     * Private fields
     */
    private static final String TAG = "AppConfigProvider";
    /**
     * Match codes returned by uriMatcher that pick the switch cases in query, insert, update and
     * delete.
     */
    private static final int CONFIGS = 1;
    private static final int CONFIGS_BY_KEY = 2;
    private static final int CHANGE_RECORDS = 3;
    private  static final int CHANGE_RECORD_BY_ID = 4;
    private static final int COMMANDS = 5;
    private static final int COMMANDS_BY_ID = 6;
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // The * segment stands for the package and # for a numeric id; for example,
        // com.example.app/config/changes/42 gives CHANGE_RECORD_BY_ID.
        uriMatcher.addURI("com.telravio.appconfig", "*/config", CONFIGS);
        uriMatcher.addURI("com.telravio.appconfig", "*/config/keys/*", CONFIGS_BY_KEY);
        uriMatcher.addURI("com.telravio.appconfig", "*/config/changes", CHANGE_RECORDS);
        uriMatcher.addURI("com.telravio.appconfig", "*/config/changes/#", CHANGE_RECORD_BY_ID);
        uriMatcher.addURI("com.telravio.appconfig", "*/config/commands", COMMANDS);
        uriMatcher.addURI("com.telravio.appconfig", "*/config/commands/#", COMMANDS_BY_ID);
        // the keys path without a trailing key is handled like a single-key request
        uriMatcher.addURI("com.telravio.appconfig", "*/config/keys", CONFIGS_BY_KEY);
    }
}
