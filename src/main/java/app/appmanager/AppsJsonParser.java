/*
 * Turns a JSON array of application entries into an AppsParseResult holding web and mobile app
 * lists. parse reads the pod URL once and passes it as the host for relative icon paths. It then
 * routes each entry by its "AppType". Web entries go to parseWebApp only when marked Automatic or
 * Shortcut, and Android mobile entries go to parseMobileApp only while the app acts as MDM. Both
 * builders fill the shared record fields through parseCommonFields first, and both lists are
 * sorted by description before returning.
 */
package app.appmanager;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.browser.CbeUtils;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.security.MdmState;
import app.util.AppLockUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppsJsonParser {
    private static final String TAG = "AppsJsonParser";

    /**
     * Maps the four known WebAppType strings to codes 1 to 4 by exact, case-sensitive match; any
     * other string gives 0.
     */
    private static int toWebAppType(String roleType) {
        if (roleType.equals("UsernamePassword")) {
            return 1;
        }
        if (roleType.equals("Bookmark")) {
            return 2;
        }
        if (roleType.equals("Saml")) {
            return 3;
        }
        if (roleType.equals("WsFed")) {
            return 4;
        }
        return 0;
    }

    public static AppsParseResult parse(JSONArray jsonApps) throws JSONException {
        IdentityApplication app = IdentityApplication.getInstance();
        boolean isAsMdm = MdmState.isAppAsMdm();
        // The pod URL with "webrole/" removed becomes the prefix for icon paths that start with
        // "/".
        String podUrl = MdmSettings.getInstance(app).podUrl.replace("webrole/", "");
        AppsParseResult result = new AppsParseResult();
        result.webApps = new ArrayList<>();
        result.mobileApps = new ArrayList<>();
        int len = jsonApps.length();
        int i = 0;
        while (i < len) {
            // This call sits outside the try, so a non-object element ends the whole parse with a
            // JSONException. Entries lacking "AppType" are skipped without logging.
            JSONObject jsonApp = jsonApps.getJSONObject(i);
            if (jsonApp.has("AppType")) {
                try {
                    if (jsonApp.getString("AppType").equals("Web")) {
                        boolean automatic = jsonApp.has("Automatic") ? jsonApp.getBoolean("Automatic") : false;
                        boolean shortcut = jsonApp.has("Shortcut") ? jsonApp.getBoolean("Shortcut") : false;
                        if (jsonApp.has("Personal")) {
                            LogUtil.debug(TAG, "Personal app:" + jsonApp.getBoolean("Personal"));
                        }
                        if (automatic || shortcut) {
                            result.webApps.add(parseWebApp(jsonApp, podUrl));
                        }
                    } else if (isAsMdm && jsonApp.getString("AppType").equals("Mobile") && jsonApp.getString("MobileAppType").equals("Android")) {
                        MobileApp mobileApp = parseMobileApp(jsonApp, podUrl);
                        if (mobileApp != null) {
                            result.mobileApps.add(mobileApp);
                        }
                    }
                } catch (Exception e) {
                    LogUtil.warn(TAG, "Malformed application entry, skip it.");
                }
            }
            i++;
        }
        sortByName(result.webApps);
        sortByName(result.mobileApps);
        return result;
    }

    /**
     * "_RowKey", "Name", "Description" and "Icon" are required and throw when absent. DisplayName
     * falls back to Name when empty. For entries whose "_PartitionKey" equals "global" in any
     * case, description is replaced by the display name. For example, Name "mail-01" with
     * DisplayName "Mail" in partition "Global" ends with description "Mail".
     */
    private static void parseCommonFields(AppRecord app, JSONObject jsonApp, String host) throws JSONException {
        app.rowKey = jsonApp.getString("_RowKey");
        app.description = jsonApp.getString("Name");
        String displayName = jsonApp.optString("DisplayName");
        if (displayName == null || StringUtils.isEmpty(displayName)) {
            displayName = app.description;
        }
        app.displayName = displayName;
        String partition = jsonApp.optString("_PartitionKey");
        if (!(partition == null || !partition.equalsIgnoreCase("global"))) {
            app.description = displayName;
        }
        app.packageVersion = jsonApp.getString("Description");
        String icon = jsonApp.getString("Icon");
        app.icon = icon;
        // Only relative icon paths get the host prefixed; absolute ones are kept unchanged.
        if (icon.startsWith("/")) {
            app.icon = host + app.icon;
        }
        app.secure = jsonApp.optBoolean("Hide");
    }

    /**
     * Returns null, which parse drops, when the destination is missing or unknown. The exception
     * is a package that AppLockUtils reports as a VPN app, which always gets target 0 whatever the
     * destination says. Otherwise "Container" gives 1 and "Device" gives 0.
     */
    private static MobileApp parseMobileApp(JSONObject jsonApp, String host) throws JSONException {
        MobileApp app = new MobileApp();
        parseCommonFields(app, jsonApp, host);
        app.label = jsonApp.optString("_PartitionKey");
        app.required = jsonApp.optBoolean("Automatic");
        app.packageName = jsonApp.optString("MobileAppPackageId").trim();
        String appSource = jsonApp.getString("MobileAppSource");
        // Only "AppStore" and "InHouse" set type and versionName. InHouse also requires an integer
        // "Version" and throws without it. Other sources leave these fields at their defaults.
        if (appSource.equals("AppStore")) {
            app.type = 0;
            app.versionName = jsonApp.optString("VersionName").trim();
        } else if (appSource.equals("InHouse")) {
            app.type = 1;
            app.versionName = jsonApp.optString("VersionName").trim();
            app.versionCode = jsonApp.getInt("Version");
        }
        String destination = jsonApp.optString("Destination");
        if (AppLockUtils.isVpnApp(app.packageName)) {
            app.installTarget = 0;
            return app;
        } else if (!StringUtils.isEmpty(destination)) {
            if (destination.equals("Container")) {
                app.installTarget = 1;
                return app;
            } else if (destination.equals("Device")) {
                app.installTarget = 0;
                return app;
            } else {
                LogUtil.error(TAG, "Unknown destination sent for app:" + app.description + ":" + destination);
                return null;
            }
        } else {
            LogUtil.error(TAG, "No destination sent for app:" + app.description);
            return null;
        }
    }

    /**
     * Optional keys are read only when present, so absent ones leave the WebApp defaults.
     */
    private static WebApp parseWebApp(JSONObject jsonApp, String host) throws JSONException {
        WebApp app = new WebApp();
        parseCommonFields(app, jsonApp, host);
        if (jsonApp.has("Url")) {
            app.url = jsonApp.getString("Url");
        }
        // When "Username" is present, "PasswordIsSet" becomes required: getBoolean throws without
        // it, and parse then drops the entry. displayMode is 2 when "PasswordRO" is true and 0
        // otherwise.
        if (jsonApp.has("Username")) {
            if (jsonApp.optBoolean("PasswordRO", false)) {
                app.displayMode = 2;
            } else {
                app.displayMode = 0;
            }
            app.username = jsonApp.getString("Username");
            app.locked = jsonApp.getBoolean("PasswordIsSet");
            if (jsonApp.has("UsernameRO")) {
                app.requiresLogin = jsonApp.getBoolean("UsernameRO");
            }
        }
        if (jsonApp.has("NeedMobileBrowserPlugin")) {
            app.system = jsonApp.getBoolean("NeedMobileBrowserPlugin");
        }
        if (jsonApp.has("WebAppType")) {
            app.sortOrder = toWebAppType(jsonApp.getString("WebAppType"));
        }
        if (jsonApp.has("WebUPAppType")) {
            String type = jsonApp.getString("WebUPAppType");
            // favorite is set for "BrowserExtension" or "NtlmBasic" in any case; it also gates the
            // version check further down.
            if (!StringUtils.isEmpty(type) && (type.equalsIgnoreCase("BrowserExtension") || type.equalsIgnoreCase("NtlmBasic"))) {
                app.favorite = true;
            }
        }
        app.hasCredentials = jsonApp.optBoolean("UsernameIsShared", false);
        // optString gives an empty string for a missing key, so these equals calls never see null.
        // Any other value leaves installState unchanged.
        String showState = jsonApp.optString("ShowState");
        if (showState.equals("Elevate")) {
            app.installState = 1;
        } else if (showState.equals("Locked")) {
            app.installState = 2;
        }
        String lockedReason = jsonApp.optString("LockedReason");
        app.category = lockedReason;
        // An empty LockedReason is replaced by the application's localized locked message.
        if (StringUtils.isEmpty(lockedReason)) {
            app.category = IdentityApplication.getInstance().getString(R.string.webapps_app_locked_msg);
        }
        String cbeVersion = jsonApp.optString("CbeMinVersion");
        app.revision = cbeVersion;
        // installed is computed only for favorite apps. It is true when CbeMinVersion is
        // "Unsupported" in any case, or when CbeUtils rejects that version for this application.
        if (cbeVersion != null && app.favorite) {
            app.installed = "Unsupported".equalsIgnoreCase(cbeVersion)
                    || !CbeUtils.isVersionSupported(IdentityApplication.getInstance(), cbeVersion);
        }
        app.needsUpdate = jsonApp.optBoolean("IsNewApp");
        app.userTag = jsonApp.optString("AdminTag");
        app.homeUrl = jsonApp.optString("Category");
        app.pinned = jsonApp.optBoolean("DerivedCredsSupported");
        // These two default to true when absent, while the other optional booleans read here
        // default to false.
        app.enabled = jsonApp.optBoolean("CanViewCreds", true);
        app.visible = jsonApp.optBoolean("CanSaveCreds", true);
        app.pendingUpdate = jsonApp.optBoolean("SupportsTOTP", false);
        return app;
    }

    /**
     * Null records sort after non-null ones, then records with a null description after those that
     * have one. The rest compare case-insensitively, so "alpha" comes before "Beta".
     */
    private static void sortByName(List<? extends AppRecord> applications) {
        if (applications != null && applications.size() > 1) {
            Collections.sort(applications, new Comparator<AppRecord>() {
                @Override
                public int compare(AppRecord lhs, AppRecord rhs) {
                    if (lhs == null && rhs == null) {
                        return 0;
                    }
                    if (lhs != null && rhs == null) {
                        return -1;
                    }
                    if (lhs == null && rhs != null) {
                        return 1;
                    }
                    String first = lhs.description;
                    String second = rhs.description;
                    if (first != null && second == null) {
                        return -1;
                    }
                    if (first == null && second != null) {
                        return 1;
                    }
                    if (first == null && second == null) {
                        return 0;
                    }
                    return first.compareToIgnoreCase(second);
                }
            });
        }
    }
}
