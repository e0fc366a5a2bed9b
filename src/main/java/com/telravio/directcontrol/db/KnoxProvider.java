/*
 * Serves device-policy data to other apps as a content provider. Each request URI is matched to an
 * integer code, and the code picks a database table (sometimes narrowed by a fixed target or
 * profiletype condition) or a one-row in-memory cursor. onCreate must run first: it builds the
 * shared static UriMatcher and resolves the authority that insert later uses to build result URIs.
 * Table reads and writes go through the DBAdapter singleton, while the policy-changed flags and
 * user details come from preferences via PrefUtils. The POLICY_STATUS path reads those flags in
 * getPolicyChangedCursor and writes them in savePolicyChanges, which share one column-to-key
 * pairing.
 */
package com.telravio.directcontrol.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.database.BoolUtils;
import app.database.DBAdapter;
import app.log.LogUtil;
import identity.sdk.SdkReleaseManager;
import app.policy6.MdmSettings;
import app.prefs.PrefUtils;
import app.util.IOUtils;

import java.io.File;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Routes content requests by matched URI code; each operation handles only its own subset of codes
 * and throws UnsupportedOperationException for any other.
 */
public class KnoxProvider extends ContentProvider {
    /**
     * Built once per process in onCreate and shared by all instances; every other method calls
     * match on it, so it must not be read before onCreate has set it.
     */
    private static UriMatcher uriMatcher = null;

    private static final String TAG = "KnoxProvider";
    /**
     * Holds a default until onCreate replaces it with resolveAuthority's result; insert prefixes
     * returned URIs with it, so those URIs carry whichever authority the matcher was built with.
     */
    private static String authority = "com.telravio.mdm.samsung.providers.knox_provider";

    /**
     * Match codes returned by uriMatcher.match; only their distinctness matters, and the same
     * constant ties a path registered in onCreate to its case in delete, getType, insert, query
     * and update.
     */
    private static final int USER_INFO = 100;
    private static final int KNOX_COMMAND = 200;
    private static final int KNOX_EXCHANGE = 300;
    private static final int KNOX_PASSCODE = 400;
    private static final int KNOX_SSO = 500;
    private static final int KNOX_VPN = 600;
    private static final int KNOX_GENERICVPN = 1900;
    private static final int POLICY_STATUS = 700;
    private static final int KNOX_BROWSER = 800;
    private static final int KNOX_PERAPPVPN = 900;
    private static final int KNOX_PERDEVICEAPPVPN = 1800;
    private static final int KNOX_PERAPPVPN2 = 2000;
    private static final int KNOX_PERDEVICEAPPVPN2 = 2100;
    private static final int KNOX_EMAILACCOUNT = 1000;
    private static final int KNOX_EMAILPERMISSION = 1100;
    private static final int KNOX_APPLICATION = 1200;
    private static final int KNOX_RESTRICTION = 1300;
    private static final int KNOX_FIREWALL = 1400;
    private static final int KNOX_ACCOUNTPOLICY = 1500;
    private static final int KNOX_PROFILE = 1600;
    private static final int KNOX_AUDITLOG = 1700;
    private static final int KNOX_GOOGLE_PLAY = 2300;
    private static final int KNOX_ALLOW_OTHER_APP = 2900;
    private static final int KNOX_MOBILE_APP = 2400;
    private static final int KNOX_SUBPROFILEVALUE = 2700;
    private static final int KNOX_CERT = 2800;

    private static final int KNOX_GARLARO = 2500;
    private static final int KNOX_CONTAINER_CONFIGURATION = 2600;

    /**
     * Deletes rows from the table chosen by the matched code and returns the count from
     * DBAdapter.deleteRows. The exchange and VPN paths prefix a fixed target condition to the
     * caller's selection; all other paths pass selection and arguments through unchanged.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LogUtil.debug(TAG, "delete uri: " + uri.toString());
        DBAdapter db = DBAdapter.getInstance();
        switch (uriMatcher.match(uri)) {
            case KNOX_COMMAND:
                return db.deleteRows("knox_command", selection, selectionArgs);
            case KNOX_EXCHANGE:
                // Example: selection "email=?" with args {"x"} becomes "target=? AND email=?" with
                // args {"2","x"}; with a null or empty selection only "target=?" and {"2"} are
                // used and any selectionArgs are dropped.
                String exselection = "target=?";
                String[] exargs = new String[]{String.valueOf(2)};
                if (!TextUtils.isEmpty(selection)) {
                    exselection = "target=? AND " + selection;
                    // The fixed target argument stays first so it binds to the leading
                    // placeholder; ArrayUtils.addAll returns a new array with the caller's
                    // arguments appended after it.
                    exargs = ArrayUtils.addAll(exargs, selectionArgs);
                }
                return db.deleteRows("exchangeaccount", exselection, exargs);
            case KNOX_SSO:
                return db.deleteRows("app_whitelist", selection, selectionArgs);
            case KNOX_VPN:
                // Same pattern as the exchange case, but with target 1 and the enterprise_vpn
                // table.
                String vpnselection = "target=?";
                String[] vpnargs = new String[]{String.valueOf(1)};
                if (!TextUtils.isEmpty(selection)) {
                    vpnselection = "target=? AND " + selection;
                    vpnargs = ArrayUtils.addAll(vpnargs, selectionArgs);
                }
                return db.deleteRows("enterprise_vpn", vpnselection, vpnargs);
            case KNOX_GENERICVPN:
                return db.deleteRows("genericvpn", selection, selectionArgs);
            case KNOX_PERAPPVPN:
                return db.deleteRows("per_app_vpn", selection, selectionArgs);
            case KNOX_PERDEVICEAPPVPN:
                return db.deleteRows("per_device_app_vpn", selection, selectionArgs);
            case KNOX_PERAPPVPN2:
                return db.deleteRows("per_app_vpn2", selection, selectionArgs);
            case KNOX_PERDEVICEAPPVPN2:
                return db.deleteRows("per_device_app_vpn2", selection, selectionArgs);
            case KNOX_EMAILACCOUNT:
                return db.deleteRows("knox_email", selection, selectionArgs);
            case KNOX_APPLICATION:
                return db.deleteRows("knox_application", selection, selectionArgs);
            case KNOX_ACCOUNTPOLICY:
                return db.deleteRows("knox_account_policy", selection, selectionArgs);
            case KNOX_PROFILE:
                return db.deleteRows("profile", selection, selectionArgs);
            case KNOX_SUBPROFILEVALUE:
                return db.deleteRows("policy_subValue_table", selection, selectionArgs);
            case KNOX_CERT:
                return db.deleteRows("knox_certs", selection, selectionArgs);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

    }

    /**
     * Returns a MIME type per matched code: item types for USER_INFO and POLICY_STATUS, whose
     * cursors hold a single row, and dir types for the table-backed paths. Codes without a case
     * here throw.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case USER_INFO:
                return "vnd.android.cursor.item/vnd.directcontrol.knox.userinfo";
            case KNOX_COMMAND:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.command";
            case KNOX_EXCHANGE:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.exchange";
            case KNOX_PASSCODE:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.passcode";
            case KNOX_SSO:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.sso";
            case KNOX_VPN:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.vpn";
            case KNOX_BROWSER:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.browser";
            case KNOX_PERAPPVPN:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.perappvpn";
            case KNOX_PERDEVICEAPPVPN:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.perdeviceappvpn";
            case KNOX_GENERICVPN:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.genericvpn";
            case KNOX_PERAPPVPN2:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.perappvpn2";
            case KNOX_PERDEVICEAPPVPN2:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.perdeviceappvpn2";
            case KNOX_EMAILACCOUNT:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.emailaccount";
            case KNOX_EMAILPERMISSION:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.emailpermission";
            case KNOX_APPLICATION:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.application";
            case KNOX_RESTRICTION:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.restriction";
            case KNOX_FIREWALL:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.firewall";
            case POLICY_STATUS:
                return "vnd.android.cursor.item/vnd.directcontrol.knox.policiesstatus";
            case KNOX_AUDITLOG:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.auditlog";
            case KNOX_GOOGLE_PLAY:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.googleplay";
            case KNOX_ALLOW_OTHER_APP:
            	return "vnd.android.cursor.dir/vnd.directcontrol.knox.allowotheradminapp";
            case KNOX_MOBILE_APP:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.mobileapps";
            case KNOX_CONTAINER_CONFIGURATION:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.containerconfiguration";
            case KNOX_SUBPROFILEVALUE:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.subprofilevalue";
            case KNOX_CERT:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.knoxcerts";
            case KNOX_ACCOUNTPOLICY:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.accountpolicy";
            case KNOX_PROFILE:
                return "vnd.android.cursor.dir/vnd.directcontrol.knox.profile";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Inserts for only four paths and returns a URI built from the current authority, the path
     * segment and the row ID from DBAdapter.insertRowWithNullColumn; for example row 7 on the
     * commands path gives a URI ending in /commands/7.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogUtil.debug(TAG, "insert uri: " + uri.toString());
        DBAdapter db = DBAdapter.getInstance();
        // Starts at -1, but every handled case overwrites it before building the result URI.
        long rowID = -1;
        switch (uriMatcher.match(uri)) {
            case KNOX_COMMAND:
                rowID = db.insertRowWithNullColumn("knox_command", "", values);
                return Uri.parse("content://" + authority + "/commands/" + rowID);
            case KNOX_EXCHANGE:
                rowID = db.insertRowWithNullColumn("exchangeaccount", "", values);
                return Uri.parse("content://" + authority + "/exchanges/" + rowID);
            // Passcode entries are stored in the profile table, which query reads for this path
            // with the filter profiletype=4.
            case KNOX_PASSCODE:
                rowID = db.insertRowWithNullColumn("profile", "", values);
                return Uri.parse("content://" + authority + "/passcodes/" + rowID);
            case KNOX_SSO:
                rowID = db.insertRowWithNullColumn("app_whitelist", "", values);
                return Uri.parse("content://" + authority + "/ssos/" + rowID);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Builds the static matcher only while it is still null, so later provider instances in the
     * same process reuse it along with the authority resolved the first time. Each addURI path
     * maps to one code, and "policies/status" is the only two-segment path. Returns true to report
     * a successful start.
     */
    @Override
    public boolean onCreate() {
        if (uriMatcher == null) {
            // The authority must be resolved before any addURI call, since every registration is
            // keyed by it; a request carrying a different authority then gets NO_MATCH.
            authority = resolveAuthority();
            Log.i(TAG, "Init URI matcher, Content Authority is " + authority);
            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            uriMatcher.addURI(authority, "userinfo", USER_INFO);
            uriMatcher.addURI(authority, "commands", KNOX_COMMAND);
            uriMatcher.addURI(authority, "exchanges", KNOX_EXCHANGE);
            uriMatcher.addURI(authority, "passcodes", KNOX_PASSCODE);
            uriMatcher.addURI(authority, "ssos", KNOX_SSO);
            uriMatcher.addURI(authority, "vpns", KNOX_VPN);
            uriMatcher.addURI(authority, "genericvpns", KNOX_GENERICVPN);
            uriMatcher.addURI(authority, "policies/status", POLICY_STATUS);
            uriMatcher.addURI(authority, "browsers", KNOX_BROWSER);
            uriMatcher.addURI(authority, "perappvpns", KNOX_PERAPPVPN);
            uriMatcher.addURI(authority, "perdeviceappvpns", KNOX_PERDEVICEAPPVPN);
            uriMatcher.addURI(authority, "perappvpns2", KNOX_PERAPPVPN2);
            uriMatcher.addURI(authority, "perdeviceappvpns2", KNOX_PERDEVICEAPPVPN2);
            uriMatcher.addURI(authority, "emailaccounts", KNOX_EMAILACCOUNT);
            uriMatcher.addURI(authority, "emailpermissions", KNOX_EMAILPERMISSION);
            uriMatcher.addURI(authority, "applications", KNOX_APPLICATION);
            uriMatcher.addURI(authority, "restrictions", KNOX_RESTRICTION);
            uriMatcher.addURI(authority, "firewalls", KNOX_FIREWALL);
            uriMatcher.addURI(authority, "deviceAccountPolicies", KNOX_ACCOUNTPOLICY);
            uriMatcher.addURI(authority, "profile", KNOX_PROFILE);
            uriMatcher.addURI(authority, "auditlog", KNOX_AUDITLOG);
            uriMatcher.addURI(authority, "knoxdevicerestriction", KNOX_ALLOW_OTHER_APP);
            uriMatcher.addURI(authority, "googleplay", KNOX_GOOGLE_PLAY);
            uriMatcher.addURI(authority, "mobileapps", KNOX_MOBILE_APP);
            uriMatcher.addURI(authority, "garlaro", KNOX_GARLARO);
            uriMatcher.addURI(authority, "containerconfiguration", KNOX_CONTAINER_CONFIGURATION);
            uriMatcher.addURI(authority, "subprofilevalue", KNOX_SUBPROFILEVALUE);
            uriMatcher.addURI(authority, "knoxcerts", KNOX_CERT);
        }
        return true;
    }

    /**
     * Picks the table and any fixed filter for the code, then hands the builder with the caller's
     * projection, selection, arguments and sort order to DBAdapter.queryWithBuilder. POLICY_STATUS
     * and USER_INFO return in-memory cursors early and ignore every query argument.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        LogUtil.debug(TAG, "query uri: " + uri.toString());
        // Unregistered paths yield UriMatcher.NO_MATCH, which falls through to the default case
        // and throws.
        int uriType = uriMatcher.match(uri);
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriType) {
            case KNOX_COMMAND:
                queryBuilder.setTables("knox_command");
                break;
            case KNOX_EXCHANGE:
                queryBuilder.setTables("exchangeaccount");
                // appendWhere sets the builder's own condition; SQLiteQueryBuilder joins it with
                // the caller's selection using AND when both are present, so exchange results keep
                // target 2.
                queryBuilder.appendWhere("target='2'");
                break;
            case KNOX_PASSCODE:
                queryBuilder.setTables("profile");
                // Several codes share the profile table and differ only by profiletype: 4 for
                // passcodes, 5 for browsers, 37 for knoxdevicerestriction, 13 for restrictions, 22
                // for auditlog and 24 for googleplay.
                queryBuilder.appendWhere("profiletype=4");
                break;
            case KNOX_SSO:
                queryBuilder.setTables("app_whitelist");
                break;
            case KNOX_VPN:
                queryBuilder.setTables("enterprise_vpn");
                queryBuilder.appendWhere("target=1");
                break;
            case KNOX_GENERICVPN:
                queryBuilder.setTables("genericvpn");
                break;
            case KNOX_BROWSER:
                queryBuilder.setTables("profile");
                queryBuilder.appendWhere("profiletype=5");
                break;
            case KNOX_ALLOW_OTHER_APP:
                queryBuilder.setTables("profile");
                queryBuilder.appendWhere("profiletype=37");
                break;
            case KNOX_PERAPPVPN:
                queryBuilder.setTables("per_app_vpn");
                break;
            case KNOX_PERDEVICEAPPVPN:
                queryBuilder.setTables("per_device_app_vpn");
                break;
            case KNOX_PERAPPVPN2:
                queryBuilder.setTables("per_app_vpn2");
                break;
            case KNOX_PERDEVICEAPPVPN2:
                queryBuilder.setTables("per_device_app_vpn2");
                break;
            case KNOX_EMAILACCOUNT:
                queryBuilder.setTables("knox_email");
                break;
            case KNOX_EMAILPERMISSION:
                queryBuilder.setTables("knox_email_permission");
                break;
            case KNOX_APPLICATION:
                queryBuilder.setTables("knox_application");
                break;
            case KNOX_RESTRICTION:
                queryBuilder.setTables("profile");
                queryBuilder.appendWhere("profiletype=13");
                break;
            case KNOX_FIREWALL:
                queryBuilder.setTables("knox_firewall");
                break;
            case KNOX_ACCOUNTPOLICY:
                queryBuilder.setTables("knox_account_policy");
                break;
            // No profiletype filter here, so this path returns rows of every profile type.
            case KNOX_PROFILE:
                queryBuilder.setTables("profile");
                break;
            case KNOX_AUDITLOG:
                queryBuilder.setTables("profile");
                queryBuilder.appendWhere("profiletype=22");
                break;
            case KNOX_GOOGLE_PLAY:
                queryBuilder.setTables("profile");
                queryBuilder.appendWhere("profiletype=24");
                break;
            case KNOX_MOBILE_APP:
                queryBuilder.setTables("mobileapp");
                break;
            case KNOX_CONTAINER_CONFIGURATION:
                queryBuilder.setTables("container_configuration");
                break;
            case KNOX_SUBPROFILEVALUE:
                queryBuilder.setTables("policy_subValue_table");
                break;
            case KNOX_CERT:
                queryBuilder.setTables("knox_certs");
                break;
            // These return before the builder is used, so the builder created above is simply
            // discarded.
            case POLICY_STATUS:
                return getPolicyChangedCursor();
            case USER_INFO:
                return getUserInfoCursor();
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Reached only through a break, so a table has always been set on the builder by this
        // point.
        DBAdapter database = DBAdapter.getInstance();
        return database.queryWithBuilder(queryBuilder, projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * Updates rows for the table-backed codes and returns the count. The exchange and VPN paths
     * prefix the same fixed target condition as delete; POLICY_STATUS writes flags to preferences
     * instead and returns how many it wrote.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        LogUtil.debug(TAG, "update uri: " + uri.toString());
        DBAdapter db = DBAdapter.getInstance();
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case KNOX_EXCHANGE:
                String exselection = "target=?";
                // Example: selection "id=?" with {"5"} becomes "target=? AND id=?" with {"2","5"};
                // an empty selection updates every exchange row with target 2.
                String[] exargs = new String[]{String.valueOf(2)};
                if (!TextUtils.isEmpty(selection)) {
                    exselection = "target=? AND " + selection;
                    exargs = ArrayUtils.addAll(exargs, selectionArgs);
                }
                // updateTable's result is narrowed to int to fit the ContentProvider return type.
                count = (int) db.updateTable("exchangeaccount", values,
                        exselection, exargs);
                break;
            case KNOX_VPN:
                String vpnselection = "target=?";
                String[] vpnargs = new String[]{String.valueOf(1)};
                if (!TextUtils.isEmpty(selection)) {
                    vpnselection = "target=? AND " + selection;
                    vpnargs = ArrayUtils.addAll(vpnargs, selectionArgs);
                }
                count = (int) db.updateTable("enterprise_vpn", values,
                        vpnselection, vpnargs);
                break;
            case KNOX_GENERICVPN:
                count = (int) db.updateTable("genericvpn",
                        values, selection, selectionArgs);
                break;
            case KNOX_PERAPPVPN:
                count = (int) db.updateTable("per_app_vpn",
                        values, selection, selectionArgs);
                break;
            case KNOX_PERDEVICEAPPVPN:
                count = (int) db.updateTable("per_device_app_vpn",
                        values, selection, selectionArgs);
                break;
            case KNOX_PERAPPVPN2:
                count = (int) db.updateTable("per_app_vpn2",
                        values, selection, selectionArgs);
                break;
            case KNOX_PERDEVICEAPPVPN2:
                count = (int) db.updateTable("per_device_app_vpn2",
                        values, selection, selectionArgs);
                break;
            case KNOX_EMAILACCOUNT:
                count = (int) db.updateTable("knox_email",
                        values, selection, selectionArgs);
                break;
            case KNOX_ACCOUNTPOLICY:
                count = (int) db.updateTable("knox_account_policy",
                        values, selection, selectionArgs);
                break;
            case KNOX_PROFILE:
                count = (int) db.updateTable("profile", values, selection,
                        selectionArgs);
                break;
            case KNOX_CERT:
                count = (int) db.updateTable("knox_certs", values, selection,
                        selectionArgs);
                break;
            // Returns directly, so count is not used on this path.
            case POLICY_STATUS:
                return savePolicyChanges(values);
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return count;
    }

    /**
     * Picks the authority from the running package type, checking isAlternateMdmPackage, then
     * isMdmPackage, then isEmmPackage; the first match wins. A package matching none falls back to
     * the same authority as the field's default.
     */
    private String resolveAuthority() {
        String stringauthority = "";
        if (SdkReleaseManager.isAlternateMdmPackage(getContext())){
            stringauthority = "com.idaptive.mdm.providers.knox_provider";
        }
        else if (SdkReleaseManager.isMdmPackage(getContext())){
            stringauthority = "com.telravio.mdm.samsung.providers.knox_provider";
        } else if (SdkReleaseManager.isEmmPackage(getContext())) {
            stringauthority = "com.samsung.knoxemm.mdm.providers.knox_provider";
        } else {
            stringauthority = "com.telravio.mdm.samsung.providers.knox_provider";
        }
        return stringauthority;
    }
    /**
     * Builds a single-row cursor with one column per flag, each value read from preferences and
     * converted with BoolUtils.boolToInt; a flag never written reads as false. Values go in by
     * position, so the columns array and the row array must keep the same 25-entry order.
     */
    private Cursor getPolicyChangedCursor() {
        String[] columns = {"passcode_policy_changed",
                "sso_policy_changed",
                "vpn_policy_changed",
                "genericvpn_policy_changed",
                "browser_policy_changed",
                "perappvpn_policy_changed",
                "perdeviceappvpn_policy_changed",
                "perappvpn2_policy_changed",
                "perdeviceappvpn2_policy_changed",
                "emailaccount_policy_changed",
                "emailpermission_policy_changed",
                "application_policy_changed",
                "restriction_policy_changed",
                "firewall_policy_changed",
                "device_account_policy_changed",
                "premium_vpn_policy_changed",
                "auditlog_policy_changed",
                "knox_device_restriction_policy_changed",
                "googleplay_policy_changed",
                "timakeystore_policy_changed",
                "garlaro_policy_changed",
                "exchange_policy_changed",
                "multi_factor_authentication_policy_changed",
                "knox_billing_policy_changed",
                "knox_container_certificate_policy_changed"
        };
        // check shared preference if there is change for each policy
        boolean passcode = PrefUtils.getBoolean(
                "KNOX_PASSCODE_POLICY_CHANGED", false);
        boolean sso = PrefUtils.getBoolean("KNOX_SSO_POLICY_CHANGED",
                false);
        boolean vpn = PrefUtils.getBoolean("KNOX_VPN_POLICY_CHANGED",
                false);
        boolean generalvpn = PrefUtils.getBoolean(
                "KNOX_GENERICVPN_POLICY_CHANGED", false);
        boolean browser = PrefUtils.getBoolean(
                "KNOX_BROWSER_POLICY_CHANGED", false);
        boolean perappvpn = PrefUtils.getBoolean(
                "KNOX_PERAPPVPN_POLICY_CHANGED", false);
        boolean perdevappvpn = PrefUtils.getBoolean(
                "KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", false);
        boolean perappvpn2 = PrefUtils
                .getBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", false);
        boolean perdevappvpn2 = PrefUtils.getBoolean(
                "KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", false);
        boolean emailaccount = PrefUtils.getBoolean(
                "KNOX_EMAILACCOUNT_POLICY_CHANGED", false);
        boolean emailpermission = PrefUtils.getBoolean(
                "KNOX_EMAILPERMISSION_POLICY_CHANGED", false);
        boolean app = PrefUtils.getBoolean("KNOX_APPLICATION_POLICY_CHANGED", false);
        boolean restriction = PrefUtils.getBoolean(
                "KNOX_RESTRICTION_POLICY_CHANGED", false);
        boolean firewall = PrefUtils.getBoolean("KNOX_FIREWALL_POLICY_CHANGED", false);
        boolean deviceaccount = PrefUtils.getBoolean(
                "KNOX_DEVICE_ACCOUNT_CHANGED", false);
        // The premium_vpn_policy_changed column is fed from the key spelled
        // KNOX_PREVIUM_VPN_POLICY_CHANGED; savePolicyChanges writes that same key, so the spelling
        // must match in both places.
        boolean previumvpn = PrefUtils.getBoolean(
                "KNOX_PREVIUM_VPN_POLICY_CHANGED", false);
        boolean auditlog = PrefUtils.getBoolean("KNOX_AUDITLOG_POLICY_CHANGED", false);
        boolean deviceRestriction = PrefUtils.getBoolean(
                "KNOX_DEVICE_RESTRICTION_POLICY_CHANGED", false);
        boolean googlePlay = PrefUtils.getBoolean(
                "KNOX_GOOGLE_PLAY_CHANGED", false);
        // timakeystore_policy_changed reads KNOX_TIME_KEYSTORE_CHANGED, and garlaro_policy_changed
        // reads KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED just below; these pairings mirror
        // savePolicyChanges.
        boolean timaKeystore = PrefUtils.getBoolean(
                "KNOX_TIME_KEYSTORE_CHANGED", false);
        boolean advancedRestriction = PrefUtils.getBoolean(
                "KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED", false);
        boolean exchange = PrefUtils.getBoolean(
                "KNOX_EXCHANGE_POLICY_CHANGED", false);
        boolean multiFactorAuthentication = PrefUtils.getBoolean(
                "KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED", false);
        boolean knoxBilling = PrefUtils.getBoolean(
                "KNOX_BILLING_SETTING_CHANGED", false);
        boolean knoxContainerCertificate = PrefUtils.getBoolean(
                "KNOX_CONTAINER_CERTIFICATE_CHANGED", false);
        // Example: if only the sso flag was stored as true, the second column, sso_policy_changed,
        // holds the converted true value and the other 24 columns hold the converted false value.
        MatrixCursor cursor = new MatrixCursor(columns);
        cursor.addRow(new Object[]{
                BoolUtils.boolToInt(passcode), BoolUtils.boolToInt(sso),
                BoolUtils.boolToInt(vpn), BoolUtils.boolToInt(generalvpn),
                BoolUtils.boolToInt(browser), BoolUtils.boolToInt(perappvpn),
                BoolUtils.boolToInt(perdevappvpn),
                BoolUtils.boolToInt(perappvpn2),
                BoolUtils.boolToInt(perdevappvpn2),
                BoolUtils.boolToInt(emailaccount),
                BoolUtils.boolToInt(emailpermission), BoolUtils.boolToInt(app),
                BoolUtils.boolToInt(restriction),
                BoolUtils.boolToInt(firewall),
                BoolUtils.boolToInt(deviceaccount),
                BoolUtils.boolToInt(previumvpn), BoolUtils.boolToInt(auditlog),
                BoolUtils.boolToInt(deviceRestriction),
                BoolUtils.boolToInt(googlePlay),
                BoolUtils.boolToInt(timaKeystore),
                BoolUtils.boolToInt(advancedRestriction),
                BoolUtils.boolToInt(exchange),
                BoolUtils.boolToInt(multiFactorAuthentication),
                BoolUtils.boolToInt(knoxBilling),
                BoolUtils.boolToInt(knoxContainerCertificate)});
        return cursor;
    }

    /**
     * Copies each known column present in values into its preference key and counts the writes.
     * Keys not in this list are ignored, and columns absent from values leave their stored flags
     * unchanged. Example: sso_policy_changed=true and vpn_policy_changed=false write two keys and
     * return 2; empty values write nothing and return 0.
     */
    private int savePolicyChanges(ContentValues values) {
        SharedPreferences.Editor editor = PrefUtils.edit();
        int updated = 0;
        if (values.containsKey("passcode_policy_changed")) {
            editor.putBoolean("KNOX_PASSCODE_POLICY_CHANGED",
                    values.getAsBoolean("passcode_policy_changed"));
            updated++;
        }
        if (values.containsKey("sso_policy_changed")) {
            editor.putBoolean("KNOX_SSO_POLICY_CHANGED",
                    values.getAsBoolean("sso_policy_changed"));
            updated++;
        }
        if (values.containsKey("vpn_policy_changed")) {
            editor.putBoolean("KNOX_VPN_POLICY_CHANGED",
                    values.getAsBoolean("vpn_policy_changed"));
            updated++;
        }
        if (values.containsKey("genericvpn_policy_changed")) {
            editor.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED",
                    values.getAsBoolean("genericvpn_policy_changed"));
            updated++;
        }
        if (values.containsKey("browser_policy_changed")) {
            editor.putBoolean("KNOX_BROWSER_POLICY_CHANGED",
                    values.getAsBoolean("browser_policy_changed"));
            updated++;
        }
        if (values.containsKey("perappvpn_policy_changed")) {
            editor.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED",
                    values.getAsBoolean("perappvpn_policy_changed"));
            updated++;
        }
        if (values.containsKey("perdeviceappvpn_policy_changed")) {
            editor.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED",
                    values.getAsBoolean("perdeviceappvpn_policy_changed"));
            updated++;
        }
        if (values.containsKey("perappvpn2_policy_changed")) {
            editor.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED",
                    values.getAsBoolean("perappvpn2_policy_changed"));
            updated++;
        }
        if (values.containsKey("perdeviceappvpn2_policy_changed")) {
            editor.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED",
                    values.getAsBoolean("perdeviceappvpn2_policy_changed"));
            updated++;
        }
        if (values.containsKey("emailaccount_policy_changed")) {
            editor.putBoolean("KNOX_EMAILACCOUNT_POLICY_CHANGED",
                    values.getAsBoolean("emailaccount_policy_changed"));
            updated++;
        }
        if (values.containsKey("emailpermission_policy_changed")) {
            editor.putBoolean("KNOX_EMAILPERMISSION_POLICY_CHANGED",
                    values.getAsBoolean("emailpermission_policy_changed"));
            updated++;
        }
        if (values.containsKey("application_policy_changed")) {
            editor.putBoolean("KNOX_APPLICATION_POLICY_CHANGED",
                    values.getAsBoolean("application_policy_changed"));
            updated++;
        }
        if (values.containsKey("restriction_policy_changed")) {
            editor.putBoolean("KNOX_RESTRICTION_POLICY_CHANGED",
                    values.getAsBoolean("restriction_policy_changed"));
            updated++;
        }
        if (values.containsKey("firewall_policy_changed")) {
            editor.putBoolean("KNOX_FIREWALL_POLICY_CHANGED",
                    values.getAsBoolean("firewall_policy_changed"));
            updated++;
        }
        if (values.containsKey("device_account_policy_changed")) {
            editor.putBoolean("KNOX_DEVICE_ACCOUNT_CHANGED",
                    values.getAsBoolean("device_account_policy_changed"));
            updated++;
        }
        if (values.containsKey("premium_vpn_policy_changed")) {
            editor.putBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED",
                    values.getAsBoolean("premium_vpn_policy_changed"));
            updated++;
        }
        if (values.containsKey("auditlog_policy_changed")) {
            editor.putBoolean("KNOX_AUDITLOG_POLICY_CHANGED",
                    values.getAsBoolean("auditlog_policy_changed"));
            updated++;
        }
        if (values.containsKey("knox_device_restriction_policy_changed")) {
            editor.putBoolean("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED",
                    values.getAsBoolean("knox_device_restriction_policy_changed"));
            updated++;
        }
        if (values.containsKey("googleplay_policy_changed")) {
            editor.putBoolean("KNOX_GOOGLE_PLAY_CHANGED",
                    values.getAsBoolean("googleplay_policy_changed"));
            updated++;
        }
        if (values.containsKey("timakeystore_policy_changed")) {
            editor.putBoolean("KNOX_TIME_KEYSTORE_CHANGED",
                    values.getAsBoolean("timakeystore_policy_changed"));
            updated++;
        }
        // The garlaro column maps to the advanced restriction key here, the same pairing the read
        // path uses.
        if (values.containsKey("garlaro_policy_changed")) {
            editor.putBoolean("KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED",
                    values.getAsBoolean("garlaro_policy_changed"));
            updated++;
        }
        if (values.containsKey("exchange_policy_changed")) {
            editor.putBoolean("KNOX_EXCHANGE_POLICY_CHANGED",
                    values.getAsBoolean("exchange_policy_changed"));
            updated++;
        }
        if (values.containsKey(
                "multi_factor_authentication_policy_changed")) {
            editor.putBoolean("KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED",
                    values.getAsBoolean("multi_factor_authentication_policy_changed"));
            updated++;
        }
        if (values.containsKey("knox_billing_policy_changed")) {
            editor.putBoolean("KNOX_BILLING_SETTING_CHANGED",
                    values.getAsBoolean("knox_billing_policy_changed"));
            updated++;
        }
        if (values.containsKey("knox_container_certificate_policy_changed")) {
            editor.putBoolean("KNOX_CONTAINER_CERTIFICATE_CHANGED",
                    values.getAsBoolean("knox_container_certificate_policy_changed"));
            updated++;
        }
        // All staged writes are applied together by commit, which is synchronous, so a following
        // POLICY_STATUS query sees them.
        editor.commit();
        return updated;
    }
    
    /**
     * Returns one row of user details: username and company from preferences (empty strings when
     * unset), the customer ID from MdmSettings, and the welcome image as Base64 text.
     */
    private Cursor getUserInfoCursor() {
        String[] columns = {"customer_id", "username", "company", "customer_icon", "user_password"};
        String username = PrefUtils.getString(
                "LI_USERNAME", "");
        String company = PrefUtils.getString("LI_CUSTOMER", "");
        String customerIcon = "";
        // Reads welcomeimage.png from the app's private files directory; the result is checked for
        // null before encoding.
        byte[] bytes = IOUtils.readFileToBytes(new File(getContext().getFilesDir(),
                "welcomeimage.png"));
        // When the read yields null, the icon column stays an empty string; an encoding exception
        // is logged and also leaves it empty.
        if (null != bytes) {
            try {
                // Base64.DEFAULT output contains line breaks, so a reader must decode with a
                // decoder that tolerates them.
                customerIcon = Base64.encodeToString(bytes, Base64.DEFAULT);
            } catch (final Exception e) {
                LogUtil.warnException("KnoxProvider", e);
            }
        }
        String userPassword = MdmSettings.getInstance(getContext()).tenantName;
        MatrixCursor cursor = new MatrixCursor(columns);
        // Values follow the order of the columns array: customer ID, username, company, icon, then
        // the tenant name.
        cursor.addRow(new Object[]{
        		MdmSettings.getInstance(getContext()).getCustomerId(),
                username, company, customerIcon, userPassword});
        return cursor;
    }

}
