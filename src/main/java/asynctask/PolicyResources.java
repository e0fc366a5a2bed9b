/*
 * Holds static lookup tables for policy screens, filled in static initializers when the class
 * loads. Preference keys map to a title string resource in titleResIds or afwTitleResIds, and to
 * one or more payload identifier strings in payloadPackages or afwPayloadPackages. Each title map
 * and its payload map use the same key set, so a key found in one is found in the other.
 * allPayloadPackages is a flat list of identifiers and knoxAll a list of int codes; neither is
 * derived from the maps.
 */
package asynctask;

import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

public final class PolicyResources {
    /**
     * Holds 25 codes that are not in ascending order (126 sits between 115 and 116, and 825
     * follows 117), so a lookup has to scan the array rather than binary-search it.
     */
    public static int[] knoxAll = { 101, 102, 103,
            104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 126,
            116,117,825,
            119,120,121,123,124, 125
             };

    /**
     * Covers the same 18 keys as payloadPackages; a new policy key needs an entry in both maps, or
     * one of the two lookups returns null.
     */
    public static final Map<String, Integer> titleResIds = new HashMap<String, Integer>();

    static {
        // HashMap iteration order does not follow the order of these puts, so code that walks the
        // map cannot rely on it.
        titleResIds.put("security_policy_key", R.string.policy_security_title);
        titleResIds.put("restriction_policy_key", R.string.policy_restriction_title);
        titleResIds.put("wifi_profile_key", R.string.profile_wifi_title);
        titleResIds.put("exchange_profile_key", R.string.profile_exchange_title);
        titleResIds.put("vpn_profile_key", R.string.profile_vpn_title);
        titleResIds.put("device_inventory_policy_key", R.string.profile_device_inventory_title);

        titleResIds.put("password_policy_key", R.string.policy_password_title);
        titleResIds.put("roaming_policy_key", R.string.policy_roaming_safe_title);
        titleResIds.put("wifi_policy_key", R.string.policy_wifi_safe_title);
        titleResIds.put("application_policy_key", R.string.policy_application_safe_title);
        titleResIds.put("firewall_policy_key", R.string.policy_firewall_safe_title);
        titleResIds.put("firewall_policy_mdm56_key", R.string.policy_firewall_safe_mdm56_title);
        titleResIds.put("bluetooth_policy_key", R.string.policy_bluetooth_safe_title);
        titleResIds.put("vpn_policy_key", R.string.policy_vpn_safe_title);
        titleResIds.put("kiosk_policy_safe_key", R.string.policy_kiosk_safe_title);
        titleResIds.put("email_account_policy_safe_key", R.string.policy_email_account_title);
        titleResIds.put("apn_setting_safe_key", R.string.policy_apn_setting_safe);
        titleResIds.put("bookmarks_setting_safe_key", R.string.policy_bookmark_setting_safe);

    }

    /**
     * Five keys (security, restriction, wifi_profile, exchange_profile and password) map to two
     * identifiers and the rest to one. Some identifiers end in a dot and others do not, so exact
     * and prefix comparisons against them give different results.
     */
    public final static Map<String, String[]> payloadPackages = new HashMap<String, String[]>();
    static {
        payloadPackages.put("security_policy_key", new String[] { "com.telravio.mobile.security",
                "com.telravio.mobile.security.safe"});
        payloadPackages.put("restriction_policy_key", new String[] { "com.telravio.mobile.restrictions",
                "com.telravio.mobile.restrictions.safe"});
        payloadPackages.put("wifi_profile_key", new String[] { "com.telravio.mobile.wifi.",
                "com.telravio.mobile.wifi.safe." });
        payloadPackages.put("exchange_profile_key", new String[] {
                "com.telravio.mobile.exchange.eas.touchdown.", "com.telravio.mobile.exchange.eas.safe." });
        payloadPackages.put("vpn_profile_key", new String[] { "com.telravio.profile.vpn."});
        payloadPackages.put("device_inventory_policy_key", new String[] {"com.telravio.mobile.deviceinventory.safe" });
        payloadPackages.put("password_policy_key", new String[] { "com.telravio.mobile.passcode",
                "com.telravio.mobile.password.safe"});
        payloadPackages.put("roaming_policy_key", new String[] { "com.telravio.mobile.roaming.safe"});
        payloadPackages.put("wifi_policy_key", new String[] { "com.telravio.mobile.wifi.safe" });
        payloadPackages.put("application_policy_key", new String[] { "com.telravio.mobile.app.safe"});
        payloadPackages.put("firewall_policy_key", new String[] { "com.telravio.mobile.firewall.safe"});
        payloadPackages.put("firewall_policy_mdm56_key", new String[] { "com.telravio.mobile.firewall.safe.mdm56"});
        payloadPackages.put("bluetooth_policy_key", new String[] { "com.telravio.mobile.bluetooth.safe" });
        payloadPackages.put("vpn_policy_key", new String[] { "com.telravio.profile.vpn" });
        payloadPackages.put("kiosk_policy_safe_key", new String[] { "com.telravio.mobile.kiosk" });
        payloadPackages.put("email_account_policy_safe_key", new String[] {
                "com.telravio.mobile.email.imap.safe." });
        payloadPackages.put("apn_setting_safe_key",new String[]{"com.telravio.mobile.enterpriseapnsetting.safe"});
        payloadPackages.put("bookmarks_setting_safe_key",new String[]{"com.telravio.mobile.bookmarks.safe"});
    }

    /**
     * Covers the same seven keys as afwPayloadPackages, so the two maps must be extended together.
     */
    public static final Map<String, Integer> afwTitleResIds = new HashMap<String, Integer>();
    static {
        afwTitleResIds.put("afw_restrictions_key", R.string.afw_policy_restriction_title);
        afwTitleResIds.put("afw_exchange_key", R.string.exchange_account);
        afwTitleResIds.put("afw_app_restrictions_key", R.string.afw_policy_app_restrictions_title);
        afwTitleResIds.put("afw_app_enable_system_app_key",R.string.afw_policy_app_enabled_system_app_title);
        afwTitleResIds.put("afw_cert_key", R.string.afw_policy_cert_title);
        afwTitleResIds.put("afw_vpn", R.string.afw_policy_vpn_title);
	    afwTitleResIds.put("afw_roaming_key", R.string.afw_policy_roaming_title);
    }

    /**
     * Every value is a one-element array; three of the seven identifiers end in a dot.
     */
    public static final Map<String, String[]> afwPayloadPackages = new HashMap<String, String[]>();
    static {
        afwPayloadPackages.put("afw_restrictions_key", new String[]{"com.telravio.mobile.restrictions.androidforwork"});
        afwPayloadPackages.put("afw_exchange_key", new String[]{"com.telravio.mobile.exchange.eas.androidforwork."});
        afwPayloadPackages.put("afw_app_restrictions_key", new String[] { "com.telravio.mobile.application.restrictions.androidforwork." });
        afwPayloadPackages.put("afw_app_enable_system_app_key",new String[]{"com.telravio.mobile.androidforwork"});
        afwPayloadPackages.put("afw_cert_key", new String[] { "com.telravio.mobile.certificate.androidforwork." });
        afwPayloadPackages.put("afw_vpn", new String[] { "com.telravio.mobile.vpn.androidforwork" });
	    afwPayloadPackages.put("afw_roaming_key", new String[] { "com.telravio.mobile.roaming.androidforwork" });
    }

    /**
     * Eleven identifiers. Ten of them also appear as values in the maps above, while the devicezso
     * certificate entry appears only here.
     */
    public final static String[] allPayloadPackages = new String[] {
            "com.telravio.mobile.certificate.androidforwork.devicezso.", "com.telravio.mobile.email.imap.safe.",
            "com.telravio.mobile.exchange.eas.touchdown.", "com.telravio.mobile.exchange.eas.safe.",
            "com.telravio.mobile.exchange.eas.androidforwork.", "com.telravio.profile.vpn.", "com.telravio.mobile.enterpriseapnsetting.safe",
            "com.telravio.mobile.vpn.androidforwork", "com.telravio.mobile.wifi.", "com.telravio.mobile.kiosk",
            "com.telravio.mobile.bookmarks.safe" };


}
