/*
 * Holds one VPN profile and converts it between three forms: a database row read through the
 * Cursor constructor, ContentValues written by toContentValues, and a nested JSON document under
 * KNOX_VPN_PARAMETERS. The nested ProfileAttributes, IpsecParams, SslParams, KnoxParams and
 * VendorParams classes each read and write their own section of that JSON. Flat columns hold
 * names, flags, validation settings and certificate paths, while profile_json holds the JSON. The
 * user certificate password, and the ipsec/ssl passwords and pre-shared key inside the JSON, are
 * encrypted through CipherController on the way out and decrypted by the Cursor constructor, so
 * the fields hold plaintext. equals compares the flat fields, then the toJson output, then
 * certificate bytes when requiresCaCertCheck or requiresUserCertCheck asks for it.
 */
package app.vpn4;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.cipher.CipherController;
import app.log.IntBoolConverter;
import app.log.IoUtils;
import app.log.LogUtil;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.encoders.Base64;

/**
 * <b> Model to hold the details fields of the VPN Profile.</b>
 *
 */
public class GenericVpnProfile {

    /**
     * Also used as the log tag by the static nested classes.
     */
    private static final String TAG = "GenericVpnProfile";

    // Values for ipsec params Authentication Type
    private static final int IPSEC_PSK_AUTH = 1;
    /**
     * Together with IPSEC_PSK_AUTH, these are the ipsec codes for which requiresCaCertCheck
     * returns true. requiresUserCertCheck accepts only IPSEC_PSK_AUTH, and any other code, such as
     * 2, needs neither check.
     */
    private static final int IPSEC_XAUTH_AUTH = 3;
    private static final int IPSEC_HYBRID_AUTH = 4;
    private static final int IPSEC_MUTUAL_AUTH = 5;

    // Values for ssl params Authentication Type
    private static final int SSL_CERT_AUTH = 1;

    /**
     * Column keys shared by the Cursor constructor and toContentValues; both must use the same
     * names for a profile to survive a save and reload. The row id is read from "_id", which
     * toContentValues does not write.
     */
    private static final String PROFILE_NAME = "profile_name";
    private static final String VENDOR_PKG_NAME = "vendor_pkg_name";
    private static final String VENDOR_TYPE = "vendor_type";
    private static final String SERVER_CERT_VALIDATION = "server_cert_validation";
    private static final String SERVER_CERT_VALIDATION_CONDITION = "server_cert_validation_condition";
    private static final String SERVER_CERT_VALIDATION_FREQUENCY = "server_cert_validation_frequency";
    private static final String AUTO_RETRY = "auto_retry";
    private static final String USER_CERT_PATH = "user_cert_path";
    private static final String USER_CERT_PASSWORD = "user_cert_password";
    private static final String PROFILE_JSON = "profile_json";
    private static final String VPN_MODE_OF_OPERATION = "vpn_mode_of_operation";
    private static final String STATUS = "status";
    private static final String CA_CERT_PATH = "ca_cert_path";
    /**
     * Profile attributes
     */
    public ProfileAttributes profileAttributes = new ProfileAttributes();

    /**
     * IPSec parameters.
     */
    public IpsecParams ipsecParams;

    /**
     * SSL parameters
     */
    public SslParams sslParams;

    /**
     * Knox parameters
     */
    public KnoxParams knoxParams = new KnoxParams();

    /**
     * Vendor parameters.
     */
    public VendorParams vendorParams = new VendorParams();

    /**
     * Status of VPN profile.
     */
    public int status = 0;
    /**
     * This flag is to enable the VPN reconnection.
     */
    public boolean autoRetry;
    /**
     * Flag to enable the server certificate validation.
     */
    public boolean serverCertValidation;
    /**
     * List of conditions used by the server certificate validation.
     */
    public List<Integer> serverCertValidationCondition;

    /**
     * Written to its own column, but a successful parseProfileJson overwrites it with
     * profileAttributes.profileName. hashCode depends on this field alone.
     */
    public String profileName;

    /**
     * When this equals "CiscoAnyConnect", the certificate-check methods decide from vendorParams
     * and ignore vpnType.
     */
    public String vendorType;

    /**
     * VpnMode of Operation
     */
    public int vpnModeOfOperation;

    /**
     * Stored and loaded, but not compared by equals.
     */
    public String vendorPackageName;

    // ID of the database record.
    public long id;

    /**
     * Base64 text of the CA certificate. When it is non-empty, certificate comparison decodes it
     * instead of reading caCertPath. toContentValues does not store it.
     */
    public String caCertData;

    /**
     * Stored in ca_cert_path and compared as a string in equals before any certificate bytes are
     * compared.
     */
    public String caCertPath;

    /**
     * Set only by the Cursor constructor, which derives it from caCertPath; for example
     * ".../certs/ca.pem" gives "ca.pem". Neither stored nor compared.
     */
    public String caCertFileName;

    /**
     * Base64 text of the user certificate; when non-empty it takes precedence over userCertPath in
     * comparisons. Not stored.
     */
    public String userCertData;

    /**
     * Stored in user_cert_path and compared as a string in equals.
     */
    public String userCertPath;

    /**
     * Derived from userCertPath by the Cursor constructor; neither stored nor compared.
     */
    public String userCertFileName;

    /**
     * Plaintext in memory. toContentValues encrypts it, the Cursor constructor decrypts it, and
     * equals compares the plaintext.
     */
    public String userCertPassword;

    /**
     * Stored as an int column and compared directly in equals.
     */
    public int serverCertValidationFrequency;

    /**
     * Leaves ipsecParams and sslParams null, so toJson omits those sections. Both certificate
     * checks then return false unless vendorType is "CiscoAnyConnect".
     */
    public GenericVpnProfile() {
    }

    /**
     * Goes through stages, and each later stage runs only if the earlier ones matched. First it
     * compares the name, vendor type, flags, validation conditions, frequency and mode. Next come
     * the certificate paths and the user certificate password, then the full toJson output. Last,
     * the certificate bytes are compared, which may read files. id, status and vendorPackageName
     * are never compared, so two rows that differ only in those count as equal.
     */
    public boolean equals(Object obj) {
        LogUtil.debug(TAG, "equals-->begin");
        boolean isEqual = false;

        if (obj != null && (obj instanceof GenericVpnProfile)) {
            GenericVpnProfile spit = ((GenericVpnProfile) obj);
            if (TextUtils.equals(profileName,spit.profileName)) {
                if (TextUtils.equals(vendorType, spit.vendorType)) {
                    if (autoRetry == spit.autoRetry) {
                        if (serverCertValidation == spit.serverCertValidation) {
                            // Both lists pass through joinIntegers, so a null list and an empty
                            // list both become "" and count as equal. Order counts: [1, 3] gives
                            // "1,3" and [3, 1] gives "3,1".
                            if (TextUtils.equals(joinIntegers(serverCertValidationCondition),
                                    joinIntegers(spit.serverCertValidationCondition))) {
                                if (serverCertValidationFrequency == spit.serverCertValidationFrequency) {
                                    if (vpnModeOfOperation == spit.vpnModeOfOperation) {
                                        isEqual = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (isEqual) {
                if (!TextUtils.equals(caCertPath, spit.caCertPath)) {
                    isEqual = false;
                }
            }

            if (isEqual) {
                if (!TextUtils.equals(userCertPath, spit.userCertPath)) {
                    isEqual = false;
                }
            }

            if (isEqual) {
                if (!TextUtils.equals(userCertPassword, spit.userCertPassword)) {
                    isEqual = false;
                }
            }

            if (isEqual) {
                // Covers every nested section, including ipsec/ssl passwords and pre-shared key in
                // plaintext, since toJson does not encrypt. A null ipsecParams and one holding
                // default values produce different JSON, so they compare unequal.
                if (!TextUtils.equals(this.toJson(), spit.toJson())) {
                    isEqual = false;
                }
            }

            // The decision uses this profile's settings only; the other profile's
            // requiresCaCertCheck is not consulted.
            if (isEqual && this.requiresCaCertCheck()) {
                isEqual = compareCaCerts(spit);
            }

            if (isEqual && this.requiresUserCertCheck()) {
                isEqual = compareUserCerts(spit);
            }
        }
        LogUtil.debug(TAG, "equals-->end: " + isEqual);
        return isEqual;

    }

    /**
     * Compares decoded bytes, so the same certificate given as caCertData on one side and as a
     * file at caCertPath on the other still matches.
     */
    private boolean compareCaCerts(GenericVpnProfile that) {
        boolean caCertEquals = Arrays.equals(caCertBytes(that), caCertBytes(this));
        LogUtil.debug(TAG, "compareVpnUserCert : " + caCertEquals);
        return caCertEquals;
    }

    /**
     * Reads the file at caCertPath through IoUtils.readBytes only when caCertData is null or
     * empty; otherwise the Base64 text is decoded.
     */
    private byte[] caCertBytes(GenericVpnProfile vpnProfile) {
        if (TextUtils.isEmpty(vpnProfile.caCertData)) {
            return IoUtils.readBytes(vpnProfile.caCertPath);
        } else {
            return Base64.decode(vpnProfile.caCertData);
        }
    }

    /**
     * Same approach as compareCaCerts, applied to the user certificate.
     */
    private boolean compareUserCerts(GenericVpnProfile that) {
        boolean userCertEquals = Arrays.equals(userCertBytes(that), userCertBytes(this));
        LogUtil.debug(TAG, "compareVpnUserCert : " + userCertEquals);
        return userCertEquals;
    }

    /**
     * Prefers userCertData; the file at userCertPath is read only when that text is null or empty.
     */
    private byte[] userCertBytes(GenericVpnProfile vpnProfile) {
        if (TextUtils.isEmpty(vpnProfile.userCertData)) {
            return IoUtils.readBytes(vpnProfile.userCertPath);
        } else {
            return Base64.decode(vpnProfile.userCertData);
        }
    }

    /**
     * vendorType is checked first: for "CiscoAnyConnect" the usecert flag in the vendor JSON
     * decides, whatever vpnType says. Otherwise an ipsec profile needs the check for
     * authentication types 1, 3, 4 and 5, and an ssl profile for type 1. Any other vpnType returns
     * false, and so does a missing params object for the given type.
     */
    public boolean requiresCaCertCheck() {
        if (StringUtils.equals(vendorType, "CiscoAnyConnect")) {
            return VendorParams.usesCert(vendorParams);
        } else if ("ipsec".equals(profileAttributes.vpnType) && ipsecParams != null) {
            return ipsecParams.authenticationType == IPSEC_PSK_AUTH
                    || ipsecParams.authenticationType == IPSEC_XAUTH_AUTH
                    || ipsecParams.authenticationType == IPSEC_HYBRID_AUTH
                    || ipsecParams.authenticationType == IPSEC_MUTUAL_AUTH;
        } else if ("ssl".equals(profileAttributes.vpnType) && sslParams != null) {
            return sslParams.authenticationType == SSL_CERT_AUTH;
        } else {
            return false;
        }
    }

    /**
     * Stays consistent with equals because equal profiles always share profileName;
     * TextUtils.equals treats two nulls as equal, and both hash to 0. Profiles with the same name
     * but other differences share a bucket.
     */
    @Override
    public int hashCode() {
        return profileName == null ? 0 : profileName.hashCode();
    }

    /**
     * Matches requiresCaCertCheck except that ipsec profiles need it only for IPSEC_PSK_AUTH. For
     * example, an ipsec profile with type 3 compares CA certificate bytes but not user certificate
     * bytes.
     */
    public boolean requiresUserCertCheck() {
        if (StringUtils.equals(vendorType, "CiscoAnyConnect")) {
            return VendorParams.usesCert(vendorParams);
        } else if ("ipsec".equals(profileAttributes.vpnType) && ipsecParams != null) {
            return ipsecParams.authenticationType == IPSEC_PSK_AUTH;
        } else if ("ssl".equals(profileAttributes.vpnType) && sslParams != null) {
            return sslParams.authenticationType == SSL_CERT_AUTH;
        } else {
            return false;
        }
    }

    /**
     * Column indices from getColumnIndex are used without checking for -1, and the annotation
     * silences the lint warning about that. Every listed column, including _id, must be in the
     * cursor's projection.
     */
    @SuppressLint("Range")
    public GenericVpnProfile(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        profileName = cursor.getString(cursor.getColumnIndex(PROFILE_NAME));
        vendorPackageName = cursor.getString(cursor.getColumnIndex(VENDOR_PKG_NAME));
        vendorType = cursor.getString(cursor.getColumnIndex(VENDOR_TYPE));
        autoRetry = IntBoolConverter.toBoolean(cursor.getInt(cursor.getColumnIndex(AUTO_RETRY)));
        serverCertValidation = IntBoolConverter.toBoolean(cursor
                .getInt(cursor.getColumnIndex(SERVER_CERT_VALIDATION)));
        serverCertValidationCondition = parseIntegerList(cursor.getString(cursor
                .getColumnIndex(SERVER_CERT_VALIDATION_CONDITION)));
        serverCertValidationFrequency = cursor.getInt(cursor
                .getColumnIndex(SERVER_CERT_VALIDATION_FREQUENCY));
        vpnModeOfOperation = cursor.getInt(cursor.getColumnIndex(VPN_MODE_OF_OPERATION));
        status = cursor.getInt(cursor.getColumnIndex(STATUS));
        caCertPath = cursor.getString(cursor.getColumnIndex(CA_CERT_PATH));
        caCertFileName = getFileName(caCertPath);
        userCertPath = cursor.getString(cursor.getColumnIndex(USER_CERT_PATH));
        userCertFileName = getFileName(userCertPath);
        LogUtil.debug(TAG, "caCertPath=" + caCertPath + ", caCertFileName=" + caCertFileName
                + ", userCertPath=" + userCertPath + ",userCertFileName=" + userCertFileName);
        // Reverses the encryption that toContentValues applied to the stored password.
        userCertPassword = CipherController.getInstance().decrypt(cursor.getString(cursor.getColumnIndex(USER_CERT_PASSWORD)));
        // Must run after the other columns. A successful parse replaces profileName with the name
        // from profile_attribute, even when that is null.
        parseProfileJson(cursor.getString(cursor.getColumnIndex(PROFILE_JSON)));
        // The JSON holds the form written by toContentValues, which encrypts the passwords and the
        // pre-shared key, so they are decrypted here.
        if (ipsecParams != null) {
            ipsecParams.password = CipherController.getInstance().decrypt(ipsecParams.password);
            ipsecParams.psk = CipherController.getInstance().decrypt(ipsecParams.psk);
        }
        if (sslParams != null) {
            sslParams.password = CipherController.getInstance().decrypt(sslParams.password);
        }
    }

    /**
     * Returns the last path segment of the given path.
     *
     * @param path file path, may be null.
     * @return file name, or null for a null path.
     */
    private String getFileName(String path) {
        if (path == null) {
            return null;
        }
        // Splits on File.separator, which is "/" on Android. "/sdcard/vpn/user.p12" gives
        // "user.p12", a path ending in "/" gives "", and a path with no separator is returned
        // whole.
        int separatorIndex = path.lastIndexOf(File.separator);
        if (separatorIndex > -1) {
            return path.substring(separatorIndex + 1);
        }
        return path;
    }

    /**
     * Parses the profile_json and populate the IPSEC and SSL parameters and
     * Profile Attributes.
     *
     * @param jsonString profile json details.
     */
    public void parseProfileJson(String jsonString) {
        // Invalid JSON, or a missing KNOX_VPN_PARAMETERS or profile_attribute object, throws
        // before any field changes, so the profile keeps its previous state. Each nested setJson
        // catches its own JSONException, so the catch below sees only failures of the outer
        // lookups. Each section is built in a fresh object and swapped in once parsed. An absent
        // section leaves the current ipsecParams, sslParams, knoxParams or vendorParams in place
        // rather than clearing it.
        try {
            JSONObject obj = new JSONObject(jsonString);
            JSONObject knoxVpnObj = obj.getJSONObject("KNOX_VPN_PARAMETERS");
            ProfileAttributes profileAttributes = new ProfileAttributes();
            profileAttributes.parseJson(knoxVpnObj.getJSONObject("profile_attribute"));
            this.profileAttributes = profileAttributes;

            // From here on, profileAttributes is already replaced. If a present section is not a
            // JSON object, getJSONObject throws, later sections are skipped and profileName is
            // left unchanged.
            if (knoxVpnObj.has("ipsec")) {
                IpsecParams ipsecParams = new IpsecParams();
                ipsecParams.setJson(knoxVpnObj.getJSONObject("ipsec"));
                this.ipsecParams = ipsecParams;
            }

            if (knoxVpnObj.has("ssl")) {
                SslParams sslParams = new SslParams();
                sslParams.setJson(knoxVpnObj.getJSONObject("ssl"));
                this.sslParams = sslParams;
            }

            if (knoxVpnObj.has("knox")) {
                KnoxParams kp = new KnoxParams();
                kp.setJson(knoxVpnObj.getJSONObject("knox"));
                this.knoxParams = kp;
            }

            if (knoxVpnObj.has("vendor")) {
                VendorParams vp = new VendorParams();
                vp.setJson(knoxVpnObj.getJSONObject("vendor"));
                this.vendorParams = vp;
            }

            // Runs last, so profileName changes only when every section lookup succeeded.
            this.profileName = profileAttributes.profileName;
        } catch (JSONException e) {
            LogUtil.warnException(TAG, e);
        }
    }

    /**
     * Create ContentValues instance of VPN Profile.
     *
     * @return profile ContentValues instance.
     */
    public ContentValues toContentValues() {
        // Builds a row for insert or update without an _id. Secrets are encrypted only in the
        // returned values, and this object's fields stay plaintext. caCertData, userCertData and
        // the file-name fields are not written, so a profile rebuilt from the row has only the
        // paths.
        ContentValues profileValues = new ContentValues();

        profileValues.put(PROFILE_NAME, profileName);
        profileValues.put(VENDOR_PKG_NAME, vendorPackageName);
        profileValues.put(VENDOR_TYPE, vendorType);
        profileValues.put(AUTO_RETRY, IntBoolConverter.toInt(autoRetry));
        profileValues.put(SERVER_CERT_VALIDATION,
                IntBoolConverter.toInt(serverCertValidation));
        // Stored as comma-joined text. Null and an empty list both become "", which
        // parseIntegerList reads back as null.
        profileValues.put(SERVER_CERT_VALIDATION_CONDITION, joinIntegers(serverCertValidationCondition));
        profileValues.put(SERVER_CERT_VALIDATION_FREQUENCY, serverCertValidationFrequency);
        profileValues.put(VPN_MODE_OF_OPERATION, vpnModeOfOperation);
        profileValues.put(STATUS, status);
        profileValues.put(CA_CERT_PATH, caCertPath);
        profileValues.put(USER_CERT_PATH, userCertPath);
        profileValues.put(USER_CERT_PASSWORD, CipherController.getInstance().encrypt(userCertPassword));
        // The passwords and the pre-shared key in the JSON likewise.
        profileValues.put(PROFILE_JSON, encryptSecrets(toJson()));

        return profileValues;

    }

    /**
     * Encrypts the ipsec and ssl passwords and the ipsec pre-shared key in the given profile JSON
     * for storage. The Cursor constructor decrypts them.
     */
    private String encryptSecrets(String json) {
        // Works on a parsed copy of the JSON, so the in-memory params keep their plaintext. For a
        // non-null ipsecParams or sslParams, toJson always writes a "basic" object, so these
        // lookups find it. If toJson had fallen back to "{}", the first getJSONObject throws and
        // the input string is returned unchanged.
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject knoxVpnObj = obj.getJSONObject("KNOX_VPN_PARAMETERS");
            if (ipsecParams != null) {
                knoxVpnObj.getJSONObject("ipsec").getJSONObject("basic")
                        .put("password", CipherController.getInstance().encrypt(ipsecParams.password))
                        .put("psk", CipherController.getInstance().encrypt(ipsecParams.psk));
            }
            if (sslParams != null) {
                knoxVpnObj.getJSONObject("ssl").getJSONObject("basic")
                        .put("password", CipherController.getInstance().encrypt(sslParams.password));
            }
            return obj.toString();
        } catch (JSONException e) {
            LogUtil.warnException(TAG, e);
            return json;
        }
    }

    /**
     * Converts the Profile object to JSON object.
     *
     * @return JSON string.
     */
    public String toJson() {
        // The ipsec and ssl sections appear only when set; knox and vendor always appear, as {}
        // when empty. If a JSONException occurs, nothing is attached and the result is "{}". The
        // output is used both for storage, with its secrets encrypted, and for equals().
        JSONObject jsonObj = new JSONObject();
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("profile_attribute", profileAttributes.toJson());

            if (ipsecParams != null) {
                parameters.put("ipsec", ipsecParams.toJson());
            }

            if (sslParams != null) {
                parameters.put("ssl", sslParams.toJson());
            }

            parameters.put("knox", knoxParams.toJson());
            parameters.put("vendor", vendorParams.toJson());

            jsonObj.put("KNOX_VPN_PARAMETERS", parameters);
        } catch (JSONException e) {
            LogUtil.warnException(TAG, e);
        }
        return jsonObj.toString();
    }

    /**
     * Parses a comma-separated list of integers to a list.
     *
     * @param stringValue comma separated integer list.
     * @return list with integers.
     */
    private List<Integer> parseIntegerList(String stringValue) {
        // Null or "" gives null, not an empty list. "1,3,5" gives [1, 3, 5], and "1,3," gives [1,
        // 3] because split drops trailing empty pieces. Each piece goes to Integer.parseInt, so
        // text with spaces such as "1, 3" throws NumberFormatException, which is not caught here
        // or in the Cursor constructor.
        if (TextUtils.isEmpty(stringValue)) {
            return null;
        }

        String[] stringArray = stringValue.split(",");
        List<Integer> result = new ArrayList<Integer>();
        for (String s : stringArray) {
            result.add(Integer.parseInt(s));
        }
        return result;
    }

    /**
     * Join list of integers as comma separated value string
     *
     * @param list given integer list.
     */
    private String joinIntegers(List<Integer> list) {
        // Null or empty gives "". Example: [1, 3, 5] gives "1,3,5". The last item is appended
        // after the loop, so there is no trailing comma.
        if (list == null || list.isEmpty()) return "";

        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < list.size() - 1; ++i) {
            buffer.append(String.valueOf(list.get(i)) + ",");
        }
        buffer.append(list.get(list.size() - 1));
        return buffer.toString();
    }

    /**
     * Generic PROFILE ATTRIBUTES.
     */
    public static class ProfileAttributes {
        public String host;

        public boolean userAuthEnabled;

        /**
         * Becomes the outer profileName after parseProfileJson, and is null when the key was
         * absent.
         */
        public String profileName;

        /**
         * The certificate-check methods compare this with "ipsec" and "ssl"; any other value, or
         * null, makes them return false unless vendorType is "CiscoAnyConnect".
         */
        public String vpnType;

        public int vpnRouteType;

        /**
         * Parses the Profile Attributes parameters from JSON.
         *
         * @param jsonObj JSON object containing parameters.
         */
        public void parseJson(JSONObject jsonObj) {
            // Only keys that are present overwrite fields, so absent keys keep earlier values. A
            // value of the wrong type throws, is logged, and stops the remaining keys, which are
            // read in the order shown. For example, a non-boolean isUserAuthEnabled leaves
            // vpn_type and vpn_route_type unread.
            if (jsonObj != null) {
                try {

                    if (jsonObj.has("profileName")) {
                        profileName = jsonObj.getString("profileName");
                    }

                    if (jsonObj.has("host")) {
                        host = jsonObj.getString("host");
                    }

                    if (jsonObj.has("isUserAuthEnabled")) {
                        userAuthEnabled = jsonObj.getBoolean("isUserAuthEnabled");
                    }

                    if (jsonObj.has("vpn_type")) {
                        vpnType = jsonObj.getString("vpn_type");
                    }

                    if (jsonObj.has("vpn_route_type")) {
                        vpnRouteType = jsonObj.getInt("vpn_route_type");
                    }
                } catch (JSONException e) {
                    LogUtil.warnException(TAG, e);
                }
            }
        }

        /**
         * Converts the instance to JSONObject.
         *
         * @return topmost JSON object.
         */
        public JSONObject toJson() {
            // org.json's put removes a key whose value is null, so null strings are left out, and
            // parseJson then leaves those fields null. The boolean and int are always written. The
            // keys match those parseJson reads.
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("profileName", profileName);
                jsonObj.put("host", host);
                jsonObj.put("isUserAuthEnabled", userAuthEnabled);
                jsonObj.put("vpn_type", vpnType);
                jsonObj.put("vpn_route_type", vpnRouteType);
            } catch (JSONException e) {
                LogUtil.warnException(TAG, e);
            }
            return jsonObj;
        }
    }

    /**
     * IPSEC parameters.
     */
    public static class IpsecParams {
        // Basic Setting
        public String password;

        public String username;

        /**
         * The certificate-check methods compare this with the IPSEC_* codes. It stays 0 when the
         * JSON has no authentication_type.
         */
        public int authenticationType;

        /**
         * Plaintext in memory, like password; only the stored JSON holds it encrypted, through
         * encryptSecrets.
         */
        public String psk;

        public int ikeVersion;

        public int dhGroup;

        public int p1Mode;

        public int identityType;

        public String identity;

        public int splitTunnelType;

        /** List of split tunnels. */
        public List<String> forwardRoutes;

        // Advanced Setting
        public Boolean mobikeEnabled;

        /**
         * The advanced and algorithm settings are boxed so that null means "not set": setJson
         * leaves them null when the key is missing, and toJson then omits them. The basic ints
         * differ: they default to 0 and are always written.
         */
        public Boolean pfs;

        public Integer ikeLifetime;

        public Integer ipsecLifetime;

        public Boolean deadPeerDetect;

        // Algorithm Setting
        public Integer ipsecEncryptionAlgorithm;

        public Integer ipsecIntegrityAlgorithm;

        public Integer ikeEncryptionAlgorithm;

        public Integer ikeIntegrityAlgorithm;

        /**
         * Parses JSON object to get IPSEC parameters.
         *
         * @param ipsecObj JSON object containing parameters.
         */
        public void setJson(JSONObject ipsecObj) {
            // A null or empty object changes nothing. When "basic" is present, forwardRoutes is
            // always replaced, with an empty list if the key is missing. A JSONException at any
            // step is logged and skips everything after it, for example a wrong value type or a
            // forwardRoutes entry that is not an object.
            if (ipsecObj != null && ipsecObj.length() > 0) {
                try {
                    JSONObject basicJson = ipsecObj.optJSONObject("basic");
                    if (basicJson != null) {
                        if (basicJson.has("username")) {
                            username = basicJson.getString("username");
                        }

                        if (basicJson.has("password")) {
                            password = basicJson.getString("password");
                        }

                        if (basicJson.has("authentication_type")) {
                            authenticationType = basicJson.getInt("authentication_type");
                        }

                        if (basicJson.has("psk")) {
                            psk = basicJson.getString("psk");
                        }

                        if (basicJson.has("ikeVersion")) {
                            ikeVersion = basicJson.getInt("ikeVersion");
                        }

                        if (basicJson.has("dhGroup")) {
                            dhGroup = basicJson.getInt("dhGroup");
                        }

                        if (basicJson.has("p1Mode")) {
                            p1Mode = basicJson.getInt("p1Mode");
                        }

                        if (basicJson.has("identity_type")) {
                            identityType = basicJson.getInt("identity_type");
                        }

                        if (basicJson.has("identity")) {
                            identity = basicJson.getString("identity");
                        }

                        if (basicJson.has("splitTunnelType")) {
                            splitTunnelType = basicJson.getInt("splitTunnelType");
                        }

                        // Runs after the scalar basic keys, so a bad route list leaves those set
                        // but stops "advanced" and "algorithms" from being read.
                        forwardRoutes = parseRoutes(basicJson);
                    }

                    JSONObject advancedJson = ipsecObj.optJSONObject("advanced");
                    if (advancedJson != null) {
                        if (advancedJson.has("mobikeEnabled")) {
                            mobikeEnabled = advancedJson.getBoolean("mobikeEnabled");
                        }

                        if (advancedJson.has("pfs")) {
                            pfs = advancedJson.getBoolean("pfs");
                        }

                        if (advancedJson.has("ike_lifetime")) {
                            ikeLifetime = advancedJson.getInt("ike_lifetime");
                        }

                        if (advancedJson.has("ipsec_lifetime")) {
                            ipsecLifetime = advancedJson.getInt("ipsec_lifetime");
                        }

                        if (advancedJson.has("deadPeerDetect")) {
                            deadPeerDetect = advancedJson.getBoolean("deadPeerDetect");
                        }
                    }

                    JSONObject algorithmsJson = ipsecObj.optJSONObject("algorithms");
                    if (algorithmsJson != null) {
                        if (algorithmsJson.has("ipsec_encryption_algorithm")) {
                            ipsecEncryptionAlgorithm = algorithmsJson.getInt("ipsec_encryption_algorithm");
                        }

                        if (algorithmsJson.has("ipsec_integrity_algorithm")) {
                            ipsecIntegrityAlgorithm = algorithmsJson.getInt("ipsec_integrity_algorithm");
                        }

                        if (algorithmsJson.has("ike_encryption_algorithm")) {
                            ikeEncryptionAlgorithm = algorithmsJson.getInt("ike_encryption_algorithm");
                        }

                        if (algorithmsJson.has("ike_integrity_algorithm")) {
                            ikeIntegrityAlgorithm = algorithmsJson.getInt("ike_integrity_algorithm");
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.warnException(TAG, e);
                }
            }
        }

        /**
         * Converts the instance to JSONObject.
         *
         * @return topmost JSON object.
         */
        public JSONObject toJson() {
            JSONObject jsonObj = new JSONObject();
            try {
                JSONObject basicJson = new JSONObject()
                        .put("username", username)
                        .put("password", password)
                        .put("authentication_type", authenticationType)
                        .put("psk", psk)
                        .put("ikeVersion", ikeVersion)
                        .put("dhGroup", dhGroup)
                        .put("p1Mode", p1Mode)
                        .put("identity_type", identityType)
                        .put("identity", identity)
                        .put("splitTunnelType", splitTunnelType)
                        .put("forwardRoutes", routesToJson());

                JSONObject advancedJson = new JSONObject();
                if (mobikeEnabled != null) {
                    advancedJson.put("mobikeEnabled", mobikeEnabled);
                }

                if (pfs != null) {
                    advancedJson.put("pfs", pfs);
                }

                if (ikeLifetime != null) {
                    advancedJson.put("ike_lifetime", ikeLifetime);
                }

                if (ipsecLifetime != null) {
                    advancedJson.put("ipsec_lifetime", ipsecLifetime);
                }

                if (deadPeerDetect != null) {
                    advancedJson.put("deadPeerDetect", deadPeerDetect);
                }

                JSONObject algorithmsJson = new JSONObject();
                if (ipsecEncryptionAlgorithm != null) {
                    algorithmsJson.put("ipsec_encryption_algorithm", ipsecEncryptionAlgorithm);
                }

                if (ipsecIntegrityAlgorithm != null) {
                    algorithmsJson.put("ipsec_integrity_algorithm", ipsecIntegrityAlgorithm);
                }

                if (ikeEncryptionAlgorithm != null) {
                    algorithmsJson.put("ike_encryption_algorithm", ikeEncryptionAlgorithm);
                }

                if (ikeIntegrityAlgorithm != null) {
                    algorithmsJson.put("ike_integrity_algorithm", ikeIntegrityAlgorithm);
                }

                jsonObj.put("basic", basicJson);

                // Sections with no keys are left out, so a profile with no optional settings
                // round-trips without them.
                if (advancedJson.keys().hasNext()) {
                    jsonObj.put("advanced", advancedJson);
                }

                if (algorithmsJson.keys().hasNext()) {
                    jsonObj.put("algorithms", algorithmsJson);
                }
            } catch (JSONException e) {
                LogUtil.warnException(TAG, e);
            }
            return jsonObj;
        }

        /**
         * Parses list of routes from JSON array.
         *
         * @param json object containing "forwardRoutes" property.
         */
        private List<String> parseRoutes(JSONObject json) throws JSONException {
            List<String> result = new ArrayList<String>();
            if (json.has("forwardRoutes")) {
                JSONArray routesJson = json.getJSONArray("forwardRoutes");
                for (int i = 0; i < routesJson.length(); ++i) {
                    JSONObject routeJson = routesJson.getJSONObject(i);
                    if (routeJson.has("route")) {
                        String route = routeJson.getString("route");
                        result.add(route);
                    }
                }
            }
            return result;
        }

        /**
         * Converts the current routes to JSON array.
         *
         * @return JSON array.
         */
        private JSONArray routesToJson() throws JSONException {
            // A null list gives an empty array, so parsing it back yields an empty list rather
            // than null.
            JSONArray result = new JSONArray();
            if (forwardRoutes != null) {
                for (String route : forwardRoutes) {
                    JSONObject routeJson = new JSONObject().put("route", route);
                    result.put(routeJson);
                }
            }
            return result;
        }
    } // class IpsecParams

    /**
     * Knox parameters.
     */
    public static class KnoxParams {
        /**
         * Kept as a raw JSON string and not interpreted here; toJson parses it again on each call.
         */
        public String json;

        /**
         * A null argument leaves the previous string in place.
         */
        public void setJson(JSONObject json) {
            if (json != null) {
                this.json = json.toString();
            }
        }

        /**
         * Returns a new object on each call. An empty or unparsable string gives {}, so the
         * profile's JSON always has a knox section.
         */
        public JSONObject toJson() {
            if (TextUtils.isEmpty(json)) {
                return new JSONObject();
            }
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                LogUtil.debugException(TAG, e);
                return new JSONObject();
            }
        }
    }

    /**
     * Vendor params.
     */
    public static class VendorParams {
        /**
         * Static entry point for the certificate-check methods. vendorParams must be non-null,
         * which holds unless the public field is set to null, because it starts non-null and
         * parseProfileJson replaces it only with a new object.
         */
        static boolean usesCert(VendorParams vendorParams) {
            return vendorParams.isUseCert();
        }

        /** Vendor parameters as JSON string. */

        public String json;

        /**
         * Expects {"AnyConnectVPNConnection": {"usecert": ...}} at the top level. A null json
         * gives false. A missing object or usecert key throws JSONException, which is logged, and
         * the result is also false.
         */
        private boolean isUseCert() {
            boolean isUseCert = false;
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    JSONObject anyConnectObj = obj.getJSONObject("AnyConnectVPNConnection");

                    if (anyConnectObj != null) {
                        isUseCert = (boolean) anyConnectObj.get("usecert");
                    }
                } catch (JSONException e) {
                    LogUtil.errorException(TAG, e);
                }
            }
            return isUseCert;
        }

        /**
         * Looks only at top-level keys, so a certAlias nested deeper is not found. A missing key,
         * a null json or unparsable text gives "".
         */
        public String getCertAlias() {
            String certAlias = "";
            if (json != null) {
                try {
                    JSONObject obj = new JSONObject(json);
                    Iterator<?> keys = obj.keys();
                    String key;
                    while (keys.hasNext()) {
                        key = String.valueOf(keys.next());
                        if ("certAlias".equals(key)) {
                            certAlias = (String) obj.get(key);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    LogUtil.errorException(TAG, e);
                }
            }
            return certAlias;
        }

        public void setJson(JSONObject json) {
            if (json != null) {
                this.json = json.toString();
            }
        }

        /**
         * Same contract as KnoxParams.toJson: a new object each call, and {} for an empty or
         * unparsable string.
         */
        public JSONObject toJson() {
            if (TextUtils.isEmpty(json)) {
                return new JSONObject();
            }
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                LogUtil.debugException(TAG, e);
                return new JSONObject();
            }
        }
    }

    /**
     * SSL parameters.
     */
    public static class SslParams {
        public int splitTunnelType;

        /**
         * Only SSL_CERT_AUTH (1) makes the certificate checks apply; the value is 0 when the JSON
         * lacks it.
         */
        public int authenticationType;
        /**
         * Plaintext in memory; encrypted only in the stored JSON by encryptSecrets.
         */
        public String password;
        /**
         * Boxed so that null means "not set"; toJson then omits the "algorithms" section.
         */
        public Integer sslAlgorithm;
        public String username;
        public List<String> forwardRoutes;

        /**
         * Follows the same rules as IpsecParams.setJson. A null or empty object changes nothing,
         * forwardRoutes is replaced whenever "basic" exists, and a JSONException stops the
         * remaining reads.
         */
        public void setJson(JSONObject json) {
            if (json != null && json.length() > 0) {
                try {
                    JSONObject basicJson = json.optJSONObject("basic");
                    if (basicJson != null) {
                        if (basicJson.has("username")) {
                            username = basicJson.getString("username");
                        }

                        if (basicJson.has("password")) {
                            password = basicJson.getString("password");
                        }

                        if (basicJson.has("authentication_type")) {
                            authenticationType = basicJson.getInt("authentication_type");
                        }

                        if (basicJson.has("splitTunnelType")) {
                            splitTunnelType = basicJson.getInt("splitTunnelType");
                        }

                        forwardRoutes = parseRoutes(basicJson);
                    }

                    JSONObject algorithmsJson = json.optJSONObject("algorithms");
                    if (algorithmsJson != null && algorithmsJson.has("ssl_algorithm")) {
                        sslAlgorithm = algorithmsJson.getInt("ssl_algorithm");
                    }
                } catch (JSONException e) {
                    LogUtil.warnException(TAG, e);
                }
            }
        }

        /**
         * "basic" is always written, while "algorithms" appears only when sslAlgorithm is set.
         */
        public JSONObject toJson() {
            JSONObject jsonObj = new JSONObject();
            try {
                JSONObject basicJson =
                        new JSONObject().put("username", username)
                                .put("password", password)
                                .put("authentication_type", authenticationType)
                                .put("splitTunnelType", splitTunnelType)
                                .put("forwardRoutes", routesToJson());

                JSONObject algorithmsJson = new JSONObject();
                if (sslAlgorithm != null) {
                    algorithmsJson.put("ssl_algorithm", sslAlgorithm);
                }

                jsonObj.put("basic", basicJson);

                if (algorithmsJson.keys().hasNext()) {
                    jsonObj.put("algorithms", algorithmsJson);
                }
            } catch (JSONException e) {
                LogUtil.warnException(TAG, e);
            }
            return jsonObj;
        }

        /**
         * Parses list of routes from JSON array.
         *
         * @param json object containing "forwardRoutes" property.
         */
        private List<String> parseRoutes(JSONObject json) throws JSONException {
            // Same rules as IpsecParams.parseRoutes: entries without "route" are skipped, and a
            // non-object entry throws.
            List<String> result = new ArrayList<String>();
            if (json.has("forwardRoutes")) {
                JSONArray routesJson = json.getJSONArray("forwardRoutes");
                for (int i = 0; i < routesJson.length(); ++i) {
                    JSONObject routeJson = routesJson.getJSONObject(i);
                    if (routeJson.has("route")) {
                        String route = routeJson.getString("route");
                        result.add(route);
                    }
                }
            }
            return result;
        }

        /**
         * Converts the current routes to JSON array.
         *
         * @return JSON array.
         */
        private JSONArray routesToJson() throws JSONException {
            // A null list gives an empty array.
            JSONArray result = new JSONArray();
            if (forwardRoutes != null) {
                for (String route : forwardRoutes) {
                    JSONObject routeJson = new JSONObject().put("route", route);
                    result.put(routeJson);
                }
            }
            return result;
        }
    }
}
