/*
 * Resolves policy id strings to controller instances. Two static tables filled once in the static
 * block hold the accepted ids: exact ids, and an ordered list of prefixes. resolvePolicyKey turns
 * an incoming key into one table entry, and getController looks that entry up in a map that stays
 * empty until refreshControllers builds it from the MDM state, the device profile, AFW mode and
 * the Knox API level. getKnoxController is a separate chain of string checks that returns Knox
 * controllers directly, without the tables or the map.
 */
package policy2;

import android.content.Context;

import garlaro.AdvancedRestrictionController;
import afw.AfwCreationSystemAppManager;
import afw.AfwVpnManager;
import afw.RoamingPolicy;
import afw.restrictions.AfwAppRestrictionManager;
import afw.certificate.AfwCertManager;
import afw.certificate.AfwUserCertPolicyController;
import afw.restriction.AfwRestrictionManager;
import apn.proxy.ApnController;
import app.policy4.AppBatteryOptPolicyHandler;
import app.policy4.ApplicationPolicyController;
import app.auditlog.AuditLogController;
import billing.EnterpriseBillingSettingController;
import app.bluetooth.BluetoothPolicyHandler;
import app.bookmarks.BookmarksStrictPolicy;
import app.cert.CertPolicyManager;
import client.policy.ClientRestrictionPolicyController;
import client.policy.ClientSecurityPolicyController;
import knox.containercert.KnoxContainerCertificateManager;
import device.info.DeviceInfo;
import email.EmailAccountManager;
import exchange.ExchangeManager;
import exchange.ExchangeManagerAfw;
import app.firewall3.FirewallPolicyController;
import app.inventory.DeviceInventoryController;
import app.kiosk.DeviceKioskManager;
import app.dravador.DeviceAccountManager;
import app.knox5.KnoxApiLevel;
import app.knox6.KnoxApplicationManager;
import app.knox2.KnoxBrowserManager;
import knox.certificate.KnoxCertificateManager;
import app.knox.email.KnoxEmailManager;
import app.knox.email.KnoxEmailPermissionManager;
import app.firewall.KnoxFirewallStore;
import app.alraro.AlraRoProcessor;
import knox.policy.AllowOtherAdminAppController;
import app.knox4.KnoxRestrictionManager;
import app.vpn2.KnoxVpn2Manager;
import app.vpn2.KnoxPerAppVpnManager;
import app.log.LogUtil;
import mdm.firewall.FirewallPolicyHandler;
import app.security.AfwUtils;
import app.security.MdmState;
import app.fenlanix.MultifactorAuthController;
import app.passcode.PasscodePolicyController;
import app.passcode.SafePasscodePolicyController;
import app.playstore.PlayStorePolicy;
import policy.AbstractPolicyController;
import app.prefs.PrefUtils;
import app.policy3.RestrictionPolicyController;
import app.policy3.RestrictionSafePolicyController;
import app.roaming.RoamingPolicyController;
import exchange2.ExchangeManagerSafe;
import exchange2.KnoxExchangeManager;
import security.policy.SecurityPolicyController;
import security.policy.SecuritySafePolicyController;
import knox.timakeystore.TimaKeyStorePolicy;
import app.vpn.PremiumVpnPolicyManager;
import app.vpn.KnoxEnterpriseVpnManager;
import app.vpn.VpnPolicyController;
import app.vpn.VpnProfileManager;
import app.wifi.WifiProfileManager;
import app.wifi.policy.WifiPolicyController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PolicyControllerRegistry {
    private static final String TAG = "b";

    /**
     * Empty until refreshControllers runs, so getController returns null for every key before
     * that; each refresh assigns a new map instead of editing this one.
     */
    private Map<String, AbstractPolicyController> controllers = new HashMap<>();
    private DeviceInfo profile;

    /**
     * Exact ids accepted by resolvePolicyKey. Entries ending in a dot are also prefixes, so a key
     * equal to such an entry resolves to itself without a prefix search.
     */
    private static Set<String> supportedPolicyIds = new HashSet<>();
    /**
     * Insertion order is the search order in findPrefixMatch, so a prefix must be added before any
     * shorter prefix that it starts with.
     */
    private static Set<String> prefixPolicyIds = new LinkedHashSet<>();

    public PolicyControllerRegistry(DeviceInfo deviceProfile) {
        profile = deviceProfile;
    }

    private void registerAfwControllers(Map<String, AbstractPolicyController> controllers) {
        // This key begins with "com.telravio.mobile.certificate.androidforwork.", so it resolves
        // here only because it is listed first among the prefixes.
        controllers.put("com.telravio.mobile.certificate.androidforwork.devicezso.", new CertPolicyManager());
        // registerAfwEnrollmentControllers registers the same key; when both run, this put
        // replaces that instance with a new one.
        controllers.put("com.telravio.mobile.androidforwork", new AfwCreationSystemAppManager());
        controllers.put("com.telravio.mobile.exchange.eas.androidforwork.", new ExchangeManagerAfw());

        controllers.put("com.telravio.mobile.certificate.androidforwork.", new AfwCertManager());
        controllers.put("com.telravio.mobile.restrictions.androidforwork", new AfwRestrictionManager());
        controllers.put("com.telravio.mobile.usercert.androidforwork", new AfwUserCertPolicyController());
        controllers.put("com.telravio.mobile.application.restrictions.androidforwork.", new AfwAppRestrictionManager());
        controllers.put("com.telravio.mobile.vpn.androidforwork", new AfwVpnManager());
        controllers.put("com.telravio.mobile.roaming.androidforwork", new RoamingPolicy());
    }

    private void registerAfwEnrollmentControllers(Map<String, AbstractPolicyController> controllers) {
        controllers.put("com.telravio.mobile.androidforwork", new AfwCreationSystemAppManager());
    }

    /**
     * Added first in buildControllers and on every path, including when the app is not the MDM.
     */
    private void registerClientControllers(Map<String, AbstractPolicyController> controllers) {
        controllers.put("com.telravio.client.restrictions", new ClientRestrictionPolicyController());
        controllers.put("com.telravio.client.security", new ClientSecurityPolicyController());
    }

    /**
     * The wifi key is a prefix, so it also receives ids such as "com.telravio.mobile.wifi.corp"
     * that have no exact entry.
     */
    private void registerMobileControllers(Map<String, AbstractPolicyController> controllers) {
        controllers.put("com.telravio.mobile.passcode", new PasscodePolicyController());
        controllers.put("com.telravio.mobile.restrictions", new RestrictionPolicyController());
        controllers.put("com.telravio.mobile.security", new SecurityPolicyController());
        controllers.put("com.telravio.mobile.wifi.", new WifiProfileManager());
    }

    /**
     * Both keys are prefixes served by singletons, the same instances getKnoxController returns
     * for keys under them. "com.telravio.profile.vpn2.knox.a" does not start with
     * "com.telravio.profile.vpn." because the character after vpn is 2, so it can only reach the
     * vpn2 prefix.
     */
    private void registerVpnKnoxControllers(Map<String, AbstractPolicyController> controllers) {
        controllers.put("com.telravio.profile.vpn.knox.", KnoxEnterpriseVpnManager.getInstance());
        controllers.put("com.telravio.profile.vpn2.knox.", KnoxVpn2Manager.getInstance());
    }

    /**
     * Two keys depend on API level. "com.telravio.profile.vpn" is added only from level 6, and
     * "com.telravio.mobile.app.safe" gets the battery optimisation handler from level 20,
     * otherwise the application controller.
     */
    private void registerSafeControllers(Map<String, AbstractPolicyController> controllers) {

        // The devicezso prefix is registered on both the AFW path and this one, so
        // CertPolicyManager serves it in either mode.
        controllers.put("com.telravio.mobile.certificate.androidforwork.devicezso.", new CertPolicyManager());
        controllers.put("com.telravio.mobile.enterpriseapnsetting.safe", new ApnController());
        controllers.put("com.telravio.mobile.bluetooth.safe", new BluetoothPolicyHandler());
        controllers.put("com.telravio.mobile.deviceinventory.safe", new DeviceInventoryController());
        controllers.put("com.telravio.mobile.kiosk", new DeviceKioskManager());
        controllers.put("com.telravio.mobile.email.imap.safe.", new EmailAccountManager());
        controllers.put("com.telravio.mobile.exchange.eas.safe.", new ExchangeManagerSafe());
        controllers.put("com.telravio.mobile.password.safe", new SafePasscodePolicyController());
        controllers.put("com.telravio.mobile.restrictions.safe", new RestrictionSafePolicyController());
        controllers.put("com.telravio.mobile.roaming.safe", new RoamingPolicyController());
        // "com.telravio.profile.vpn." is a prefix and "com.telravio.profile.vpn" is an exact id,
        // so the two reach different controllers.
        controllers.put("com.telravio.profile.vpn.", new VpnProfileManager());
        controllers.put("com.telravio.mobile.wifi.safe", new WifiPolicyController());
        controllers.put("com.telravio.mobile.security.safe", new SecuritySafePolicyController());
        controllers.put("com.telravio.mobile.bookmarks.safe", new BookmarksStrictPolicy());

        // Below level 6 the exact id "com.telravio.profile.vpn" still resolves through the id
        // table but has no map entry, so getController returns null for it.
        if (KnoxApiLevel.isApiLevelAtLeast6()) {
            controllers.put("com.telravio.profile.vpn", new VpnPolicyController());
        }

        controllers.put("com.telravio.mobile.firewall.safe", new FirewallPolicyController());
        // Same pattern: below level 19 the mdm56 id resolves but has no controller, while
        // "com.telravio.mobile.firewall.safe" is registered on this path at every level.
        if (KnoxApiLevel.isApiLevelAtLeast19()) {
            controllers.put("com.telravio.mobile.firewall.safe.mdm56", new FirewallPolicyHandler());
        }

        if(KnoxApiLevel.isApiLevelAtLeast20()){
            controllers.put("com.telravio.mobile.app.safe", new AppBatteryOptPolicyHandler());
        }else{
            controllers.put("com.telravio.mobile.app.safe", new ApplicationPolicyController());
        }
    }

    /**
     * Builds a fresh map on each call; refreshControllers stores it in place of the old one.
     */
    private Map<String, AbstractPolicyController> buildControllers(Context context) {
        Map<String, AbstractPolicyController> controllers = new HashMap<>();

        // collect policies here.
        registerClientControllers(controllers);

        // Without the app as MDM the map holds only the two client controllers.
        if (!MdmState.isAppAsMdm()) {
            LogUtil.info(TAG, "Mdm is not enabled.");
        } else {
            LogUtil.info(
                    TAG,
                    "collectSupportedPolicyController: deviceProfile-isAfwCapable" + profile.isManagedUsersSupported()
                            + "  profile-isInAfwMode" + profile.isAfwMode() + "  AfwUtils-isInAfwMode:"
                            + AfwUtils.isAfwMode(context));

            // When isManagedUsersSupported holds, the creation controller is added. If PREF_AFW_POLICY_ENABLED
            // is also true, the map ends with the client controllers plus that one.
            if (profile.isManagedUsersSupported()) {
                registerAfwEnrollmentControllers(controllers);
                boolean isAfwPolicyEnabled = PrefUtils.getBoolean("PREF_AFW_POLICY_ENABLED", false);
                if (isAfwPolicyEnabled) {
                    LogUtil.info(TAG, "AFW enrollment.");
                    // Returning here skips the mobile, AFW, touchdown and safe sets entirely.
                    return controllers;
                }
            }

            // The mobile set is added on every remaining path; then the AFW set, the touchdown set
            // or the level-gated Knox sets follow, tested in that order.
            registerMobileControllers(controllers);
            if (AfwUtils.isAfwMode(context)) {
                registerAfwControllers(controllers);
            } else if (KnoxApiLevel.isBelowMinApiLevel()) {
                registerTouchdownControllers(controllers);
            } else {
                if (KnoxApiLevel.isApiLevelAtLeastMinApi()) {
                    registerSafeControllers(controllers);
                }

                // Without this, keys under "com.telravio.profile.vpn.knox." still resolve to that
                // prefix ahead of "com.telravio.profile.vpn.", but find no map entry, so
                // getController returns null rather than reaching VpnProfileManager.
                if (KnoxApiLevel.isApiLevelAtLeast6()) {
                    registerVpnKnoxControllers(controllers);
                }
            }

        }

        return controllers;
    }

    /**
     * Adds only the touchdown Exchange prefix, used when the Knox API level is below the minimum.
     */
    private void registerTouchdownControllers(Map<String, AbstractPolicyController> controllers) {
        controllers.put("com.telravio.mobile.exchange.eas.touchdown.", new ExchangeManager());
    }

    /**
     * An exact id wins over a prefix. "com.telravio.mobile.wifi.safe" resolves to itself, but
     * "com.telravio.mobile.wifi.safe.x" falls through to the "com.telravio.mobile.wifi." prefix.
     */
    private String resolvePolicyKey(String policyKey) {
        // check if key exist
        if (supportedPolicyIds.contains(policyKey)) {
            return policyKey;
        }

        // A null key fails the set lookup and every startsWith check, so it resolves to null.
        return findPrefixMatch(policyKey);
    }

    /**
     * Returns the first matching prefix in insertion order, and null for a null or unmatched key.
     * For example, "com.telravio.profile.vpn.knox.a" matches "com.telravio.profile.vpn.knox."
     * because it comes before "com.telravio.profile.vpn.".
     */
    private String findPrefixMatch(String policyKey) {
        // check which key the profileData match
        for (String prefixId : prefixPolicyIds) {
            if (StringUtils.startsWith(policyKey, prefixId)) {
                return prefixId;
            }
        }
        return null;
    }

    /**
     * Uses neither the map nor the id tables. It returns null when the key is unknown or its
     * API-level check fails. AlraRoProcessor is created new on each
     * call; the rest are singletons.
     */
    public AbstractPolicyController getKnoxController(String policyKey) {
        // A key whose level check fails matches no later branch and ends in null, for example
        // "com.telravio.mobile.playstore.knox" below level 11.
        if (StringUtils.equals(policyKey, "com.telravio.mobile.playstore.knox") && KnoxApiLevel.isApiLevelAtLeast11()) {
            return PlayStorePolicy.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.firewall.knox")) {
            return KnoxFirewallStore.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.email.knox")) {
            return KnoxEmailPermissionManager.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.restrictions.knox")) {
            return KnoxRestrictionManager.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.app.knox")) {
            return KnoxApplicationManager.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.enterprisebillingsetting.knox")
                && KnoxApiLevel.isApiLevelAtLeast13()) {
            return EnterpriseBillingSettingController.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.browser.knox")) {
            return KnoxBrowserManager.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.auditlog.knox")) {
            return AuditLogController.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.restrictions.device.knox")) {
            return AllowOtherAdminAppController.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.timakeystore.knox")
                && KnoxApiLevel.isApiLevelAtLeast11()) {
            return TimaKeyStorePolicy.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.garlaro.knox")
                && KnoxApiLevel.isApiLevelAtLeast11()) {
            return AdvancedRestrictionController.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.multifactorauthentication.knox")
                && KnoxApiLevel.isApiLevelAtLeast12()) {
            return MultifactorAuthController.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.knox")) {
            return new AlraRoProcessor();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.deviceaccount.knox")) {
            return DeviceAccountManager.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.profile.vpn.knox.general")) {
            return PremiumVpnPolicyManager.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.perappvpn2")) {
            return KnoxPerAppVpnManager.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.certificate.knox")) {
            return KnoxCertificateManager.getInstance();
        } else if (StringUtils.equals(policyKey, "com.telravio.mobile.certificate.validation.knox")) {
            return KnoxCertificateManager.getInstance();
        } else if (StringUtils.startsWith(policyKey, "com.telravio.mobile.containercertificate.knox.")) {
            return KnoxContainerCertificateManager.getInstance();
        } else if (StringUtils.startsWith(policyKey, "com.telravio.mobile.exchange.eas.knox.")) {
            return KnoxExchangeManager.getInstance();
        } else if (StringUtils.startsWith(policyKey, "com.telravio.mobile.email.imap.knox.")) {
            return KnoxEmailManager.getInstance();
        } else if (StringUtils.startsWith(policyKey, "com.telravio.profile.vpn.knox.")) {
            return KnoxEnterpriseVpnManager.getInstance();
        } else if (StringUtils.startsWith(policyKey, "com.telravio.profile.vpn2.knox.")) {
            return KnoxVpn2Manager.getInstance();
        } else {
            return null;
        }
    }

    /**
     * Null when the key resolves to nothing or when the resolved id has no entry in the current
     * map.
     */
    public AbstractPolicyController getController(String policyKey) {
        return controllers.get(resolvePolicyKey(policyKey));
    }

    /**
     * Returns the live map; after refreshControllers a map returned earlier is no longer the one
     * getController uses.
     */
    public Map<String, AbstractPolicyController> getControllers() {
        return controllers;
    }

    /**
     * The map reflects MDM state, AFW mode and the AFW preference only as they were at this call;
     * nothing else rebuilds it.
     */
    public void refreshControllers(Context context) {
        controllers = buildControllers(context);
    }

    /**
     * Checks only the id tables, not the map. A key can count as supported while getController
     * returns null, as with "com.telravio.mobile.attestation.knox", which no controller here
     * serves.
     */
    public boolean isSupported(String workProfilePolicyKey) {
        // resolvePolicyKey yields either null or a non-blank table entry, so this amounts to a
        // null test.
        return StringUtils.isNotBlank(resolvePolicyKey(workProfilePolicyKey));
    }

    static {
        supportedPolicyIds.add("com.telravio.client.restrictions");
        supportedPolicyIds.add("com.telravio.client.security");
        supportedPolicyIds.add("com.telravio.mobile.security");
        supportedPolicyIds.add("com.telravio.mobile.restrictions");
        supportedPolicyIds.add("com.telravio.mobile.passcode");
        supportedPolicyIds.add("com.telravio.mobile.wifi.");
        supportedPolicyIds.add("com.telravio.mobile.exchange.eas.touchdown.");
        supportedPolicyIds.add("com.telravio.mobile.app.safe");
        supportedPolicyIds.add("com.telravio.mobile.bluetooth.safe");
        supportedPolicyIds.add("com.telravio.mobile.deviceinventory.safe");
        supportedPolicyIds.add("com.telravio.mobile.firewall.safe");
        supportedPolicyIds.add("com.telravio.mobile.firewall.safe.mdm56");
        supportedPolicyIds.add("com.telravio.mobile.password.safe");
        supportedPolicyIds.add("com.telravio.mobile.restrictions.safe");
        supportedPolicyIds.add("com.telravio.mobile.roaming.safe");
        supportedPolicyIds.add("com.telravio.mobile.security.safe");
        supportedPolicyIds.add("com.telravio.profile.vpn");
        supportedPolicyIds.add("com.telravio.mobile.wifi.safe");
        supportedPolicyIds.add("com.telravio.mobile.exchange.eas.safe.");
        supportedPolicyIds.add("com.telravio.profile.vpn.");
        supportedPolicyIds.add("com.telravio.mobile.enterpriseapnsetting.safe");
        // Listed here but not among the prefixes, so only this exact string resolves to it;
        // "com.telravio.mobile.wifi.safe.x" falls to the wifi prefix instead.
        supportedPolicyIds.add("com.telravio.mobile.wifi.safe.");
        supportedPolicyIds.add("com.telravio.mobile.kiosk");
        supportedPolicyIds.add("com.telravio.mobile.email.imap.safe.");
        supportedPolicyIds.add("com.telravio.mobile.bookmarks.safe");
        supportedPolicyIds.add("com.telravio.mobile.certificate.androidforwork.");
        supportedPolicyIds.add("com.telravio.mobile.exchange.eas.androidforwork.");
        supportedPolicyIds.add("com.telravio.mobile.androidforwork");
        supportedPolicyIds.add("com.telravio.mobile.usercert.androidforwork");
        supportedPolicyIds.add("com.telravio.mobile.restrictions.androidforwork");
        supportedPolicyIds.add("com.telravio.mobile.application.restrictions.androidforwork.");
        supportedPolicyIds.add("com.telravio.mobile.vpn.androidforwork");
        supportedPolicyIds.add("com.telravio.mobile.roaming.androidforwork");
        supportedPolicyIds.add("com.telravio.mobile.auditlog.knox");
        supportedPolicyIds.add("com.telravio.mobile.restrictions.device.knox");
        supportedPolicyIds.add("com.telravio.mobile.perappvpn2");
        supportedPolicyIds.add("com.telravio.mobile.certificate.validation.knox");
        supportedPolicyIds.add("com.telravio.mobile.certificate.knox");
        supportedPolicyIds.add("com.telravio.mobile.knox");
        supportedPolicyIds.add("com.telravio.mobile.attestation.knox");
        supportedPolicyIds.add("com.telravio.mobile.timakeystore.knox");
        supportedPolicyIds.add("com.telravio.mobile.garlaro.knox");
        supportedPolicyIds.add("com.telravio.mobile.enterprisebillingsetting.knox");
        supportedPolicyIds.add("com.telravio.mobile.app.knox");
        supportedPolicyIds.add("com.telravio.mobile.browser.knox");
        supportedPolicyIds.add("com.telravio.mobile.deviceaccount.knox");
        supportedPolicyIds.add("com.telravio.mobile.email.knox");
        supportedPolicyIds.add("com.telravio.mobile.firewall.knox");
        supportedPolicyIds.add("com.telravio.mobile.playstore.knox");
        supportedPolicyIds.add("com.telravio.mobile.restrictions.knox");
        supportedPolicyIds.add("com.telravio.mobile.multifactorauthentication.knox");
        supportedPolicyIds.add("com.telravio.mobile.exchange.eas.knox.");
        supportedPolicyIds.add("com.telravio.mobile.containercertificate.knox.");
        supportedPolicyIds.add("com.telravio.profile.vpn.knox.");
        supportedPolicyIds.add("com.telravio.profile.vpn.knox.general");
        supportedPolicyIds.add("com.telravio.profile.vpn2.knox.");
        supportedPolicyIds.add("com.telravio.mobile.certificate.androidforwork.devicezso.");

        // special keys
        prefixPolicyIds.add("com.telravio.mobile.certificate.androidforwork.devicezso.");
        prefixPolicyIds.add("com.telravio.mobile.wifi.");
        prefixPolicyIds.add("com.telravio.mobile.exchange.eas.touchdown.");
        prefixPolicyIds.add("com.telravio.mobile.exchange.eas.safe.");
        prefixPolicyIds.add("com.telravio.mobile.exchange.eas.androidforwork.");
        prefixPolicyIds.add("com.telravio.mobile.exchange.eas.knox.");
        prefixPolicyIds.add("com.telravio.mobile.email.imap.safe.");
        // Present only in the prefix list, not among the exact ids; a key equal to it still
        // resolves to itself through startsWith.
        prefixPolicyIds.add("com.telravio.mobile.email.imap.knox.");
        prefixPolicyIds.add("com.telravio.profile.vpn.knox.");
        prefixPolicyIds.add("com.telravio.profile.vpn.");
        prefixPolicyIds.add("com.telravio.profile.vpn2.knox.");
        prefixPolicyIds.add("com.telravio.mobile.containercertificate.knox.");
        // Added after the devicezso prefix, which starts with it, so only certificate keys outside
        // devicezso resolve here.
        prefixPolicyIds.add("com.telravio.mobile.certificate.androidforwork.");
        prefixPolicyIds.add("com.telravio.mobile.application.restrictions.androidforwork.");
    }

}
