package asynctask;

import activity.behavior.ToolbarActivity;
import garlaro.AdvancedRestrictionController;
import advanced.CcModeClickListener;
import afw.AfwPolicy;
import afw.AfwRoamingController;
import afw.AfwVpnController;
import afwapp.AppRestrictionsClickListener;
import afwcert.AfwCertificate;
import afwrestriction.AfwRestrictionTitles;
import apn.ApnSettingController;
import application.PermissionText;
import billing.BillingController;
import bluetooth.BluetoothPolicyText;
import bookmarkmanager.BookmarkManager;
import app.bookmarks.Bookmark;
import app.bookmarks.BookmarkClickListener;
import bookmarks.BookmarkParser;
import app.bookmarks.BookmarksPolicy;
import app.broadcast.LocalBroadcaster;
import certmodel.ContainerCertificate;
import containercert.ContainerCertificateController;
import database.CursorUtils;
import app.database.DbUtils;
import database.PolicyDatabase;
import defaultconfig.DataSyncController;
import device.DeviceCapabilities;
import email.EmailAccount;
import email.EmailAccountClickListener;
import emailmodel.KnoxEmailAccount;
import exchange.AfwExchangeController;
import exchange.ExchangeAccount;
import exchange.ExchangeClickListener;
import exchange.TouchdownExchangeController;
import exchangesafe.KnoxExchangeController;
import exchangesafe.SafeExchangeController;
import firewallmdm.FirewallMdm56Controller;
import firewallmdm.FirewallRuleParser;
import firewallmodel.DomainFilterRule;
import firewallmodel.FirewallRule;
import firewallsafe.FirewallSafeController;
import firewallsafe.FirewallText;
import genericvpn.GenericVpnController;
import genericvpn.VpnAppClickListener;
import kiosk.KioskController;
import kiosk.KioskState;
import knoxapp.KnoxAppPolicy;
import knoxcert.KnoxCertificateController;
import knoxemail.KnoxEmailClickListener;
import knoxexchange.KnoxExchangeClickListener;
import knoxui.KnoxFailureListener;
import knoxui.SsoWhitelist;
import knoxversion.KnoxFeatures;
import knoxvpnmodel.KnoxVpnProfile;
import app.log.LogUtil;
import passcode.PasscodePolicyText;
import playstore.GooglePlayController;
import policy.PolicyController;
import policydata.PolicyEntry;
import policymanager.PolicyControllerManager;
import app.prefs.PrefUtils;
import restrictions.RestrictionController;
import restrictions.RestrictionTitles;
import restrictions.SafeRestrictionController;
import security.SecurityClickListener;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import tima.TimaKeystoreController;
import util.ClientStatus;
import vpn.KnoxVpnController;
import vpn.VpnClickListener;
import vpn.VpnController;
import app.vpn3.VpnProfile;
import app.vpn4.GenericVpnProfile;
import wifi.WifiClickListener;
import wifi.WifiNetwork;
import wifi.WifiProfileController;
import wifisafe.WifiSecurityText;
import zso.ZsoCertificate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.profile.ui.IdentityPreferenceCategory;
import com.telravio.mdm.samsung.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for profile details.
 */

public class ProfileDetailFragment extends PreferenceFragment {
    /**
     * Each instance shows one screen. A content type with a case in setUpUI picks a Knox screen;
     * any other content type falls to displayProfile, which picks a screen by the profile type
     * string.
     */
    private static final String TAG = "IdentityProfileDetailFragment";

    /**
     * Taken from the preference XML in onCreate. Every display method clears it first, then
     * refills it, because the same screen is rebuilt on every resume and on every matching update
     * broadcast.
     */
    private PreferenceScreen mScreen;
    private int mContentType;
    private String mProfileType;
    private PolicyDatabase mDatabase;
    private PolicyUpdateReceiver mReceiver;
    private IntentFilter mIntentFilter;
    private LocalBroadcaster mBroadcaster;
    private boolean mSupported;

    private void displayBluetoothPoliciesSafe() {
        LogUtil.debug(TAG, "displayBluetoothPoliciesSAFE--->begin");
        // The screen is cleared first because this method also runs on every resume and on update
        // broadcasts; without it, rows would be duplicated.
        mScreen.removeAll();
        setTitleResource(R.string.policy_bluetooth_safe_title);
        for (PolicyEntry entry : mDatabase.getPolicies(15)) {
            addBluetoothPolicyPreference(entry, mScreen);
        }
        // This check comes after all rows are added, so the message appears only when nothing at
        // all was listed.
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_bluetooth_policy_defined), ""));
        }
        LogUtil.debug(TAG, "displayBluetoothPoliciesSAFE--->end");
    }

    // These profile types refresh their own policies, so onStart skips them
    private boolean isWifiOrExchangeProfile(String profileType) {
        return StringUtils.equals("wifi_profile_key", profileType)
                || StringUtils.equals("exchange_profile_key", profileType);
    }

    private void addBookmarkPolicy(PolicyEntry entry) {
        List<Bookmark> bookmarks = BookmarkParser.parse(entry.value);
        // Installed state is checked once per entry against the full parsed list.
        List<Bookmark> installed = BookmarkManager.getInstance().getInstalledBookmarks(bookmarks);
        if (bookmarks.size() > 0) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(getString(R.string.policy_bookmark_setting_bookmark_to_add));
            for (Bookmark bookmark : bookmarks) {
                DetailClickListener listener;
                int icon;
                // Applied entries show no icon. Unsupported entries get the info icon and a
                // message. Supported entries that are not applied get the warning icon, which
                // opens the bookmark, only while the bookmark is not installed.
                if (!entry.applied) {
                    if (!entry.supported) {
                        listener = new PolicyMessageListener(entry, getContext(),
                                getString(R.string.policy_bookmark_setting_safe));
                        icon = R.drawable.icn_about;
                    } else if (!installed.contains(bookmark)) {
                        listener = new BookmarkClickListener(bookmark);
                        icon = R.drawable.icn_warning;
                    } else {
                        icon = 0;
                        listener = null;
                    }
                } else {
                    icon = 0;
                    listener = null;
                }
                mScreen.addPreference(category);
                category.addPreference(createPreference(bookmark.getTitle(), bookmark.getUrl(), icon, listener));
            }
        }
    }

    private void setTitleResource(int resId) {
        setTitleText(getResources().getString(resId));
    }

    private void displayBookmarkPoliciesSafe() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_bookmark_setting_safe);
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.bookmarks.safe");
        if (controller instanceof BookmarksPolicy) {
            // The controller's data is cast without checking entry types; it must hold PolicyEntry
            // values keyed by policy name.
            Map<Integer, PolicyEntry> policies = (Map) ((BookmarksPolicy) controller).getPolicyData();
            if (policies != null && policies.size() > 0) {
                for (PolicyEntry entry : policies.values()) {
                    // Only 1300 holds bookmarks. Other names are logged and skipped.
                    if (entry.policyName != 1300) {
                        LogUtil.warn(TAG, "Policy is not recognised " + entry.policyName);
                        continue;
                    }
                    addBookmarkPolicy(entry);
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_bookmark_setting_no_policy), ""));
        }
    }

    /**
     * getDisplayedTitle reads from the same place this writes: the toolbar title for a
     * ToolbarActivity, otherwise the activity title.
     */
    private void setTitleText(String title) {
        if (getActivity() instanceof ToolbarActivity) {
            ((ToolbarActivity) getActivity()).setToolbarTitle(title);
        } else {
            LogUtil.debug(TAG, "setTitle BaseFragmentActivity");
            getActivity().setTitle(title);
        }
    }

    private void displayDeviceInventoryPolicy() {
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_device_inventory_title));
        List<PolicyEntry> policies = PolicyDatabase.getInstance().getPolicies(7);
        if (!policies.isEmpty()) {
            String title = getString(R.string.unknown);
            for (PolicyEntry entry : policies) {
                int policyName = entry.policyName;
                int icon = 0;
                PolicyMessageListener listener = null;
                String value;
                // Policy names 700 to 706 map to fixed titles. All but 701 fall through to the
                // true/false mapping below.
                if (700 == policyName) {
                    title = getString(R.string.policy_reset_data_call_logging);
                    value = null;
                } else if (701 == policyName) {
                    title = getString(R.string.policy_Set_data_usage_timer);
                    // entry.value must be a decimal integer here. It picks the plural form and is
                    // also the format argument, e.g. "15" selects the plural text for 15 and fills
                    // in 15.
                    value = getResources().getQuantityString(R.plurals.data_usage_timer_interval,
                            Integer.parseInt(entry.value), entry.value);
                } else {
                    if (703 == policyName) {
                        title = getString(R.string.policy_enable_disable_data_call_statistics);
                    } else if (704 == policyName) {
                        title = getString(R.string.policy_enable_disable_data_call_logging);
                    } else if (705 == policyName) {
                        title = getString(R.string.policy_enable_disable_sms_capture);
                    } else if (706 == policyName) {
                        title = getString(R.string.policy_enable_disable_wifi_statistics);
                    } else if (702 == policyName) {
                        title = getString(R.string.policy_enable_disable_calling_capture);
                    }
                    value = null;
                }
                // This rule repeats across these screens: unapplied and supported shows the
                // warning icon, unapplied and unsupported shows the info icon, and both open a
                // message popup. Applied rows have no icon and no click.
                if (!entry.applied) {
                    icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
                    listener = new PolicyMessageListener(entry, getContext(),
                            getString(R.string.profile_device_inventory_title));
                }
                // Only exact, case-sensitive "true"/"false" become enabled/disabled; any other
                // text is shown as stored. entry.value must be non-null here.
                if (value == null) {
                    if (entry.value.equals("true")) {
                        value = getString(R.string.enabled);
                    } else if (entry.value.equals("false")) {
                        value = getString(R.string.disabled);
                    } else {
                        value = entry.value;
                    }
                }
                mScreen.addPreference(createPreference(title, value, icon, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_no_device_inventory_defined), ""));
        }
    }

    private void setUpUI() {
        LogUtil.debug(TAG, "setUpUI");
        // Content types without a case here, including the 0 default from onCreate, fall through
        // to displayProfile, which chooses by profile type string.
        switch (mContentType) {
            case 101:
                displayKnoxPasscodePolicy();
                break;
            case 102:
                displayKnoxExchangePolicy();
                break;
            case 103:
                displayKnoxRestrictionPolicy();
                break;
            case 104:
                displayKnoxBrowserPolicy();
                break;
            case 105:
                displayKnoxEmailAccounts();
                break;
            case 106:
                displayKnoxEmailPermissionPolicy();
                break;
            case 108:
                displayKnoxVpnPolicy();
                break;
            case 109:
                displayKnoxApplicationPolicy();
                break;
            case 110:
                displayKnoxFirewallPolicy();
                break;
            case 111:
                displayKnoxDeviceAccountPolicy();
                break;
            case 113:
                displayKnoxAttestationPolicy();
                break;
            case 114:
                displayKnoxCertificatePolicy();
                break;
            case 115:
                displayKnoxAuditLogPolicy();
                break;
            case 116:
                displayKnoxSystemVpn();
                break;
            case 119:
                displayKnoxGooglePlayPolicy();
                break;
            case 120:
                displayKnoxTimaKeystorePolicy();
                break;
            case 121:
                displayKnoxGarlaRo();
                break;
            case 123:
                displayKnoxDefaultDataSync();
                break;
            case 124:
                displayKnoxBillingPolicy();
                break;
            case 125:
                displayContainerCertificates();
                break;
            case 126:
                displayKnoxDeviceRestrictionPolicy();
                break;
            default:
                displayProfile();
                LogUtil.debug(TAG, "content type is wrong, contenttype=" + mContentType);
                break;
        }
        // Logged after dispatch, so it shows the title the chosen screen just set.
        LogUtil.info(TAG, "Display policy : " + getDisplayedTitle());
    }

    private void addDomainFilterRules(PolicyEntry entry) {
        try {
            // Each rule becomes one row titled by package, with the allow and deny lists on
            // separate lines. For example, allow [a.com, b.com] gives the allow label + "
            // a.com,b.com". A rule with both lists empty has an empty summary.
            List<DomainFilterRule> rules = FirewallRuleParser.parseDomainFilters(entry.value);
            if (rules.size() > 0) {
                PreferenceCategory category = new PreferenceCategory(getContext());
                category.setTitle(getString(R.string.policy_firewall_domain_filter_rules));
                for (DomainFilterRule rule : rules) {
                    List<String> lines = new ArrayList<>();
                    List<?> allowList = rule.getAllowList();
                    if (!allowList.isEmpty()) {
                        lines.add(getString(R.string.policy_firewall_domain_filter_rules_allow_list) + " "
                                + StringUtils.join(allowList.iterator(), ","));
                    }
                    List<?> denyList = rule.getDenyList();
                    if (!denyList.isEmpty()) {
                        lines.add(getString(R.string.policy_firewall_domain_filter_rules_deny_list) + " "
                                + StringUtils.join(denyList.iterator(), ","));
                    }
                    int icon;
                    PolicyMessageListener listener;
                    if (!entry.applied) {
                        icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
                        listener = new PolicyMessageListener(entry, getContext(),
                                getString(R.string.policy_firewall_safe_mdm56_title));
                    } else {
                        icon = 0;
                        listener = null;
                    }
                    mScreen.addPreference(category);
                    category.addPreference(createPreference(rule.getPackageName(),
                            StringUtils.join(lines.iterator(), "\n"), icon, listener));
                }
            }
        } catch (JSONException e) {
            LogUtil.exception(TAG, "displayFirewallPoliciesMDM56", e);
        }
    }

    private void displayProfile() {
        // Comparisons are exact and case-sensitive. StringUtils.equals treats a null profile type
        // as matching nothing, so a null type reaches the final branch.
        if (StringUtils.equals(mProfileType, "restriction_policy_key")) {
            displayRestrictionPolicy();
        } else if (StringUtils.equals(mProfileType, "wifi_profile_key")) {
            displayWifiPolicy();
        } else if (StringUtils.equals(mProfileType, "vpn_profile_key")) {
            displayVpnProfiles();
        } else if (StringUtils.equals(mProfileType, "exchange_profile_key")) {
            displayExchangeProfile();
        } else if (StringUtils.equals(mProfileType, "security_policy_key")) {
            displaySecurityPolicy();
        } else if (StringUtils.equals(mProfileType, "device_inventory_policy_key")) {
            displayDeviceInventoryPolicy();
        } else if (StringUtils.equals(mProfileType, "roaming_policy_key")) {
            displayRoamingPolicy();
        } else if (StringUtils.equals(mProfileType, "wifi_policy_key")) {
            displayWifiPoliciesSafe();
        } else if (StringUtils.equals(mProfileType, "application_policy_key")) {
            displayApplicationPolicySafe();
        } else if (StringUtils.equals(mProfileType, "firewall_policy_key")) {
            displayFirewallPoliciesSafe();
        } else if (StringUtils.equals(mProfileType, "firewall_policy_mdm56_key")) {
            displayFirewallPoliciesMdm56();
        } else if (StringUtils.equals(mProfileType, "bluetooth_policy_key")) {
            displayBluetoothPoliciesSafe();
        } else if (StringUtils.equals(mProfileType, "vpn_policy_key")) {
            displayVpnPolicySafe();
        } else if (StringUtils.equals(mProfileType, "email_account_policy_safe_key")) {
            displayEmailAccountPolicy();
        } else if (StringUtils.equals(mProfileType, "apn_setting_safe_key")) {
            displayApnSettingsSafe();
        } else if (StringUtils.equals(mProfileType, "kiosk_policy_safe_key")) {
            displayKioskPolicy();
        } else if (StringUtils.equals(mProfileType, "afw_app_enable_system_app_key")) {
            displayAfwSystemApps();
        } else if (StringUtils.equals(mProfileType, "afw_restrictions_key")) {
            displayAfwRestrictions();
        } else if (StringUtils.equals(mProfileType, "afw_roaming_key")) {
            displayAfwRoaming();
        } else if (StringUtils.equals(mProfileType, "afw_exchange_key")) {
            displayAfwExchange();
        } else if (StringUtils.equals(mProfileType, "afw_cert_key")) {
            displayAfwCertificates();
        } else if (StringUtils.equals(mProfileType, "afw_app_restrictions_key")) {
            displayAfwAppRestrictions();
        } else if (StringUtils.equals(mProfileType, "afw_vpn")) {
            displayAfwVpn();
        } else if (StringUtils.equals(mProfileType, "bookmarks_setting_safe_key")) {
            displayBookmarkPoliciesSafe();
        } else if (StringUtils.equals(mProfileType, "com.telravio.mobile.certificate.androidforwork.devicezso.")) {
            displayZsoCertificates();
        } else {
            LogUtil.warn(TAG, "show nothing on unknown profile: " + mProfileType);
        }
    }

    private void displayEmailAccountPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_email_account_title);
        // Only accounts with target 1 and a status other than 2 are listed.
        for (EmailAccount account : PolicyDatabase.getInstance().getEmailAccounts("target=? AND status!=?",
                new String[]{String.valueOf(1), String.valueOf(2)})) {
            String name = account.displayName;
            // Status 1 shows view-more; any other listed status shows the warning icon. Either way
            // the row opens the account.
            int icon = account.status != 1 ? R.drawable.icn_warning : R.drawable.icn_viewmore;
            EmailAccountClickListener listener = new EmailAccountClickListener(getContext(), account);
            mScreen.addItemFromInflater(createPreference(name, "", icon, listener));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_email_account_policy_defined), ""));
        }
    }

    private void displayExchangeProfile() {
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_exchange_title));
        PolicyController touchdownController = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.exchange.eas.touchdown.");
        List<ExchangeAccount> accounts;
        if (touchdownController instanceof TouchdownExchangeController) {
            accounts = (List) ((TouchdownExchangeController) touchdownController).getPolicyData();
        } else {
            accounts = null;
        }
        PolicyController safeController = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.exchange.eas.safe.");
        if (safeController instanceof SafeExchangeController) {
            // When the safe controller is registered, its list replaces the Touchdown list. The
            // two are never shown together.
            accounts = (List) ((SafeExchangeController) safeController).getPolicyData();
        }
        if (accounts != null) {
            for (ExchangeAccount account : accounts) {
                // Accounts with status 8 are not listed.
                if (account.status != 8) {
                    LogUtil.debug(TAG, "accountInDB.mExchangeType= " + account.exchangeType
                            + " accountInDB.mPayloadDisplayName=" + account.displayName
                            + " accountInDB.mStatus=" + account.status);
                    ExchangeClickListener listener = new ExchangeClickListener(account, getContext());
                    int icon = getExchangeStatusIcon(account);
                    mScreen.addPreference(createPreference(account.displayName, "", icon, listener));
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_exchangeaccount_defined), ""));
        }
    }

    private void displayFirewallPoliciesMdm56() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_firewall_safe_mdm56_title);
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.firewall.safe.mdm56");
        if (controller instanceof FirewallMdm56Controller) {
            Map<Integer, PolicyEntry> policies = (Map) ((FirewallMdm56Controller) controller).getPolicyData();
            if (policies != null && policies.size() > 0) {
                for (PolicyEntry entry : policies.values()) {
                    // 1400 holds domain filters. 1401 to 1404 hold IP rule lists, each shown under
                    // its own category.
                    switch (entry.policyName) {
                        case 1400:
                            addDomainFilterRules(entry);
                            break;
                        case 1401:
                        case 1402:
                        case 1403:
                        case 1404:
                            addFirewallRules(entry);
                            break;
                        default:
                            LogUtil.warn(TAG, "Not supported key: " + entry.policyName);
                            break;
                    }
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_firewall_policy_defined), ""));
        }
    }

    private void displayFirewallPoliciesSafe() {
        LogUtil.debug(TAG, "displayFirewallPoliciesSAFE--->begin");
        mScreen.removeAll();
        setTitleResource(R.string.policy_firewall_safe_title);
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.firewall.safe");
        if (controller instanceof FirewallSafeController) {
            Map<Integer, PolicyEntry> policies = (Map) ((FirewallSafeController) controller).getPolicyData();
            if (policies != null) {
                for (PolicyEntry entry : policies.values()) {
                    addFirewallPolicy(entry, mScreen);
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_firewall_policy_defined), ""));
        }
        LogUtil.debug(TAG, "displayFirewallPoliciesSAFE--->end");
    }

    private void addFirewallRules(PolicyEntry entry) {
        try {
            // A null result is treated like an empty list.
            List<FirewallRule> rules = FirewallRuleParser.parseIpRules(entry.policyName, entry.value, null);
            if (rules != null && rules.size() > 0) {
                PreferenceCategory category = new PreferenceCategory(getContext());
                int titleRes;
                switch (entry.policyName) {
                    case 1401:
                        titleRes = R.string.policy_firewall_ip_allow_rule;
                        break;
                    case 1402:
                        titleRes = R.string.policy_firewall_ip_deny_rule;
                        break;
                    case 1403:
                        titleRes = R.string.policy_firewall_ip_redirect_rule;
                        break;
                    case 1404:
                        titleRes = R.string.policy_firewall_ip_redirect_exception_rule;
                        break;
                    default:
                        LogUtil.warn(TAG, "unknown policy: " + entry.policyName);
                        titleRes = 0;
                        break;
                }
                // An unrecognised name gives titleRes 0, and its rules are not shown.
                if (titleRes > 0) {
                    category.setTitle(getString(titleRes));
                    mScreen.addPreference(category);
                    for (FirewallRule rule : rules) {
                        int icon;
                        PolicyMessageListener listener;
                        if (!entry.applied) {
                            icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
                            listener = new PolicyMessageListener(entry, getContext(),
                                    getString(R.string.policy_firewall_safe_mdm56_title));
                        } else {
                            listener = null;
                            icon = 0;
                        }
                        List<String> lines = new ArrayList<>();
                        lines.add(getString(R.string.policy_firewall_ip_rule_ip) + rule.getIp());
                        lines.add(getString(R.string.policy_firewall_ip_rule_port_number) + rule.getPort());
                        category.addPreference(createPreference(rule.getName(),
                                StringUtils.join(lines.iterator(), "\n"), icon, listener));
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.exception(TAG, "displayFirewallRules", e);
        }
    }

    private void displayKioskPolicy() {
        LogUtil.debug(TAG, "displayKioskPolicy-begin");
        mScreen.removeAll();
        setTitleText(getString(R.string.policy_kiosk_safe_title));
        PolicyController controller = PolicyControllerManager.getInstance().getController("com.telravio.mobile.kiosk");
        KioskState state;
        if (controller instanceof KioskController) {
            state = ((KioskController) controller).getKioskState();
        } else {
            state = null;
        }
        // The kiosk mode row appears only when the controller is present and returns a state. The
        // stored kiosk policies of type 25 follow it.
        if (state != null) {
            addKioskModePreference(state, mScreen);
        }
        for (PolicyEntry entry : mDatabase.getPolicies(25)) {
            addKioskPolicyPreference(entry, mScreen);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_kiosk_policy_set), ""));
        }
        LogUtil.debug(TAG, "displayKioskPolicy-end");
    }

    private void displayKnoxGarlaRo() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_advanced_restriction_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_garlaro");
        HashMap<Integer, PolicyEntry> policies = database.getPolicyMap(27);
        PolicyEntry bootVerification = policies.get(5901);
        if (bootVerification != null) {
            String rawValue = bootVerification.value;
            if (!TextUtils.isEmpty(rawValue)) {
                String title = getString(R.string.policy_ode_trusted_boot_verification);
                String value = toDisplayValue(rawValue);
                mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                        results.get("knox_garlaro_ode_trusted_boot_verification")));
            }
        }
        PolicyEntry ccMode = policies.get(5902);
        // Unlike boot verification above, this row also needs the entry to be marked supported.
        if (ccMode != null && ccMode.supported && !TextUtils.isEmpty(ccMode.value)) {
            String title = getString(R.string.policy_common_criteria_mode);
            // The stored value only decides whether the row appears. The text shown comes from the
            // controller's current CC mode, passed through toDisplayValue so "true"/"false" read
            // as enabled/disabled.
            String value = toDisplayValue(String.valueOf(AdvancedRestrictionController.getInstance().getCcMode()));
            Preference preference = createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_garlaro_cc_mode"));
            // createKnoxPreference may already have set a KnoxFailureListener for result 3. A
            // Preference holds one click listener, so this call replaces it, and the CC mode row
            // always opens the CC mode handler.
            preference.setOnPreferenceClickListener(new CcModeClickListener(getContext()));
            mScreen.addPreference(preference);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(
                    getString(R.string.no_advanced_restriction_policy_defined), ""));
        }
    }

    private void displayKnoxApplicationPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_application_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_application");
        PreferenceCategory uninstallDisallowedCategory = null;
        List<SsoWhitelist.Entry> ssoWhitelist = database.getSsoWhitelist(null);
        List<String> ssoPackages = new ArrayList<>();
        for (SsoWhitelist.Entry ssoEntry : ssoWhitelist) {
            ssoPackages.add(ssoEntry.packageName);
        }
        // The whitelist heading is added only when there is at least one entry.
        if (ssoWhitelist.size() > 0) {
            addListCategory(R.string.policy_knox_application_appwhitelist, mScreen, ssoPackages,
                    results.get("knox_sso_whitelist"));
        }
        // Types 8 to 14 are shown only when the extended policy set is supported. Type 11 and any
        // unknown type only log.
        boolean extendedSupported = KnoxFeatures.isExtendedPolicySupported();
        PreferenceCategory installWhitelistCategory = null;
        PreferenceCategory homeShortcutCategory = null;
        PreferenceCategory dataClearableWhitelistCategory = null;
        PreferenceCategory dataClearableBlacklistCategory = null;
        PreferenceCategory cacheClearableWhitelistCategory = null;
        PreferenceCategory cacheClearableBlacklistCategory = null;
        PreferenceCategory moveToContainerCategory = null;
        PreferenceCategory appInstallWhitelistCategory = null;
        PreferenceCategory appInstallBlacklistCategory = null;
        PreferenceCategory signatureWhitelistCategory = null;
        PreferenceCategory signatureBlacklistCategory = null;
        PreferenceCategory disabledCategory = null;
        // Entries of each type are grouped under a category created on first use. Headings appear
        // in the order their first policy is read, and a heading never appears empty.
        for (KnoxAppPolicy policy : database.getKnoxAppPolicies()) {
            switch (policy.type) {
                case 1:
                    disabledCategory = getOrCreateCategory(disabledCategory,
                            R.string.policy_knox_application_disabledapp);
                    // Result keys are the prefix with the package name appended directly, e.g.
                    // "knox_application_disabled" + "com.example.app" gives
                    // "knox_application_disabledcom.example.app".
                    disabledCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                            results.get("knox_application_disabled" + policy.packageName)));
                    break;
                case 2:
                    installWhitelistCategory = getOrCreateCategory(installWhitelistCategory,
                            R.string.policy_knox_application_install_app_whitelist);
                    installWhitelistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                            results.get("knox_application_install_app_whitelist" + policy.packageName)));
                    break;
                case 3:
                    homeShortcutCategory = getOrCreateCategory(homeShortcutCategory,
                            R.string.policy_knox_application_add_home_shortcut);
                    homeShortcutCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                            results.get("knox_application_add_home_shortcut" + policy.packageName)));
                    break;
                case 4:
                    dataClearableWhitelistCategory = getOrCreateCategory(dataClearableWhitelistCategory,
                            R.string.policy_knox_application_data_clearable_whitelist);
                    dataClearableWhitelistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                            results.get("knox_application_data_clearable_whitelist" + policy.packageName)));
                    break;
                case 5:
                    dataClearableBlacklistCategory = getOrCreateCategory(dataClearableBlacklistCategory,
                            R.string.policy_knox_application_data_clearable_blacklist);
                    dataClearableBlacklistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                            results.get("knox_application_data_clearable_blacklist" + policy.packageName)));
                    break;
                case 6:
                    cacheClearableWhitelistCategory = getOrCreateCategory(cacheClearableWhitelistCategory,
                            R.string.policy_knox_application_cache_clearable_whitelist);
                    cacheClearableWhitelistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                            results.get("knox_application_cache_clearable_whitelist" + policy.packageName)));
                    break;
                case 7:
                    cacheClearableBlacklistCategory = getOrCreateCategory(cacheClearableBlacklistCategory,
                            R.string.policy_knox_application_cache_clearable_blacklist);
                    cacheClearableBlacklistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                            results.get("knox_application_cache_clearable_blacklist" + policy.packageName)));
                    break;
                case 8:
                    if (extendedSupported) {
                        moveToContainerCategory = getOrCreateCategory(moveToContainerCategory,
                                R.string.policy_knox_application_allow_move_app_to_container);
                        // For type 8 the value is held in packageName, so it goes through
                        // toDisplayValue and uses a single result key with no package suffix.
                        moveToContainerCategory.addPreference(createKnoxPreference(toDisplayValue(policy.packageName),
                                "", true, results.get("knox_application_allow_move_app_to_container")));
                    }
                    break;
                case 9:
                    if (extendedSupported) {
                        appInstallWhitelistCategory = getOrCreateCategory(appInstallWhitelistCategory,
                                R.string.policy_knox_application_app_install_whitelist);
                        appInstallWhitelistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                                results.get("knox_application_app_install_whitelist" + policy.packageName)));
                    }
                    break;
                case 10:
                    if (extendedSupported) {
                        appInstallBlacklistCategory = getOrCreateCategory(appInstallBlacklistCategory,
                                R.string.policy_knox_application_app_install_blacklist);
                        appInstallBlacklistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                                results.get("knox_application_app_install_blacklist" + policy.packageName)));
                    }
                    break;
                case 12:
                    if (extendedSupported) {
                        signatureWhitelistCategory = getOrCreateCategory(signatureWhitelistCategory,
                                R.string.policy_knox_application_app_signature_install_whitelist);
                        signatureWhitelistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                                results.get("knox_application_app_install_whitelist" + policy.packageName)));
                    }
                    break;
                case 13:
                    if (extendedSupported) {
                        signatureBlacklistCategory = getOrCreateCategory(signatureBlacklistCategory,
                                R.string.policy_knox_application_app_signature_install_blacklist);
                        signatureBlacklistCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                                results.get("knox_application_app_install_blacklist" + policy.packageName)));
                    }
                    break;
                case 14:
                    if (extendedSupported) {
                        uninstallDisallowedCategory = getOrCreateCategory(uninstallDisallowedCategory,
                                R.string.policy_knox_application_app_uninstall_disallowed);
                        uninstallDisallowedCategory.addPreference(createKnoxPreference(policy.packageName, "", true,
                                results.get("knox_application_app_uninstall_disallowed" + policy.packageName)));
                    }
                    break;
                default:
                    LogUtil.debug(TAG, "Not supported type: " + policy.type);
                    break;
            }
        }
    }

    private void displayKnoxAttestationPolicy() {
        mScreen.removeAll();
        setTitleText(getString(R.string.policy_knox_attestation_title));
        // The row appears only if the preference key exists. The value is read with false as the
        // default.
        if (PrefUtils.contains("ATTESTATION_VERIFICATION_REQUIRED_GP")) {
            String disabled = getString(R.string.disabled);
            String value = PrefUtils.getBoolean("ATTESTATION_VERIFICATION_REQUIRED_GP", false)
                    ? getString(R.string.enabled) : disabled;
            mScreen.addPreference(createPreference(getString(R.string.policy_knox_attestation_check_required),
                    value, 0, null));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_knox_attestation_no_defined), ""));
        }
    }

    private void displayKnoxAuditLogPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_audit_log_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_auditlog");
        // A single value is read; the row appears only when it is non-empty.
        String rawValue = database.getPolicyValues(22).get(5501);
        if (!TextUtils.isEmpty(rawValue)) {
            String title = getString(R.string.policy_audit_log_enable);
            String value = toDisplayValue(rawValue);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_auditlog_enable")));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_audit_log_policy_defined), ""));
        }
    }

    private void displayKnoxBillingPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_billing_title);
        BillingController controller = BillingController.getInstance();
        String rawValue = controller.getPolicyValue();
        // The stored value is a JSON document. createBillingPreference parses it to build the
        // title and summary.
        if (!TextUtils.isEmpty(rawValue)) {
            String value = toDisplayValue(rawValue);
            mScreen.addPreference(createBillingPreference(value, controller.getPolicyResult()));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_default_no_billing_policy), ""));
        }
    }

    private void displayKnoxBrowserPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_browser_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_browser");
        // Absent keys give null, and their rows are skipped by the empty checks.
        HashMap<Integer, String> values = database.getPolicyValues(5);
        String autofill = values.get(5102);
        if (!TextUtils.isEmpty(autofill)) {
            String title = getString(R.string.policy_knox_browser_autofill);
            String value = toDisplayValue(autofill);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_browser_autofill")));
        }
        String cookie = values.get(5105);
        if (!TextUtils.isEmpty(cookie)) {
            String title = getString(R.string.policy_knox_browser_cookie);
            String value = toDisplayValue(cookie);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_browser_cookie")));
        }
        String forceWarning = values.get(5103);
        if (!TextUtils.isEmpty(forceWarning)) {
            String title = getString(R.string.policy_knox_browser_forcewarning);
            String value = toDisplayValue(forceWarning);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_browser_force_warning")));
        }
        String javascript = values.get(5101);
        if (!TextUtils.isEmpty(javascript)) {
            String title = getString(R.string.policy_knox_browser_javascript);
            String value = toDisplayValue(javascript);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_browser_javascript")));
        }
        String popup = values.get(5104);
        if (!TextUtils.isEmpty(popup)) {
            String title = getString(R.string.policy_knox_browser_popup);
            String value = toDisplayValue(popup);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_browser_popup")));
        }
        String smartcard = values.get(5106);
        if (!TextUtils.isEmpty(smartcard)) {
            String title = getString(R.string.policy_knox_browser_smartcard);
            String value = toDisplayValue(smartcard);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_browser_smartcard")));
        }
    }

    private void displayKnoxCertificatePolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.certificate_title);
        // Policies of types 20 and 21 are shown together, in that order. The list returned for
        // type 20 is extended in place.
        List<PolicyEntry> policies = mDatabase.getPolicies(20);
        policies.addAll(mDatabase.getPolicies(21));
        KnoxCertificateController controller = KnoxCertificateController.getInstance();
        for (PolicyEntry entry : policies) {
            String title;
            String value;
            switch (entry.policyName) {
                case 5401:
                    title = getString(R.string.trusted_certificate_authorities);
                    value = controller.describeTrustedAuthorities(entry);
                    break;
                case 5402:
                    title = getString(R.string.certificate_validation_before_install);
                    // 5402 has no custom text, so it takes the true/false fallback below.
                    value = null;
                    break;
                case 5403:
                    title = getString(R.string.revocation_check);
                    value = controller.describeRevocationCheck(entry);
                    break;
                default:
                    LogUtil.debug(TAG, "unknow policy name object:" + entry.toString());
                    title = null;
                    value = null;
                    break;
            }
            if (value == null) {
                if (entry.value.equals("true")) {
                    value = getString(R.string.enabled);
                } else if (entry.value.equals("false")) {
                    value = getString(R.string.disabled);
                } else {
                    value = entry.value;
                }
            }
            int icon;
            PolicyMessageListener listener;
            if (!entry.applied) {
                icon = !entry.supported ? R.drawable.icn_about : R.drawable.icn_warning;
                listener = new PolicyMessageListener(entry, getContext(), getString(R.string.certificate_title));
            } else {
                listener = null;
                icon = 0;
            }
            mScreen.addPreference(createPreference(title, value, icon, listener));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_certificate_policy_defined), ""));
        }
    }

    private void displayContainerCertificates() {
        mScreen.removeAll();
        setTitleResource(R.string.container_certificate_title);
        ContainerCertificateController controller = ContainerCertificateController.getInstance();
        // Read once before the loop, so every failed certificate uses the same kind of popup.
        boolean knoxFailure = controller.hasKnoxFailure();
        for (ContainerCertificate certificate : controller.getCertificates()) {
            int status = certificate.getStatus();
            int icon = 0;
            DetailClickListener listener;
            // Only status 3 gets an icon and a popup. With a Knox failure recorded, the popup is
            // the generic Knox failure view; otherwise it is a per-certificate install error.
            if (3 == status) {
                if (knoxFailure) {
                    listener = new KnoxFailureListener(getContext());
                    icon = R.drawable.icn_warning;
                } else {
                    listener = new PolicyMessageListener(getContext(), getString(R.string.policy_knox_failed_title),
                            getString(R.string.afw_cert_install_error, certificate.getName()));
                    icon = R.drawable.icn_warning;
                }
            } else {
                listener = null;
            }
            mScreen.addPreference(createPreference(certificate.getName(), "", icon, listener));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_certificate_policy_defined), ""));
        }
    }

    @SuppressLint("Range")
    private void displayKnoxDeviceAccountPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_device_account_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_device_account");
        Cursor cursor = null;
        List<String> blacklist;
        List<String> whitelist;
        try {
            // Rows with status 4 are excluded. The finally block closes the cursor on any exit
            // from the read loop.
            cursor = database.query("knox_account_policy", null, "status <> 4", null, null);
            blacklist = new ArrayList<>();
            whitelist = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String list = cursor.getString(cursor.getColumnIndex("list"));
                    try {
                        JSONArray array = new JSONArray(list);
                        LogUtil.debug(TAG, array.toString());
                        for (int i = 0; i < array.length(); i++) {
                            // Type 1 fills the blacklist and type 2 the whitelist; rows of other
                            // types are read but dropped. A malformed list loses only that row's
                            // remaining items, and items read before the error are kept.
                            if (type == 1) {
                                blacklist.add(array.getString(i));
                            } else if (type == 2) {
                                whitelist.add(array.getString(i));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (blacklist.size() > 0) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_knox_device_account_black);
            mScreen.addPreference(category);
            for (String account : blacklist) {
                // hasValue is false here, so these rows never show a failure icon, whatever the
                // stored result.
                category.addPreference(createKnoxPreference(account, "", false,
                        results.get("knox_device_account_blacklist")));
            }
        }
        if (whitelist.size() > 0) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_knox_device_account_white);
            mScreen.addPreference(category);
            for (String account : whitelist) {
                category.addPreference(createKnoxPreference(account, "", false,
                        results.get("knox_device_account_whitelist")));
            }
        }
    }

    private void displayKnoxDeviceRestrictionPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_device_restriction_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_device_restriction");
        // A single value is read; the row appears only when it is non-empty.
        String rawValue = database.getPolicyValues(37).get(10001);
        if (!TextUtils.isEmpty(rawValue)) {
            String title = getString(R.string.policy_allow_other_admin_app_installation);
            String value = toDisplayValue(rawValue);
            mScreen.addPreference(createDeviceRestrictionPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_device_restriction_allowadminappinstallation")));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_policy_defined), ""));
        }
    }

    @SuppressLint("Range")
    private void displayKnoxEmailPermissionPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_email_permission_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_email_permission");
        String allowAddition = null;
        Cursor cursor = database.query("knox_email_permission", null, null, null, null);
        List<String> forwardList = new ArrayList<>();
        List<String> htmlList = new ArrayList<>();
        // With a null cursor every list stays empty, and no rows or message appear on this screen.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("permisson_type"));
                    String permission = cursor.getString(cursor.getColumnIndex("permission_value"));
                    // Type 3 reads the same value column as an integer flag and becomes
                    // "true"/"false". Types 1 and 2 collect text entries. Other types are ignored.
                    if (type == 3) {
                        allowAddition = Boolean.toString(
                                DbUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("permission_value"))));
                    } else if (type == 1) {
                        forwardList.add(permission);
                    } else if (type == 2) {
                        htmlList.add(permission);
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (!TextUtils.isEmpty(allowAddition)) {
            String title = getString(R.string.policy_knox_email_permission_allow_addition);
            String value = toDisplayValue(allowAddition);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_email_permission_addition")));
        }
        if (forwardList.size() > 0) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_knox_email_permission_allow_forward);
            mScreen.addPreference(category);
            for (String permission : forwardList) {
                category.addPreference(createKnoxPreference(permission, "", !TextUtils.isEmpty(permission),
                        results.get("knox_email_permission_allow_forwarding" + permission)));
            }
        }
        if (htmlList.size() > 0) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_knox_email_permission_allow_html);
            mScreen.addPreference(category);
            for (String permission : htmlList) {
                category.addPreference(createKnoxPreference(permission, "", !TextUtils.isEmpty(permission),
                        results.get("knox_email_permission_allow_html" + permission)));
            }
        }
    }

    private void displayKnoxEmailAccounts() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_email_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        database.getPolicyResults("knox_email_account");
        // The Knox email list uses target 2, and accounts with status 2 are excluded.
        Cursor cursor = database.query("knox_email", null, "status!=? AND target=?",
                new String[]{Integer.toString(2), String.valueOf(2)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    KnoxEmailAccount account = new KnoxEmailAccount(cursor);
                    // Status 1 shows view-more, and anything else shows the warning icon.
                    int icon = 1 != account.status ? R.drawable.icn_warning : R.drawable.icn_viewmore;
                    mScreen.addPreference(createPreference(account.displayName, "", icon,
                            new KnoxEmailClickListener(account, getContext())));
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private void displayKnoxExchangePolicy() {
        LogUtil.debug(TAG, "checkDisplayKnoxExchangePolicies");
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_exchange_title);
        for (ExchangeAccount account : KnoxExchangeController.getInstance().getAccounts()) {
            // As on the other Exchange screens, status 8 accounts are hidden.
            if (account.status != 8) {
                String name = account.displayName;
                int icon = getExchangeStatusIcon(account);
                LogUtil.debug(TAG, "checkExchangeAccountStatus->" + account.status);
                mScreen.addPreference(createPreference(name, "", icon,
                        new KnoxExchangeClickListener(account, getContext())));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_knox_exchange_no_policy_set), ""));
        }
    }

    @SuppressLint("Range")
    private void displayKnoxFirewallPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_firewall_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_firewall");
        Cursor cursor = database.query("knox_firewall", null, null, null, null);
        List<String> allowRules = new ArrayList<>();
        List<String> denyRules = new ArrayList<>();
        List<String> redirectExceptionRules = new ArrayList<>();
        List<String> rerouteRules = new ArrayList<>();
        List<String> urlFilters = new ArrayList<>();
        String urlFilterReport = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("policy_type"));
                    // Each rule is formatted as it is read, and the joined list is formatted once
                    // more before display.
                    String rule = FirewallText.format(cursor.getString(cursor.getColumnIndex("policy_value")));
                    if (type == 1) {
                        allowRules.add(rule);
                    } else if (type == 2) {
                        denyRules.add(rule);
                    } else if (type == 3) {
                        redirectExceptionRules.add(rule);
                    } else if (type == 4) {
                        rerouteRules.add(rule);
                    } else if (type == 5) {
                        urlFilters.add(rule);
                    } else if (type == 6) {
                        // Type 6 is an integer flag rather than a rule. It is read as a boolean
                        // and later shown as enabled/disabled.
                        urlFilterReport = Boolean.toString(
                                DbUtils.toBoolean(cursor.getInt(cursor.getColumnIndex("policy_value"))));
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (allowRules.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_allow_rules);
            String value = FirewallText.format(joinWithCommas(allowRules));
            // In this branch hasValue is always true, so only the stored result decides whether
            // the warning icon appears. The same holds for the other rule lists below.
            mScreen.addPreference(createKnoxPreference(title, value, allowRules.size() > 0,
                    results.get("knox_firewall_allow_rules")));
        }
        if (denyRules.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_deny_rules);
            String value = FirewallText.format(joinWithCommas(denyRules));
            mScreen.addPreference(createKnoxPreference(title, value, denyRules.size() > 0,
                    results.get("knox_firewall_deny_rules")));
        }
        if (redirectExceptionRules.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_redirect_ex_rules);
            String value = FirewallText.format(joinWithCommas(redirectExceptionRules));
            mScreen.addPreference(createKnoxPreference(title, value, redirectExceptionRules.size() > 0,
                    results.get("knox_firewall_redirect_ex_rules")));
        }
        if (rerouteRules.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_reroute_rules);
            String value = FirewallText.format(joinWithCommas(rerouteRules));
            mScreen.addPreference(createKnoxPreference(title, value, rerouteRules.size() > 0,
                    results.get("knox_firewall_reroute_rules")));
        }
        if (urlFilters.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_url_filtering);
            String value = FirewallText.format(joinWithCommas(urlFilters));
            mScreen.addPreference(createKnoxPreference(title, value, urlFilters.size() > 0,
                    results.get("knox_firewall_url_filtering")));
        }
        if (!TextUtils.isEmpty(urlFilterReport)) {
            String title = getString(R.string.policy_knox_firewall_url_filtering_report);
            String value = toDisplayValue(urlFilterReport);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_firewall_url_filtering_report")));
        }
    }

    private void displayKnoxGooglePlayPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_google_play_title);
        GooglePlayController controller = GooglePlayController.getInstance();
        String rawValue = controller.getPolicyValue();
        if (!TextUtils.isEmpty(rawValue)) {
            String title = getString(R.string.policy_google_play_enable);
            String value = toDisplayValue(rawValue);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    controller.getPolicyResult()));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_google_play_policy_defined), ""));
        }
    }

    private void displayKnoxPasscodePolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_passcode_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_passcode");
        for (PolicyEntry entry : database.getPolicies(4)) {
            // Entries that are unsupported or have an empty value are skipped. So is any policy
            // name that PasscodePolicyText has no title for.
            if (entry.supported && !TextUtils.isEmpty(entry.value)) {
                String title = PasscodePolicyText.getTitle(getContext(), entry.policyName);
                if (title != null) {
                    String value = toDisplayValue(
                            PasscodePolicyText.getValue(getContext(), entry.policyName, entry.value));
                    // The result key is looked up per policy name. A name missing from that map
                    // gives a null result, which means no icon.
                    String resultKey = (String) PasscodePolicyText.getResultKeys().get(entry.policyName);
                    mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                            results.get(resultKey)));
                }
            }
        }
        // Multi-factor authentication has its own policy type and result table, but it is shown on
        // the passcode screen.
        HashMap<String, Integer> mfaResults = database.getPolicyResults("knox_multi_factor_authentication");
        String mfaValue = database.getPolicyValues(28).get(6001);
        if (!TextUtils.isEmpty(mfaValue)) {
            String title = getString(R.string.policy_multi_factor_authentication);
            String value = toDisplayValue(mfaValue);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    mfaResults.get("knox_multi_factor_authentication_enable")));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_knox_passcode_no_policy_set), ""));
        }
    }

    private void displayKnoxRestrictionPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_restriction_title);
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_restriction");
        HashMap<Integer, String> values = database.getPolicyValues(13);
        String camera = values.get(5202);
        if (!TextUtils.isEmpty(camera)) {
            String title = getString(R.string.policy_knox_restriction_allow_camera);
            String value = toDisplayValue(camera);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_allow_camera")));
        }
        String shareList = values.get(5201);
        if (!TextUtils.isEmpty(shareList)) {
            String title = getString(R.string.policy_knox_restriction_allow_sharelist);
            String value = toDisplayValue(shareList);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_allow_sharelist")));
        }
        String secureKeypad = values.get(5203);
        if (!TextUtils.isEmpty(secureKeypad)) {
            String title = getString(R.string.policy_knox_restriction_use_securekeypad);
            String value = toDisplayValue(secureKeypad);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_use_securekeypad")));
        }
        String screenCapture = values.get(5204);
        if (!TextUtils.isEmpty(screenCapture)) {
            String title = getString(R.string.policy_knox_restriction_set_screen_capture);
            String value = toDisplayValue(screenCapture);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_set_screen_capture")));
        }
        String moveToContainer = values.get(5205);
        if (!TextUtils.isEmpty(moveToContainer)) {
            String title = getString(R.string.policy_knox_restriction_set_allow_move_files_to_container);
            String value = toDisplayValue(moveToContainer);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_set_allow_move_files_to_container")));
        }
        String moveToOwner = values.get(5206);
        if (!TextUtils.isEmpty(moveToOwner)) {
            String title = getString(R.string.policy_knox_restriction_set_allow_move_files_to_owner);
            String value = toDisplayValue(moveToOwner);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_set_allow_move_files_to_owner")));
        }
        // The entry in the values map only decides whether the category appears. The items come
        // from the separate value list for the same key. Titles are translated, but result keys
        // use the untranslated value.
        if (!TextUtils.isEmpty(values.get(5207))) {
            List<String> syncValues = database.getPolicyValueList(5207);
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_knox_restriction_allow_change_sync_data);
            mScreen.addPreference(category);
            for (String syncValue : syncValues) {
                category.addPreference(createKnoxPreference(translateDataSyncValue(syncValue), "", true,
                        results.get("knox_restriction_set_allow_change_data_sync" + syncValue)));
            }
        }
        if (!TextUtils.isEmpty(values.get(5208))) {
            List<String> syncValues = database.getPolicyValueList(5208);
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_knox_restriction_disallow_change_sync_data);
            mScreen.addPreference(category);
            for (String syncValue : syncValues) {
                category.addPreference(createKnoxPreference(translateDataSyncValue(syncValue), "", true,
                        results.get("knox_restriction_set_disallow_change_data_sync" + syncValue)));
            }
        }
        String bluetooth = values.get(5209);
        if (!TextUtils.isEmpty(bluetooth)) {
            String title = getString(R.string.policy_knox_restriction_enable_bluetooth);
            String value = toDisplayValue(bluetooth);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_enable_bluetooth")));
        }
        String nfc = values.get(5210);
        if (!TextUtils.isEmpty(nfc)) {
            String title = getString(R.string.policy_knox_restriction_enable_nfc);
            String value = toDisplayValue(nfc);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_enable_nfc")));
        }
        String sdcardWhitelist = values.get(5211);
        if (!TextUtils.isEmpty(sdcardWhitelist)) {
            try {
                // The stored value is a JSON array of strings. Each item becomes its own row with
                // its own result key, e.g. item "x" uses
                // "knox_restriction_allow_sdcard_whiteListx".
                JSONArray array = new JSONArray(sdcardWhitelist);
                int length = array.length();
                PreferenceCategory category = new PreferenceCategory(getContext());
                category.setTitle(R.string.policy_knox_restriction_allow_sdcard_white_list);
                mScreen.addPreference(category);
                for (int i = 0; i < length; i++) {
                    String item = array.getString(i);
                    category.addPreference(createKnoxPreference(item, "", true,
                            results.get("knox_restriction_allow_sdcard_whiteList" + item)));
                }
            } catch (JSONException e) {
                LogUtil.exception(TAG, "Failed to convert", e);
            }
        }
        String usbAccess = values.get(5212);
        if (!TextUtils.isEmpty(usbAccess)) {
            String title = getString(R.string.policy_knox_restriction_enable_usb_access);
            String value = toDisplayValue(usbAccess);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_enable_usb_access")));
        }
        String contactsSharing = values.get(5213);
        if (!TextUtils.isEmpty(contactsSharing)) {
            String title = getString(R.string.policy_knox_restriction_enable_contacts_sharing);
            String value = toDisplayValue(contactsSharing);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_allow_contacts_sharing")));
        }
        String adminAppInstallation = values.get(5214);
        if (!TextUtils.isEmpty(adminAppInstallation)) {
            String title = getString(R.string.policy_allow_other_admin_app_installation);
            String value = toDisplayValue(adminAppInstallation);
            mScreen.addPreference(createDeviceRestrictionPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_restriction_allow_other_admin_app_installation")));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(
                    getString(R.string.policy_knox_restriction_no_policy_set), ""));
        }
    }

    private void displayKnoxDefaultDataSync() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_default_configure);
        HashMap<Integer, List<String>> syncLists = DataSyncController.getInstance().getDataSyncLists();
        // 7001 holds the allowed list and 7002 the disallowed list. A missing or empty list adds
        // no category.
        List<String> allowList = syncLists.get(7001);
        if (allowList != null && !allowList.isEmpty()) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_default_allow_data_sync);
            mScreen.addPreference(category);
            for (String syncValue : allowList) {
                // Default data sync rows pass no result, so they never show a failure icon.
                category.addPreference(createKnoxPreference(translateDataSyncValue(syncValue), "", true, null));
            }
        }
        List<String> disallowList = syncLists.get(7002);
        if (disallowList != null && !disallowList.isEmpty()) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_default_disallow_data_sync);
            mScreen.addPreference(category);
            for (String syncValue : disallowList) {
                category.addPreference(createKnoxPreference(translateDataSyncValue(syncValue), "", true, null));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_default_no_data_sync), ""));
        }
    }

    private void addApplicationPolicyPreference(PolicyEntry entry, PreferenceScreen screen) {
        LogUtil.debug(TAG, "addApplicationPolicyPreference-begin object:" + entry.toString());
        PolicyMessageListener listener = null;
        String title;
        String value;
        switch (entry.policyName) {
            case 800:
                title = getString(R.string.policy_application_applications_installation);
                // 800 and 801 use "1" and "0" for allow and disallow. Other text falls to the
                // generic mapping below.
                if (entry.value.equals("1")) {
                    value = getString(R.string.policy_application_mode_allow);
                } else if (entry.value.equals("0")) {
                    value = getString(R.string.policy_application_mode_disallow);
                } else {
                    value = null;
                }
                break;
            case 801:
                title = getString(R.string.policy_application_applications_uninstallation);
                if (entry.value.equals("1")) {
                    value = getString(R.string.policy_application_mode_allow);
                } else if (entry.value.equals("0")) {
                    value = getString(R.string.policy_application_mode_disallow);
                } else {
                    value = null;
                }
                break;
            case 802:
                title = getString(R.string.policy_application_installation_disallowed_by_package_name);
                value = null;
                break;
            case 803:
                title = getString(R.string.policy_application_installation_allowed_by_package_name);
                value = null;
                break;
            case 804:
                title = getString(R.string.policy_application_installation_disallowed_by_signature);
                value = null;
                break;
            case 805:
                title = getString(R.string.policy_application_installation_allowed_by_signature);
                value = null;
                break;
            case 806:
                title = getString(R.string.policy_application_applications_can_not_stop);
                value = null;
                break;
            case 807:
                title = getString(R.string.policy_application_applications_can_stop);
                value = null;
                break;
            case 808:
                title = getString(R.string.policy_application_show_notification_disallowed);
                value = null;
                break;
            case 809:
                title = getString(R.string.policy_application_show_notification_allowed);
                value = null;
                break;
            case 810:
                title = getString(R.string.policy_application_applications_uninstallation_enabled);
                value = null;
                break;
            case 811:
                title = getString(R.string.policy_application_applications_uninstallation_disabled);
                value = null;
                break;
            case 812:
                title = getString(R.string.policy_application_enable_applications);
                value = null;
                break;
            case 813:
                title = getString(R.string.policy_application_disable_applications);
                value = null;
                break;
            case 814:
                title = getString(R.string.policy_application_widget_add_to_homescreen_disallowed);
                value = null;
                break;
            case 815:
                title = getString(R.string.policy_application_widget_add_to_homescreen);
                value = null;
                break;
            case 816:
                title = getString(R.string.policy_application_add_home_shortcut);
                value = null;
                break;
            case 817:
                title = getString(R.string.policy_application_delete_home_shortcut);
                value = null;
                break;
            case 818:
                title = getString(R.string.policy_application_permission_for_applications_disallowed);
                // 818, 819 and 824 are described by PermissionText instead of the generic mapping.
                value = PermissionText.describe(entry);
                break;
            case 819:
                title = getString(R.string.policy_application_permission_for_applications_allowed);
                value = PermissionText.describe(entry);
                break;
            case 820:
                title = getString(R.string.policy_application_applications_launch_enabled);
                value = null;
                break;
            case 821:
                title = getString(R.string.policy_application_applications_launch_disabled);
                value = null;
                break;
            case 822:
                title = getString(R.string.policy_application_notification_mode);
                // 822 maps "2", "3" and "4" to block all, block text, and block text and sound.
                // Other values fall to the generic mapping.
                if (entry.value.equals("2")) {
                    value = getString(R.string.policy_application_notification_blockall);
                } else if (entry.value.equals("3")) {
                    value = getString(R.string.policy_application_notification_block_text);
                } else if (entry.value.equals("4")) {
                    value = getString(R.string.policy_application_notification_block_text_sound);
                } else {
                    value = null;
                }
                break;
            case 823:
                title = getString(R.string.policy_application_treated_as_managed);
                value = null;
                break;
            case 824:
                title = getString(R.string.policy_application_applications_blocked_on_permission);
                value = PermissionText.describe(entry);
                break;
            case 826:
                title = getString(R.string.policy_application_exclude_from_battery_optimization);
                value = null;
                break;
            default:
                title = getString(R.string.unknown);
                LogUtil.error(TAG, "should not be here object.mPolicyName: " + entry.policyName);
                value = null;
                break;
        }
        if (value == null) {
            if (entry.value.equals("true")) {
                value = getString(R.string.enabled);
            } else if (entry.value.equals("false")) {
                value = getString(R.string.disabled);
            } else {
                value = entry.value;
            }
        }
        LogUtil.debug(TAG, "value: " + value);
        int icon;
        if (!entry.applied) {
            icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
            // Here the popup is titled with the row's own title, not the screen title.
            listener = new PolicyMessageListener(entry, getContext(), title);
        } else {
            icon = 0;
        }
        screen.addPreference(createPreference(title, value, icon, listener));
        LogUtil.debug(TAG, "addApplicationPolicyPreference-end");
    }

    private void displayKnoxSystemVpn() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_system_vpn_title);
        PreferenceCategory category = new PreferenceCategory(getContext());
        category.setTitle(R.string.policy_knox_vpn_profile);
        mScreen.addPreference(category);
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.profile.vpn.knox.");
        if (controller instanceof KnoxVpnController) {
            List<KnoxVpnProfile> profiles = (List) ((KnoxVpnController) controller).getPolicyData();
            if (profiles.size() > 0) {
                for (KnoxVpnProfile profile : profiles) {
                    int state = profile.state;
                    // The system VPN screen lists only system-wide Knox profiles and generic
                    // profiles with scope 0. State 2 is hidden, and state 1 counts as applied, so
                    // it shows no icon.
                    if (state != 2 && profile.systemVpn) {
                        category.addPreference(createVpnProfilePreference(profile.name, "", state == 1,
                                "com.mocana.vpn.android"));
                    }
                }
            }
        }
        // Generic VPN profiles are considered only when the device supports generic VPN. Their
        // rows join the same category as the Knox rows.
        if (KnoxFeatures.isGenericVpnSupported()) {
            LogUtil.info(TAG, "Try to display generic system vpn accounts");
            PolicyController genericController = PolicyControllerManager.getInstance()
                    .getController("com.telravio.profile.vpn2.knox.");
            if (genericController instanceof GenericVpnController) {
                for (GenericVpnProfile profile
                        : (List<GenericVpnProfile>) (List) ((GenericVpnController) genericController).getPolicyData()) {
                    int state = profile.state;
                    if (state != 2 && profile.config.scope == 0) {
                        category.addPreference(createVpnProfilePreference(profile.name, "", state == 1,
                                profile.packageName));
                    }
                }
            }
        }
        // The category itself counts as a preference. An empty VPN category must be removed before
        // the count check below, or the no-VPN message would never appear.
        if (category.getPreferenceCount() <= 0) {
            mScreen.removePreference(category);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_vpn_networks_defined), ""));
        }
    }

    private void addBluetoothPolicyPreference(PolicyEntry entry, PreferenceScreen screen) {
        String title = getString(R.string.unknown);
        PolicyMessageListener listener = null;
        String value;
        // 1007/1008 and 1012/1013 get descriptive text. The others use the true/false mapping
        // below.
        switch (entry.policyName) {
            case 1000:
                title = getString(R.string.policy_bluetooth_allow_outgoing_calls);
                value = null;
                break;
            case 1001:
                title = getString(R.string.policy_bluetooth_desktop_connectivity_state);
                value = null;
                break;
            case 1003:
                title = getString(R.string.policy_bluetooth_discoverable_state);
                value = null;
                break;
            case 1004:
                title = getString(R.string.policy_bluetooth_allow_bluetooth_data_transfer);
                value = null;
                break;
            case 1005:
                title = getString(R.string.policy_bluetooth_pairing_state);
                value = null;
                break;
            case 1006:
                title = getString(R.string.policy_bluetooth_limited_discoverable_state);
                value = null;
                break;
            case 1007:
                title = getString(R.string.policy_bluetooth_bluetooth_uuid_whitelist);
                value = BluetoothPolicyText.describeUuids(getContext(), entry);
                break;
            case 1008:
                title = getString(R.string.policy_bluetooth_bluetooth_uuid_blacklist);
                value = BluetoothPolicyText.describeUuids(getContext(), entry);
                break;
            case 1009:
                title = getString(R.string.policy_bluetooth_bluetooth_devices_whitelist);
                value = null;
                break;
            case 1010:
                title = getString(R.string.policy_bluetooth_bluetooth_devices_blacklist);
                value = null;
                break;
            case 1011:
                title = getString(R.string.policy_bluetooth_allow_bluetooth_log_enabled);
                value = null;
                break;
            case 1012:
                title = getString(R.string.policy_bluetooth_profile_enabled);
                value = BluetoothPolicyText.describeProfiles(getContext(), entry);
                break;
            case 1013:
                title = getString(R.string.policy_bluetooth_profile_disabled);
                value = BluetoothPolicyText.describeProfiles(getContext(), entry);
                break;
            default:
                LogUtil.debug(TAG, "unrecognized policy key");
                value = null;
                break;
        }
        int icon;
        if (!entry.applied) {
            icon = !entry.supported ? R.drawable.icn_about : R.drawable.icn_warning;
            listener = new PolicyMessageListener(entry, getContext(), getString(R.string.policy_bluetooth_safe_title));
        } else {
            icon = 0;
        }
        if (value == null) {
            if (entry.value.equals("true")) {
                value = getString(R.string.enabled);
            } else if (entry.value.equals("false")) {
                value = getString(R.string.disabled);
            } else {
                value = entry.value;
            }
        }
        screen.addPreference(createPreference(title, value, icon, listener));
    }

    private void displayKnoxTimaKeystorePolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_tima_keystore_title);
        TimaKeystoreController controller = TimaKeystoreController.getInstance();
        String rawValue = controller.getPolicyValue();
        // Only null is filtered here, so an empty stored value still produces a row, unlike the
        // other single-value screens.
        if (rawValue != null) {
            String title = getString(R.string.policy_tima_keystore_enable);
            String value = toDisplayValue(rawValue);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    controller.getPolicyResult()));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_tima_keystore_policy_defined), ""));
        }
    }

    private void addFirewallPolicy(PolicyEntry entry, PreferenceScreen screen) {
        LogUtil.debug(TAG, "addFirewallPolicy--->begin");
        String title = getString(R.string.unknown);
        String value;
        switch (entry.policyName) {
            case 900:
                title = getString(R.string.policy_firewall_set_allow_rules);
                value = null;
                break;
            case 901:
                title = getString(R.string.policy_firewall_set_deny_rules);
                value = null;
                break;
            case 902:
                title = getString(R.string.policy_firewall_set_reroute_rules);
                value = null;
                break;
            case 903:
                title = getString(R.string.policy_firewall_set_proxy_rules);
                value = null;
                break;
            case 905:
                title = getString(R.string.policy_firewall_urls_filtering);
                value = null;
                break;
            case 906:
                title = getString(R.string.policy_firewall_url_filtering_report);
                value = null;
                break;
            case 907:
                title = getString(R.string.policy_firewall_type_of_network_for_accessing_google_play);
                // Only "0" means any connection; every other value is shown as Wi-Fi only.
                if (entry.value.equals("0")) {
                    value = getString(R.string.wifi_type_of_network_for_google_play_any_connection);
                } else {
                    value = getString(R.string.wifi_type_of_network_for_google_play_wifi_only);
                }
                break;
            case 908:
                title = getString(R.string.policy_firewall_set_redirect_exception_rules);
                value = null;
                break;
            default:
                LogUtil.debug(TAG, "unknown firewall policy.");
                value = null;
                break;
        }
        if (value == null) {
            if (entry.value.equals("true")) {
                value = getString(R.string.enabled);
            } else if (entry.value.equals("false")) {
                value = getString(R.string.disabled);
            } else {
                // Values other than true/false are passed through FirewallText.format.
                value = FirewallText.format(entry.value);
            }
        }
        int icon;
        PolicyMessageListener listener;
        if (!entry.applied) {
            icon = !entry.supported ? R.drawable.icn_about : R.drawable.icn_warning;
            listener = new PolicyMessageListener(entry, getContext(), getString(R.string.policy_firewall_safe_title));
        } else {
            listener = null;
            icon = 0;
        }
        screen.addPreference(createPreference(title, value, icon, listener));
        LogUtil.debug(TAG, "addFirewallPolicy--->end");
    }

    @SuppressLint("Range")
    private void displayKnoxVpnPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_vpn_title);
        PreferenceCategory profileCategory = new PreferenceCategory(getContext());
        mScreen.addPreference(profileCategory);
        profileCategory.setTitle(R.string.policy_knox_vpn_profile);
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.profile.vpn.knox.");
        if (controller instanceof KnoxVpnController) {
            for (KnoxVpnProfile profile
                    : (List<KnoxVpnProfile>) (List) ((KnoxVpnController) controller).getPolicyData()) {
                int state = profile.state;
                // This is the mirror of the system VPN screen: only non-system Knox profiles and
                // generic profiles with scope 1 are listed here.
                if (state != 2 && !profile.systemVpn) {
                    profileCategory.addPreference(createVpnProfilePreference(profile.name, "", state == 1,
                            "com.mocana.vpn.android"));
                }
            }
        }
        if (KnoxFeatures.isGenericVpnSupported()) {
            LogUtil.info(TAG, "Try to display generic vpn accounts");
            PolicyController genericController = PolicyControllerManager.getInstance()
                    .getController("com.telravio.profile.vpn2.knox.");
            if (genericController instanceof GenericVpnController) {
                for (GenericVpnProfile profile
                        : (List<GenericVpnProfile>) (List) ((GenericVpnController) genericController).getPolicyData()) {
                    int state = profile.state;
                    if (state != 2 && profile.config.scope == 1) {
                        profileCategory.addPreference(createVpnProfilePreference(profile.name, "", state == 1,
                                profile.packageName));
                    }
                }
            }
        }
        // As on the system VPN screen, an empty profile category is dropped so the count check at
        // the end reflects only real rows.
        if (profileCategory.getPreferenceCount() <= 0) {
            mScreen.removePreference(profileCategory);
        }
        PolicyDatabase database = PolicyDatabase.getInstance();
        HashMap<String, Integer> results = database.getPolicyResults("knox_vpn");
        // Container per-app VPN rows are listed only when the preference records the Knox
        // container as owned. The per-device rows further down are listed either way.
        if (PrefUtils.getBoolean("KnoxContainerOwned", false)) {
            HashMap<String, String> perAppVpn = database.getPerAppVpn();
            PreferenceCategory allAppsCategory;
            PreferenceCategory perAppCategory;
            // When the "*" key is present, only the all-apps row is shown, and any per-package
            // keys in the same map are not listed.
            if (appliesToAllApps(perAppVpn)) {
                allAppsCategory = new PreferenceCategory(getContext());
                allAppsCategory.setTitle(R.string.policy_knox_all_app_vpn_settings);
                mScreen.addPreference(allAppsCategory);
                allAppsCategory.addPreference(createVpnPreference(perAppVpn.get("*"), "", true,
                        results.get("knox_vpn_name*"), "com.mocana.vpn.android"));
                perAppCategory = null;
            } else {
                Set<String> packages = perAppVpn.keySet();
                if (perAppVpn.size() > 0) {
                    perAppCategory = new PreferenceCategory(getContext());
                    perAppCategory.setTitle(R.string.policy_knox_per_app_vpn_settings);
                    mScreen.addPreference(perAppCategory);
                    for (String packageName : packages) {
                        perAppCategory.addPreference(createVpnPreference(packageName, perAppVpn.get(packageName), true,
                                results.get("knox_vpn_name" + packageName), "com.mocana.vpn.android"));
                    }
                    allAppsCategory = null;
                } else {
                    allAppsCategory = null;
                    perAppCategory = null;
                }
            }
            if (KnoxFeatures.isGenericVpnSupported()) {
                LogUtil.info(TAG, "Try to display generic Per-App-Vpn policies");
                HashMap<String, String> genericPerAppVpn = database.getGenericPerAppVpn();
                if (appliesToAllApps(genericPerAppVpn)) {
                    // The category made by the Mocana branch is reused, so Mocana and generic
                    // entries of the same scope sit under one heading instead of two identical
                    // ones.
                    if (allAppsCategory == null) {
                        allAppsCategory = new PreferenceCategory(getContext());
                        allAppsCategory.setTitle(R.string.policy_knox_all_app_vpn_settings);
                        mScreen.addPreference(allAppsCategory);
                    }
                    String profileName = genericPerAppVpn.get("*");
                    // Generic maps go from package (or "*") to profile name. The profile is looked
                    // up so that a failure click opens the right VPN client package.
                    GenericVpnProfile profile = database.getGenericVpnProfile(profileName);
                    allAppsCategory.addPreference(createVpnPreference(profileName, "", true,
                            results.get("knox_vpn_name*"), profile.packageName));
                } else {
                    Set<String> packages = genericPerAppVpn.keySet();
                    if (genericPerAppVpn.size() > 0) {
                        // Same reuse for the per-app heading. It is created here only if the
                        // Mocana map produced no per-app rows.
                        if (perAppCategory == null) {
                            perAppCategory = new PreferenceCategory(getContext());
                            perAppCategory.setTitle(R.string.policy_knox_per_app_vpn_settings);
                            mScreen.addPreference(perAppCategory);
                        }
                        for (String packageName : packages) {
                            String profileName = genericPerAppVpn.get(packageName);
                            GenericVpnProfile profile = database.getGenericVpnProfile(profileName);
                            perAppCategory.addPreference(createVpnPreference(packageName, profileName, true,
                                    results.get("knox_vpn_name" + packageName), profile.packageName));
                        }
                    }
                }
            }
        }
        HashMap<String, String> perDeviceAppVpn = database.getPerDeviceAppVpn();
        PreferenceCategory deviceAllAppsCategory;
        PreferenceCategory devicePerAppCategory;
        if (appliesToAllApps(perDeviceAppVpn)) {
            // Without extended policy support, a "*" entry in the per-device map shows nothing
            // here. The generic branch below may still create the all-apps category.
            if (KnoxFeatures.isExtendedPolicySupported()) {
                deviceAllAppsCategory = new PreferenceCategory(getContext());
                deviceAllAppsCategory.setTitle(R.string.policy_knox_all_device_app_vpn_settings);
                mScreen.addPreference(deviceAllAppsCategory);
                deviceAllAppsCategory.addPreference(createVpnPreference(perDeviceAppVpn.get("*"), "", true,
                        results.get("knox_device_vpn_name*"), "com.mocana.vpn.android"));
                devicePerAppCategory = null;
            } else {
                deviceAllAppsCategory = null;
                devicePerAppCategory = null;
            }
        } else if (perDeviceAppVpn.size() > 0) {
            Set<String> packages = perDeviceAppVpn.keySet();
            devicePerAppCategory = new PreferenceCategory(getContext());
            devicePerAppCategory.setTitle(R.string.policy_knox_per_device_app_vpn_settings);
            mScreen.addPreference(devicePerAppCategory);
            for (String packageName : packages) {
                devicePerAppCategory.addPreference(createVpnPreference(packageName, perDeviceAppVpn.get(packageName),
                        true, results.get("knox_device_vpn_name" + packageName), "com.mocana.vpn.android"));
            }
            deviceAllAppsCategory = null;
        } else {
            deviceAllAppsCategory = null;
            devicePerAppCategory = null;
        }
        if (KnoxFeatures.isGenericVpnSupported()) {
            LogUtil.info(TAG, "Try to display Generic Per-Device-App-Vpn policies");
            HashMap<String, String> genericPerDeviceAppVpn = database.getGenericPerDeviceAppVpn();
            if (appliesToAllApps(genericPerDeviceAppVpn)) {
                if (deviceAllAppsCategory == null) {
                    deviceAllAppsCategory = new PreferenceCategory(getContext());
                    deviceAllAppsCategory.setTitle(R.string.policy_knox_all_device_app_vpn_settings);
                    mScreen.addPreference(deviceAllAppsCategory);
                }
                String profileName = genericPerDeviceAppVpn.get("*");
                GenericVpnProfile profile = database.getGenericVpnProfile(profileName);
                deviceAllAppsCategory.addPreference(createVpnPreference(profileName, "", true,
                        results.get("knox_device_vpn_name*"), profile.packageName));
            } else if (genericPerDeviceAppVpn.size() > 0) {
                Set<String> packages = genericPerDeviceAppVpn.keySet();
                if (devicePerAppCategory == null) {
                    devicePerAppCategory = new PreferenceCategory(getContext());
                    devicePerAppCategory.setTitle(R.string.policy_knox_per_device_app_vpn_settings);
                    mScreen.addPreference(devicePerAppCategory);
                }
                for (String packageName : packages) {
                    String profileName = genericPerDeviceAppVpn.get(packageName);
                    GenericVpnProfile profile = database.getGenericVpnProfile(profileName);
                    devicePerAppCategory.addPreference(createVpnPreference(packageName, profileName, true,
                            results.get("knox_device_vpn_name" + packageName), profile.packageName));
                }
            }
        }
        if (KnoxFeatures.isPremiumSupported() && KnoxFeatures.isVpnModeSupported()) {
            // Only the first matching row is read. A policyvalue of 1 shows as FIPS mode; any
            // other value shows as non-FIPS.
            Cursor cursor = database.query("profile", null, "policykey = 825 and profiletype <> -1", null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int mode = cursor.getInt(cursor.getColumnIndex("policyvalue"));
                    // A stored policyresult of 0 becomes failure code 3, so createVpnPreference
                    // shows the warning icon. Any other stored result becomes null and the row has
                    // no icon.
                    Integer result = cursor.getInt(cursor.getColumnIndex("policyresult")) == 0
                            ? Integer.valueOf(3) : null;
                    PreferenceCategory premiumCategory = new PreferenceCategory(getContext());
                    premiumCategory.setTitle(R.string.premium_vpn_profiles);
                    mScreen.addPreference(premiumCategory);
                    premiumCategory.addPreference(createVpnPreference(getString(R.string.vpn_mode_of_operation),
                            mode == 1 ? getString(R.string.fips_mode) : getString(R.string.non_fips_mode), true,
                            result, "com.mocana.vpn.android"));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_vpn_networks_defined), ""));
        }
    }

    private void addKioskModePreference(KioskState state, PreferenceScreen screen) {
        String title = getString(R.string.kiosk_mode);
        // getKioskTypeText supplies its own leading space, so the summary reads as the enabled
        // label, a space, then the type label.
        String value = state.enabled ? getString(R.string.enabled) + getKioskTypeText(state)
                : getString(R.string.disabled);
        int statusOrdinal = state.status.ordinal();
        KioskState.Status applied = KioskState.Status.APPLIED;
        int icon = 0;
        PolicyMessageListener listener;
        // Every non-applied status gets a popup. ERROR shows the device-failure text with the
        // warning icon; any other status shows the pending text with the info icon.
        if (statusOrdinal != applied.ordinal()) {
            String message;
            if (state.status.ordinal() == KioskState.Status.ERROR.ordinal()) {
                message = getString(R.string.policy_device_fail_prompt);
                LogUtil.debug(TAG, "policy not supported");
                icon = R.drawable.icn_warning;
            } else if (state.status.ordinal() != applied.ordinal()) {
                message = getString(R.string.policy_pending_prompt);
                LogUtil.debug(TAG, "policy not supported");
                icon = R.drawable.icn_about;
            } else {
                message = "";
            }
            listener = new PolicyMessageListener(getContext(), getString(R.string.kiosk_popup_title), message);
        } else {
            listener = null;
        }
        screen.addPreference(createPreference(title, value, icon, listener));
    }

    /**
     * The category is added to the screen before the item check, so a null or empty list would
     * leave an empty heading. The one caller only passes a non-empty list.
     */
    private void addListCategory(int titleRes, PreferenceScreen screen, List<String> items, Integer result) {
        PreferenceCategory category = new PreferenceCategory(getContext());
        category.setTitle(titleRes);
        screen.addPreference(category);
        if (items != null && items.size() > 0) {
            for (String item : items) {
                category.addPreference(createKnoxPreference(item, "", true, result));
            }
        }
    }

    private void addKioskPolicyPreference(PolicyEntry entry, PreferenceScreen screen) {
        // Names without a title resource are skipped entirely.
        int titleRes = KioskController.getTitleResId(entry.policyName);
        if (titleRes == 0) {
            LogUtil.debug(TAG, "policyName=" + entry.policyName + ", strId=" + titleRes);
            return;
        }
        // Boolean.parseBoolean ignores case and returns false for null or any other text, so such
        // values show as disabled.
        String value = Boolean.parseBoolean(entry.value) ? getString(R.string.enabled) : getString(R.string.disabled);
        int icon;
        PolicyMessageListener listener;
        if (!entry.applied) {
            icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
            listener = new PolicyMessageListener(entry, getContext(), getString(R.string.kiosk_popup_title));
        } else {
            listener = null;
            icon = 0;
        }
        screen.addPreference(createPreference(getString(titleRes), value, icon, listener));
    }

    private void displayRestrictionPolicy() {
        LogUtil.debug(TAG, "displayRestrictionPolicy-begin");
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_restriction_title));
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.restrictions");
        if (controller instanceof RestrictionController) {
            // A null map adds nothing from this controller; the safe controller below is still
            // consulted.
            Map<Integer, PolicyEntry> policies = ((RestrictionController) controller).getPolicies();
            if (policies != null) {
                for (PolicyEntry entry : policies.values()) {
                    addRestrictionPreference(entry, mScreen);
                }
            }
        }
        // Both restriction controllers contribute rows. Regular entries come first, then safe
        // ones.
        PolicyController safeController = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.restrictions.safe");
        if (safeController instanceof SafeRestrictionController) {
            Map<Integer, PolicyEntry> policies = ((SafeRestrictionController) safeController).getPolicies();
            if (policies != null) {
                for (PolicyEntry entry : policies.values()) {
                    addRestrictionPreference(entry, mScreen);
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_device_restrictions_set), ""));
        }
        LogUtil.debug(TAG, "displayRestrictionPolicy-end");
    }

    private void addRestrictionPreference(PolicyEntry entry, PreferenceScreen screen) {
        int titleRes = RestrictionTitles.getTitleResId(entry.policyName);
        // Names without a title resource are skipped entirely.
        if (titleRes == 0) {
            LogUtil.debug(TAG, "policyName=" + entry.policyName + ", strId=" + titleRes);
            return;
        }
        String value = Boolean.parseBoolean(entry.value) ? getString(R.string.enabled) : getString(R.string.disabled);
        int icon;
        PolicyMessageListener listener;
        if (!entry.applied) {
            icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
            listener = new PolicyMessageListener(entry, getContext(), getString(R.string.restrction_popup_title));
        } else {
            listener = null;
            icon = 0;
        }
        screen.addPreference(createPreference(getString(titleRes), value, icon, listener));
    }

    private void displayRoamingPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_roaming_safe_title);
        List<PolicyEntry> policies = PolicyDatabase.getInstance().getPolicies(9);
        if (!policies.isEmpty()) {
            for (PolicyEntry entry : policies) {
                String title = getString(R.string.unknown);
                int policyName = entry.policyName;
                // Policy names 601 to 604 get their own titles; other names keep the unknown
                // title.
                if (601 == policyName) {
                    title = getString(R.string.policy_enable_disable_roaming_data);
                } else if (602 == policyName) {
                    title = getString(R.string.policy_enable_disable_roaming_push);
                } else if (603 == policyName) {
                    title = getString(R.string.policy_enable_disable_roaming_sync);
                } else if (604 == policyName) {
                    title = getString(R.string.policy_enable_disable_roaming_voice_calls);
                }
                int icon;
                PolicyMessageListener listener;
                if (!entry.applied) {
                    icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
                    listener = new PolicyMessageListener(entry, getContext(),
                            getString(R.string.policy_roaming_safe_title));
                } else {
                    icon = 0;
                    listener = null;
                }
                // Unlike the other screens, a value other than "true"/"false" shows as unknown
                // instead of raw.
                String value = getString(R.string.unknown);
                if (entry.value.equals("true")) {
                    value = getString(R.string.enabled);
                } else if (entry.value.equals("false")) {
                    value = getString(R.string.disabled);
                }
                mScreen.addPreference(createPreference(title, value, icon, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_no_roaming_policy_defined), ""));
        }
    }

    private void addZsoCertificate(ZsoCertificate certificate, int installType) {
        // A certificate with status 4 for this install type is skipped before any category is
        // looked up or created.
        if (4 == certificate.getStatus(installType)) {
            return;
        }
        String categoryTitle = getInstallTypeTitle(installType);
        // Categories are keyed by their localized title. Install types that share a title (1 with
        // 4, 2 with 5) share one category, and later certificates append to the category the first
        // one created.
        PreferenceCategory category = (PreferenceCategory) mScreen.findPreference(categoryTitle);
        if (category == null) {
            category = new IdentityPreferenceCategory(getContext());
            category.setKey(categoryTitle);
            category.setTitle(categoryTitle);
            mScreen.addPreference(category);
        }
        int status = certificate.getStatus(installType);
        String summary;
        // For authority certificates, the authority label wins over the TIMA label even when the
        // status is 21.
        if (certificate.isAuthority) {
            summary = getString(R.string.afw_certificate_authority);
        } else if (21 != status) {
            summary = "";
        } else {
            summary = getString(R.string.zso_summary_installed_in_tima);
        }
        // Statuses 0 and 3 both show the warning icon, with different popups. Statuses 1 and 21
        // are plain rows with no click action.
        switch (status) {
            case 0:
                // Install type 2 uses the Knox install-error text. Types 1 and 3 use the AFW
                // install-error text. Both name the certificate.
                String message = installType == 2
                        ? getString(R.string.knox_cert_install_error, certificate.name)
                        : getString(R.string.afw_cert_install_error, certificate.name);
                category.addPreference(createPreference(certificate.name, summary, R.drawable.icn_warning,
                        new PolicyMessageListener(getContext(), getString(R.string.profile_zso_certificate),
                                message)));
                break;
            case 1:
            case 21:
                category.addPreference(createPreference(certificate.name, summary, 0, null));
                break;
            case 3:
                category.addPreference(createPreference(certificate.name, summary, R.drawable.icn_warning,
                        new PolicyMessageListener(getContext(), getString(R.string.profile_zso_certificate),
                                getString(R.string.policy_device_fail_prompt))));
                break;
            default:
                break;
        }
    }

    private void displaySecurityPolicy() {
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_security_title));
        PolicyDatabase database = PolicyDatabase.getInstance();
        List<PolicyEntry> policies = database.getPolicies(17);
        // Types 17 and 10 are shown together, in that order.
        policies.addAll(database.getPolicies(10));
        if (!policies.isEmpty()) {
            for (PolicyEntry entry : policies) {
                String value = null;
                int titleRes = 0;
                SecurityClickListener listener;
                int icon;
                // Unsupported entries always get the info icon and a click handler, even when
                // applied. Supported entries get the warning icon only while not applied.
                if (entry.supported) {
                    if (!entry.applied) {
                        listener = new SecurityClickListener(entry, getContext());
                        icon = R.drawable.icn_warning;
                    } else {
                        listener = null;
                        icon = 0;
                    }
                } else {
                    listener = new SecurityClickListener(entry, getContext());
                    icon = R.drawable.icn_about;
                }
                int policyName = entry.policyName;
                if (106 == policyName) {
                    titleRes = R.string.policy_security_external_storage_encryption;
                } else if (107 == policyName) {
                    titleRes = R.string.policy_security_enrollment_with_mdm_server;
                } else if (108 == policyName) {
                    titleRes = R.string.policy_security_allow_debug_logging;
                } else if (109 == policyName) {
                    // Policy 109 always shows as enabled, whatever the stored value.
                    value = getString(R.string.enabled);
                    titleRes = R.string.sim_card_pin_lock;
                } else if (410 == policyName) {
                    titleRes = R.string.sim_card_removal_audit;
                }
                if (value == null) {
                    if (entry.value.equals("true")) {
                        value = getString(R.string.enabled);
                    } else if (entry.value.equals("false")) {
                        value = getString(R.string.disabled);
                    } else {
                        value = entry.value;
                    }
                }
                mScreen.addPreference(createPreference(getString(titleRes), value, icon, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_security_profile_defined), ""));
        }
    }

    /**
     * Called from onDestroy. The reset is a static call on DetailClickListener, not tied to this
     * instance.
     */
    private void releaseListeners() {
        DetailClickListener.reset();
    }

    private void displayVpnPolicySafe() {
        mScreen.removeAll();
        setTitleText(getString(R.string.policy_vpn_safe_title));
        for (PolicyEntry entry : mDatabase.getPolicies(16)) {
            String title;
            // Only 1100 has a title. Other names still get a row, with the unknown title.
            if (entry.policyName != 1100) {
                title = getString(R.string.unknown);
                LogUtil.debug(TAG, "unknown policyName:" + entry.policyName);
            } else {
                title = getString(R.string.policy_vpn_allow_only_secure_connections);
            }
            // This is the same true/false mapping as on the other screens, written as one chained
            // conditional.
            String value = entry.value.equals("true") ? getString(R.string.enabled)
                    : entry.value.equals("false") ? getString(R.string.disabled) : entry.value;
            int icon;
            PolicyMessageListener listener;
            if (!entry.applied) {
                icon = !entry.supported ? R.drawable.icn_about : R.drawable.icn_warning;
                listener = new PolicyMessageListener(entry, getContext(), getString(R.string.policy_vpn_safe_title));
            } else {
                icon = 0;
                listener = null;
            }
            mScreen.addPreference(createPreference(title, value, icon, listener));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_vpn_policy_defined), ""));
        }
    }

    /**
     * An icon of 0 hides the image with INVISIBLE, which keeps its space, so titles line up with
     * rows that do show an icon. A null listener leaves the row with no click action.
     */
    private PolicyPreference createPreference(String title, String summary, int icon,
            Preference.OnPreferenceClickListener listener) {
        PolicyPreference preference = new PolicyPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setIconResource(icon);
        if (icon == 0) {
            preference.setIconVisibility(View.INVISIBLE);
        } else {
            preference.setIconVisibility(View.VISIBLE);
        }
        if (listener != null) {
            preference.setOnPreferenceClickListener(listener);
        }
        return preference;
    }

    private void displayVpnProfiles() {
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_vpn_title));
        PolicyController controller = PolicyControllerManager.getInstance().getController("com.telravio.profile.vpn.");
        if (controller instanceof VpnController) {
            for (VpnProfile profile : ((VpnController) controller).getProfiles()) {
                // Profiles marked for deletion are hidden.
                if (profile.state != VpnProfile.State.STATE_DELETE) {
                    VpnClickListener listener = new VpnClickListener(profile, getContext());
                    // Unsupported devices always get the info icon. On supported devices, only
                    // idle profiles get the view-more icon; any other state gets the warning icon.
                    int icon = DeviceCapabilities.getInstance().isSupported()
                            ? VpnProfile.State.STATE_IDLE == profile.state ? R.drawable.icn_viewmore
                            : R.drawable.icn_warning
                            : R.drawable.icn_about;
                    mScreen.addPreference(createPreference(profile.name, "", icon, listener));
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_vpn_networks_defined), ""));
        }
    }

    // Result code 3 marks a policy that failed to apply
    private PolicyPreference createKnoxPreference(String title, String summary, boolean hasValue, Integer result) {
        PolicyPreference preference = new PolicyPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setIconVisibility(View.INVISIBLE);
        if (!hasValue) {
            preference.setIconVisibility(View.INVISIBLE);
        } else if (result == null) {
            preference.setIconVisibility(View.INVISIBLE);
        } else if (result.intValue() == 3) {
            preference.setIconVisibility(View.VISIBLE);
            preference.setIconResource(R.drawable.icn_warning);
            preference.setOnPreferenceClickListener(new KnoxFailureListener(getContext()));
        }
        return preference;
    }

    private void displayWifiPoliciesSafe() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_wifi_safe_title);
        List<PolicyEntry> policies = PolicyDatabase.getInstance().getPolicies(11);
        if (!policies.isEmpty()) {
            for (PolicyEntry entry : policies) {
                String title = getString(R.string.unknown);
                int policyName = entry.policyName;
                PolicyMessageListener listener = null;
                String value = null;
                // Names not listed below keep the unknown title but still get a row.
                if (209 == policyName) {
                    title = getString(R.string.policy_wifi_allow_user_policy_changes);
                } else if (212 == policyName) {
                    title = getString(R.string.policy_wifi_enable_disable_credentials_prompt);
                } else if (214 == policyName) {
                    title = getString(R.string.policy_wifi_set_minimum_required_security);
                    value = WifiSecurityText.describe(entry.value);
                } else if (215 == policyName) {
                    title = getString(R.string.policy_wifi_set_tls_certificate_security_level);
                    // Policy 215 uses "0" for low and "1" for high; any other value shows as
                    // unknown instead of raw.
                    if (entry.value.equals("0")) {
                        value = getString(R.string.minimum_eap_tls_certificate_security_level_low);
                    } else if (entry.value.equals("1")) {
                        value = getString(R.string.minimum_eap_tls_certificate_security_level_high);
                    } else {
                        value = getString(R.string.unknown);
                    }
                } else if (216 == policyName) {
                    title = getString(R.string.policy_wifi_set_password_hidden);
                } else if (220 == policyName) {
                    title = getString(R.string.policy_wifi_allow_user_wifi_settings_modification);
                } else if (221 == policyName) {
                    title = getString(R.string.policy_wifi_add_wifi_ssids_to_whitelist);
                } else if (222 == policyName) {
                    title = getString(R.string.policy_wifi_add_wifi_ssids_to_blacklist);
                } else if (223 == policyName) {
                    title = getString(R.string.policy_wifi_allow_wifi_state_change);
                } else if (224 == policyName) {
                    title = getString(R.string.policy_wifi_allow_open_wifi);
                } else if (225 == policyName) {
                    title = getString(R.string.policy_wifi_allow_automatic_connection_to_wifi);
                } else if (226 == policyName) {
                    title = getString(R.string.policy_wifi_set_wifi_ap_setting);
                    try {
                        JSONObject object = new JSONObject(entry.value);
                        // Only SSID and SecurityType are read. Any key beyond those two is taken
                        // to mean the password is hidden, and that label is appended. For example,
                        // {"SSID":"Office","SecurityType":"WPA"} gives "Office, WPA".
                        if (object.length() > 2) {
                            value = object.getString("SSID") + ", " + object.getString("SecurityType") + ", "
                                    + getString(R.string.wifi_ap_setting_hide_password);
                        } else {
                            value = object.getString("SSID") + ", " + object.getString("SecurityType");
                        }
                    } catch (JSONException e) {
                        LogUtil.debug(TAG, e.getMessage());
                    }
                } else if (227 == policyName) {
                    title = getString(R.string.policy_wifi_allow_user_profiles);
                } else if (208 == policyName) {
                    title = getString(R.string.policy_wifi_policy_blocked_network);
                }
                if (value == null) {
                    if (entry.value.equals("true")) {
                        value = getString(R.string.enabled);
                    } else if (entry.value.equals("false")) {
                        value = getString(R.string.disabled);
                    } else {
                        value = entry.value;
                    }
                }
                int icon;
                if (!entry.applied) {
                    icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
                    listener = new PolicyMessageListener(entry, getContext(), getString(R.string.policy_wifi_safe_title));
                } else {
                    icon = 0;
                }
                mScreen.addPreference(createPreference(title, value, icon, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_no_wifi_policy_defined), ""));
        }
    }

    /**
     * This follows the same rules as createKnoxPreference, except that the failure popup uses the
     * device-restriction title and message instead of the generic Knox failure text.
     */
    private PolicyPreference createDeviceRestrictionPreference(String title, String summary, boolean hasValue,
            Integer result) {
        PolicyPreference preference = new PolicyPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setIconVisibility(View.INVISIBLE);
        if (!hasValue) {
            preference.setIconVisibility(View.INVISIBLE);
        } else if (result == null) {
            preference.setIconVisibility(View.INVISIBLE);
        } else if (result.intValue() == 3) {
            preference.setIconVisibility(View.VISIBLE);
            preference.setIconResource(R.drawable.icn_warning);
            preference.setOnPreferenceClickListener(new KnoxFailureListener(getContext(),
                    R.string.policy_knox_failed_title, R.string.device_restriction_policy_knox_failed_msg));
        }
        return preference;
    }

    private void displayWifiPolicy() {
        LogUtil.debug(TAG, "displayWifiPolicy-Begin");
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_wifi_title));
        PolicyController controller = PolicyControllerManager.getInstance().getController("com.telravio.mobile.wifi.");
        if (controller instanceof WifiProfileController) {
            for (WifiNetwork network
                    : (List<WifiNetwork>) (List) ((WifiProfileController) controller).getPolicyData()) {
                LogUtil.debug(TAG, "mEAPType: " + network.eapType);
                WifiClickListener listener = new WifiClickListener(network, getContext());
                int status = network.status;
                // Status 0 gives view-more, 1 gives warning, and anything else gives the info
                // icon.
                int icon = status != 0 ? status != 1 ? R.drawable.icn_about : R.drawable.icn_warning
                        : R.drawable.icn_viewmore;
                mScreen.addPreference(createPreference(network.getDisplayName(), "", icon, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_wifi_networks_defined), ""));
        }
        LogUtil.debug(TAG, "displayWifiPolicy-end");
    }

    /**
     * This follows the same icon rules as createKnoxPreference, but a failure click opens the VPN
     * client named by vpnPackage.
     */
    private PolicyPreference createVpnPreference(String title, String summary, boolean hasValue, Integer result,
            String vpnPackage) {
        PolicyPreference preference = new PolicyPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setIconVisibility(View.INVISIBLE);
        if (!hasValue) {
            preference.setIconVisibility(View.INVISIBLE);
        } else if (result == null) {
            preference.setIconVisibility(View.INVISIBLE);
        } else if (result.intValue() == 3) {
            preference.setIconVisibility(View.VISIBLE);
            preference.setIconResource(R.drawable.icn_warning);
            preference.setOnPreferenceClickListener(new VpnAppClickListener(getContext(), vpnPackage));
        }
        return preference;
    }

    private void displayZsoCertificates() {
        mScreen.removeAll();
        setTitleResource(R.string.profile_zso_certificate);
        for (ZsoCertificate certificate : PolicyDatabase.getInstance().getZsoCertificates()) {
            // Each certificate is checked once per install type 1, 2 and 3, so one certificate can
            // appear under up to three categories.
            addZsoCertificate(certificate, 1);
            addZsoCertificate(certificate, 2);
            addZsoCertificate(certificate, 3);
        }
    }

    private PolicyPreference createVpnProfilePreference(String title, String summary, boolean applied,
            String vpnPackage) {
        PolicyPreference preference = new PolicyPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        // Applied profiles show no icon. Any other profile gets the warning icon and a click that
        // opens its VPN client.
        if (applied) {
            preference.setIconVisibility(View.INVISIBLE);
        } else {
            preference.setIconVisibility(View.VISIBLE);
            preference.setIconResource(R.drawable.icn_warning);
            preference.setOnPreferenceClickListener(new VpnAppClickListener(getContext(), vpnPackage));
        }
        return preference;
    }

    /**
     * "true" and "false" are matched in any case, so "TRUE" shows as enabled. This differs from
     * the per-entry fallbacks elsewhere, which compare case-sensitively and would show "TRUE" as
     * stored. Null or empty input gives the empty_string resource.
     */
    private String toDisplayValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return getString(R.string.empty_string);
        }
        if (value.equalsIgnoreCase("true")) {
            return getString(R.string.enabled);
        }
        return value.equalsIgnoreCase("false") ? getString(R.string.disabled) : value;
    }

    /**
     * A plain row with no icon slot. It is used for the empty-screen messages, and the callers
     * always pass an empty summary.
     */
    private Preference createMessagePreference(String title, String summary) {
        Preference preference = new Preference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        return preference;
    }

    /**
     * Returns the given category, or a new one already added to the screen. Callers must store the
     * returned value, or a new heading is created for every entry.
     */
    private PreferenceCategory getOrCreateCategory(PreferenceCategory category, int titleRes) {
        if (category == null) {
            category = new PreferenceCategory(getContext());
            category.setTitle(titleRes);
            mScreen.addPreference(category);
        }
        return category;
    }

    private void displayAfwAppRestrictions() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_app_restrictions_title));
        Cursor cursor = PolicyDatabase.getInstance().query("afw_apprestrictions", null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String appName = cursor.getString(CursorUtils.getColumnIndex(cursor, "app_name"));
                    String packageName = cursor.getString(CursorUtils.getColumnIndex(cursor, "packagename"));
                    String errorKeys = cursor.getString(CursorUtils.getColumnIndex(cursor, "error_keys"));
                    String restrictions = cursor.getString(CursorUtils.getColumnIndex(cursor, "restrictions"));
                    // A null or empty errorKeys means no icon and the normal popup title.
                    // Otherwise the row gets the warning icon and the error title. Both open the
                    // same restrictions view with the stored restrictions.
                    PolicyPreference preference = StringUtils.isEmpty(errorKeys)
                            ? createPreference(appName, packageName, 0,
                                    new AppRestrictionsClickListener(restrictions, getActivity(),
                                            getString(R.string.afw_policy_app_restrictions_title), errorKeys))
                            : createPreference(appName, packageName, R.drawable.icn_warning,
                                    new AppRestrictionsClickListener(restrictions, getActivity(),
                                            getString(R.string.afw_policy_app_restrictions__error_title), errorKeys));
                    mScreen.addPreference(preference);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.afw_no_policy_configured), ""));
        }
    }

    private PolicyPreference createBillingPreference(String policyJson, Integer result) {
        String title = "";
        String summary = "";
        try {
            JSONObject object = new JSONObject(policyJson);
            title = object.getString("ProfileName");
            JSONArray jsonArray = object.getJSONArray("APN");
            // getJSONArray throws when "APN" is missing rather than returning null. The catch
            // below then leaves the summary empty, so hasValue is false and no failure icon shows.
            if (jsonArray != null) {
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    String mnc = jsonObject.getString("MNC");
                    String mcc = jsonObject.getString("MCC");
                    LogUtil.debug(TAG, "num: " + i + " name: " + name + " mnc: " + mnc + " mcc " + mcc);
                    // Each APN adds one line ending in a newline. For example, name "internet",
                    // MCC "310", MNC "260" gives the APN label + ": internet, " then the MCC label
                    // + ": 310, " then the MNC label + ": 260\n".
                    summary = summary + getString(R.string.policy_knox_billing_apn) + ": " + name + ", "
                            + getString(R.string.policy_knox_billing_mcc) + ": " + mcc + ", "
                            + getString(R.string.policy_knox_billing_mnc) + ": " + mnc + "\n";
                }
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        // If parsing fails partway, the lines already built are kept, and the title is whatever
        // was read before the failure (possibly "").
        return createKnoxPreference(title, summary, !TextUtils.isEmpty(summary), result);
    }

    private void displayAfwCertificates() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_cert_title));
        List<AfwCertificate> certificates = PolicyDatabase.getInstance().getAfwCertificates(null, null);
        if (certificates != null && certificates.size() > 0) {
            for (AfwCertificate certificate : certificates) {
                String summary;
                if (certificate.authority) {
                    summary = getString(R.string.afw_certificate_authority);
                } else {
                    summary = "";
                }
                // Applied certificates get a plain row. Every other status gets the warning icon
                // and a popup.
                if (certificate.status == AfwPolicy.Status.APPLIED) {
                    mScreen.addPreference(createPreference(certificate.name, summary, 0, null));
                    continue;
                }
                PolicyMessageListener listener = new PolicyMessageListener(getContext(),
                        getString(R.string.afw_policy_cert_title), getString(R.string.policy_device_fail_prompt));
                // Pending non-authority certificates get the named install-error message. All
                // other failures, including pending authorities, keep the generic device-failure
                // prompt.
                if (certificate.status == AfwPolicy.Status.PENDING && !certificate.authority) {
                    listener = new PolicyMessageListener(getContext(), getString(R.string.afw_policy_cert_title),
                            getString(R.string.afw_cert_install_error, certificate.name));
                }
                mScreen.addPreference(createPreference(certificate.name, summary, R.drawable.icn_warning, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.afw_no_policy_configured), ""));
        }
    }

    private void displayAfwSystemApps() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_app_system_app_title));
        // Only packages whose status ordinal equals APPLIED are listed, each followed by the
        // platform line separator. If the map is non-empty but none are applied, the row still
        // appears with an empty summary, and the no-policy message is not shown.
        HashMap<String, Integer> statuses = PolicyDatabase.getInstance().getPackageStatuses(2004);
        Iterator<Map.Entry<String, Integer>> iterator = statuses.entrySet().iterator();
        if (!statuses.isEmpty()) {
            PackageManager packageManager = getActivity().getPackageManager();
            String lineSeparator = System.getProperty("line.separator");
            StringBuilder builder = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                int status = entry.getValue();
                String label = entry.getKey();
                if (status == AfwPolicy.Status.APPLIED.ordinal()) {
                    try {
                        // If the package is not installed, the label stays as the package name,
                        // because it was initialised to the map key.
                        label = packageManager.getApplicationInfo(entry.getKey(), 0).loadLabel(packageManager)
                                .toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtil.exception(TAG, "package not found: " + entry.getKey(), e);
                    }
                    builder.append(label + lineSeparator);
                }
            }
            PolicyPreference preference = createPreference(getString(R.string.afw_policy_app_enabled_system_app_title),
                    builder.toString(), 0, null);
            mScreen.addPreference(preference);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.afw_no_policy_configured), ""));
        }
    }

    /**
     * Each known token is replaced wherever it occurs, so "knox-import-data" becomes the localized
     * import label. Unknown values pass through unchanged, and null stays null.
     */
    private String translateDataSyncValue(String value) {
        return value != null
                ? StringUtils.replace(StringUtils.replace(StringUtils.replace(value, "knox-import-data",
                        getString(R.string.data_sync_import_data)), "knox-export-data",
                        getString(R.string.data_sync_export_data)), "knox-sanitize-data",
                        getString(R.string.data_sync_sanitise_data))
                : value;
    }

    private void displayAfwExchange() {
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_exchange_title));
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.exchange.eas.androidforwork.");
        if (controller instanceof AfwExchangeController) {
            for (ExchangeAccount account
                    : (List<ExchangeAccount>) (List) ((AfwExchangeController) controller).getPolicyData()) {
                if (account.status != 8) {
                    LogUtil.debug(TAG, "accountInDB.mExchangeType= " + account.exchangeType
                            + " accountInDB.mPayloadDisplayName=" + account.displayName
                            + " accountInDB.mStatus=" + account.status);
                    ExchangeClickListener listener = new ExchangeClickListener(account, getContext());
                    int icon = getExchangeStatusIcon(account);
                    mScreen.addPreference(createPreference(account.displayName, "", icon, listener));
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_exchangeaccount_defined), ""));
        }
    }

    /**
     * The result always starts with a space because it is appended directly to the enabled label.
     * For example, CUSTOM with customApp "X" gives " " + custom label + ":X". An unrecognised type
     * gives just " ".
     */
    private String getKioskTypeText(KioskState state) {
        int typeOrdinal = state.type.ordinal();
        String text = " ";
        if (typeOrdinal == KioskState.Type.DEFAULT.ordinal()) {
            text = " " + getString(R.string.kiosk_type_default);
        } else if (typeOrdinal == KioskState.Type.CUSTOM.ordinal()) {
            text = " " + getString(R.string.kiosk_type_custom) + ":" + state.customApp;
        } else if (typeOrdinal == KioskState.Type.MDM.ordinal()) {
            text = " " + getString(R.string.kiosk_type_mdm);
        }
        return text;
    }

    private void displayAfwRestrictions() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_restriction_title));
        for (PolicyEntry entry : mDatabase.getPolicies(32)) {
            // Every type 32 policy name must have an entry in the title map. The mapped value is
            // unboxed directly.
            int titleRes = (Integer) AfwRestrictionTitles.getTitleResIds().get(entry.policyName);
            // Boolean.parseBoolean ignores case; any other text, or null, shows as disabled.
            String value = getString(Boolean.parseBoolean(entry.value) ? R.string.enabled : R.string.disabled);
            int icon;
            PolicyMessageListener listener;
            if (!entry.applied) {
                icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
                listener = new PolicyMessageListener(entry, getContext(), getString(R.string.restrction_popup_title));
            } else {
                listener = null;
                icon = 0;
            }
            mScreen.addPreference(createPreference(getString(titleRes), value, icon, listener));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_device_restrictions_set), ""));
        }
    }

    /**
     * For example, ["a","b","c"] gives "a,b,c". A single item has no comma, and an empty list
     * gives "".
     */
    private String joinWithCommas(List<String> items) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            builder.append(items.get(i));
            if (i != items.size() - 1) {
                builder.append(",");
            }
        }
        return builder.toString();
    }

    private void displayAfwRoaming() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_roaming_title));
        for (PolicyEntry entry : mDatabase.getPolicies(92)) {
            // Every type 92 policy name must have an entry in the title map. The mapped value is
            // unboxed directly.
            int titleRes = (Integer) AfwRoamingController.getTitleResIds().get(entry.policyName);
            String value = getString(Boolean.parseBoolean(entry.value) ? R.string.enabled : R.string.disabled);
            int icon;
            PolicyMessageListener listener;
            if (!entry.applied) {
                icon = entry.supported ? R.drawable.icn_warning : R.drawable.icn_about;
                listener = new PolicyMessageListener(entry, getContext(),
                        getString(R.string.policy_enable_disable_roaming_data));
            } else {
                listener = null;
                icon = 0;
            }
            mScreen.addPreference(createPreference(getString(titleRes), value, icon, listener));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_device_restrictions_set), ""));
        }
    }

    private void displayAfwVpn() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_vpn_title));
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.vpn.androidforwork");
        if (controller instanceof AfwVpnController) {
            PolicyEntry entry = ((AfwVpnController) controller).getPolicyData();
            if (entry != null) {
                Preference category = new PreferenceCategory(getContext());
                category.setTitle(R.string.afw_policy_alwayson_vpn);
                mScreen.addPreference(category);
                PolicyMessageListener listener;
                int icon;
                if (!entry.applied) {
                    // Any unapplied always-on entry gets the warning icon and the always-on
                    // failure message. Applied entries show no icon.
                    listener = new PolicyMessageListener(getContext(), getString(R.string.afw_policy_alwayson_vpn),
                            getString(R.string.afw_policy_alwayson_vpn_failure));
                    icon = R.drawable.icn_warning;
                } else {
                    listener = null;
                    icon = 0;
                }
                try {
                    JSONObject object = new JSONObject(entry.value);
                    String vpnPackage = object.getString("VPNClientPackage");
                    String summary = getString(R.string.afw_policy_alwayson_vpn_package_name) + ": " + vpnPackage;
                    // LockdownEnabled is optional; when present it adds a second summary line with
                    // its boolean value. VPNClientPackage is required, and without it no row is
                    // added for the entry.
                    String fullSummary = object.has("LockdownEnabled")
                            ? summary + "\n" + getString(R.string.afw_policy_alwayson_vpn_lockdown_enabled) + ": "
                                    + object.getBoolean("LockdownEnabled")
                            : summary;
                    mScreen.addPreference(createPreference(vpnPackage, fullSummary, icon, listener));
                } catch (JSONException e) {
                    LogUtil.stackTrace(TAG, e);
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.afw_policy_vpn_no_policy), ""));
        }
    }

    private CharSequence getDisplayedTitle() {
        return getActivity() instanceof ToolbarActivity ? ((ToolbarActivity) getActivity()).getToolbarTitle()
                : getActivity().getTitle();
    }

    private void displayApnSettingsSafe() {
        mScreen.removeAll();
        setTitleText(getString(R.string.policy_apn_setting_safe));
        PolicyController controller = PolicyControllerManager.getInstance()
                .getController("com.telravio.mobile.enterpriseapnsetting.safe");
        if (controller instanceof ApnSettingController) {
            LinkedHashMap<String, JSONObject> settings =
                    (LinkedHashMap) ((ApnSettingController) controller).getPolicyData();
            if (settings != null) {
                for (String name : settings.keySet()) {
                    JSONObject object = settings.get(name);
                    PolicyMessageListener listener;
                    int icon;
                    // The applied check is made per APN object, so rows on the same screen can
                    // differ in icon.
                    if (!ApnSettingController.isApplied(object)) {
                        listener = new PolicyMessageListener(getContext(), getString(R.string.policy_apn_setting_safe),
                                getString(R.string.policy_apn_setting_fail));
                        icon = R.drawable.icn_warning;
                    } else {
                        icon = 0;
                        listener = null;
                    }
                    // optString returns "" for missing keys, so a partial APN object still
                    // renders. Each summary ends in a newline.
                    String summary = getString(R.string.policy_knox_billing_apn) + ": " + object.optString("apn") + ", "
                            + getString(R.string.policy_knox_billing_mcc) + ": " + object.optString("MCC") + ", "
                            + getString(R.string.policy_knox_billing_mnc) + ": " + object.optString("MNC") + "\n";
                    mScreen.addPreference(createPreference(name, summary, icon, listener));
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_apn_setting_no_policy), ""));
        }
    }

    /**
     * Only 1, 2 and 3 are passed by displayZsoCertificates. Types 4 and 5 map to the same titles
     * as 1 and 2, which also means the same category key.
     */
    private String getInstallTypeTitle(int installType) {
        switch (installType) {
            case 1:
            case 4:
                return getString(R.string.zso_install_status_type_safe);
            case 2:
            case 5:
                return getString(R.string.zso_install_status_type_container);
            case 3:
                return getString(R.string.zso_install_status_type_afw);
            default:
                return getString(R.string.unknown);
        }
    }

    private void displayApplicationPolicySafe() {
        LogUtil.debug(TAG, "displayApplicationPolicySAFE-begin");
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_application_title));
        for (PolicyEntry entry : mDatabase.getPolicies(12)) {
            addApplicationPolicyPreference(entry, mScreen);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_no_application_policy_defined), ""));
        }
        LogUtil.debug(TAG, "displayApplicationPolicySAFE-end");
    }

    // A "*" key means the VPN applies to all apps
    private boolean appliesToAllApps(Map<String, String> vpnByPackage) {
        Set<String> keys = vpnByPackage.keySet();
        // An empty map returns false. For example, {"*":"vpn1"} gives true and {"com.a":"vpn1"}
        // gives false.
        if (keys.size() > 0) {
            return keys.contains("*");
        }
        return false;
    }

    /**
     * Arguments must be present. A missing "content type" reads as 0, which setUpUI sends to
     * displayProfile.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.profile_detail);
        // Read once at creation; the Exchange icons use this cached value.
        mSupported = DeviceCapabilities.getInstance().isSupported();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ACTION_GROUP_POLICY_UPDATE");
        mIntentFilter.addAction("ACTION_POLICY_UPDATE");
        mReceiver = new PolicyUpdateReceiver();
        mDatabase = PolicyDatabase.getInstance();
        mContentType = getArguments().getInt("content type", 0);
        mProfileType = getArguments().getString("profile_type");
        LogUtil.info(TAG, "display policy type: " + mContentType);
        // This must follow addPreferencesFromResource, which creates the screen with this key.
        mScreen = (PreferenceScreen) findPreference(getString(R.string.profile_detail_main));
        mBroadcaster = LocalBroadcaster.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Padding is applied to the list on all four sides. If the layout has no
        // android.R.id.list, the view is returned unpadded.
        View listView = view.findViewById(android.R.id.list);
        if (listView != null) {
            int padding = getResources().getDimensionPixelSize(R.dimen.profile_detail_background_padding);
            listView.setPadding(padding, padding, padding, padding);
        } else {
            LogUtil.debug(TAG, "listView is null");
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseListeners();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.debug(TAG, "onOptionsItemSelected--->");
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so no broadcast rebuilds the screen while the
        // fragment is paused.
        mBroadcaster.unregister(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is built, and updates listened for, only while STATUS holds the logged-in
        // value. Otherwise the screen keeps only what the XML resource created.
        if (PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
            setUpUI();
            mBroadcaster.register(mReceiver, mIntentFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS") && !isWifiOrExchangeProfile(mProfileType)) {
            // Controller keys come from the main map first, then the alternate map. A profile type
            // in neither map triggers no refresh. A blank profile type refreshes by content type
            // instead.
            if (StringUtils.isNotBlank(mProfileType)) {
                String[] keys = ProfileTypes.CONTROLLER_KEYS.get(mProfileType);
                if (keys == null) {
                    keys = ProfileTypes.ALTERNATE_CONTROLLER_KEYS.get(mProfileType);
                }
                if (keys != null) {
                    final String[] controllerKeys = keys;
                    // The refresh runs off the main thread. onResume draws whatever is stored at
                    // that moment, and the screen changes later only through the update receiver.
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        @BackgroundTask
                        public void run() {
                            PolicyControllerManager.getInstance().refreshPolicies(controllerKeys);
                        }
                    });
                }
            } else {
                ContentTypeRefresher.getInstance().refresh(mContentType);
            }
        }
    }

    /**
     * Returns the hosting activity, which is null while the fragment is not attached.
     */
    @Override
    public Activity getContext() {
        return getActivity();
    }

    /**
     * Status 4 shows view-more. Certificate-auth accounts show warning, except on unsupported
     * devices where no attention is needed, which get the info icon. Other accounts show warning,
     * except on unsupported devices where no attention is needed and no Touchdown client is found,
     * which get the info icon.
     */
    protected int getExchangeStatusIcon(ExchangeAccount account) {
        if (4 != account.status) {
            if (account.exchangeType == ExchangeAccount.AuthType.CERT.ordinal()) {
                if (!mSupported) {
                    if (ClientStatus.needsAttention(getContext())) {
                        return R.drawable.icn_warning;
                    }
                    return R.drawable.icn_about;
                }
                return R.drawable.icn_warning;
            }
            if (!mSupported) {
                if (ClientStatus.needsAttention(IdentityApplication.getAppContext())) {
                    return R.drawable.icn_warning;
                }
                if (new TouchdownExchangeController().findClientApp() == null) {
                    return R.drawable.icn_about;
                }
            }
            return R.drawable.icn_warning;
        }
        return R.drawable.icn_viewmore;
    }

    private class PolicyUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug(TAG, "onReceive");
            // Group updates rebuild the screen only when the broadcast's content type matches this
            // one. A missing extra reads as 0.
            if (intent.getAction().equals("ACTION_GROUP_POLICY_UPDATE")) {
                int contentType = intent.getIntExtra("content type", 0);
                LogUtil.debug(TAG, "mContentType: " + mContentType + ", contentType: " + contentType);
                if (mContentType == contentType) {
                    setUpUI();
                }
            } else if (intent.getAction().equals("ACTION_POLICY_UPDATE")) {
                // Any single policy update redraws the profile-type screen. With a profile type
                // that matches no branch, this only logs and leaves the screen unchanged.
                displayProfile();
            }
        }
    }
}
