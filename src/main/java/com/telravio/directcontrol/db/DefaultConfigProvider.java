/*
 * Exposes the default configuration table to other apps through a content provider, with no caller
 * check. Queries go through a URI matcher to either every row or the row whose config_key equals
 * the last path segment, and the database adapter is opened on first use. Insert adds a row only
 * for the all-configs URI, while delete and update change nothing.
 */
package com.telravio.directcontrol.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import app.database.DBAdapter;

import app.log.LogUtil;

/**
 * Provider for default configuration data of Android app.
 * Allows other apps to read default configuration keys/values.
 */
public final class DefaultConfigProvider extends ContentProvider {

    /**
     * Database adapter for default app settings
     */
    private DBAdapter dbHelper;

    /**
     * Beginning of all URIs for default config
     */
    private static final Uri baseUri = new Uri.Builder()
            .scheme(ContentResolver.SCHEME_CONTENT)
            .authority("com.telravio.defaultConfig").build();

    /**
     * Static utility method to get the URI for all default app configs.
     * @return URI for all default app configs.
     */
    public static Uri getConfigAllUri() {
        return baseUri.buildUpon().appendPath(CONFIG_ALL_PATH).build();
    }

    @Override
    public boolean onCreate() {
        LogUtil.debug(TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        LogUtil.debug(TAG, "query, URI:" + uri);
        // Only the two registered paths are served.
        switch(uriMatcher.match(uri)) {
            case CONFIG_ALL: {
                LogUtil.debug(TAG, "Fetch all configs, uri = " + uri);
                return queryAllConfigs(uri, projection, selection, selectionArgs, sortOrder);
            }
            case CONFIG_KEY: {
                LogUtil.debug(TAG, "Fetch specific config, uri = " + uri);
                return queryConfigByKey(uri, projection, selection, selectionArgs, sortOrder);
            }
        }
        // Unmatched URIs give null instead of an error.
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
        switch(uriMatcher.match(uri)) {
            case CONFIG_ALL: {
                LogUtil.debug(TAG, "Insert configs, uri = " + uri);
                // The switch has one case, so reaching the end of it without a break is harmless,
                // and the method returns null even after a successful insert.
                insertConfig(values);
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LogUtil.debug(TAG, "delete, uri:" + uri);
        // Deletion is not done; it always reports 0 rows.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogUtil.debug(TAG, "update, URI:" + uri);
        // Updates are not done; it always reports 0 rows.
        return 0;
    }

    /*
     * Private functions
     */
    private DBAdapter getDatabase() {
        if (dbHelper == null)
            dbHelper = DBAdapter.getInstanceForContext(getContext());
        return dbHelper;
    }

    /**
     * The builder adds no filter, so only the caller's selection limits the rows.
     */
    private Cursor queryAllConfigs(Uri uri, String[] proj, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("defaultconfigsettings");
        return getDatabase().queryWithBuilder(builder, proj, selection, selectionArgs, sortOrder);
    }

    private void insertConfig(ContentValues values) {
        long rowId = getDatabase().insertRowWithNullColumn("defaultconfigsettings", "", values);
        LogUtil.debug(TAG, "insertConfig:" + rowId);
    }

    private Cursor queryConfigByKey(Uri uri, String [] proj,
            String selection, String[] selectionArgs, String sortOrder) {
        String matchStr = uri.getLastPathSegment();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("defaultconfigsettings");
        builder.appendWhere("config_key" + "=");
        builder.appendWhereEscapeString(matchStr);
        return getDatabase().queryWithBuilder(builder, proj, selection, selectionArgs, sortOrder);
    }

    /*
     * Private fields
     */
    private static final String TAG = "DefaultConfigProvider";
    private static final String CONFIG_ALL_PATH = "configall";
    private static final String CONFIG_KEYS = "configkeys";
    private static final int CONFIG_ALL = 1;
    private static final int CONFIG_KEY = 2;

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.telravio.defaultConfig", CONFIG_ALL_PATH, CONFIG_ALL);
        uriMatcher.addURI("com.telravio.defaultConfig", CONFIG_KEYS + "/*",
                CONFIG_KEY);
    }
}
