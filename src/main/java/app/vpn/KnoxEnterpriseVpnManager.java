/*
 * Turns managed Knox VPN configuration payloads into rows of the enterprise_vpn table and reports
 * the policy status of those rows. apply sorts one profile's payloads by type and hands them to
 * saveProfile. saveProfile compares them field by field with the stored row and, on any
 * difference, deletes and reinserts it through insertProfile, which writes certificate files to
 * the app's files directory along the way. Removals and clearAllVpns only set the status column to
 * 2, then rebuild the cached list; countCompliant and hasPolicies read that list, while
 * createResult queries the table afresh. Changes are signalled through boolean preference flags.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import app.cipher.CipherController;
import app.database.DBAdapter;
import app.knox.aidl.KnoxAgentService;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.policy7.JsonPolicy;
import app.policy7.KlmsActivator;
import app.prefs.PrefUtils;
import app.util.CertUtility;
import app.util.FileUtility;
import app.vpn2.KnoxPerDeviceAppVpnManager;
import app.vpn2.VpnProfileHandler;
import app.vpn3.VpnProfile;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps Knox enterprise VPN profiles in the "enterprise_vpn" table. The cache list is an
 * in-memory copy that reloadProfiles rebuilds from that table.
 */
public final class KnoxEnterpriseVpnManager extends VpnProfileHandler<List<VpnProfile>> {

    private static final String TAG = "KnoxEnterpriseVpnManager";
    private static final String KNOX_VPN_PAYLOAD = "com.telravio.profile.vpn.knox.payload";
    /**
     * These two keys are returned together by getSupportedKeys; the CA certificate arrives either
     * as a root payload or as a DER payload depending on the Knox API level, as insertProfile
     * shows.
     */
    private static final String KNOX_VPN_CA_CERT = "com.telravio.profile.vpn.knox.cacert0";
    private static final String KNOX_VPN_CA_CERT_DER = "com.telravio.profile.vpn.knox.cacertder0";
    /**
     * Set by handleCaCertificate and read back by insertProfile right after that call. It holds
     * the absolute path of the last CA file written and keeps its value across profiles.
     */
    private String caCertPath;
    private String userCertPath;
    /**
     * Plain-text passwords from the last certificate payloads handled; insertProfile encrypts them
     * before storing them, and they become null when a payload has no Password key.
     */
    private String caCertPassword;
    private String userCertPassword;
    /**
     * Used to build certificate file names; insertProfile sets it before calling either handle
     * method, and those methods depend on that order.
     */
    private String profileName;
    /**
     * Outcome of the latest countCompliant run; hasPolicies returns it, and both fields keep their
     * defaults until countCompliant runs.
     */
    private boolean policyExists;
    private int nonCompliantPolicyCount;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KnoxEnterpriseVpnManager instance;

    /**
     * Starts the inherited cache empty; only reloadProfiles fills it.
     */
    private KnoxEnterpriseVpnManager() {
        cache = new ArrayList<>();
    }

    /**
     * Filter for removeCertFiles that matches the two file-name prefixes written by
     * handleClientCertificate and handleCaCertificate, whatever the extension.
     */
    private static boolean isCertFile(File file, String name) {
        return name.startsWith("user_cert_knox_vpn_") || name.startsWith("ca_cert_knox_vpn_");
    }

    /**
     * Picks the final certificate payload when a profile carries several, so for a list of three
     * entries it returns index 2. A null or empty list gives null, which the callers treat as
     * having no CA certificate.
     */
    private NSDictionary lastOf(List<NSDictionary> certList) {
        return (certList != null && certList.size() > 0) ? certList.get(certList.size() - 1) : null;
    }

    /**
     * Writes a profile only when it differs from the stored row. An identical row returns early
     * without touching the table or reloading the cache; otherwise all rows with that name are
     * deleted and one fresh row is inserted.
     */
    private void saveProfile(String name, String vpnType, NSDictionary vpn,
            List<NSDictionary> caCertPayloads, List<NSDictionary> caCertDerPayloads,
            NSDictionary userCertPayload) {
        // A row marked deleted still counts as existing here, but profileMatchesDb reports it as
        // different, so it is replaced by a new row with a fresh status.
        if (profileExists(name)) {
            boolean sameExist = profileMatchesDb(name, vpnType, vpn, caCertPayloads, caCertDerPayloads, userCertPayload);
            if (sameExist) {
                LogUtil.debug(TAG, "Same profile exist in DB:" + sameExist);
                return;
            }
            LogUtil.debug(TAG, "delete profile from db.");
            deleteProfile(name);
        }

        LogUtil.debug(TAG, "save vpn profile to DB");
        insertProfile(name, vpnType, vpn, caCertPayloads, caCertDerPayloads, userCertPayload);

        // Rebuilds the cache so that countCompliant sees the new row.
        reloadProfiles();
    }

    /**
     * Checks whether the stored CA file corresponds to the incoming payload. Below Knox API level
     * 11 the last root payload is used and its password must also equal the stored one; otherwise
     * the last DER payload is used and only its content is checked. An empty list gives true, so a
     * profile without a CA certificate passes this step.
     */
    private boolean compareCaCert(List<NSDictionary> caCertPayloads,
            List<NSDictionary> caCertDerPayloads, String caCertPath, String caCertPassword) {
        boolean result = false;

        if (KnoxApiLevel.isApiLevelBelow11()) {
            NSDictionary caCertPayload = lastOf(caCertPayloads);
            if (caCertPayload != null) {
                NSString passwordObj = (NSString) caCertPayload.objectForKey("Password");
                String password = passwordObj != null ? passwordObj.toString() : null;
                // The payload content is checked against the stored file's name, not its bytes,
                // through CertUtility.compareBase64Digest.
                String digest = ((NSString) caCertPayload.objectForKey("content")).toString();
                File certPathFile = new File(caCertPath);
                if (TextUtils.equals(password, caCertPassword) && CertUtility
                        .compareBase64Digest(digest, certPathFile.getName())) {
                    result = true;
                }
            } else {
                result = true;
            }
        } else {
            NSDictionary caCertPayload = lastOf(caCertDerPayloads);
            if (caCertPayload != null) {
                String digest = ((NSString) caCertPayload.objectForKey("content")).toString();
                File certPathFile = new File(caCertPath);
                if (CertUtility.compareBase64Digest(digest, certPathFile.getName())) {
                    result = true;
                }
            } else {
                result = true;
            }
        }

        LogUtil.debug(TAG, "compareCACert-->result:" + result);

        return result;
    }

    /**
     * Treats null and empty as equal, so "" against null gives true and "a" against null gives
     * false; non-empty values must match exactly.
     */
    private boolean equalsNullSafe(String str1, String str2) {
        return (StringUtils.isEmpty(str1) && StringUtils.isEmpty(str2)) || (str1 != null && str2 != null && StringUtils.equals(str1, str2));
    }

    /**
     * Both checks must pass: the password comparison, where null equals only null, and the check
     * of the payload content against the stored file name.
     */
    private boolean compareUserCert(NSDictionary userCertPayload, String filePath,
            String password) {
        NSString passwordObj = (NSString) userCertPayload.objectForKey("Password");
        String savedPassword = passwordObj != null ? passwordObj.toString() : null;
        String digest = ((NSString) userCertPayload.objectForKey("content")).toString();
        File certPathFile = new File(filePath);
        boolean result = false;
        if (TextUtils.equals(password, savedPassword) && CertUtility
                .compareBase64Digest(digest, certPathFile.getName())) {
            result = true;
        } else {
            LogUtil.debug(TAG, "cert is not the same");
        }
        LogUtil.debug(TAG, "compareUserCert-->result:" + result);
        return result;
    }

    /**
     * Removes every row with this name outright, whereas applyRemovals only marks rows through
     * their status.
     */
    private void deleteProfile(String name) {
        String[] selectionArgs = {
                name
        };
        LogUtil.debug(TAG, "delete result : "
                + database.deleteRows("enterprise_vpn", "name=?", selectionArgs));
    }

    /**
     * True when at least one row with this name exists, including rows whose status marks them
     * deleted.
     */
    private boolean profileExists(String name) {
        boolean exists = false;
        Cursor c = null;
        try {
            String[] selectionArgs = {
                    name
            };
            c = database.queryTable("enterprise_vpn", null,
                    "name=?", selectionArgs, null);
            if (c != null) {
                exists = c.getCount() > 0;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return exists;
    }

    private List<String> splitRoutes(String routesRaw) {
        // split by comma, space or newline
        if (routesRaw != null) {
            // Consecutive separators yield empty entries, so "a, b" becomes ["a", "", "b"], while
            // String.split drops trailing empty entries.
            String[] routes = routesRaw.split(",| |\n");
            return Arrays.asList(routes);
        }
        return null;
    }

    /**
     * Produces the stored form of splitRoutes output: ["a", "", "b"] becomes "a,,b", which
     * profileMatchesDb later splits on commas back into the same three entries. A null list gives
     * an empty string.
     */
    private String joinRoutes(List<String> routes) {
        // use comma to join
        return routes != null ? StringUtils.join(routes, ',') : "";
    }

    /**
     * <p> Gets the instance of the Knox VPN Manager.
     *
     * @return the Knox enterprise VPN manager instance.
     */
    public static KnoxEnterpriseVpnManager getInstance() {
        if (instance == null) {
            instance = new KnoxEnterpriseVpnManager();
        }
        return instance;
    }

    /**
     * Only two names are rewritten and any other type passes through as received. insertProfile
     * and profileMatchesDb both map through here, so the stored value and the compared value use
     * the same mapping.
     */
    private String mapVpnType(String telravioType) {
        if (telravioType.equals("AnyConnect")) {
            return "anyconnect";
        } else if (telravioType.equals("KeyVPN")) {
            return "key_vpn";
        }

        return telravioType;
    }

    /**
     * Keeps the payload password in caCertPassword, writes the Base64 content to a .cer file in
     * the app files directory and records that file's absolute path in caCertPath for
     * insertProfile.
     */
    private void handleCaCertificate(NSDictionary caCertPayload) {
        LogUtil.debug(TAG, "handleCACertificate-begin");
        NSString passwordObj = (NSString) caCertPayload.objectForKey("Password");
        caCertPassword = passwordObj != null ? passwordObj.toString() : null;

        // now decode certificate and save it to internal storage
        String certFileName = "ca_cert_knox_vpn_" + profileName + ".cer";
        // Strips path separators coming from the profile name so the file stays directly in the
        // files directory; a profile named "a/b" gives ca_cert_knox_vpn_ab.cer.
        if (certFileName.contains(File.separator)) {
            certFileName = certFileName.replaceAll(File.separator, "");
        }

        // Any earlier file for the same profile is removed before the new content is written.
        if (FileUtility.fileExists(certFileName)) {
            FileUtility.deleteFile(certFileName);
        }

        String certBase64 = ((NSString) caCertPayload.objectForKey(
                "content")).toString();

        // The save result is only logged, and caCertPath is set either way.
        boolean result = FileUtility.saveBase64File(certBase64, certFileName);
        LogUtil.debug(TAG, "FileUltility.saveFile: " + result);

        File dir = IdentityApplication.getInstance().getFilesDir();
        caCertPath = dir.getAbsolutePath() + "/" + certFileName;
        LogUtil.debug(TAG, "handleCACertificate-end");
    }

    /**
     * Follows the same flow as handleCaCertificate for the client certificate, using a .pfx file
     * name and filling userCertPassword and userCertPath.
     */
    private void handleClientCertificate(NSDictionary clientCertPayload) {
        LogUtil.debug(TAG, "handleClientCertificate-begin");
        NSString passwordObj = (NSString) clientCertPayload.objectForKey("Password");
        userCertPassword = passwordObj != null ? passwordObj.toString() : null;

        // now decode certificate and save it to internal storage
        String certFileName = "user_cert_knox_vpn_" + profileName + ".pfx";
        String certBase64 = ((NSString) clientCertPayload.objectForKey(
                "content")).toString();

        if (certFileName.contains(File.separator)) {
            certFileName = certFileName.replaceAll(File.separator, "");
        }

        boolean result = FileUtility.saveBase64File(certBase64, certFileName);
        LogUtil.debug(TAG, "FileUltility.saveFile: " + result);

        File dir = IdentityApplication.getInstance().getFilesDir();
        userCertPath = dir.getAbsolutePath() + "/" + certFileName;
        LogUtil.debug(TAG, "handleClientCertificate-end");
    }

    /**
     * A missing key counts as 0, so an absent plist value matches a stored 0. A present value must
     * be an NSNumber, or the cast throws, and profileMatchesDb turns that exception into false.
     */
    private boolean intValueMatches(NSObject value, int dbValue) {
        int intval = 0;
        if (value != null) {
            intval = ((NSNumber) value).intValue();
        }
        return intval == dbValue;
    }

    /**
     * A missing key becomes null, which equalsNullSafe lets match an empty stored value.
     */
    private boolean stringValueMatches(NSObject value, String dbValue) {
        String strval = null;
        if (value != null) {
            strval = value.toString();
        }
        return equalsNullSafe(strval, dbValue);
    }

    /**
     * A missing key counts as false and so matches a stored zero.
     */
    private boolean boolValueMatches(NSObject value, boolean dbValue) {
        boolean boolval = false;
        if (value != null) {
            boolval = ((NSNumber) value).boolValue();
        }
        return boolval == dbValue;
    }

    private boolean sameStringValue(String value1, String value2) {
        return equalsNullSafe(value1, value2);
    }


    /**
     * Ignores order: both lists must have the same length, and every stored route must be in the
     * incoming set, so ["b", "a"] matches {"a", "b"}. Two nulls match, and a single null does not.
     */
    private boolean routesMatch(List<String> plistRoutes, String[] dbRoutes) {
        if (plistRoutes != null && dbRoutes != null) {
            if (plistRoutes.size() != dbRoutes.length) {
                return false;
            }

            Set<String> plistRouteSet = new HashSet<String>(plistRoutes);
            for (String str : dbRoutes) {
                if (!plistRouteSet.contains(str)) {
                    return false;
                }
            }

            return true;
        } else {
            return plistRoutes == null && dbRoutes == null;
        }
    }

    /**
     * Decides whether the incoming profile equals the first stored row with this name by checking
     * the fields in a fixed order and returning false at the first difference. Any exception, such
     * as a failed cast of a plist value, also yields false, which makes saveProfile replace the
     * row. The finally block closes the cursor on every path.
     */
    @SuppressLint("Range")
    private boolean profileMatchesDb(String name, String vpnType, NSDictionary vpn,
            List<NSDictionary> caCertPayloads, List<NSDictionary> caCertDerPayloads,
            NSDictionary userCertPayload) {
        Cursor c = null;
        String[] selectionArgs = {
                name
        };
        try {
            c = database.queryTable("enterprise_vpn", null,
                    "name=?", selectionArgs, null);
            // Without a row the caller goes on to insert one.
            if (c == null || c.getCount() <= 0) {
                LogUtil.debug(TAG, "no data in db, return false");
                return false;
            }

            boolean moveToFirst = c.moveToFirst();
            if (!moveToFirst) {
                LogUtil.debug(TAG, "cursor move to first fail, return false");
                return false;
            }

            String cursorStr = c.getString(c.getColumnIndex("name"));
            if (!sameStringValue(name, cursorStr)) {
                LogUtil.debug(TAG, "name is not same return false");
                return false;
            }

            // Rows set to status 2 by applyRemovals or clearAllVpns never count as matching, so a
            // re-sent profile revives them as a new row.
            if (c.getInt(c.getColumnIndex("status")) == 2) {
                LogUtil.debug(TAG, "profile is marked deleted return false");
                return false;
            }

            cursorStr = c.getString(c.getColumnIndex("type"));
            // The incoming type is mapped first because the stored column holds the mapped name.
            if (!sameStringValue(mapVpnType(vpnType), cursorStr)) {
                LogUtil.debug(TAG, "type is not same return false");
                return false;
            }
            NSObject plistValue = null;

            plistValue = vpn.objectForKey("Host");
            cursorStr = c.getString(c.getColumnIndex("host"));
            if (!stringValueMatches(plistValue, cursorStr)) {
                LogUtil.debug(TAG, "Host is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("AuthMethod");
            // certSame starts false, so a profile with no AuthMethod key, or with a method
            // different from the stored one, fails this check.
            boolean certSame = false;
            if (plistValue != null) {
                int curAuthMethod = ((NSNumber) plistValue).intValue();
                int authMethod = c.getInt(c.getColumnIndex("auth_method"));
                if (curAuthMethod == authMethod) {
                    certSame = true;
                    // auth method 2 (password) needs no cert check
                    if (curAuthMethod != 2) {
                        // Stored certificate passwords are encrypted, so they are decrypted before
                        // being compared with the payload's plain values.
                        certSame = compareCaCert(caCertPayloads, caCertDerPayloads,
                                c.getString(c.getColumnIndex("ca_cert_path")),
                                CipherController.getInstance().decrypt(
                                        c.getString(c.getColumnIndex("ca_cert_pwd"))));
                        if (certSame) {
                            // Only auth method 1 also checks the user certificate; any other
                            // method except 2 checks the CA certificate alone.
                            if (curAuthMethod == 1) {
                                certSame = compareUserCert(userCertPayload,
                                        c.getString(c.getColumnIndex("user_cert_path")),
                                        CipherController.getInstance().decrypt(
                                                c.getString(c.getColumnIndex("user_cert_pwd"))));
                            }
                        }
                        LogUtil.debug(TAG, "compare cert result : " + certSame);
                    }
                }
            }
            if (!certSame) {
                LogUtil.debug(TAG, "authMethod or cert is not same return false;");
                return false;
            }
            plistValue = vpn.objectForKey("BackupServerEnabled");
            // insertProfile wrote booleans, and they are read back here as integers where any
            // nonzero value means true.
            if (!boolValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("backup_server_enabled")) != 0)) {
                LogUtil.debug(TAG, "BackupServerEnabled is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("BackupVPNServer");
            cursorStr = c.getString(c.getColumnIndex("backup_vpn_server"));
            if (!stringValueMatches(plistValue, cursorStr)) {
                LogUtil.debug(TAG, "BackupVPNServer is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("DeadPeerDetect");
            if (!boolValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("dead_peer_detect")) != 0)) {
                LogUtil.debug(TAG, "DeadPeerDetect is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("ForwardRoutes");
            cursorStr = c.getString(c.getColumnIndex("forward_routes"));

            // If both values are present they are compared as route lists; if both are absent they
            // match; if only one is present they differ.
            if (plistValue != null && cursorStr != null) {
                // The incoming value goes through splitRoutes just as insertProfile did before
                // joining, so an incoming "a, b" and a stored "a,,b" give the same entries.
                if (!routesMatch(splitRoutes(plistValue.toString()), cursorStr.split(","))) {
                    LogUtil.debug(TAG, "forwardRoutes is not same return false");
                    return false;
                }
            } else {
                if (plistValue != null || cursorStr != null) {
                    LogUtil.debug(TAG, "forwardRoutes2 is not same return false");
                    return false;
                }
            }

            plistValue = vpn.objectForKey("GroupName");
            cursorStr = c.getString(c.getColumnIndex("group_name"));
            if (!stringValueMatches(plistValue, cursorStr)) {
                LogUtil.debug(TAG, "GroupName is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("IPSecIDType");
            if (!intValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("ipsec_id_type")))) {
                LogUtil.debug(TAG, "IPSecIDType is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("IKEVersion");
            if (!intValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("ike_version")))) {
                LogUtil.debug(TAG, "IKEVersion is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("IsDefaultRouteEnabled");
            // The column name must stay identical to the one insertProfile writes for this key.
            if (!boolValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("is_default_troute_enabled")) != 0)) {
                LogUtil.debug(TAG, "IsDefaultRouteEnabled is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("IsSmartcardEnabled");
            if (!boolValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("is_smartcard_enabled")) != 0)) {
                LogUtil.debug(TAG, "IsSmartcardEnabled is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("IsUserAuthEnabled");
            if (!boolValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("is_user_auth_enabled")) != 0)) {
                LogUtil.debug(TAG, "IsUserAuthEnabled is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("MobikeEnabled");
            if (!boolValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("mobike_enabled")) != 0)) {
                LogUtil.debug(TAG, "MobikeEnabled is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("P1DHGroup");
            if (!intValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("p1dh_group")))) {
                LogUtil.debug(TAG, "P1DHGroup is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("P1Mode");
            if (!intValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("p1mode")))) {
                LogUtil.debug(TAG, "P1Mode is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("Password");
            // insertProfile always stores an encrypted password, an empty one when the key was
            // absent, so the value is decrypted before comparison.
            String enterprisePassword = CipherController.getInstance().decrypt(
                    c.getString(c.getColumnIndex("password")));
            LogUtil.info("SAM_TEST", "direct control enterprisePassword ");
            if (!stringValueMatches(plistValue, enterprisePassword)) {
                LogUtil.debug(TAG, "Password is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("PFS");
            if (!boolValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("pfs")) != 0)) {
                LogUtil.debug(TAG, "PFS is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("PSK");
            // The stored PSK is decrypted before comparison.
            cursorStr = CipherController.getInstance().decrypt(
                    c.getString(c.getColumnIndex("psk")));
            if (!stringValueMatches(plistValue, cursorStr)) {
                LogUtil.debug(TAG, "PSK is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("SplitTunnelType");
            if (!intValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("split_tunnel_type")))) {
                LogUtil.debug(TAG, "SplitTunnelType is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("SuiteBType");
            if (!intValueMatches(plistValue,
                    c.getInt(c.getColumnIndex("suite_b_type")))) {
                LogUtil.debug(TAG, "SuiteBType is not same return false");
                return false;
            }

            plistValue = vpn.objectForKey("Username");
            cursorStr = c.getString(c.getColumnIndex("user_name"));
            if (!stringValueMatches(plistValue, cursorStr)) {
                LogUtil.debug(TAG, "Username is not same return false");
                return false;
            }

        } catch (Exception e) {
            LogUtil.errorException(TAG, e);
            e.printStackTrace();
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Reached only when every checked field matched.
        return true;
    }

    /**
     * Builds one row from the VPN dictionary and the certificate payloads and inserts it. Most
     * absent keys are left out of the row, but some columns always get a value: the smartcard flag
     * (false when absent), the password (encrypted, empty when absent), the PSK and user name
     * (empty when absent), id, target and status. Certificate payloads are written to files first,
     * and their paths and encrypted passwords are added to the row.
     */
    public void insertProfile(String name, String vpnType, NSDictionary vpn,
            List<NSDictionary> caCertPayloads, List<NSDictionary> caCertDerPayloads,
            NSDictionary userCertPayload) {
        // Must be set before the handle methods below, which build file names from it.
        profileName = name;
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", mapVpnType(vpnType));

        NSObject plistValue = null;

        plistValue = vpn.objectForKey("Host");
        if (plistValue != null) {
            values.put("host", plistValue.toString());
        }

        plistValue = vpn.objectForKey("AuthMethod");
        if (plistValue != null) {
            values.put("auth_method", ((NSNumber) plistValue).intValue());
        }

        plistValue = vpn.objectForKey("BackupServerEnabled");
        if (plistValue != null) {
            values.put("backup_server_enabled",
                    ((NSNumber) plistValue).boolValue());
        }

        plistValue = vpn.objectForKey("BackupVPNServer");
        if (plistValue != null) {
            values.put("backup_vpn_server", plistValue.toString());
        }

        plistValue = vpn.objectForKey("DeadPeerDetect");
        if (plistValue != null) {
            values.put("dead_peer_detect", ((NSNumber) plistValue).boolValue());
        }

        plistValue = vpn.objectForKey("ForwardRoutes");
        if (plistValue != null) {
            // Splitting and rejoining turns every separator into a comma, so "a b" is stored as
            // "a,b" and "a, b" as "a,,b".
            String str = joinRoutes(splitRoutes(plistValue.toString()));
            values.put("forward_routes", str);
        }

        plistValue = vpn.objectForKey("GroupName");
        if (plistValue != null) {
            values.put("group_name", plistValue.toString());
        }

        plistValue = vpn.objectForKey("IPSecIDType");
        if (plistValue != null) {
            values.put("ipsec_id_type", ((NSNumber) plistValue).intValue());
        }

        values.put("id", "");

        plistValue = vpn.objectForKey("IKEVersion");
        if (plistValue != null) {
            values.put("ike_version", ((NSNumber) plistValue).intValue());
        }

        plistValue = vpn.objectForKey("IsDefaultRouteEnabled");
        if (plistValue != null) {
            values.put("is_default_troute_enabled",
                    ((NSNumber) plistValue).boolValue());
        }

        plistValue = vpn.objectForKey("IsSmartcardEnabled");
        boolean isSmartcardEnabled = false;
        if (plistValue != null) {
            isSmartcardEnabled = ((NSNumber) plistValue).boolValue();
        }
        // Always written, as false when the key is absent.
        values.put("is_smartcard_enabled", isSmartcardEnabled);

        plistValue = vpn.objectForKey("IsUserAuthEnabled");
        if (plistValue != null) {
            values.put("is_user_auth_enabled", ((NSNumber) plistValue).boolValue());
        }

        plistValue = vpn.objectForKey("MobikeEnabled");
        if (plistValue != null) {
            values.put("mobike_enabled", ((NSNumber) plistValue).boolValue());
        }

        plistValue = vpn.objectForKey("P1DHGroup");
        if (plistValue != null) {
            values.put("p1dh_group", ((NSNumber) plistValue).intValue());
        }

        plistValue = vpn.objectForKey("P1Mode");
        if (plistValue != null) {
            values.put("p1mode", ((NSNumber) plistValue).intValue());
        }

        plistValue = vpn.objectForKey("Password");
        String passwordStr = "";
        if (plistValue != null) {
            passwordStr = plistValue.toString();
        }
        values.put("password", CipherController.getInstance().encrypt(passwordStr));

        plistValue = vpn.objectForKey("PFS");
        if (plistValue != null) {
            values.put("pfs", ((NSNumber) plistValue).boolValue());
        }

        plistValue = vpn.objectForKey("PSK");
        if (plistValue != null) {
            String str = plistValue.toString();
            values.put("psk", CipherController.getInstance().encrypt(str));
        } else {
            values.put("psk", "");
        }

        plistValue = vpn.objectForKey("SplitTunnelType");
        if (plistValue != null) {
            values.put("split_tunnel_type", ((NSNumber) plistValue).intValue());
        }

        plistValue = vpn.objectForKey("SuiteBType");
        if (plistValue != null) {
            values.put("suite_b_type", ((NSNumber) plistValue).intValue());
        }

        plistValue = vpn.objectForKey("Username");
        if (plistValue != null) {
            values.put("user_name", plistValue.toString());
        } else {
            values.put("user_name", "");
        }

        // Without a user certificate payload the user certificate columns stay unset in this row.
        if (userCertPayload != null) {
            handleClientCertificate(userCertPayload);

            if (userCertPath != null) {
                values.put("user_cert_path", userCertPath);
            }

            if (userCertPassword != null) {
                values.put("user_cert_pwd", CipherController.getInstance().encrypt(userCertPassword));
            }
        }

        // Below Knox API level 11 the root payload list is used, otherwise the DER list. Either
        // way only the last payload of that list is saved, which is the same payload that
        // compareCaCert checks.
        if( KnoxApiLevel.isApiLevelBelow11()) {
            LogUtil.debug(TAG, "KNOX1 device, handle CA certificate with P12 format");
            NSDictionary caCertPayload = lastOf(caCertPayloads);
            if (caCertPayload != null) {
                handleCaCertificate(caCertPayload);

                if (caCertPath != null) {
                    values.put("ca_cert_path", caCertPath);
                }

                if (caCertPassword != null) {
                    values.put("ca_cert_pwd", CipherController.getInstance().encrypt(caCertPassword));
                }
            }
        } else {
            LogUtil.debug(TAG, "KNOX2 device, handle CA certificate with DER format");
            NSDictionary caCertPayload = lastOf(caCertDerPayloads);
            if (caCertPayload != null) {
                handleCaCertificate(caCertPayload);

                if (caCertPath != null) {
                    values.put("ca_cert_path", caCertPath);
                }

                if (caCertPassword != null) {
                    values.put("ca_cert_pwd", CipherController.getInstance().encrypt(caCertPassword));
                }
            }
        }
        values.put("target", 1);
        // Status 0 is neither 1, which countCompliant and createResult treat as compliant, nor the
        // deleted value 2, so a new row counts as non-compliant until its status becomes 1.
        values.put("status", 0);

        long rowId = DBAdapter.getInstance().insertRow("enterprise_vpn", values);
        LogUtil.debug(TAG, "New enterprise vpn entry added: " + rowId);
    }

    /**
     * The query is unfiltered, so rows marked deleted (status 2) stay in the list.
     * countCompliant skips them. The list is cleared first so repeated calls do not duplicate
     * entries.
     */
    public void reloadProfiles() {
        cache.clear();
        Cursor c = database.queryCursor("enterprise_vpn", null, null, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    VpnProfile vpnProfile = new VpnProfile(c);
                    cache.add(vpnProfile);
                } while (c.moveToNext());
            }
            // The cursor is closed only on this non-null path; a null cursor leaves the cache
            // empty.
            if (!c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Soft-deletes the named profile by setting its status to 2, so the row stays in the table. It
     * then rebuilds the cache and raises the change flag.
     */
    @Override
    public void applyRemovals(String payloadId) {
        // the profile name follows a fixed-length prefix in the payload id
        String[] selectionArgs = {
                payloadId.substring(30)
        };
        ContentValues values = new ContentValues();
        values.put("status", 2);
        long rowsUpdated = database.updateTable("enterprise_vpn", values, "name=?", selectionArgs);
        reloadProfiles();
        PrefUtils.setBoolean("KNOX_VPN_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "Mark vpn profile as deleted: " + rowsUpdated);
    }

    /**
     * Collects one profile's payloads by type. Root and DER CA payloads are gathered into lists, a
     * PKCS#12 payload replaces any earlier one, and the managed Knox payload supplies the name,
     * the VPN type and the VPN dictionary. Returns false and saves nothing when no VPN dictionary
     * was found; otherwise it saves and sets the change flag even when saveProfile finds an
     * identical row.
     */
    @Override
    public boolean apply(NSDictionary profile) {
        NSObject[] payloads = ((NSArray) profile.objectForKey("content")).getArray();
        String name = null;
        String vpnType = null;
        NSDictionary vpn = null;
        List<NSDictionary> caCertPayloads = null;
        List<NSDictionary> caCertDerPayloads = null;
        NSDictionary userCertPayload = null;
        // Payloads of any other type are ignored.
        for (NSObject item : payloads) {
            NSDictionary payload = (NSDictionary) item;
            NSString payloadType = (NSString) payload.objectForKey("type");
            LogUtil.debug(TAG, "payloadID: " + payloadType.toString());
            if (payloadType.toString().equals("com.telravio.security.root")) {
                if (caCertPayloads == null) {
                    caCertPayloads = new ArrayList<>();
                }
                caCertPayloads.add(payload);
            } else if (payloadType.toString().equals("com.telravio.security.der")) {
                if (caCertDerPayloads == null) {
                    caCertDerPayloads = new ArrayList<>();
                }
                caCertDerPayloads.add(payload);
            } else if (payloadType.toString().equals("com.telravio.security.pkcs12")) {
                userCertPayload = payload;
            } else if (payloadType.toString().equals("com.telravio.vpn.managed.knox")) {
                vpnType = payload.objectForKey("VPNType").toString();
                name = payload.objectForKey("UserDefinedName").toString();
                vpn = (NSDictionary) payload.objectForKey("VPN");
            }
        }
        if (vpn != null) {
            saveProfile(name, vpnType, vpn, caCertPayloads, caCertDerPayloads, userCertPayload);
            PrefUtils.setBoolean("KNOX_VPN_POLICY_CHANGED", true);
            return true;
        }
        return false;
    }

    /**
     * Gives the same file name pattern that handleCaCertificate writes for a profile name, without
     * its separator stripping.
     */
    @Override
    protected String resolveCertName(String certName) {
        // the certificate will be saved in internal storage of application.
        return "ca_cert_knox_vpn_" + certName + ".cer";
    }

    /**
     * Both CA certificate keys are reported, covering the root and DER variants.
     */
    @Override
    protected Set<String> getSupportedKeys() {
        Set<String> set = new HashSet<>();
        set.add(KNOX_VPN_CA_CERT_DER);
        set.add(KNOX_VPN_CA_CERT);
        return set;
    }

    /**
     * Checks the Non Compliance of the KnoxVpn. Updates the variables depending upon the status of
     * non compliant Vpn available.
     */
    @Override
    public void countCompliant() {
        LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");
        policyExists = false;
        int deletedVpn = 2;
        nonCompliantPolicyCount = 0;

        // Works on the cache, so reloadProfiles must have run first. For example, statuses 1, 0
        // and 2 give policyExists true and a count of 1: the deleted row is skipped, and of the
        // other two only the 0 row is not 1.
        if (cache.size() > 0) {
            for (VpnProfile vpnProfile : cache) {
                int curStatus = vpnProfile.status;
                if (deletedVpn != curStatus) {
                    policyExists = true;
                    if (1 != curStatus) {
                        nonCompliantPolicyCount++;
                    }
                }
            }
        }

        LogUtil.info(TAG, "mDoesPolicyExist: " + policyExists + " mNonCompliantPolicyNumber: "
                              + nonCompliantPolicyCount);
    }

    @Override
    protected String getProfileId() {
        return KNOX_VPN_PAYLOAD;
    }

    /**
     * Reads the profile statuses afresh from the table on each call. An id without a non-deleted
     * row gives NotValid; otherwise the result is Pending while the container is not created,
     * Success for status 1 and Failure for any other status.
     */
    @Override
    protected JSONObject createResult(String uuid, String id) throws JSONException {
        Integer status = getProfileStatuses().get(id);
        if (status == null) {
            return JsonPolicy.newDeepNestedObject("NotValid", uuid, "The payLoad is not valid");
        }
        if (!SamsungAgentManager.getInstance().isContainerCreated()) {
            return JsonPolicy.newDeepNestedObject(
                    "Pending", uuid, "waiting for container created.");
        }
        switch (status) {
            case 1:
                return JsonPolicy.newNestedKeyedObject("Success", uuid);
            default:
                return JsonPolicy.newDeepNestedObject(
                        "Failure", uuid, "Failed to apply policy.");
        }
    }

    /**
     * Reflects the last countCompliant run.
     */
    @Override
    public boolean hasPolicies() {
        return policyExists;
    }

    /**
     * Marks every VPN row deleted, clears the per-device and per-app VPN state with their own
     * change flags, and deletes the certificate files. It then calls the agent service when one is
     * available, catching only a RemoteException from that call.
     */
    public void clearAllVpns() {
        LogUtil.debug(TAG, "clear all vpn and app mapping to the vpn");
        ContentValues values = new ContentValues();
        values.put("status", 2);
        database.updateTable("enterprise_vpn", values, null, null);
        reloadProfiles();
        PrefUtils.setBoolean("KNOX_VPN_POLICY_CHANGED", true);
        KnoxPerDeviceAppVpnManager.getInstance().markProfileAsDeleted("per_device_app_vpn");
        PrefUtils.setBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);
        DBAdapter.getInstance().deleteRows("per_app_vpn", null, null);
        PrefUtils.setBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", true);
        // remove the certificates
        removeCertFiles();

        KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
        if (knoxAgentService != null) {
            try {
                knoxAgentService.isKioskModeActive();
            } catch (RemoteException e) {
                LogUtil.warnException(TAG, e);
            }
        }
    }

    /**
     * Deletes by bare file name through FileUtility, matching the names the handle methods saved
     * in the files directory. A null listing, for example when the directory cannot be read,
     * deletes nothing.
     */
    private void removeCertFiles() {
        String[] existCertFiles = new File(
                IdentityApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath())
                .list((dir, name) -> isCertFile(dir, name));
        if (existCertFiles != null) {
            for (String file : existCertFiles) {
                LogUtil.debug(TAG, "remove cert file :" + file);
                FileUtility.deleteFile(file);
            }
        }
    }

	/**
	 * Returns a constant 0; countCompliant keeps its counts in fields instead.
	 */
	@Override
	public int getCompliantCount() {
		return 0;
	}

    /**
     * <p> Gets the statuses of the enterprise vpn profiles that are not marked as deleted,
     * keyed by profile name.
     *
     * @return the profile statuses keyed by profile name.
     */
    @SuppressLint("Range")
    Map<String, Integer> getProfileStatuses() {
        Map<String, Integer> profileStatusUrls = new HashMap<>();
        Cursor c = null;
        try {
            String[] selectionArgs = {
                    Integer.toString(2)
            };
            // The status is passed as the string "2", so deleted rows are excluded. If two rows
            // share a name, the later one in cursor order overwrites the earlier one in the map.
            c = database.queryTable("enterprise_vpn", null, "status<>? " , selectionArgs, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    do {
                        String name = c.getString(c.getColumnIndex("name"));
                        int status = c.getInt(c.getColumnIndex("status"));
                        profileStatusUrls.put(name, status);
                    } while (c.moveToNext());
                }
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return profileStatusUrls;
    }

    /**
     * The certificate file argument is not read; loading only rebuilds the cache from the table.
     */
    @Override
    public void load(File certFile) {
        reloadProfiles();
    }

    @Override
    public void checkPolicy(){
        // Does nothing unless Knox mode is active. Otherwise it asks the agent service for its
        // status, skips the call when no service is available and logs a RemoteException.
        if(!KlmsActivator.isKnoxModeActivated()){
            return;
        }
        try {
            LogUtil.info(TAG, "Knox profile received.");
            KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
            if(knoxAgentService != null ){
                knoxAgentService.getStatus();
            }

        } catch (RemoteException e) {
            LogUtil.warnException(TAG,e);
        }
    }
}
