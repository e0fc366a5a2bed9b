package app.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content provider for the default configuration.
 * Provides the URI to query all configs.
 */
public final class ConfigProvider extends ContentProvider {

    /**
     * Root URI
     */
    private static final Uri baseUri;
    /**
     * Matching URI
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Init base URI
     */
    static {
        // URI
        baseUri = (new android.net.Uri.Builder()).scheme("content").authority("com.telravio.defaultConfig.internal").build();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate() {
        // onCreate does no setup. Every operation below is a stub that returns null or zero rows.
        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.ContentProvider#query(android.net.Uri, java.lang.String[],
     * java.lang.String, java.lang.String[], java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Callers get a null cursor for any URI, including the configall one, and must check for
        // null.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri theUri, String selection, String[] selectionArgs) {
        // Reports zero deleted rows whatever the selection.
        return 0;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri theUri) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri theUri, ContentValues values) {
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri theUri, ContentValues theValues, String selection, String[] selectionArgs) {
        // Reports zero updated rows. No stored data changes.
        return 0;
    }

    /**
     * Get the URI to query the entire pool
     * configs in the provider
     *
     * @return the URI of all configs
     */
    public static Uri getConfigAllUri() {
        // Appends the single segment configall to the base content URI. Each call builds a new
        // Uri, and the base is left unchanged.
        Uri uri = baseUri.buildUpon().appendPath("configall").build();
        return uri;
    }
}
