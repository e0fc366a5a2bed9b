/*
 * Turns Knox managed-VPN plist payloads into GenericVpnProfile rows in the "genericvpn" table and
 * reports their state. apply sorts the payload's "content" array into DER CA certs, a PKCS#12
 * client cert and the VPN dictionary. applyProfile then builds a profile through
 * parseBasicVpnProfile, the SSL parameters, the certificate handlers and the vendor JSON builders,
 * and inserts it with its base64 cert files. Removal paths never delete genericvpn rows; they set
 * status 2 and reload cache. countCompliant reads cache to set policyExists and nonCompliantCount.
 * apply, applyRemovals and clearAllVpnMappings also raise the KNOX_GENERICVPN_POLICY_CHANGED
 * preference.
 */
package app.vpn2;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;

import app.database.DBAdapter;
import app.knox.aidl.KnoxAgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.policy7.JsonPolicy;
import app.policy7.KlmsActivator;
import app.prefs.PrefUtils;
import app.util.AppLockUtils;
import app.util.FileUtility;
import app.vpn4.GenericVpnProfile;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the Knox generic VPN profiles stored in the "genericvpn" table. cache is an in-memory
 * copy that reloadProfiles rebuilds after each table change.
 */
public final class KnoxVpn2Manager extends VpnProfileHandler<List<GenericVpnProfile>> {
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static KnoxVpn2Manager instance = null;
    /**
     * Set by countCompliant: true when cache holds at least one row whose status is not 2.
     * hasPolicies returns it.
     */
    private boolean policyExists;
    /**
     * Number of rows in cache that are neither deleted (2) nor applied (1), as counted by the
     * latest countCompliant call.
     */
    private int nonCompliantCount;

    /**
     * Private, so instances come only from getInstance; cache stays empty until reloadProfiles or
     * load fills it.
     */
    private KnoxVpn2Manager() {
        this.cache = new ArrayList<>();
    }

    /**
     * Only "ssl" and "ipsec" are stored. A live profile equal to the new one returns early, with
     * no insert and no reload. A changed profile of the same name has its old row marked deleted
     * (status 2) before the new row is inserted, so one name can have several rows with only the
     * newest live. An unknown type still reloads the list.
     */
    private void applyProfile(String vpnName, String vpnType, NSDictionary vpnPayload, List<NSDictionary> caCertPayloadList, NSDictionary clientCertPayload) {
        if (vpnType.equals("ssl") || vpnType.equals("ipsec")) {
            GenericVpnProfile newProfile = createGenericVpnProfile(vpnName, vpnType, vpnPayload, caCertPayloadList, clientCertPayload);
            // The lookup is by name only, so the comparison below decides between keeping the
            // stored row and replacing it.
            GenericVpnProfile existingProfile = database.getGenericVpn(vpnName);
            if (existingProfile != null) {
                if (existingProfile.equals(newProfile) && existingProfile.status != 2) {
                    LogUtil.debug("KnoxVpn2Manager", "profile is match with DB.");
                    return;
                } else {
                    LogUtil.debug("KnoxVpn2Manager", "same name profile exist in DB, but profile has changed");
                    // Runs before markProfileDeleted and before the insert, so ".del" is appended
                    // only to the stored paths of rows with this name. The new row then keeps the
                    // plain paths, e.g. ".../ca_cert_knox_vpn_Office.cer" on the old row becomes
                    // ".../ca_cert_knox_vpn_Office.cer.del".
                    renameCertFiles(existingProfile);
                    markProfileDeleted(vpnName);
                }
            }
            LogUtil.info("KnoxVpn2Manager", "vpnProfile.vendorPackage: " + newProfile.vendorPackageName);
            // Inserts the new row first and then writes its certificate data to files.
            saveCertFiles(newProfile);
        } else {
            LogUtil.warn("KnoxVpn2Manager", "Unknown vpn type: " + vpnType);
        }
        reloadProfiles();
    }

    /**
     * Each comma, space or newline is a separate delimiter, so "a, b" splits into ["a", "", "b"];
     * String.split drops trailing empty items, and the list from Arrays.asList has a fixed size.
     */
    private List<String> splitRoutes(String routeTableString) {
        if (routeTableString != null) {
            return Arrays.asList(routeTableString.split(",| |\n"));
        }
        return null;
    }

    /**
     * Steps run in a fixed order: base fields, SSL parameters, client cert, CA cert, vendor JSON,
     * Cisco extras. profileName is set first because the cert file names and vendor aliases are
     * built from it, and the certs are handled before applyVendorSettings reads the profile for
     * Juniper.
     */
    private GenericVpnProfile createGenericVpnProfile(String vpnName, String vpnType, NSDictionary vpnPayload, List<NSDictionary> caCertPayloadList, NSDictionary clientCertPayload) {
        LogUtil.debug("KnoxVpn2Manager", "getGenericVpnProfile-begin");
        GenericVpnProfile genericVpnProfile = parseBasicVpnProfile(vpnName, vpnType, vpnPayload);
        // SSL params apply to every SSL vendor except CiscoAnyConnect, and a null vendorType
        // counts as not Cisco. The numeric keys are cast to NSNumber, so a string value there
        // throws ClassCastException.
        if (!StringUtils.equals("CiscoAnyConnect", genericVpnProfile.vendorType)
                && vpnType.equals("ssl")) {
            genericVpnProfile.sslParams = new GenericVpnProfile.SslParams();
            NSObject authenticationType = vpnPayload.objectForKey("AuthenticationType");
            if (authenticationType != null) {
                genericVpnProfile.sslParams.authenticationType =
                        ((NSNumber) authenticationType).intValue();
            }
            NSObject sslSplitTunnelType = vpnPayload.objectForKey("SplitTunnelType");
            if (sslSplitTunnelType != null) {
                genericVpnProfile.sslParams.splitTunnelType = ((NSNumber) sslSplitTunnelType).intValue();
            }
            NSObject sslUsername = vpnPayload.objectForKey("Username");
            if (sslUsername != null) {
                genericVpnProfile.sslParams.username = sslUsername.toString();
            }
            NSObject sslForwardRouters = vpnPayload.objectForKey("ForwardRoutes");
            if (sslForwardRouters != null) {
                genericVpnProfile.sslParams.forwardRoutes = splitRoutes(sslForwardRouters.toString());
            }
            NSObject sslAlgorithm = vpnPayload.objectForKey("SSLAlgorithm");
            if (sslAlgorithm != null) {
                genericVpnProfile.sslParams.sslAlgorithm =
                        ((NSNumber) sslAlgorithm).intValue();
            }
        }
        if (clientCertPayload != null) {
            handleClientCertificate(clientCertPayload, genericVpnProfile);
        }
        // Only the last CA payload is used; earlier DER payloads in the same profile are ignored.
        NSDictionary caCertPayload = lastPayloadWrapper(caCertPayloadList);
        if (caCertPayload != null) {
            handleCaCertificate(caCertPayload, genericVpnProfile);
        }
        applyVendorSettings(genericVpnProfile, vpnPayload);
        handleCiscoAnyConnectExtras(genericVpnProfile, vpnPayload);
        LogUtil.debug("KnoxVpn2Manager", "getGenericVpnProfile-end");
        return genericVpnProfile;
    }

    public static KnoxVpn2Manager getInstance() {
        if (instance == null) {
            instance = new KnoxVpn2Manager();
        }
        return instance;
    }

    @Override
    protected Set<String> getSupportedKeys() {
        // A new set is built on each call and holds exactly the two CA cert keys.
        Set<String> reservedTypeSet = new HashSet<>();
        reservedTypeSet.add("com.telravio.profile.vpn2.knox.cacertder0");
        reservedTypeSet.add("com.telravio.profile.vpn2.knox.cacert0");
        return reservedTypeSet;
    }

    @Override
    public int getCompliantCount() {
        // Returns 0 whatever cache holds.
        return 0;
    }

    /**
     * The "content" entry must be present and be an NSString, or the cast or toString call throws.
     * Only the name and path are set here; saveCertFiles writes the data.
     */
    private void handleCaCertificate(NSDictionary caCertPayload, GenericVpnProfile genericVpnProfile) {
        LogUtil.debug("KnoxVpn2Manager", "handleCACertificate-begin");
        genericVpnProfile.caCertData = ((NSString) caCertPayload.objectForKey("content")).toString();

        String filePath = IdentityApplication.getInstance().getFilesDir().getAbsolutePath();
        genericVpnProfile.caCertFileName =
                "ca_cert_knox_vpn_" + genericVpnProfile.profileName + ".cer";
        // Separators are stripped so that a profile named "HQ/Lab" yields
        // "ca_cert_knox_vpn_HQLab.cer", which stays directly inside the files directory.
        if (genericVpnProfile.caCertFileName.contains(File.separator)) {
            genericVpnProfile.caCertFileName = genericVpnProfile.caCertFileName.replaceAll(File.separator, "");
        }
        genericVpnProfile.caCertPath = filePath + File.separator + genericVpnProfile.caCertFileName;
        LogUtil.debug("KnoxVpn2Manager", "handleCACertificate-end");
    }

    private void handleClientCertificate(NSDictionary clientCertPayload, GenericVpnProfile genericVpnProfile) {
        LogUtil.debug("KnoxVpn2Manager", "handleClientCertificate-begin");
        // Password is optional and leaves userCertPassword unset when absent. The "content" entry
        // below is required in the same way as for the CA cert.
        NSString password = (NSString) clientCertPayload.objectForKey("Password");
        if (password != null) {
            genericVpnProfile.userCertPassword = password.toString();
        }

        genericVpnProfile.userCertData = ((NSString) clientCertPayload.objectForKey("content")).toString();

        String filePath = IdentityApplication.getInstance().getFilesDir().getAbsolutePath();
        genericVpnProfile.userCertFileName =
                "user_cert_knox_vpn_" + genericVpnProfile.profileName + ".pfx";
        // Same separator stripping as for the CA cert; for profile "HQ/Lab" the path ends in
        // "user_cert_knox_vpn_HQLab.pfx".
        if (genericVpnProfile.userCertFileName.contains(File.separator)) {
            genericVpnProfile.userCertFileName =
                    genericVpnProfile.userCertFileName.replaceAll(File.separator, "");
        }
        genericVpnProfile.userCertPath = filePath + File.separator + genericVpnProfile.userCertFileName;
        LogUtil.debug("KnoxVpn2Manager", "handleClientCertificate-end");
    }

    /**
     * Cisco only. This replaces knoxParams.json, which becomes "{}" when UidPidSearchEnabled
     * is absent. The value is stored as its plist string form.
     */
    private void handleCiscoAnyConnectExtras(GenericVpnProfile vpnProfile, NSDictionary vpnPayload) {
        if (StringUtils.equals(vpnProfile.vendorType, "CiscoAnyConnect")) {
            try {
                JSONObject knoxParams = new JSONObject();
                NSObject uidpidSearchEnabled = vpnPayload.objectForKey("UidPidSearchEnabled");
                if (uidpidSearchEnabled != null) {
                    knoxParams.put("uidpid_search_enabled", uidpidSearchEnabled.toString());
                }
                vpnProfile.knoxParams.json = knoxParams.toString();
            } catch (JSONException e) {
                LogUtil.warnException("KnoxVpn2Manager", e);
            }
        }
    }

    /**
     * Each vendor stores its own JSON shape in vendorParams.json, and any other or null
     * vendorType leaves it untouched. For F5, LogonMode "web" gives { 'logonMode': 'web' }.
     * Without LogonMode, nothing is written.
     */
    private void applyVendorSettings(GenericVpnProfile genericVpnProfile, NSDictionary vpnPayload) {
        if (StringUtils.equals(genericVpnProfile.vendorType, "F5")) {
            NSObject logOnMode = vpnPayload.objectForKey("LogonMode");
            if (logOnMode != null) {
                String logonModeStr = logOnMode.toString();
                genericVpnProfile.vendorParams.json = "{ 'logonMode': '" + logonModeStr + "' }";
            }
        } else if (StringUtils.equals(genericVpnProfile.vendorType, "Juniper")) {
            // Only keys present in the payload are written, so a payload without Realm and Role,
            // and with no cert check, stores "{}". certAlias equals the user cert file name
            // without ".pfx".
            try {
                JSONObject vendorParams = new JSONObject();
                NSObject realm = vpnPayload.objectForKey("Realm");
                if (realm != null) {
                    vendorParams.put("realm", realm.toString());
                }
                NSObject role = vpnPayload.objectForKey("Role");
                if (role != null) {
                    vendorParams.put("Role", role.toString());
                }
                if (genericVpnProfile.requiresUserCertCheck()) {
                    String certAliasName = "user_cert_knox_vpn_" + genericVpnProfile.profileName;
                    vendorParams.put("certAlias", certAliasName);
                }
                genericVpnProfile.vendorParams.json = vendorParams.toString();
            } catch (JSONException e) {
                LogUtil.warnException("KnoxVpn2Manager", e);
            }
        } else if (StringUtils.equals(genericVpnProfile.vendorType, "CiscoAnyConnect")) {
            try {
                // Parameters are nested under "AnyConnectVPNConnection"; Host "gw1" alone gives
                // {"AnyConnectVPNConnection":{"host":"gw1"}}, and with no keys the inner object is
                // empty.
                JSONObject vendorParams = new JSONObject();

                JSONObject anyConnectParams = new JSONObject();
                NSObject payloadValue = vpnPayload.objectForKey("UserGroup");
                if (payloadValue != null) {
                    anyConnectParams.put("usergroup", payloadValue.toString());
                }
                payloadValue = vpnPayload.objectForKey("Host");
                if (payloadValue != null) {
                    anyConnectParams.put("host", payloadValue.toString());
                }
                payloadValue = vpnPayload.objectForKey("AuthMethod");
                if (payloadValue != null) {
                    anyConnectParams.put("authentication", payloadValue.toString());
                }
                payloadValue = vpnPayload.objectForKey("IKEIdentity");
                if (payloadValue != null) {
                    anyConnectParams.put("ike-identity", payloadValue.toString());
                }
                // UseCert must be a NSNumber. certcommonname is added only when UseCert is
                // true, and it reuses the user cert file stem.
                payloadValue = vpnPayload.objectForKey("UseCert");
                if (payloadValue != null) {
                    anyConnectParams.put("usecert", ((NSNumber) payloadValue).boolValue());
                    if (((NSNumber) payloadValue).boolValue()) {
                        anyConnectParams.put("certcommonname", "user_cert_knox_vpn_" + genericVpnProfile.profileName);
                    }
                }
                vendorParams.put("AnyConnectVPNConnection", anyConnectParams);

                genericVpnProfile.vendorParams.json = vendorParams.toString();
            } catch (JSONException e) {
                LogUtil.warnException("KnoxVpn2Manager", e);
            }
        }
    }

    /**
     * Used as a FilenameFilter; the directory argument is ignored and only the two name prefixes
     * are matched, whatever the extension.
     */
    private static boolean isCertFile(File dir, String filename) {
        return filename.startsWith("user_cert_knox_vpn_") ||
                filename.startsWith("ca_cert_knox_vpn_");
    }

    /**
     * Builds the vendor-independent fields. VendorType takes precedence; without it the Vendor
     * bundle ID becomes the package name and maps to a vendorType for three known packages. Any
     * other package leaves vendorType null, which later code treats as not Cisco.
     */
    private GenericVpnProfile parseBasicVpnProfile(String vpnName, String vpnType, NSDictionary vpnPayload) {
        LogUtil.debug("KnoxVpn2Manager", "parseBasicVpnProfile-begin");
        GenericVpnProfile vpnProfile = new GenericVpnProfile();

        vpnProfile.profileName = vpnName;

        GenericVpnProfile.ProfileAttributes profileAttributes = vpnProfile.profileAttributes;
        profileAttributes.profileName = vpnName;
        profileAttributes.vpnType = vpnType;

        NSObject vendorType = vpnPayload.objectForKey("VendorType");
        if (vendorType != null) {
            vpnProfile.vendorType = vendorType.toString();
            // The package comes from AppLockUtils.vpnPackageNames keyed by vendorType, so a vendor
            // type missing from that map leaves vendorPackageName as whatever the map returns for
            // an absent key.
            vpnProfile.vendorPackageName = AppLockUtils.vpnPackageNames.get(vpnProfile.vendorType);
            LogUtil.debug("KnoxVpn2Manager", "vendorType: " + vpnProfile.vendorType + " vendorPackage: " + vpnProfile.vendorPackageName);
        } else {
            LogUtil.warn("KnoxVpn2Manager", "There is no VendorType found, fallback to check the Vendor");
            NSObject knoxVendorBundleID = vpnPayload.objectForKey("Vendor");
            if (knoxVendorBundleID != null) {
                LogUtil.debug("KnoxVpn2Manager", "Vendor is :" + knoxVendorBundleID.toString());
                vpnProfile.vendorPackageName = knoxVendorBundleID.toString();
                if (StringUtils.equals("com.cisco.anyconnect.vpn.android.samsung43", knoxVendorBundleID.toString())) {
                    vpnProfile.vendorType = "CiscoAnyConnect";
                } else if (StringUtils.equals("com.f5.edge.client_ics", knoxVendorBundleID.toString())) {
                    vpnProfile.vendorType = "F5";
                } else if (StringUtils.equals("net.juniper.junos.pulse.android", knoxVendorBundleID.toString())) {
                    vpnProfile.vendorType = "Juniper";
                } else {
                    LogUtil.info("KnoxVpn2Manager", "unknown vendor:" + knoxVendorBundleID.toString());
                }
            } else {
                LogUtil.warn("KnoxVpn2Manager", "There is no Vendor found");
            }
        }

        // Cisco profiles skip every field in this block, including Host; their host goes into the
        // vendor JSON instead.
        if (!StringUtils.equals("CiscoAnyConnect", vpnProfile.vendorType)) {
            NSObject onDemand = vpnPayload.objectForKey("AutoRetry");
            if (onDemand != null) {
                vpnProfile.autoRetry = ((NSNumber) onDemand).boolValue();
            }
            NSObject serverCertValidation = vpnPayload.objectForKey("ServerCertValidation");
            if (serverCertValidation != null) {
                vpnProfile.serverCertValidation = ((NSNumber) serverCertValidation).boolValue();
            }
            NSObject serverCertValidationCondition = vpnPayload.objectForKey("ServerCertValidationCondition");
            if (serverCertValidationCondition != null) {
                vpnProfile.serverCertValidationCondition = new ArrayList<>();
                // The array must hold NSString numerals: ["1", "3"] becomes [1, 3], while a
                // non-numeric entry throws NumberFormatException and a non-string entry throws
                // ClassCastException.
                for (NSObject condition : ((NSArray) serverCertValidationCondition).getArray()) {
                    vpnProfile.serverCertValidationCondition.add(Integer.parseInt(((NSString) condition).toString()));
                }
            }
            NSObject serverCertValidationFrequency = vpnPayload.objectForKey("ServerCertValidationFrequency");
            if (serverCertValidationFrequency != null) {
                vpnProfile.serverCertValidationFrequency =
                        ((NSNumber) serverCertValidationFrequency).intValue();
            }
            NSObject vpnModeOfOperation = vpnPayload.objectForKey("VpnModeOfOperation");
            if (vpnModeOfOperation != null) {
                vpnProfile.vpnModeOfOperation =
                        ((NSNumber) vpnModeOfOperation).intValue();
            }
            NSObject server = vpnPayload.objectForKey("Host");
            if (server != null) {
                vpnProfile.profileAttributes.host = server.toString();
            }
            // Defaults to true, so a non-Cisco payload without IsUserAuthEnabled enables user
            // authentication. Cisco profiles never reach this assignment.
            vpnProfile.profileAttributes.userAuthEnabled = true;
            NSObject userAuthEnabled = vpnPayload.objectForKey("IsUserAuthEnabled");
            if (userAuthEnabled != null) {
                vpnProfile.profileAttributes.userAuthEnabled = ((NSNumber) userAuthEnabled).boolValue();
            }
        }

        // Read for every vendor, Cisco included, and it must be an NSNumber.
        NSObject payloadValue = vpnPayload.objectForKey("VpnRouteType");
        if (payloadValue != null) {
            vpnProfile.profileAttributes.vpnRouteType = ((NSNumber) payloadValue).intValue();
        }

        LogUtil.debug("KnoxVpn2Manager", "parseBasicVpnProfile-end");
        return vpnProfile;
    }

    /**
     * Deletes every file in the app files directory whose name starts with either cert prefix,
     * including those of live profiles. File.list returns null when the directory can't be listed,
     * which skips the loop.
     */
    private void removeCertFiles() {
        String savePath = IdentityApplication.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
        String[] fileNames = new File(savePath).list(KnoxVpn2Manager::isCertFile);
        if (fileNames != null) {
            for (String fName : fileNames) {
                LogUtil.debug("KnoxVpn2Manager", "remove cert file :" + fName);
                FileUtility.deleteFile(fName);
            }
        }
    }

    /**
     * Changes only the paths stored in the table for every row with this name; the files on disk
     * keep their names.
     */
    private void renameCertFiles(GenericVpnProfile oldVpnProfile) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("user_cert_path", oldVpnProfile.userCertPath + ".del");
        updateValues.put("ca_cert_path", oldVpnProfile.caCertPath + ".del");

        String[] whereArgs = {
                oldVpnProfile.profileName
        };

        long result = database.updateTable("genericvpn", updateValues, "profile_name=?", whereArgs);

        LogUtil.debug("KnoxVpn2Manager", "renameVpnCertFileName--> ret : " + result);
    }

    private void saveCertFiles(GenericVpnProfile genericVpnProfile) {
        // Insert this new one at last.
        long newRowId = DBAdapter.getInstance().insertRow("genericvpn", genericVpnProfile.toContentValues());

        if (genericVpnProfile.userCertData != null) {
            boolean saveResult = FileUtility.saveBase64File(genericVpnProfile.userCertData, genericVpnProfile.userCertFileName);
            LogUtil.debug("KnoxVpn2Manager", "save knox cert file : " + genericVpnProfile.userCertFileName + ", ret=" + saveResult);
        }

        if (genericVpnProfile.caCertData != null) {
            boolean saveCaResult = FileUtility.saveBase64File(genericVpnProfile.caCertData, genericVpnProfile.caCertFileName);
            LogUtil.debug("KnoxVpn2Manager", "save knox cert file : " + genericVpnProfile.caCertFileName + ", ret=" + saveCaResult);
        }

        LogUtil.debug("KnoxVpn2Manager", "New enterprise vpn entry added: " + newRowId);
    }

    /**
     * Returns null for a null or empty list; with three DER payloads it returns the third.
     */
    private NSDictionary lastPayloadWrapper(List<NSDictionary> caCerts) {
        if (caCerts != null && caCerts.size() > 0) {
            return caCerts.get(caCerts.size() - 1);
        } else {
            return null;
        }
    }

    @Override
    public void applyRemovals(String payloadID) {
        // Every row with the derived name is marked deleted, so older deleted rows of the same
        // name are updated too.
        String TABLE_NAME = "genericvpn";
        // the profile name follows a fixed-length payload id prefix
        String[] whereArgs = {
                payloadID.substring(31)
        };

        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(2));

        long ret = database.updateTable(TABLE_NAME, values, "profile_name=?", whereArgs);
        reloadProfiles();

        PrefUtils.setBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
        LogUtil.debug("KnoxVpn2Manager", "Mark generic vpn profile as deleted: " + ret);
    }

    @Override
    public boolean apply(NSDictionary vpnPayload) {
        String vpnType = null;
        String vpnName = null;
        NSDictionary payloadToManage = null;
        List<NSDictionary> caCerts = null;
        NSDictionary clientCert = null;
        for (NSObject eachCastObject : ((NSArray) vpnPayload.objectForKey("content")).getArray()) {
            NSDictionary eachUnpackelPayload = (NSDictionary) eachCastObject;

            NSString payloadType = (NSString) eachUnpackelPayload.objectForKey("type");
            LogUtil.debug("KnoxVpn2Manager", "payloadID: " + payloadType.toString());

            // Handle ca cert
            if (payloadType.toString().equals("com.telravio.security.der")) {
                if (caCerts == null) {
                    caCerts = new ArrayList<>();
                }
                caCerts.add(eachUnpackelPayload);
            } else if (payloadType.toString().equals("com.telravio.security.pkcs12")) {
                clientCert = eachUnpackelPayload;
            } else if (payloadType.toString().equals("com.telravio.vpn2.managed.knox")) {
                // VPNType and UserDefinedName must both be present, since toString is called on
                // them directly.
                vpnType = eachUnpackelPayload.objectForKey("VPNType").toString();
                vpnName = eachUnpackelPayload.objectForKey("UserDefinedName").toString();
                payloadToManage = (NSDictionary) eachUnpackelPayload.objectForKey("VPN");
            }
        }
        // Without a managed-VPN dictionary nothing is stored, no reload happens and the change
        // flag stays untouched.
        if (payloadToManage != null) {
            applyProfile(vpnName, vpnType, payloadToManage, caCerts, clientCert);
            PrefUtils.setBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
            return true;
        } else {
            LogUtil.warn("KnoxVpn2Manager", "Knox vpn profile format is not supported. VpnType=" + vpnType + ", VpnName=" + vpnName);
            return false;
        }
    }

    @Override
    public void load(File cert) {
        reloadProfiles();
    }

    @Override
    protected String resolveCertName(String info) {
        return "ca_cert_knox_vpn_" + info + ".cer";
    }

    @Override
    public boolean hasPolicies() {
        return this.policyExists;
    }

    @Override
    public void countCompliant() {
        int nonCompliantCount = 0;
        LogUtil.info("KnoxVpn2Manager", "checkExchangeAccountNonCompliance-begin");
        this.policyExists = false;
        this.nonCompliantCount = 0;
        if (this.cache.size() > 0) {
            for (GenericVpnProfile item : this.cache) {
                int status = item.status;
                // status 2 marks a deleted profile, 1 an applied one
                if (2 != status) {
                    this.policyExists = true;
                    if (1 != status) {
                        nonCompliantCount++;
                    }
                }
            }
        }
        this.nonCompliantCount = nonCompliantCount;
        LogUtil.info("KnoxVpn2Manager", "mDoesPolicyExist: " + this.policyExists + " mNonCompliantPolicyNumber: " + this.nonCompliantCount);
    }

    @Override
    protected String getProfileId() {
        return "com.telravio.profile.vpn2.knox.payload";
    }

    @Override
    protected JSONObject createResult(String type, String name) throws JSONException {
        JSONObject jsonObject;
        GenericVpnProfile existingProfile = database.getGenericVpn(name);
        if (existingProfile == null) {
            return JsonPolicy.newDeepNestedObject("NotValid", type, "InValid format.");
        }
        if (!isKnoxOwnedContainer()) {
            jsonObject = JsonPolicy.newDeepNestedObject("Pending", type, "waiting for precondition meet");
        } else {
            if (existingProfile.status != 1) {
                jsonObject = JsonPolicy.newDeepNestedObject("Failure", type, "Failed to apply policy.");
            } else {
                jsonObject = JsonPolicy.newNestedKeyedObject("Success", type);
            }
        }
        return jsonObject;
    }

    protected boolean requiresCertPayload() {
        return false;
    }

    public void clearAllVpnMappings() {
        // Marks every genericvpn row deleted, marks the per-device entry deleted, removes
        // per_app_vpn2 rows outright, raises all three change flags and then deletes the cert
        // files.
        LogUtil.debug("KnoxVpn2Manager", "clear all vpn and app mapping to the vpn");
        ContentValues updateValues = new ContentValues();
        updateValues.put("status", Integer.valueOf(2));
        String TABLE_NAME = "genericvpn";
        database.updateTable(TABLE_NAME, updateValues, null, null);
        reloadProfiles();
        PrefUtils.setBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);

        KnoxPerDeviceAppVpnManager perDeviceAppVpnManager = KnoxPerDeviceAppVpnManager.getInstance();
        perDeviceAppVpnManager.markProfileAsDeleted("per_device_app_vpn2");
        PrefUtils.setBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", true);

        DBAdapter.getInstance().deleteRows("per_app_vpn2", null, null);
        PrefUtils.setBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", true);

        removeCertFiles();
        KnoxAgentService agent = SamsungAgentManager.getInstance().getKnoxAgentService();
        if (agent != null) {
            try {
                // The returned value is not used, and a RemoteException is only logged.
                agent.isKioskModeActive();
            } catch (RemoteException e) {
                LogUtil.warnException("KnoxVpn2Manager", e);
            }
        }
    }

    @Override
    public void checkPolicy() {
        // Acts only when Knox mode is activated; the agent's status result is not used, and a
        // missing agent or a RemoteException ends the call without effect.
        KnoxAgentService agent;
        if (KlmsActivator.isKnoxModeActivated()) {
            try {
                LogUtil.info("KnoxVpn2Manager", "Knox profile received.");
                agent = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (agent != null) {
                    agent.getStatus();
                }
            } catch (RemoteException e) {
                LogUtil.warnException("KnoxVpn2Manager", e);
            }
        }
    }

    /**
     * Updates every row with this name and reloads cache, but unlike applyRemovals it does not
     * raise the change flag.
     */
    public void markProfileDeleted(String profileName) {
        String[] whereArgs = {
                profileName
        };

        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(2));

        String TABLE_NAME = "genericvpn";
        long ret = database.updateTable(TABLE_NAME, values, "profile_name=?", whereArgs);
        reloadProfiles();
        LogUtil.debug("KnoxVpn2Manager", "Mark generic vpn profile as deleted: " + ret);
    }

    /**
     * Every row is loaded whatever its status, so deleted rows (status 2) stay in cache. The
     * cursor is closed only if still open.
     */
    public void reloadProfiles() {
        // Cleared before the query, so a null cursor leaves cache empty.
        this.cache.clear();
        Cursor cursor = database.queryCursor("genericvpn", null, null, null,
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    this.cache.add(new GenericVpnProfile(cursor));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }
}
