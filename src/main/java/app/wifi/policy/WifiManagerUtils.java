/*
 * Holds the numeric ids of the wifi policies and builds the lookup tables between those ids and
 * the payload key names. It also offers small device and display helpers. The static block fills
 * policyIdToKey with one name per id and derives keyToPolicyId from it. Because every name is
 * distinct, the inverse holds the same fourteen pairs. PAYLOAD_KEYS exposes that inverse under the
 * wifi payload id. WifiPolicyController reads both directions: ids to names when parsing a
 * payload, and names to ids through getPolicyIndex.
 */
package app.wifi.policy;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.log.LogUtil;
import app.policy6.SamsungAgentManager;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

/**
 * This class hosts together the Communication Constants between the SDK implementation classes (SAFE or Non-SAFE agnostic)
 *
 */
public final class WifiManagerUtils {
    /* BlockedNetworkSSID */
    public static final int BLOCKED_NETWORK_SSID_KEY = 208;
    /* AllowUserProfiles */
    public static final int ALLOW_USER_PROFILES_KEY = 227;
    /* AllowUserPolicyChanges */
    public static final int ALLOW_USER_POLICY_CHANGES_KEY = 209;
    /* PromptCredentialsEnabled */
    public static final int PROMPT_CREDENTIALS_ENABLED_KEY = 212;
    /* MinimumRequiredSecurity */
    public static final int MINIMUM_REQUIRED_SECURITY_KEY = 214;
    /* TlsCertificateSecurityLevel */
    public static final int TLS_CERTIFICATE_SECURITY_LEVEL_KEY = 215;
    /* PasswordHidden */
    public static final int PASSWORD_HIDDEN_KEY = 216;
    /* AllowWifiApSettingUserModification */
    public static final int ALLOW_WIFI_AP_SETTING_USER_MODIFICATION_KEY = 220;
    /* WifiSsidsToWhiteList */
    public static final int WIFI_SSIDS_TO_WHITE_LIST_KEY = 221;
    /* WifiSsidsToBlackList */
    public static final int WIFI_SSIDS_TO_BLACK_LIST_KEY = 222;
    /* AllowWifiStateChange */
    public static final int ALLOW_WIFI_STATE_CHANGE_KEY = 223;
    /* AllowOpenWifiAp */
    public static final int ALLOW_OPEN_WIFI_AP_KEY = 224;
    /* AllowAutomaticConnectionToWifi */
    public static final int ALLOW_AUTOMATIC_CONNECTION_TO_WIFI_KEY = 225;
    /* WiFiAP */
    public static final int WIFI_AP_KEY = 226;

    /**
     * Maps a payload id to its key-name-to-id table; it holds a single entry, which is the
     * keyToPolicyId map itself.
     */
    public  static Map<String, Map<String, Integer>> PAYLOAD_KEYS = new HashMap<>();

    private static Map<Integer, String> policyIdToKey = new HashMap<>();
    private static Map<String, Integer> keyToPolicyId = new HashMap<>();
    static {
            policyIdToKey = new HashMap<>();
            policyIdToKey.put(BLOCKED_NETWORK_SSID_KEY, "BlockedNetworkSSID");
            policyIdToKey.put(ALLOW_USER_PROFILES_KEY, "AllowUserProfiles");
            policyIdToKey.put(ALLOW_USER_POLICY_CHANGES_KEY, "AllowUserPolicyChanges");
            policyIdToKey.put(PROMPT_CREDENTIALS_ENABLED_KEY, "PromptCredentialsEnabled");
            policyIdToKey.put(MINIMUM_REQUIRED_SECURITY_KEY, "MinimumRequiredSecurity");
            policyIdToKey.put(TLS_CERTIFICATE_SECURITY_LEVEL_KEY, "TlsCertificateSecurityLevel");
            policyIdToKey.put(PASSWORD_HIDDEN_KEY, "PasswordHidden");
            policyIdToKey.put(ALLOW_WIFI_AP_SETTING_USER_MODIFICATION_KEY, "AllowWifiApSettingUserModification");
            policyIdToKey.put(WIFI_SSIDS_TO_WHITE_LIST_KEY, "WifiSsidsToWhiteList");
            policyIdToKey.put(WIFI_SSIDS_TO_BLACK_LIST_KEY, "WifiSsidsToBlackList");
            policyIdToKey.put(ALLOW_WIFI_STATE_CHANGE_KEY, "AllowWifiStateChange");
            policyIdToKey.put(ALLOW_OPEN_WIFI_AP_KEY, "AllowOpenWifiAp");
            policyIdToKey.put(ALLOW_AUTOMATIC_CONNECTION_TO_WIFI_KEY, "AllowAutomaticConnectionToWifi");
            policyIdToKey.put(WIFI_AP_KEY, "WiFiAP");

            // The inversion must run after all the puts above, or the missing ids would be absent
            // from keyToPolicyId.
            for(Map.Entry<Integer, String> entry: policyIdToKey.entrySet()) {
                keyToPolicyId.put(entry.getValue(), entry.getKey());
            }

            // Stores the map reference, so PAYLOAD_KEYS sees the same object as keyToPolicyId
            // rather than a snapshot.
            PAYLOAD_KEYS.put("com.telravio.mobile.wifi.safe.payload", keyToPolicyId);
     }
    /**
     * Whether enterprise or personal wifi profiles are supported.
     */
    public static boolean isSupported() {
        // Both helpers return true, so this is always true; isEnterpriseSupported is evaluated
        // first, and short-circuiting skips the second call.
        return isEnterpriseSupported() || isPersonalSupported();
    }

    /**
     * 802.1x EAP encrypted WiFi profiles are always reported as supported.
     * @return true
     */
    public static boolean isEnterpriseSupported() {
        SamsungAgentManager.getInstance().isSafeDevice();
        return true;
    }

    /**
     * 802.11 WEP and WPA/WPA2 Personal profiles are always reported as supported.
     * @return true
     */
    public static boolean isPersonalSupported() {
        SamsungAgentManager.getInstance().isSafeDevice();
        return true;
    }

    /**
     * Translate the Minimum Security Level values
     * to String values.
     *
     * @param value
     *            Minimum Mode Value.
     *
     */
    public static String getMinimumSecurityLevelString(String value) {
        // Maps the exact strings "0" to "7" to localized names in the order open, WEP,
        // WPA/WPA2-PSK, LEAP, FAST, PEAP, TTLS and TLS. Any other text, including "05" or " 5",
        // gets the unknown string. A null value throws NullPointerException at the first equals
        // call.
        String sMinimumMode = "";
        LogUtil.debug("WifiManagerUltility", "getMinimumSecurityLevelString securityLevel: " + value);
        // The application instance serves as the Context for the resource lookups.
        final Context context = IdentityApplication.getInstance();
        if (value.equals("0")) {
            sMinimumMode = context.getString(R.string.minimum_security_level_connected_wifi_open);
        } else if (value.equals("1")) {
            sMinimumMode = context.getString(R.string.minimum_security_level_connected_wifi_wep);
        } else if (value.equals("2")) {
            sMinimumMode = context.getString(R.string.minimum_security_level_connected_wifi_wpa_wpa2psk);
        } else if (value.equals("3")) {
            sMinimumMode = context.getString(R.string.minimum_security_level_connected_wifi_eap_leap);
        } else if (value.equals("4")) {
            sMinimumMode = context.getString(R.string.minimum_security_level_connected_wifi_eap_fast);
        } else if (value.equals("5")) {
            sMinimumMode = context.getString(R.string.minimum_security_level_connected_wifi_eap_peap);
        } else if (value.equals("6")) {
            sMinimumMode = context.getString(R.string.minimum_security_level_connected_wifi_eap_ttls);
        } else if (value.equals("7")) {
            sMinimumMode = context.getString(R.string.minimum_security_level_connected_wifi_eap_tls);
        } else {
            sMinimumMode = context.getString(R.string.unknown);
        }
        LogUtil.debug("WifiManagerUltility", "getMinimumSecurityLevelString-end value: " + sMinimumMode);
        return sMinimumMode;
    }


    /**
     * Returns the map built in the static block itself, not a copy. It is a HashMap, so callers
     * that iterate it get no fixed entry order.
     */
    public static Map<Integer, String> getPolicyIdToKeyMap() {
        return policyIdToKey;
    }

    /**
     * Looks up the WifiManager service on every call instead of caching it, then returns the
     * current enabled state.
     */
    public static boolean isWifiEnabled(){
        LogUtil.debug("WifiManagerUltility", "isWifiEnabled->Begin");
        Context appContext = IdentityApplication.getInstance().getApplicationContext();
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        boolean result = wifiManager.isWifiEnabled();
        LogUtil.debug("WifiManagerUltility", "isWifiEnabled->End, result="+result);
        return result;
    }
}
