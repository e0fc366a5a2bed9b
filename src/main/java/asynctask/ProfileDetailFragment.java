/*
 * Shows the stored state of one group of device-management policies as a read-only list of
 * preference rows, each with a title, a summary and an optional status button that opens a detail
 * or failure dialog. onCreate reads the "content type" and "profile_type" arguments; setUpUI then
 * picks one display method by content type and falls back to displayProfile, which picks one by
 * profile type. Each display method clears the shared mScreen, sets the title, adds rows from the
 * database, a policy controller's cache or a manager singleton, and adds a single message row when
 * nothing was added. onStart asks for a background refresh of the matching policies, onResume
 * renders the screen and registers PolicyUpdateReceiver, and that receiver redraws the screen when
 * an update broadcast arrives, until onPause unregisters it. The row factories (createPreference,
 * createKnoxPreference and their variants) share one rule: icon resource 0 hides the button, and a
 * non-null listener makes the row clickable.
 */
package asynctask;

import activity.behavior.ToolbarActivity;
import garlaro.AdvancedRestrictionController;
import garlaro.KnoxCCModeViewListener;
import afw.AfwManager;
import afw.RoamingPolicy;
import afw.AfwVpnManager;
import afw.restrictions.AfwAppRestrictionPreference;
import afw.certificate.AfwCert;
import afw.restriction.AfwPolicyKeys;
import apn.proxy.ApnController;
import app.policy4.ApplicationPolicyUtility;
import billing.EnterpriseBillingSettingController;
import app.bluetooth.BluetoothPolicyUtility;
import app.shortcut.ShortcutSyncProvider;
import app.bookmarks.Bookmark;
import app.bookmarks.BookmarkClickListener;
import app.bookmarks.BookmarksPolicyUtils;
import app.bookmarks.BookmarksPolicy;
import app.broadcast.LocalBroadcaster;
import app.knox.cert.KnoxCertificateRecord;
import knox.containercert.KnoxContainerCertificateManager;
import app.database.DbUtils;
import app.log.IntBoolConverter;
import app.database.DBAdapter;
import app.policy6.SamsungAgentManager;
import email.EmailAccount;
import email.EmailAccountClickListener;
import app.email.EmailAccountData;
import exchange.ExchangeManagerAfw;
import exchange.ExchangeAccount;
import exchange.ExchangeViewClickListener;
import exchange.ExchangeManager;
import exchange2.KnoxExchangeManager;
import exchange2.ExchangeManagerSafe;
import mdm.firewall.FirewallPolicyHandler;
import mdm.firewall.FirewallPolicyUtils;
import app.knox.aidl.DomainFilter;
import app.knox.aidl.FirewallRuleProfile;
import app.firewall3.FirewallPolicyController;
import app.vpn2.KnoxVpn2Manager;
import genericvpn.VpnAppClickListener;
import app.kiosk.DeviceKioskManager;
import app.kiosk.KioskAppConfig;
import app.policy.AppPolicyEntry;
import knox.certificate.KnoxCertificateManager;
import app.knox.email.EmailViewListener;
import knoxexchange.KnoxExchangeClickListener;
import app.policy7.KnoxFailurePreference;
import app.policy7.ContainerAppRegistry;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import knox.passcode.PasscodeUtils;
import app.playstore.PlayStorePolicy;
import policy.AbstractPolicyController;
import app.util.SimplePolicy;
import policy2.PolicyManagerHolder;
import app.prefs.PrefUtils;
import app.policy3.RestrictionPolicyController;
import app.policy3.RestrictionPolicyMap;
import app.policy3.RestrictionSafePolicyController;
import security.policy.SecurityViewClickLsntr;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import knox.timakeystore.TimaKeyStorePolicy;
import app.security.AfwUtils;
import app.vpn.KnoxEnterpriseVpnManager;
import vpn.VpnClickListener;
import app.vpn.VpnProfileManager;
import app.vpn.VpnConfiguration;
import app.vpn3.VpnProfile;
import app.vpn4.GenericVpnProfile;
import app.wifi.WifiViewClickListener;
import app.wifi.WifiConfig;
import app.wifi.WifiProfileManager;
import app.wifi.policy.WifiManagerUtils;
import policy.handler.ZsoConfig;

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
     * Log tag for every message from this fragment and from its inner receiver.
     */
    private static final String TAG = "IdentityProfileDetailFragment";

    /**
     * Root screen, found in onCreate by the profile_detail_main key of the profile_detail XML.
     * Every display method empties it with removeAll and refills it, so it only ever holds one
     * policy group at a time, and the empty checks count its top-level children.
     */
    private PreferenceScreen mScreen;
    /**
     * Taken from the "content type" argument, or 0 when it is absent. setUpUI maps the values 101
     * to 126 to the container screens and sends any other value, 0 included, to displayProfile.
     * PolicyUpdateReceiver compares it with the extra of each group-update broadcast.
     */
    private int mContentType;
    /**
     * Taken from the "profile_type" argument and may be null. displayProfile matches it against
     * fixed keys to pick a screen, and onStart uses it to look up which policy controllers to
     * refresh.
     */
    private String mProfileType;
    /**
     * Set once in onCreate. Several display methods call DBAdapter.getInstance() directly instead
     * of reading this field.
     */
    private DBAdapter mDatabase;
    /**
     * Registered with mBroadcaster in onResume, and only while logged in; unregistered in onPause.
     */
    private PolicyUpdateReceiver mReceiver;
    /**
     * Holds the two actions that PolicyUpdateReceiver.onReceive tells apart; built in onCreate.
     */
    private IntentFilter mIntentFilter;
    private LocalBroadcaster mBroadcaster;
    /**
     * Captured once in onCreate from isSafeDevice() and read only by getExchangeStatusIcon, so
     * that method keeps using the answer from creation time.
     */
    private boolean mSupported;

    private void displayBluetoothPoliciesSafe() {
        LogUtil.debug(TAG, "displayBluetoothPoliciesSAFE--->begin");
        mScreen.removeAll();
        setTitleResource(R.string.policy_bluetooth_safe_title);
        // Each entry of stored list 15 becomes exactly one row, in the order getPolicyList returns
        // them. addBluetoothImageButtonPreference never skips an entry; a key it does not
        // recognise still gets a row with the unknown title.
        for (SimplePolicy entry : mDatabase.getPolicyList(15)) {
            addBluetoothImageButtonPreference(entry, mScreen);
        }
        // The count covers top-level rows only. With an empty list it is 0, so the placeholder
        // message becomes the only child of the screen.
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_bluetooth_policy_defined), ""));
        }
        LogUtil.debug(TAG, "displayBluetoothPoliciesSAFE--->end");
    }

    // These profile types refresh their own policies, so onStart skips them
    private boolean isWifiOrExchangeProfile(String profileType) {
        // StringUtils.equals accepts null, so a null profile type returns false here and onStart
        // goes on to its other checks.
        return StringUtils.equals("wifi_profile_key", profileType)
                || StringUtils.equals("exchange_profile_key", profileType);
    }

    private void addBookmarkPolicy(SimplePolicy entry) {
        // Parses the bookmarks from the policy value and asks ShortcutSyncProvider which of them
        // are already pinned. installed holds that subset and is checked per bookmark with
        // List.contains, so the Bookmark type's equals decides whether a bookmark counts as
        // pinned.
        List<Bookmark> bookmarks = BookmarksPolicyUtils.parseBookmarks(entry.policyValue);
        List<Bookmark> installed = ShortcutSyncProvider.getInstance().getPinnedBookmarks(bookmarks);
        // An empty parsed list adds nothing, so the caller's empty-screen check can still show the
        // no-policy message.
        if (bookmarks.size() > 0) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(getString(R.string.policy_bookmark_setting_bookmark_to_add));
            for (Bookmark bookmark : bookmarks) {
                AbstractDialogPreference listener;
                int icon;
                // Choice per bookmark: an applied policy gives a plain row. A failed policy the
                // device does not support gives the about icon and a dialog titled with the
                // bookmark section. A failed policy that is supported gives the warning icon and a
                // BookmarkClickListener only for bookmarks that are not yet pinned; pinned ones
                // stay plain.
                if (!entry.policyResult) {
                    if (!entry.policySupported) {
                        listener = new PolicyClickListener(entry, getContext(),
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
                // The category is created once per policy entry, so two 1300 entries produce two
                // categories with the same title.
                mScreen.addPreference(category);
                category.addPreference(createPreference(bookmark.getName(), bookmark.getUrl(), icon, listener));
            }
        }
    }

    private void setTitleResource(int resId) {
        // Resolves the resource and hands it to setTitleText, so both title helpers write to the
        // same place.
        setTitleText(getResources().getString(resId));
    }

    private void displayBookmarkPoliciesSafe() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_bookmark_setting_safe);
        // Reads the bookmark controller's cache instead of the database. If the manager returns
        // null or another type for this key, the instanceof check fails and only the no-policy
        // message is shown.
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.bookmarks.safe");
        if (controller instanceof BookmarksPolicy) {
            Map<Integer, SimplePolicy> policies = ((BookmarksPolicy) controller).getCache();
            if (policies != null && policies.size() > 0) {
                for (SimplePolicy entry : policies.values()) {
                    // Only key 1300 is rendered. Any other cached key is logged as a warning and
                    // skipped without a row.
                    if (entry.policyKey != 1300) {
                        LogUtil.warn(TAG, "Policy is not recognised " + entry.policyKey);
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

    private void setTitleText(String title) {
        // Writes the toolbar title when the host activity is a ToolbarActivity and the activity's
        // own title otherwise. getDisplayedTitle reads from the same place, so setUpUI logs
        // whatever was set here. The fragment must be attached, because getActivity() is
        // dereferenced.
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
        // Each stored entry of list 7 becomes one row. The key picks the title, key 701 gets a
        // plural-aware timer summary, and every other key shows its stored value through the
        // true/false rule below. A failed policy adds a status icon and a PolicyClickListener
        // titled with the device-inventory heading.
        List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(7);
        if (!policies.isEmpty()) {
            String title = getString(R.string.unknown);
            for (SimplePolicy entry : policies) {
                int policyName = entry.policyKey;
                int icon = 0;
                PolicyClickListener listener = null;
                String value;
                if (700 == policyName) {
                    title = getString(R.string.policy_reset_data_call_logging);
                    value = null;
                } else if (701 == policyName) {
                    title = getString(R.string.policy_Set_data_usage_timer);
                    // entry.policyValue must be a decimal integer here. It picks the plural form and is
                    // also the format argument, e.g. "15" selects the plural text for 15 and fills
                    // in 15.
                    value = getResources().getQuantityString(R.plurals.data_usage_timer_interval,
                            Integer.parseInt(entry.policyValue), entry.policyValue);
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
                if (!entry.policyResult) {
                    // A failed result shows the warning icon when the device supports the policy
                    // and the about icon when it does not; both open the same kind of
                    // PolicyClickListener. Most list screens below repeat this pattern.
                    icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
                    listener = new PolicyClickListener(entry, getContext(),
                            getString(R.string.profile_device_inventory_title));
                }
                // Only exact, case-sensitive "true"/"false" become enabled/disabled; any other
                // text is shown as stored. entry.policyValue must be non-null here.
                if (value == null) {
                    if (entry.policyValue.equals("true")) {
                        value = getString(R.string.enabled);
                    } else if (entry.policyValue.equals("false")) {
                        value = getString(R.string.disabled);
                    } else {
                        value = entry.policyValue;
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
        // Content types 101 to 126 each pick a container policy screen. The gaps (107, 112, 117,
        // 118 and 122) and any other value fall to displayProfile, which chooses by mProfileType
        // instead. This method is called from onResume and from PolicyUpdateReceiver on a matching
        // group update.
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
        // Reads back the title that the chosen display method has just set. When displayProfile
        // meets an unknown profile type, no title is set, so the title that was already shown gets
        // logged.
        LogUtil.info(TAG, "Display policy : " + getDisplayedTitle());
    }

    private void addDomainFilterRules(SimplePolicy entry) {
        try {
            // Each domain-filter rule becomes one row titled with its package name. The summary
            // has up to two lines, an allow line and a deny line, each a label followed by the
            // domains joined with commas. For example, allow [a.com, b.com] with an empty deny
            // list gives the single line "<allow label> a.com,b.com". A rule with both lists empty
            // gets an empty summary. A JSONException from parsing is logged and nothing is added.
            List<DomainFilter> rules = FirewallPolicyUtils.parseDomainFilterRules(entry.policyValue);
            if (rules.size() > 0) {
                PreferenceCategory category = new PreferenceCategory(getContext());
                category.setTitle(getString(R.string.policy_firewall_domain_filter_rules));
                for (DomainFilter rule : rules) {
                    List<String> lines = new ArrayList<>();
                    List<?> allowList = rule.getAllowDomains();
                    if (!allowList.isEmpty()) {
                        lines.add(getString(R.string.policy_firewall_domain_filter_rules_allow_list) + " "
                                + StringUtils.join(allowList.iterator(), ","));
                    }
                    List<?> denyList = rule.getDenyDomains();
                    if (!denyList.isEmpty()) {
                        lines.add(getString(R.string.policy_firewall_domain_filter_rules_deny_list) + " "
                                + StringUtils.join(denyList.iterator(), ","));
                    }
                    int icon;
                    PolicyClickListener listener;
                    // The icon depends only on the enclosing policy entry, so every rule parsed
                    // from one entry carries the same icon and listener.
                    if (!entry.policyResult) {
                        icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
                        listener = new PolicyClickListener(entry, getContext(),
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
            LogUtil.errorWithCause(TAG, "displayFirewallPoliciesMDM56", e);
        }
    }

    private void displayProfile() {
        // Matches mProfileType exactly and case-sensitively against fixed keys, and tolerates
        // null. Unlike the display methods, an unmatched or null type only logs: mScreen is not
        // cleared, so the rows already there stay visible. PolicyUpdateReceiver also calls this
        // method directly on ACTION_POLICY_UPDATE.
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
        // Lists email accounts stored with target 1 and any status other than 2. Status 1 shows
        // the view-more icon and any other status the warning icon; every row opens an
        // EmailAccountClickListener for its account.
        for (EmailAccount account : DBAdapter.getInstance().getKnoxEmails("target=? AND status!=?",
                new String[]{String.valueOf(1), String.valueOf(2)})) {
            String name = account.name;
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
        // Two controllers can feed this list. The touchdown controller's cache is read first, but
        // if the safe controller resolves to an ExchangeManagerSafe, its cache replaces the first,
        // so rows never mix the two sources. Accounts with status 8 are skipped, and
        // getExchangeStatusIcon picks each row's icon.
        AbstractPolicyController touchdownController = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.exchange.eas.touchdown.");
        List<ExchangeAccount> accounts;
        if (touchdownController instanceof ExchangeManager) {
            accounts = ((ExchangeManager) touchdownController).getCache();
        } else {
            accounts = null;
        }
        AbstractPolicyController safeController = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.exchange.eas.safe.");
        if (safeController instanceof ExchangeManagerSafe) {
            accounts = ((ExchangeManagerSafe) safeController).getCache();
        }
        if (accounts != null) {
            for (ExchangeAccount account : accounts) {
                if (account.status != 8) {
                    LogUtil.debug(TAG, "accountInDB.mExchangeType= " + account.exchangeType
                            + " accountInDB.mPayloadDisplayName=" + account.payloadDisplayName
                            + " accountInDB.mStatus=" + account.status);
                    ExchangeViewClickListener listener = new ExchangeViewClickListener(account, getContext());
                    int icon = getExchangeStatusIcon(account);
                    mScreen.addPreference(createPreference(account.payloadDisplayName, "", icon, listener));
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
        // Dispatches each cached entry by key: 1400 goes to addDomainFilterRules, 1401 to 1404 go
        // to addFirewallRules, and other keys are only logged. Categories appear in the map's
        // iteration order, which this method does not sort.
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.firewall.safe.mdm56");
        if (controller instanceof FirewallPolicyHandler) {
            Map<Integer, SimplePolicy> policies = ((FirewallPolicyHandler) controller).getCache();
            if (policies != null && policies.size() > 0) {
                for (SimplePolicy entry : policies.values()) {
                    switch (entry.policyKey) {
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
                            LogUtil.warn(TAG, "Not supported key: " + entry.policyKey);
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
        // Renders the firewall controller's cache, one row per entry, through addFirewallPolicy. A
        // null cache, or a controller of another type, leaves only the message row.
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.firewall.safe");
        if (controller instanceof FirewallPolicyController) {
            Map<Integer, SimplePolicy> policies = ((FirewallPolicyController) controller).getCache();
            if (policies != null) {
                for (SimplePolicy entry : policies.values()) {
                    addFirewallPolicy(entry, mScreen);
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_firewall_policy_defined), ""));
        }
        LogUtil.debug(TAG, "displayFirewallPoliciesSAFE--->end");
    }

    private void addFirewallRules(SimplePolicy entry) {
        try {
            // buildFirewallRules receives the key, the stored JSON value and null. Keys 1401 to
            // 1404 give the category a matching title, and each rule a row titled with its package
            // name and a two-line summary of IP and port, each value appended straight after its
            // label. Any other key sets titleRes to 0, and the category is never added. A
            // JSONException is logged and stops further rows.
            List<FirewallRuleProfile> rules = FirewallPolicyUtils.buildFirewallRules(entry.policyKey, entry.policyValue, null);
            if (rules != null && rules.size() > 0) {
                PreferenceCategory category = new PreferenceCategory(getContext());
                int titleRes;
                switch (entry.policyKey) {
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
                        LogUtil.warn(TAG, "unknown policy: " + entry.policyKey);
                        titleRes = 0;
                        break;
                }
                if (titleRes > 0) {
                    category.setTitle(getString(titleRes));
                    mScreen.addPreference(category);
                    for (FirewallRuleProfile rule : rules) {
                        int icon;
                        PolicyClickListener listener;
                        if (!entry.policyResult) {
                            icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
                            listener = new PolicyClickListener(entry, getContext(),
                                    getString(R.string.policy_firewall_safe_mdm56_title));
                        } else {
                            listener = null;
                            icon = 0;
                        }
                        List<String> lines = new ArrayList<>();
                        lines.add(getString(R.string.policy_firewall_ip_rule_ip) + rule.getIpAddress());
                        lines.add(getString(R.string.policy_firewall_ip_rule_port_number) + rule.getPortNumber());
                        category.addPreference(createPreference(rule.getPackageName(),
                                StringUtils.join(lines.iterator(), "\n"), icon, listener));
                    }
                }
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "displayFirewallRules", e);
        }
    }

    private void displayKioskPolicy() {
        LogUtil.debug(TAG, "displayKioskPolicy-begin");
        mScreen.removeAll();
        setTitleText(getString(R.string.policy_kiosk_safe_title));
        // Shows the kiosk-mode state row first, when the kiosk controller supplies one, and then
        // one row per entry of stored list 25 whose key has a title resource.
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
        KioskAppConfig state;
        if (controller instanceof DeviceKioskManager) {
            state = ((DeviceKioskManager) controller).getKioskPolicy();
        } else {
            state = null;
        }
        if (state != null) {
            addKioskModePreference(state, mScreen);
        }
        for (SimplePolicy entry : mDatabase.getPolicyList(25)) {
            addKioskImageButtonPreference(entry, mScreen);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_kiosk_policy_set), ""));
        }
        LogUtil.debug(TAG, "displayKioskPolicy-end");
    }

    private void displayKnoxGarlaRo() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_advanced_restriction_title);
        DBAdapter database = DBAdapter.getInstance();
        // Reads the result map and the stored policies of group 27 once, then renders up to two
        // rows: key 5901 from its stored value and key 5902 from the live controller state.
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_garlaro");
        HashMap<Integer, SimplePolicy> policies = database.getProfilePolicies(27);
        SimplePolicy bootVerification = policies.get(5901);
        if (bootVerification != null) {
            String rawValue = bootVerification.policyValue;
            if (!TextUtils.isEmpty(rawValue)) {
                String title = getString(R.string.policy_ode_trusted_boot_verification);
                String value = toDisplayValue(rawValue);
                mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                        results.get("knox_garlaro_ode_trusted_boot_verification")));
            }
        }
        SimplePolicy ccMode = policies.get(5902);
        if (ccMode != null && ccMode.policySupported && !TextUtils.isEmpty(ccMode.policyValue)) {
            String title = getString(R.string.policy_common_criteria_mode);
            // The stored 5902 value only decides whether the row appears; the summary comes from
            // AdvancedRestrictionController's current state. For example, a stored "true" with
            // isCcModeEnabled() false shows the disabled text.
            String value = toDisplayValue(String.valueOf(AdvancedRestrictionController.getInstance().isCcModeEnabled()));
            Preference preference = createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    results.get("knox_garlaro_cc_mode"));
            // createKnoxPreference may already have set a KnoxFailurePreference for result 3. A
            // Preference holds one click listener, so this call replaces it, and the CC mode row
            // always opens the CC mode handler.
            preference.setOnPreferenceClickListener(new KnoxCCModeViewListener(getContext()));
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
        DBAdapter database = DBAdapter.getInstance();
        // Groups the container's app policies into categories created on first need, one per type.
        // Each row is titled with a package name, and its failure icon is found through a result
        // key built from a per-type prefix and that package name. A non-empty SSO whitelist comes
        // first, and all of its rows share one result.
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_application");
        PreferenceCategory uninstallDisallowedCategory = null;
        List<ContainerAppRegistry.AppEntry> ssoWhitelist = database.getWhitelistedApps(null);
        List<String> ssoPackages = new ArrayList<>();
        for (ContainerAppRegistry.AppEntry ssoEntry : ssoWhitelist) {
            ssoPackages.add(ssoEntry.packageName);
        }
        if (ssoWhitelist.size() > 0) {
            addListCategory(R.string.policy_knox_application_appwhitelist, mScreen, ssoPackages,
                    results.get("knox_sso_whitelist"));
        }
        // Types 8, 9, 10, 12, 13 and 14 are shown only at API level 11 or higher; below that they
        // are read and dropped without a row.
        boolean extendedSupported = KnoxApiLevel.isApiLevelAtLeast11();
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
        // A category is added to the screen the first time its type occurs, so the order of
        // categories on screen follows the first occurrence of each type in getKnoxAppPolicies().
        for (AppPolicyEntry policy : database.getKnoxAppPolicies()) {
            switch (policy.type) {
                case 1:
                    disabledCategory = getOrCreateCategory(disabledCategory,
                            R.string.policy_knox_application_disabledapp);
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
                        // Type 8 passes the stored package name through toDisplayValue, so "true"
                        // or "false" becomes the enabled or disabled text. It uses one result key
                        // for all of its rows instead of a key per package.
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
        // Reads a preference flag rather than the database. The row appears only when the
        // ATTESTATION_VERIFICATION_REQUIRED_GP key exists, its boolean picks the enabled or
        // disabled text, and the row has no icon or listener.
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
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_auditlog");
        // One row from group 22, key 5501, when the value is non-empty; its failure state comes
        // from the knox_auditlog_enable result.
        String rawValue = database.getPolicyValueMap(22).get(5501);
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
        EnterpriseBillingSettingController controller = EnterpriseBillingSettingController.getInstance();
        // The billing controller supplies both the JSON value and the result;
        // createBillingPreference turns the JSON into the row's title and summary.
        String rawValue = controller.getPolicyValue();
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
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_browser");
        // Up to six rows from group 5, keys 5101 to 5106. Each appears only when its stored value
        // is non-empty and has its own result key. Rows are added in the order written here, not
        // in key order.
        HashMap<Integer, String> values = database.getPolicyValueMap(5);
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
        // Lists 20 and 21 are joined, so the rows from list 20 come first; getPolicyList must
        // return a list that accepts addAll. Keys 5401 and 5403 get their summaries from
        // KnoxCertificateManager. Key 5402 and unknown keys use the stored value through the
        // true/false rule, and unknown keys keep a null title.
        List<SimplePolicy> policies = mDatabase.getPolicyList(20);
        policies.addAll(mDatabase.getPolicyList(21));
        KnoxCertificateManager controller = KnoxCertificateManager.getInstance();
        for (SimplePolicy entry : policies) {
            String title;
            String value;
            switch (entry.policyKey) {
                case 5401:
                    title = getString(R.string.trusted_certificate_authorities);
                    value = controller.getTrustedCaDisplay(entry);
                    break;
                case 5402:
                    title = getString(R.string.certificate_validation_before_install);
                    value = null;
                    break;
                case 5403:
                    title = getString(R.string.revocation_check);
                    value = controller.getRevocationCheckDisplay(entry);
                    break;
                default:
                    LogUtil.debug(TAG, "unknow policy name object:" + entry.toString());
                    title = null;
                    value = null;
                    break;
            }
            // The mapping is exact and case-sensitive, and it needs a non-null policyValue.
            if (value == null) {
                if (entry.policyValue.equals("true")) {
                    value = getString(R.string.enabled);
                } else if (entry.policyValue.equals("false")) {
                    value = getString(R.string.disabled);
                } else {
                    value = entry.policyValue;
                }
            }
            int icon;
            PolicyClickListener listener;
            if (!entry.policyResult) {
                icon = !entry.policySupported ? R.drawable.icn_about : R.drawable.icn_warning;
                listener = new PolicyClickListener(entry, getContext(), getString(R.string.certificate_title));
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
        KnoxContainerCertificateManager controller = KnoxContainerCertificateManager.getInstance();
        // One row per certificate from the container certificate manager. Only status 3 gets the
        // warning icon, and its dialog depends on credential storage. When storage is disabled,
        // the generic container failure dialog opens; otherwise a message names the certificate.
        // Any other status gives a plain row.
        boolean knoxFailure = !controller.isCredentialStorageEnabled();
        for (KnoxCertificateRecord certificate : controller.getCertificates()) {
            int status = certificate.getStatus();
            int icon = 0;
            AbstractDialogPreference listener;
            if (3 == status) {
                if (knoxFailure) {
                    listener = new KnoxFailurePreference(getContext());
                    icon = R.drawable.icn_warning;
                } else {
                    listener = new PolicyClickListener(getContext(), getString(R.string.policy_knox_failed_title),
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

    /**
     * Collects account names from the knox_account_policy rows whose status is not 4. Each row's
     * list column holds a JSON array of strings, and the row's type sends them to the blacklist
     * (type 1) or the whitelist (type 2). A row whose JSON does not parse is skipped after its
     * stack trace is printed, and finally closes the cursor however the loop ends.
     */
    @SuppressLint("Range")
    private void displayKnoxDeviceAccountPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_device_account_title);
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_device_account");
        Cursor cursor = null;
        List<String> blacklist;
        List<String> whitelist;
        try {
            cursor = database.queryTable("knox_account_policy", null, "status <> 4", null, null);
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
        // These rows pass hasValue as false, so createKnoxPreference keeps the button hidden
        // whatever result the map holds.
        if (blacklist.size() > 0) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_knox_device_account_black);
            mScreen.addPreference(category);
            for (String account : blacklist) {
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
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_device_restriction");
        // One row from group 37, key 10001. createDeviceRestrictionPreference gives a failed
        // result its own failure dialog text.
        String rawValue = database.getPolicyValueMap(37).get(10001);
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

    /**
     * Reads every row of knox_email_permission. Type 3 holds an int that becomes "true" or "false"
     * for the allow-addition row; types 1 and 2 fill the forward and HTML lists; other types are
     * ignored. A later type 3 row overwrites an earlier one.
     */
    @SuppressLint("Range")
    private void displayKnoxEmailPermissionPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_email_permission_title);
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_email_permission");
        String allowAddition = null;
        Cursor cursor = database.queryTable("knox_email_permission", null, null, null, null);
        List<String> forwardList = new ArrayList<>();
        List<String> htmlList = new ArrayList<>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("permisson_type"));
                    String permission = cursor.getString(cursor.getColumnIndex("permission_value"));
                    if (type == 3) {
                        allowAddition = Boolean.toString(
                                IntBoolConverter.toBoolean(cursor.getInt(cursor.getColumnIndex("permission_value"))));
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
            // Each row's result key is the prefix plus the permission text. An empty permission
            // gives hasValue false and so never shows an icon.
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
        DBAdapter database = DBAdapter.getInstance();
        database.getKnoxStatusMap("knox_email_account");
        // Lists container email accounts with any status other than 2 and target 2, each opening
        // an EmailViewListener. Status 1 shows view-more and any other status the warning icon. No
        // message row is added when the cursor has no rows.
        Cursor cursor = database.queryTable("knox_email", null, "status!=? AND target=?",
                new String[]{Integer.toString(2), String.valueOf(2)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    EmailAccountData account = new EmailAccountData(cursor);
                    int icon = 1 != account.status ? R.drawable.icn_warning : R.drawable.icn_viewmore;
                    mScreen.addPreference(createPreference(account.displayName, "", icon,
                            new EmailViewListener(account, getContext())));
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
        // Accounts come from KnoxExchangeManager, skipping status 8. getExchangeStatusIcon picks
        // the icon, and a click opens a KnoxExchangeClickListener for the account.
        for (ExchangeAccount account : KnoxExchangeManager.getInstance().getAccounts()) {
            if (account.status != 8) {
                String name = account.payloadDisplayName;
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

    /**
     * Each stored firewall value is first summarised with getDisplaySummary and then sorted by
     * policy_type into five lists. Type 6 is an int that becomes "true" or "false", and a later
     * type 6 row overwrites an earlier one. Each non-empty list then becomes one row whose value
     * is the comma-joined summaries, summarised once more.
     */
    @SuppressLint("Range")
    private void displayKnoxFirewallPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_firewall_title);
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_firewall");
        Cursor cursor = database.queryTable("knox_firewall", null, null, null, null);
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
                    String rule = app.firewall3.FirewallPolicyUtils.getDisplaySummary(cursor.getString(cursor.getColumnIndex("policy_value")));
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
                        urlFilterReport = Boolean.toString(
                                IntBoolConverter.toBoolean(cursor.getInt(cursor.getColumnIndex("policy_value"))));
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // The size test passed as hasValue is always true inside these branches, so each row shows
        // the warning whenever its result is 3.
        if (allowRules.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_allow_rules);
            String value = app.firewall3.FirewallPolicyUtils.getDisplaySummary(joinWithCommas(allowRules));
            mScreen.addPreference(createKnoxPreference(title, value, allowRules.size() > 0,
                    results.get("knox_firewall_allow_rules")));
        }
        if (denyRules.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_deny_rules);
            String value = app.firewall3.FirewallPolicyUtils.getDisplaySummary(joinWithCommas(denyRules));
            mScreen.addPreference(createKnoxPreference(title, value, denyRules.size() > 0,
                    results.get("knox_firewall_deny_rules")));
        }
        if (redirectExceptionRules.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_redirect_ex_rules);
            String value = app.firewall3.FirewallPolicyUtils.getDisplaySummary(joinWithCommas(redirectExceptionRules));
            mScreen.addPreference(createKnoxPreference(title, value, redirectExceptionRules.size() > 0,
                    results.get("knox_firewall_redirect_ex_rules")));
        }
        if (rerouteRules.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_reroute_rules);
            String value = app.firewall3.FirewallPolicyUtils.getDisplaySummary(joinWithCommas(rerouteRules));
            mScreen.addPreference(createKnoxPreference(title, value, rerouteRules.size() > 0,
                    results.get("knox_firewall_reroute_rules")));
        }
        if (urlFilters.size() > 0) {
            String title = getString(R.string.policy_knox_firewall_url_filtering);
            String value = app.firewall3.FirewallPolicyUtils.getDisplaySummary(joinWithCommas(urlFilters));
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
        PlayStorePolicy controller = PlayStorePolicy.getInstance();
        // One row from PlayStorePolicy's value, with its failure state from getEnableSetting().
        String rawValue = controller.getPolicyValue();
        if (!TextUtils.isEmpty(rawValue)) {
            String title = getString(R.string.policy_google_play_enable);
            String value = toDisplayValue(rawValue);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    controller.getEnableSetting()));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_google_play_policy_defined), ""));
        }
    }

    private void displayKnoxPasscodePolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_passcode_title);
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_passcode");
        // Passcode rows come from group 4 and include only entries that are both supported and
        // non-empty, and only keys for which PasscodeUtils has a label. The value is
        // PasscodeUtils' display text passed through toDisplayValue. The result key comes from
        // getNamesByKey(); a key missing there gives a null result and so no icon.
        for (SimplePolicy entry : database.getPolicyList(4)) {
            if (entry.policySupported && !TextUtils.isEmpty(entry.policyValue)) {
                String title = PasscodeUtils.getPolicyLabel(getContext(), entry.policyKey);
                if (title != null) {
                    String value = toDisplayValue(
                            PasscodeUtils.getDisplayValue(getContext(), entry.policyKey, entry.policyValue));
                    String resultKey = PasscodeUtils.getNamesByKey().get(entry.policyKey);
                    mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                            results.get(resultKey)));
                }
            }
        }
        // The multi-factor row comes from group 28, key 6001, and has its own result map.
        HashMap<String, Integer> mfaResults = database.getKnoxStatusMap("knox_multi_factor_authentication");
        String mfaValue = database.getPolicyValueMap(28).get(6001);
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
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_restriction");
        // Rows from group 13, keys 5201 to 5214, each shown only when its stored value is
        // non-empty. Single-value keys give one row each. Keys 5207, 5208 and 5211 expand into
        // categories, and 5214 uses the device-restriction failure dialog.
        HashMap<Integer, String> values = database.getPolicyValueMap(13);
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
        if (!TextUtils.isEmpty(values.get(5207))) {
            // For 5207 and 5208 the stored value only decides whether the section appears. The
            // items come from getPolicySubValues and are translated for display, while the result
            // key uses the untranslated value, for example the prefix plus "knox-import-data".
            List<String> syncValues = database.getPolicySubValues(5207);
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_knox_restriction_allow_change_sync_data);
            mScreen.addPreference(category);
            for (String syncValue : syncValues) {
                category.addPreference(createKnoxPreference(translateDataSyncValue(syncValue), "", true,
                        results.get("knox_restriction_set_allow_change_data_sync" + syncValue)));
            }
        }
        if (!TextUtils.isEmpty(values.get(5208))) {
            List<String> syncValues = database.getPolicySubValues(5208);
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
            // Key 5211 holds a JSON array of strings, one row each. A parse failure in the
            // constructor is logged and adds no category; a failure inside the loop keeps the rows
            // added so far.
            try {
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
                LogUtil.errorWithCause(TAG, "Failed to convert", e);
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
        DBAdapter database = DBAdapter.getInstance();
        // The sub-value lists of keys 7001 and 7002 become an allowed category and a disallowed
        // category. Every row passes a null result, so none ever shows an icon.
        List<String> allowList = database.getPolicySubValues(7001);
        if (allowList != null && !allowList.isEmpty()) {
            PreferenceCategory category = new PreferenceCategory(getContext());
            category.setTitle(R.string.policy_default_allow_data_sync);
            mScreen.addPreference(category);
            for (String syncValue : allowList) {
                category.addPreference(createKnoxPreference(translateDataSyncValue(syncValue), "", true, null));
            }
        }
        List<String> disallowList = database.getPolicySubValues(7002);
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

    private void addApplicationImageButtonPreference(SimplePolicy entry, PreferenceScreen screen) {
        // Maps an application-policy key to a title and a summary. Keys 800 and 801 turn "1"/"0"
        // into allow/disallow text; 822 turns "2", "3" and "4" into notification-block modes; 818,
        // 819 and 824 get a summary from ApplicationPolicyUtility. Every other case leaves the
        // value null for the true/false fallback. An unknown key gets the unknown title and an
        // error log. The dialog of a failed row is titled with the row's own title.
        LogUtil.debug(TAG, "addApplicationImageButtonPreference-begin object:" + entry.toString());
        PolicyClickListener listener = null;
        String title;
        String value;
        switch (entry.policyKey) {
            case 800:
                title = getString(R.string.policy_application_applications_installation);
                if (entry.policyValue.equals("1")) {
                    value = getString(R.string.policy_application_mode_allow);
                } else if (entry.policyValue.equals("0")) {
                    value = getString(R.string.policy_application_mode_disallow);
                } else {
                    value = null;
                }
                break;
            case 801:
                title = getString(R.string.policy_application_applications_uninstallation);
                if (entry.policyValue.equals("1")) {
                    value = getString(R.string.policy_application_mode_allow);
                } else if (entry.policyValue.equals("0")) {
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
                value = ApplicationPolicyUtility.getApplicationPolicySummary(entry);
                break;
            case 819:
                title = getString(R.string.policy_application_permission_for_applications_allowed);
                value = ApplicationPolicyUtility.getApplicationPolicySummary(entry);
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
                if (entry.policyValue.equals("2")) {
                    value = getString(R.string.policy_application_notification_blockall);
                } else if (entry.policyValue.equals("3")) {
                    value = getString(R.string.policy_application_notification_block_text);
                } else if (entry.policyValue.equals("4")) {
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
                value = ApplicationPolicyUtility.getApplicationPolicySummary(entry);
                break;
            case 826:
                title = getString(R.string.policy_application_exclude_from_battery_optimization);
                value = null;
                break;
            default:
                title = getString(R.string.unknown);
                LogUtil.error(TAG, "should not be here object.mPolicyName: " + entry.policyKey);
                value = null;
                break;
        }
        // Fallback: exact "true" and "false" become the enabled and disabled text, and any other
        // text is shown as stored. policyValue must be non-null.
        if (value == null) {
            if (entry.policyValue.equals("true")) {
                value = getString(R.string.enabled);
            } else if (entry.policyValue.equals("false")) {
                value = getString(R.string.disabled);
            } else {
                value = entry.policyValue;
            }
        }
        LogUtil.debug(TAG, "value: " + value);
        int icon;
        if (!entry.policyResult) {
            icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
            listener = new PolicyClickListener(entry, getContext(), title);
        } else {
            icon = 0;
        }
        screen.addPreference(createPreference(title, value, icon, listener));
        LogUtil.debug(TAG, "addApplicationImageButtonPreference-end");
    }

    private void displayKnoxSystemVpn() {
        mScreen.removeAll();
        // Shows only default-route VPN profiles: enterprise profiles with defaultTrouteEnabled and
        // generic profiles with vpnRouteType 0, both skipping status 2. displayKnoxVpnPolicy shows
        // the opposite set. A profile with status 1 shows no icon; any other shows the warning,
        // which opens the VPN client.
        setTitleResource(R.string.policy_knox_system_vpn_title);
        PreferenceCategory category = new PreferenceCategory(getContext());
        category.setTitle(R.string.policy_knox_vpn_profile);
        mScreen.addPreference(category);
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.profile.vpn.knox.");
        if (controller instanceof KnoxEnterpriseVpnManager) {
            List<VpnProfile> profiles = ((KnoxEnterpriseVpnManager) controller).getCache();
            if (profiles.size() > 0) {
                for (VpnProfile profile : profiles) {
                    int state = profile.status;
                    if (state != 2 && profile.defaultTrouteEnabled) {
                        category.addPreference(createVpnProfilePreference(profile.name, "", state == 1,
                                "com.mocana.vpn.android"));
                    }
                }
            }
        }
        if (KnoxApiLevel.supportsGenericVpn()) {
            LogUtil.info(TAG, "Try to display generic system vpn accounts");
            AbstractPolicyController genericController = PolicyManagerHolder.getManager()
                    .getPolicy("com.telravio.profile.vpn2.knox.");
            if (genericController instanceof KnoxVpn2Manager) {
                for (GenericVpnProfile profile
                        : ((KnoxVpn2Manager) genericController).getCache()) {
                    int state = profile.status;
                    if (state != 2 && profile.profileAttributes.vpnRouteType == 0) {
                        category.addPreference(createVpnProfilePreference(profile.profileName, "", state == 1,
                                profile.vendorPackageName));
                    }
                }
            }
        }
        // The category is added before it is filled, so it is removed again when empty. Otherwise
        // the screen count would be 1 and the no-VPN message could not appear.
        if (category.getPreferenceCount() <= 0) {
            mScreen.removePreference(category);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_vpn_networks_defined), ""));
        }
    }

    private void addBluetoothImageButtonPreference(SimplePolicy entry, PreferenceScreen screen) {
        String title = getString(R.string.unknown);
        PolicyClickListener listener = null;
        String value;
        // Maps a key to a title. Keys 1007 and 1008 take their summary from getFeatureSummary,
        // 1012 and 1013 from getPolicySummary, and all other keys use the true/false fallback.
        // Unknown keys keep the unknown title and still get a row.
        switch (entry.policyKey) {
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
                value = BluetoothPolicyUtility.getFeatureSummary(getContext(), entry);
                break;
            case 1008:
                title = getString(R.string.policy_bluetooth_bluetooth_uuid_blacklist);
                value = BluetoothPolicyUtility.getFeatureSummary(getContext(), entry);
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
                value = BluetoothPolicyUtility.getPolicySummary(getContext(), entry);
                break;
            case 1013:
                title = getString(R.string.policy_bluetooth_profile_disabled);
                value = BluetoothPolicyUtility.getPolicySummary(getContext(), entry);
                break;
            default:
                LogUtil.debug(TAG, "unrecognized policy key");
                value = null;
                break;
        }
        int icon;
        if (!entry.policyResult) {
            icon = !entry.policySupported ? R.drawable.icn_about : R.drawable.icn_warning;
            listener = new PolicyClickListener(entry, getContext(), getString(R.string.policy_bluetooth_safe_title));
        } else {
            icon = 0;
        }
        if (value == null) {
            if (entry.policyValue.equals("true")) {
                value = getString(R.string.enabled);
            } else if (entry.policyValue.equals("false")) {
                value = getString(R.string.disabled);
            } else {
                value = entry.policyValue;
            }
        }
        screen.addPreference(createPreference(title, value, icon, listener));
    }

    private void displayKnoxTimaKeystorePolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_tima_keystore_title);
        TimaKeyStorePolicy controller = TimaKeyStorePolicy.getInstance();
        String rawValue = controller.getPolicyValue();
        // The other single-row screens test for empty, but this one tests only for null. An empty
        // value still makes a row, and toDisplayValue shows the empty_string resource for it.
        if (rawValue != null) {
            String title = getString(R.string.policy_tima_keystore_enable);
            String value = toDisplayValue(rawValue);
            mScreen.addPreference(createKnoxPreference(title, value, !TextUtils.isEmpty(value),
                    controller.getEnableState()));
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_tima_keystore_policy_defined), ""));
        }
    }

    private void addFirewallPolicy(SimplePolicy entry, PreferenceScreen screen) {
        LogUtil.debug(TAG, "addFirewallPolicy--->begin");
        String title = getString(R.string.unknown);
        String value;
        // Maps a key to a title. Key 907 shows the any-connection text for exactly "0" and the
        // Wi-Fi-only text for every other value. Non-boolean fallback values go through
        // getDisplaySummary instead of being shown raw. Failed rows open a dialog titled with the
        // firewall section.
        switch (entry.policyKey) {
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
                if (entry.policyValue.equals("0")) {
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
            if (entry.policyValue.equals("true")) {
                value = getString(R.string.enabled);
            } else if (entry.policyValue.equals("false")) {
                value = getString(R.string.disabled);
            } else {
                value = app.firewall3.FirewallPolicyUtils.getDisplaySummary(entry.policyValue);
            }
        }
        int icon;
        PolicyClickListener listener;
        if (!entry.policyResult) {
            icon = !entry.policySupported ? R.drawable.icn_about : R.drawable.icn_warning;
            listener = new PolicyClickListener(entry, getContext(), getString(R.string.policy_firewall_safe_title));
        } else {
            listener = null;
            icon = 0;
        }
        screen.addPreference(createPreference(title, value, icon, listener));
        LogUtil.debug(TAG, "addFirewallPolicy--->end");
    }

    /**
     * Builds up to five sections in order: container VPN profiles; container all-app or per-app
     * VPN, only when KnoxContainerOwned is set; device all-app VPN; device per-app VPN; and the
     * premium VPN mode row. Each section's category is added only when it will hold rows, except
     * the profile category, which is removed again when empty.
     */
    @SuppressLint("Range")
    private void displayKnoxVpnPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_knox_vpn_title);
        PreferenceCategory profileCategory = new PreferenceCategory(getContext());
        mScreen.addPreference(profileCategory);
        profileCategory.setTitle(R.string.policy_knox_vpn_profile);
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.profile.vpn.knox.");
        if (controller instanceof KnoxEnterpriseVpnManager) {
            for (VpnProfile profile
                    : ((KnoxEnterpriseVpnManager) controller).getCache()) {
                int state = profile.status;
                // These are the profiles displayKnoxSystemVpn leaves out: enterprise profiles
                // without defaultTrouteEnabled and generic ones with vpnRouteType 1, again
                // skipping status 2.
                if (state != 2 && !profile.defaultTrouteEnabled) {
                    profileCategory.addPreference(createVpnProfilePreference(profile.name, "", state == 1,
                            "com.mocana.vpn.android"));
                }
            }
        }
        if (KnoxApiLevel.supportsGenericVpn()) {
            LogUtil.info(TAG, "Try to display generic vpn accounts");
            AbstractPolicyController genericController = PolicyManagerHolder.getManager()
                    .getPolicy("com.telravio.profile.vpn2.knox.");
            if (genericController instanceof KnoxVpn2Manager) {
                for (GenericVpnProfile profile
                        : ((KnoxVpn2Manager) genericController).getCache()) {
                    int state = profile.status;
                    if (state != 2 && profile.profileAttributes.vpnRouteType == 1) {
                        profileCategory.addPreference(createVpnProfilePreference(profile.profileName, "", state == 1,
                                profile.vendorPackageName));
                    }
                }
            }
        }
        if (profileCategory.getPreferenceCount() <= 0) {
            mScreen.removePreference(profileCategory);
        }
        DBAdapter database = DBAdapter.getInstance();
        HashMap<String, Integer> results = database.getKnoxStatusMap("knox_vpn");
        if (PrefUtils.getBoolean("KnoxContainerOwned", false)) {
            HashMap<String, String> perAppVpn = database.getPerAppVpnMap();
            PreferenceCategory allAppsCategory;
            PreferenceCategory perAppCategory;
            // A "*" key makes the container map all-apps. It gives one row titled with that
            // profile name and the result key "knox_vpn_name*", and any other packages in the map
            // are not listed. Otherwise each package gets a row titled with the package and
            // summarised with its profile name.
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
            // Generic per-app entries join the categories made above and create them only when the
            // legacy map did not. Both categories can exist at once when one map is all-apps and
            // the other is not. Each generic row takes its VPN client package from
            // getGenericVpn(profileName), which must find that profile.
            if (KnoxApiLevel.supportsGenericVpn()) {
                LogUtil.info(TAG, "Try to display generic Per-App-Vpn policies");
                HashMap<String, String> genericPerAppVpn = database.getPerAppVpn2Map();
                if (appliesToAllApps(genericPerAppVpn)) {
                    if (allAppsCategory == null) {
                        allAppsCategory = new PreferenceCategory(getContext());
                        allAppsCategory.setTitle(R.string.policy_knox_all_app_vpn_settings);
                        mScreen.addPreference(allAppsCategory);
                    }
                    String profileName = genericPerAppVpn.get("*");
                    GenericVpnProfile profile = database.getGenericVpn(profileName);
                    allAppsCategory.addPreference(createVpnPreference(profileName, "", true,
                            results.get("knox_vpn_name*"), profile.vendorPackageName));
                } else {
                    Set<String> packages = genericPerAppVpn.keySet();
                    if (genericPerAppVpn.size() > 0) {
                        if (perAppCategory == null) {
                            perAppCategory = new PreferenceCategory(getContext());
                            perAppCategory.setTitle(R.string.policy_knox_per_app_vpn_settings);
                            mScreen.addPreference(perAppCategory);
                        }
                        for (String packageName : packages) {
                            String profileName = genericPerAppVpn.get(packageName);
                            GenericVpnProfile profile = database.getGenericVpn(profileName);
                            perAppCategory.addPreference(createVpnPreference(packageName, profileName, true,
                                    results.get("knox_vpn_name" + packageName), profile.vendorPackageName));
                        }
                    }
                }
            }
        }
        HashMap<String, String> perDeviceAppVpn = database.getPerDeviceAppVpnMap();
        PreferenceCategory deviceAllAppsCategory;
        PreferenceCategory devicePerAppCategory;
        // The legacy device all-apps entry is shown only at API level 11 or higher; below that, a
        // map naming "*" adds nothing to either device category.
        if (appliesToAllApps(perDeviceAppVpn)) {
            if (KnoxApiLevel.isApiLevelAtLeast11()) {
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
        if (KnoxApiLevel.supportsGenericVpn()) {
            LogUtil.info(TAG, "Try to display Generic Per-Device-App-Vpn policies");
            HashMap<String, String> genericPerDeviceAppVpn = database.getPerDeviceAppVpn2Map();
            if (appliesToAllApps(genericPerDeviceAppVpn)) {
                if (deviceAllAppsCategory == null) {
                    deviceAllAppsCategory = new PreferenceCategory(getContext());
                    deviceAllAppsCategory.setTitle(R.string.policy_knox_all_device_app_vpn_settings);
                    mScreen.addPreference(deviceAllAppsCategory);
                }
                String profileName = genericPerDeviceAppVpn.get("*");
                GenericVpnProfile profile = database.getGenericVpn(profileName);
                deviceAllAppsCategory.addPreference(createVpnPreference(profileName, "", true,
                        results.get("knox_device_vpn_name*"), profile.vendorPackageName));
            } else if (genericPerDeviceAppVpn.size() > 0) {
                Set<String> packages = genericPerDeviceAppVpn.keySet();
                if (devicePerAppCategory == null) {
                    devicePerAppCategory = new PreferenceCategory(getContext());
                    devicePerAppCategory.setTitle(R.string.policy_knox_per_device_app_vpn_settings);
                    mScreen.addPreference(devicePerAppCategory);
                }
                for (String packageName : packages) {
                    String profileName = genericPerDeviceAppVpn.get(packageName);
                    GenericVpnProfile profile = database.getGenericVpn(profileName);
                    devicePerAppCategory.addPreference(createVpnPreference(packageName, profileName, true,
                            results.get("knox_device_vpn_name" + packageName), profile.vendorPackageName));
                }
            }
        }
        // Needs both profile-VPN capabilities. Only the first profile row with key 825 is read.
        // Mode 1 shows the FIPS text and any other mode the non-FIPS text. A stored result of 0
        // becomes result 3, so the row shows the warning and opens the VPN client; any other
        // result gives null and no icon.
        if (KnoxApiLevel.supportsProfileVpn() && KnoxApiLevel.supportsProfileVpnResult()) {
            Cursor cursor = database.queryTable("profile", null, "policykey = 825 and profiletype <> -1", null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int mode = cursor.getInt(cursor.getColumnIndex("policyvalue"));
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

    private void addKioskModePreference(KioskAppConfig state, PreferenceScreen screen) {
        String title = getString(R.string.kiosk_mode);
        // The summary is the enabled text plus getKioskTypeText. For example, CUSTOM with package
        // "com.example.kiosk" gives the enabled text, a space, the custom label and
        // ":com.example.kiosk"; a disabled kiosk shows only the disabled text. The APPLIED state
        // gives no icon or listener, ERROR gives the warning icon with the failure prompt, and any
        // other state gives the about icon with the pending prompt.
        String value = state.kioskModeEnabled ? getString(R.string.enabled) + getKioskTypeText(state)
                : getString(R.string.disabled);
        int statusOrdinal = state.state.ordinal();
        KioskAppConfig.AppState applied = KioskAppConfig.AppState.APPLIED;
        int icon = 0;
        PolicyClickListener listener;
        if (statusOrdinal != applied.ordinal()) {
            String message;
            if (state.state.ordinal() == KioskAppConfig.AppState.ERROR.ordinal()) {
                message = getString(R.string.policy_device_fail_prompt);
                LogUtil.debug(TAG, "policy not supported");
                icon = R.drawable.icn_warning;
            } else if (state.state.ordinal() != applied.ordinal()) {
                message = getString(R.string.policy_pending_prompt);
                LogUtil.debug(TAG, "policy not supported");
                icon = R.drawable.icn_about;
            } else {
                message = "";
            }
            listener = new PolicyClickListener(getContext(), getString(R.string.kiosk_popup_title), message);
        } else {
            listener = null;
        }
        screen.addPreference(createPreference(title, value, icon, listener));
    }

    private void addListCategory(int titleRes, PreferenceScreen screen, List<String> items, Integer result) {
        // Adds the titled category even for null or empty items, and every item shares the one
        // result passed in; the only caller checks the list size first.
        PreferenceCategory category = new PreferenceCategory(getContext());
        category.setTitle(titleRes);
        screen.addPreference(category);
        if (items != null && items.size() > 0) {
            for (String item : items) {
                category.addPreference(createKnoxPreference(item, "", true, result));
            }
        }
    }

    private void addKioskImageButtonPreference(SimplePolicy entry, PreferenceScreen screen) {
        // The title comes from DeviceKioskManager's resource map; a key with no resource (0) is
        // logged and skipped without a row. Boolean.parseBoolean accepts "true" in any case and
        // treats null or other text as false, so the summary is always the enabled or the disabled
        // text.
        int titleRes = DeviceKioskManager.getResourceIdForKey(entry.policyKey);
        if (titleRes == 0) {
            LogUtil.debug(TAG, "policyName=" + entry.policyKey + ", strId=" + titleRes);
            return;
        }
        String value = Boolean.parseBoolean(entry.policyValue) ? getString(R.string.enabled) : getString(R.string.disabled);
        int icon;
        PolicyClickListener listener;
        if (!entry.policyResult) {
            icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
            listener = new PolicyClickListener(entry, getContext(), getString(R.string.kiosk_popup_title));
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
        // Rows from both restriction controllers go to the same screen: the standard controller's
        // cached policies first, then the safe controller's entries. Either controller may be
        // missing or of another type; its part is then skipped.
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.restrictions");
        if (controller instanceof RestrictionPolicyController) {
            Map<Integer, SimplePolicy> policies = ((RestrictionPolicyController) controller).getCachedPolicies();
            if (policies != null) {
                for (SimplePolicy entry : policies.values()) {
                    addRestrictionPreference(entry, mScreen);
                }
            }
        }
        AbstractPolicyController safeController = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.restrictions.safe");
        if (safeController instanceof RestrictionSafePolicyController) {
            Map<Integer, SimplePolicy> policies = ((RestrictionSafePolicyController) safeController).getEntries();
            if (policies != null) {
                for (SimplePolicy entry : policies.values()) {
                    addRestrictionPreference(entry, mScreen);
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_device_restrictions_set), ""));
        }
        LogUtil.debug(TAG, "displayRestrictionPolicy-end");
    }

    private void addRestrictionPreference(SimplePolicy entry, PreferenceScreen screen) {
        // Follows the same rule as addKioskImageButtonPreference, with titles from
        // RestrictionPolicyMap; keys without a resource are skipped.
        int titleRes = RestrictionPolicyMap.getPolicyNameResId(entry.policyKey);
        if (titleRes == 0) {
            LogUtil.debug(TAG, "policyName=" + entry.policyKey + ", strId=" + titleRes);
            return;
        }
        String value = Boolean.parseBoolean(entry.policyValue) ? getString(R.string.enabled) : getString(R.string.disabled);
        int icon;
        PolicyClickListener listener;
        if (!entry.policyResult) {
            icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
            listener = new PolicyClickListener(entry, getContext(), getString(R.string.restrction_popup_title));
        } else {
            listener = null;
            icon = 0;
        }
        screen.addPreference(createPreference(getString(titleRes), value, icon, listener));
    }

    private void displayRoamingPolicy() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_roaming_safe_title);
        // Roaming list 9, where keys 601 to 604 get titles. Unlike the other screens, the summary
        // falls back to the unknown text rather than the raw value when the stored value is not
        // exactly "true" or "false".
        List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(9);
        if (!policies.isEmpty()) {
            for (SimplePolicy entry : policies) {
                String title = getString(R.string.unknown);
                int policyName = entry.policyKey;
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
                PolicyClickListener listener;
                if (!entry.policyResult) {
                    icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
                    listener = new PolicyClickListener(entry, getContext(),
                            getString(R.string.policy_roaming_safe_title));
                } else {
                    icon = 0;
                    listener = null;
                }
                String value = getString(R.string.unknown);
                if (entry.policyValue.equals("true")) {
                    value = getString(R.string.enabled);
                } else if (entry.policyValue.equals("false")) {
                    value = getString(R.string.disabled);
                }
                mScreen.addPreference(createPreference(title, value, icon, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_no_roaming_policy_defined), ""));
        }
    }

    private void addZsoCertificate(ZsoConfig certificate, int installType) {
        // Adds one certificate's row for one install type, under a category keyed by that type's
        // title. Status 4 returns before any category is created. Status 0 and status 3 get the
        // warning icon with different dialogs, status 1 and status 21 get a plain row, and any
        // other status adds no row.
        if (4 == certificate.getStatus(installType)) {
            return;
        }
        String categoryTitle = getInstallTypeTitle(installType);
        // The category is found by its key, which is set to the title text below, so later
        // certificates with the same install-type title reuse it. Types 1 and 4, and types 2 and
        // 5, share titles and therefore categories.
        PreferenceCategory category = (PreferenceCategory) mScreen.findPreference(categoryTitle);
        if (category == null) {
            category = new IdentityPreferenceCategory(getContext());
            category.setKey(categoryTitle);
            category.setTitle(categoryTitle);
            mScreen.addPreference(category);
        }
        int status = certificate.getStatus(installType);
        String summary;
        // A CA certificate always shows the authority label; otherwise only status 21 shows the
        // TIMA label.
        if (certificate.caCert) {
            summary = getString(R.string.afw_certificate_authority);
        } else if (21 != status) {
            summary = "";
        } else {
            summary = getString(R.string.zso_summary_installed_in_tima);
        }
        switch (status) {
            case 0:
                // Install type 2 uses the container install-error text and every other type the
                // work-profile text; both name the certificate file.
                String message = installType == 2
                        ? getString(R.string.knox_cert_install_error, certificate.certFileName)
                        : getString(R.string.afw_cert_install_error, certificate.certFileName);
                category.addPreference(createPreference(certificate.certFileName, summary, R.drawable.icn_warning,
                        new PolicyClickListener(getContext(), getString(R.string.profile_zso_certificate),
                                message)));
                break;
            case 1:
            case 21:
                category.addPreference(createPreference(certificate.certFileName, summary, 0, null));
                break;
            case 3:
                category.addPreference(createPreference(certificate.certFileName, summary, R.drawable.icn_warning,
                        new PolicyClickListener(getContext(), getString(R.string.profile_zso_certificate),
                                getString(R.string.policy_device_fail_prompt))));
                break;
            default:
                break;
        }
    }

    private void displaySecurityPolicy() {
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_security_title));
        DBAdapter database = DBAdapter.getInstance();
        // Security rows come from lists 17 and 10. A supported policy gets the warning icon and a
        // SecurityViewClickLsntr only when it failed; an unsupported policy always gets the about
        // icon and the listener, whatever its result. Only keys 106 to 109 and 410 have a title
        // resource.
        List<SimplePolicy> policies = database.getPolicyList(17);
        policies.addAll(database.getPolicyList(10));
        if (!policies.isEmpty()) {
            for (SimplePolicy entry : policies) {
                String value = null;
                int titleRes = 0;
                SecurityViewClickLsntr listener;
                int icon;
                if (entry.policySupported) {
                    if (!entry.policyResult) {
                        listener = new SecurityViewClickLsntr(entry, getContext());
                        icon = R.drawable.icn_warning;
                    } else {
                        listener = null;
                        icon = 0;
                    }
                } else {
                    listener = new SecurityViewClickLsntr(entry, getContext());
                    icon = R.drawable.icn_about;
                }
                int policyName = entry.policyKey;
                if (106 == policyName) {
                    titleRes = R.string.policy_security_external_storage_encryption;
                } else if (107 == policyName) {
                    titleRes = R.string.policy_security_enrollment_with_mdm_server;
                } else if (108 == policyName) {
                    titleRes = R.string.policy_security_allow_debug_logging;
                } else if (109 == policyName) {
                    // Key 109 always shows the enabled text; its stored value is not read for the
                    // summary.
                    value = getString(R.string.enabled);
                    titleRes = R.string.sim_card_pin_lock;
                } else if (410 == policyName) {
                    titleRes = R.string.sim_card_removal_audit;
                }
                if (value == null) {
                    if (entry.policyValue.equals("true")) {
                        value = getString(R.string.enabled);
                    } else if (entry.policyValue.equals("false")) {
                        value = getString(R.string.disabled);
                    } else {
                        value = entry.policyValue;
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
     * Called from onDestroy. The reset is a static call on AbstractDialogPreference, not tied to this
     * instance.
     */
    private void releaseListeners() {
        AbstractDialogPreference.closeDialog();
    }

    private void displayVpnPolicySafe() {
        mScreen.removeAll();
        setTitleText(getString(R.string.policy_vpn_safe_title));
        // One row per entry of list 16. Only key 1100 has a title, and other keys show the unknown
        // title. The nested conditional applies the same exact true/false mapping as the other
        // screens.
        for (SimplePolicy entry : mDatabase.getPolicyList(16)) {
            String title;
            if (entry.policyKey != 1100) {
                title = getString(R.string.unknown);
                LogUtil.debug(TAG, "unknown policyName:" + entry.policyKey);
            } else {
                title = getString(R.string.policy_vpn_allow_only_secure_connections);
            }
            String value = entry.policyValue.equals("true") ? getString(R.string.enabled)
                    : entry.policyValue.equals("false") ? getString(R.string.disabled) : entry.policyValue;
            int icon;
            PolicyClickListener listener;
            if (!entry.policyResult) {
                icon = !entry.policySupported ? R.drawable.icn_about : R.drawable.icn_warning;
                listener = new PolicyClickListener(entry, getContext(), getString(R.string.policy_vpn_safe_title));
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

    private ImageButtonPreference createPreference(String title, String summary, int icon,
            Preference.OnPreferenceClickListener listener) {
        // Shared row factory. setButtonBackgroundRes is called even with 0, and 0 hides the button
        // with INVISIBLE, which keeps its layout space. A null listener leaves the row without a
        // click handler.
        ImageButtonPreference preference = new ImageButtonPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setButtonBackgroundRes(icon);
        if (icon == 0) {
            preference.setButtonVisibility(View.INVISIBLE);
        } else {
            preference.setButtonVisibility(View.VISIBLE);
        }
        if (listener != null) {
            preference.setOnPreferenceClickListener(listener);
        }
        return preference;
    }

    private void displayVpnProfiles() {
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_vpn_title));
        // VPN profiles from VpnProfileManager, skipping STATE_DELETE. Off a safe device every row
        // gets the about icon; on one, STATE_IDLE gives view-more and any other state the warning.
        // Every row opens a VpnClickListener. This reads isSafeDevice() again instead of
        // mSupported.
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.profile.vpn.");
        if (controller instanceof VpnProfileManager) {
            for (VpnConfiguration profile : ((VpnProfileManager) controller).getVpnProfiles()) {
                if (profile.vpnStatus != VpnConfiguration.VpnState.STATE_DELETE) {
                    VpnClickListener listener = new VpnClickListener(profile, getContext());
                    int icon = SamsungAgentManager.getInstance().isSafeDevice()
                            ? VpnConfiguration.VpnState.STATE_IDLE == profile.vpnStatus ? R.drawable.icn_viewmore
                            : R.drawable.icn_warning
                            : R.drawable.icn_about;
                    mScreen.addPreference(createPreference(profile.displayName, "", icon, listener));
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_vpn_networks_defined), ""));
        }
    }

    // Result code 3 marks a policy that failed to apply
    private ImageButtonPreference createKnoxPreference(String title, String summary, boolean hasValue, Integer result) {
        // The button starts hidden and is shown only when hasValue is true and the result is
        // exactly 3; it then gets the warning icon and a KnoxFailurePreference click. For example,
        // a result of null, 0 or 1 leaves a plain row with no listener.
        ImageButtonPreference preference = new ImageButtonPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setButtonVisibility(View.INVISIBLE);
        if (!hasValue) {
            preference.setButtonVisibility(View.INVISIBLE);
        } else if (result == null) {
            preference.setButtonVisibility(View.INVISIBLE);
        } else if (result.intValue() == 3) {
            preference.setButtonVisibility(View.VISIBLE);
            preference.setButtonBackgroundRes(R.drawable.icn_warning);
            preference.setOnPreferenceClickListener(new KnoxFailurePreference(getContext()));
        }
        return preference;
    }

    private void displayWifiPoliciesSafe() {
        mScreen.removeAll();
        setTitleResource(R.string.policy_wifi_safe_title);
        // Wi-Fi list 11, with keys 208 to 227 mapped to titles. Key 214 gets its text from
        // WifiManagerUtils, 215 maps "0"/"1" to low/high and anything else to unknown, and 226 is
        // parsed as JSON. Keys left with a null value use the true/false fallback. Failed rows
        // open a dialog titled with the Wi-Fi section.
        List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(11);
        if (!policies.isEmpty()) {
            for (SimplePolicy entry : policies) {
                String title = getString(R.string.unknown);
                int policyName = entry.policyKey;
                PolicyClickListener listener = null;
                String value = null;
                if (209 == policyName) {
                    title = getString(R.string.policy_wifi_allow_user_policy_changes);
                } else if (212 == policyName) {
                    title = getString(R.string.policy_wifi_enable_disable_credentials_prompt);
                } else if (214 == policyName) {
                    title = getString(R.string.policy_wifi_set_minimum_required_security);
                    value = WifiManagerUtils.getMinimumSecurityLevelString(entry.policyValue);
                } else if (215 == policyName) {
                    title = getString(R.string.policy_wifi_set_tls_certificate_security_level);
                    if (entry.policyValue.equals("0")) {
                        value = getString(R.string.minimum_eap_tls_certificate_security_level_low);
                    } else if (entry.policyValue.equals("1")) {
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
                        JSONObject object = new JSONObject(entry.policyValue);
                        // More than two fields in the access-point JSON adds the hide-password
                        // label; for example, {"SSID":"Office","SecurityType":"WPA2"} gives
                        // "Office, WPA2". A missing field or bad JSON is logged and leaves value
                        // null, so the raw stored text is shown.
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
                    if (entry.policyValue.equals("true")) {
                        value = getString(R.string.enabled);
                    } else if (entry.policyValue.equals("false")) {
                        value = getString(R.string.disabled);
                    } else {
                        value = entry.policyValue;
                    }
                }
                int icon;
                if (!entry.policyResult) {
                    icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
                    listener = new PolicyClickListener(entry, getContext(), getString(R.string.policy_wifi_safe_title));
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

    private ImageButtonPreference createDeviceRestrictionPreference(String title, String summary, boolean hasValue,
            Integer result) {
        // Uses the same visibility rule as createKnoxPreference; only the failure dialog differs,
        // using the device-restriction title and message resources.
        ImageButtonPreference preference = new ImageButtonPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setButtonVisibility(View.INVISIBLE);
        if (!hasValue) {
            preference.setButtonVisibility(View.INVISIBLE);
        } else if (result == null) {
            preference.setButtonVisibility(View.INVISIBLE);
        } else if (result.intValue() == 3) {
            preference.setButtonVisibility(View.VISIBLE);
            preference.setButtonBackgroundRes(R.drawable.icn_warning);
            preference.setOnPreferenceClickListener(new KnoxFailurePreference(getContext(),
                    R.string.policy_knox_failed_title, R.string.device_restriction_policy_knox_failed_msg));
        }
        return preference;
    }

    private void displayWifiPolicy() {
        LogUtil.debug(TAG, "displayWifiPolicy-Begin");
        mScreen.removeAll();
        setTitleText(getString(R.string.profile_detail_wifi_title));
        // Wi-Fi networks come from WifiProfileManager's cache. errorOccurredInConfig 0 shows
        // view-more, 1 shows the warning, and any other value the about icon. Every row opens a
        // WifiViewClickListener.
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.wifi.");
        if (controller instanceof WifiProfileManager) {
            for (WifiConfig network
                    : ((WifiProfileManager) controller).getCache()) {
                LogUtil.debug(TAG, "mEAPType: " + network.eapType);
                WifiViewClickListener listener = new WifiViewClickListener(network, getContext());
                int status = network.errorOccurredInConfig;
                int icon = status != 0 ? status != 1 ? R.drawable.icn_about : R.drawable.icn_warning
                        : R.drawable.icn_viewmore;
                mScreen.addPreference(createPreference(network.getSsid(), "", icon, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_wifi_networks_defined), ""));
        }
        LogUtil.debug(TAG, "displayWifiPolicy-end");
    }

    private ImageButtonPreference createVpnPreference(String title, String summary, boolean hasValue, Integer result,
            String vpnPackage) {
        // Uses the same visibility rule as createKnoxPreference, but a failed row's click opens a
        // VpnAppClickListener for vpnPackage, the client package of that profile.
        ImageButtonPreference preference = new ImageButtonPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        preference.setButtonVisibility(View.INVISIBLE);
        if (!hasValue) {
            preference.setButtonVisibility(View.INVISIBLE);
        } else if (result == null) {
            preference.setButtonVisibility(View.INVISIBLE);
        } else if (result.intValue() == 3) {
            preference.setButtonVisibility(View.VISIBLE);
            preference.setButtonBackgroundRes(R.drawable.icn_warning);
            preference.setOnPreferenceClickListener(new VpnAppClickListener(getContext(), vpnPackage));
        }
        return preference;
    }

    private void displayZsoCertificates() {
        mScreen.removeAll();
        setTitleResource(R.string.profile_zso_certificate);
        // Each stored certificate is offered to install types 1, 2 and 3 in that order, so each
        // category appears in order of the first certificate that shows under it. No message row
        // is added when nothing shows.
        for (ZsoConfig certificate : DBAdapter.getInstance().getAllZsoCerts()) {
            addZsoCertificate(certificate, 1);
            addZsoCertificate(certificate, 2);
            addZsoCertificate(certificate, 3);
        }
    }

    private ImageButtonPreference createVpnProfilePreference(String title, String summary, boolean applied,
            String vpnPackage) {
        // Takes an applied flag instead of a result. Applied rows are plain; all others show the
        // warning icon and open the VPN client.
        ImageButtonPreference preference = new ImageButtonPreference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        if (applied) {
            preference.setButtonVisibility(View.INVISIBLE);
        } else {
            preference.setButtonVisibility(View.VISIBLE);
            preference.setButtonBackgroundRes(R.drawable.icn_warning);
            preference.setOnPreferenceClickListener(new VpnAppClickListener(getContext(), vpnPackage));
        }
        return preference;
    }

    private String toDisplayValue(String value) {
        // Case-insensitive, unlike the exact "true"/"false" checks in the list screens. "TRUE" or
        // "True" gives the enabled text, empty or null gives the empty_string resource, and any
        // other text is returned unchanged.
        if (TextUtils.isEmpty(value)) {
            return getString(R.string.empty_string);
        }
        if (value.equalsIgnoreCase("true")) {
            return getString(R.string.enabled);
        }
        return value.equalsIgnoreCase("false") ? getString(R.string.disabled) : value;
    }

    private Preference createMessagePreference(String title, String summary) {
        // Plain Preference with no button or listener. It is the placeholder for an empty screen,
        // after which the screen count is 1.
        Preference preference = new Preference(getContext());
        preference.setTitle(title);
        preference.setSummary(summary);
        return preference;
    }

    private PreferenceCategory getOrCreateCategory(PreferenceCategory category, int titleRes) {
        // Returns the given category, or a new one already added to mScreen. Callers must store
        // the return value back; otherwise each call adds another category.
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
        // One row per stored app-restriction record, titled with the app name and summarised with
        // the package name. Every row opens an AfwAppRestrictionPreference with the restrictions
        // and error keys. A non-empty error_keys column adds the warning icon and switches the
        // dialog to the error title.
        Cursor cursor = DBAdapter.getInstance().queryTable("afw_apprestrictions", null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String appName = cursor.getString(DbUtils.getColumnIndex(cursor, "app_name"));
                    String packageName = cursor.getString(DbUtils.getColumnIndex(cursor, "packagename"));
                    String errorKeys = cursor.getString(DbUtils.getColumnIndex(cursor, "error_keys"));
                    String restrictions = cursor.getString(DbUtils.getColumnIndex(cursor, "restrictions"));
                    ImageButtonPreference preference = StringUtils.isEmpty(errorKeys)
                            ? createPreference(appName, packageName, 0,
                                    new AfwAppRestrictionPreference(restrictions, getActivity(),
                                            getString(R.string.afw_policy_app_restrictions_title), errorKeys))
                            : createPreference(appName, packageName, R.drawable.icn_warning,
                                    new AfwAppRestrictionPreference(restrictions, getActivity(),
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

    private ImageButtonPreference createBillingPreference(String policyJson, Integer result) {
        // Parses {"ProfileName": ..., "APN": [{"name", "MCC", "MNC"}, ...]} into a title and one
        // summary line per APN. For example, name "corp", MCC "310" and MNC "260" give "<APN
        // label>: corp, <MCC label>: 310, <MNC label>: 260" plus a newline. A JSONException stops
        // parsing and is logged, keeping what was built so far. An empty summary makes hasValue
        // false, so no failure icon appears.
        String title = "";
        String summary = "";
        try {
            JSONObject object = new JSONObject(policyJson);
            title = object.getString("ProfileName");
            JSONArray jsonArray = object.getJSONArray("APN");
            if (jsonArray != null) {
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("name");
                    String mnc = jsonObject.getString("MNC");
                    String mcc = jsonObject.getString("MCC");
                    LogUtil.debug(TAG, "num: " + i + " name: " + name + " mnc: " + mnc + " mcc " + mcc);
                    summary = summary + getString(R.string.policy_knox_billing_apn) + ": " + name + ", "
                            + getString(R.string.policy_knox_billing_mcc) + ": " + mcc + ", "
                            + getString(R.string.policy_knox_billing_mnc) + ": " + mnc + "\n";
                }
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, e.getMessage());
        }
        return createKnoxPreference(title, summary, !TextUtils.isEmpty(summary), result);
    }

    private void displayAfwCertificates() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_cert_title));
        // Work-profile certificates. APPLIED gives a plain row and skips the listener. Any other
        // status gives the warning icon: a PENDING non-CA certificate gets an install-error
        // message naming it, and every other case gets the generic failure prompt.
        List<AfwCert> certificates = DBAdapter.getInstance().getAfwCerts(null, null);
        if (certificates != null && certificates.size() > 0) {
            for (AfwCert certificate : certificates) {
                String summary;
                if (certificate.isCaCert) {
                    summary = getString(R.string.afw_certificate_authority);
                } else {
                    summary = "";
                }
                if (certificate.status == AfwManager.ProfileStatus.APPLIED) {
                    mScreen.addPreference(createPreference(certificate.certName, summary, 0, null));
                    continue;
                }
                PolicyClickListener listener = new PolicyClickListener(getContext(),
                        getString(R.string.afw_policy_cert_title), getString(R.string.policy_device_fail_prompt));
                if (certificate.status == AfwManager.ProfileStatus.PENDING && !certificate.isCaCert) {
                    listener = new PolicyClickListener(getContext(), getString(R.string.afw_policy_cert_title),
                            getString(R.string.afw_cert_install_error, certificate.certName));
                }
                mScreen.addPreference(createPreference(certificate.certName, summary, R.drawable.icn_warning, listener));
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.afw_no_policy_configured), ""));
        }
    }

    private void displayAfwSystemApps() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_app_system_app_title));
        // The sub-values of key 2004 map package names to statuses. Only packages whose status
        // equals APPLIED's ordinal are listed, each by its application label, or by the package
        // name when PackageManager cannot find it. All of them go into one row's summary, one per
        // line, joined with the system line separator. A non-empty map with nothing applied still
        // adds the row, with an empty summary.
        HashMap<String, Integer> statuses = DBAdapter.getInstance().getPolicySubValueStatus(2004);
        Iterator<Map.Entry<String, Integer>> iterator = statuses.entrySet().iterator();
        if (!statuses.isEmpty()) {
            PackageManager packageManager = getActivity().getPackageManager();
            String lineSeparator = System.getProperty("line.separator");
            StringBuilder builder = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                int status = entry.getValue();
                String label = entry.getKey();
                if (status == AfwManager.ProfileStatus.APPLIED.ordinal()) {
                    try {
                        label = packageManager.getApplicationInfo(entry.getKey(), 0).loadLabel(packageManager)
                                .toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtil.errorWithCause(TAG, "package not found: " + entry.getKey(), e);
                    }
                    builder.append(label + lineSeparator);
                }
            }
            ImageButtonPreference preference = createPreference(getString(R.string.afw_policy_app_enabled_system_app_title),
                    builder.toString(), 0, null);
            mScreen.addPreference(preference);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.afw_no_policy_configured), ""));
        }
    }

    private String translateDataSyncValue(String value) {
        // Replaces the three data-sync tokens with localised text wherever they occur; for
        // example, "knox-export-data" becomes the export label. null is returned as null.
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
        // Renders the same way as displayExchangeProfile, but from the ExchangeManagerAfw
        // controller only, skipping status 8.
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.exchange.eas.androidforwork.");
        if (controller instanceof ExchangeManagerAfw) {
            for (ExchangeAccount account
                    : ((ExchangeManagerAfw) controller).getCache()) {
                if (account.status != 8) {
                    LogUtil.debug(TAG, "accountInDB.mExchangeType= " + account.exchangeType
                            + " accountInDB.mPayloadDisplayName=" + account.payloadDisplayName
                            + " accountInDB.mStatus=" + account.status);
                    ExchangeViewClickListener listener = new ExchangeViewClickListener(account, getContext());
                    int icon = getExchangeStatusIcon(account);
                    mScreen.addPreference(createPreference(account.payloadDisplayName, "", icon, listener));
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.no_exchangeaccount_defined), ""));
        }
    }

    private String getKioskTypeText(KioskAppConfig state) {
        // Returns a leading space plus the type label, and for CUSTOM also ":" and the package
        // name. Any other type returns a single space.
        int typeOrdinal = state.kioskType.ordinal();
        String text = " ";
        if (typeOrdinal == KioskAppConfig.KioskType.DEFAULT.ordinal()) {
            text = " " + getString(R.string.kiosk_type_default);
        } else if (typeOrdinal == KioskAppConfig.KioskType.CUSTOM.ordinal()) {
            text = " " + getString(R.string.kiosk_type_custom) + ":" + state.packageName;
        } else if (typeOrdinal == KioskAppConfig.KioskType.MDM.ordinal()) {
            text = " " + getString(R.string.kiosk_type_mdm);
        }
        return text;
    }

    private void displayAfwRestrictions() {
        mScreen.removeAll();
        setTitleText(getString(R.string.afw_policy_restriction_title));
        for (SimplePolicy entry : mDatabase.getPolicyList(32)) {
            // Work-profile restrictions from list 32. Every stored key needs an entry in
            // AfwPolicyKeys' title map, because the lookup result is unboxed to int.
            // Boolean.parseBoolean picks the enabled or disabled summary.
            int titleRes = AfwPolicyKeys.getPolicyKeyToTitle().get(entry.policyKey);
            String value = getString(Boolean.parseBoolean(entry.policyValue) ? R.string.enabled : R.string.disabled);
            int icon;
            PolicyClickListener listener;
            if (!entry.policyResult) {
                icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
                listener = new PolicyClickListener(entry, getContext(), getString(R.string.restrction_popup_title));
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

    private String joinWithCommas(List<String> items) {
        // Joins with "," and no spaces; for example, ["a","b","c"] gives "a,b,c" and an empty list
        // gives "".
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
        for (SimplePolicy entry : mDatabase.getPolicyList(92)) {
            // Works like displayAfwRestrictions, with titles from RoamingPolicy's resource map and
            // list 92; failed rows open a dialog titled with the roaming-data string.
            int titleRes = RoamingPolicy.getResourceIds().get(entry.policyKey);
            String value = getString(Boolean.parseBoolean(entry.policyValue) ? R.string.enabled : R.string.disabled);
            int icon;
            PolicyClickListener listener;
            if (!entry.policyResult) {
                icon = entry.policySupported ? R.drawable.icn_warning : R.drawable.icn_about;
                listener = new PolicyClickListener(entry, getContext(),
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
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.vpn.androidforwork");
        if (controller instanceof AfwVpnManager) {
            // The work-profile VPN controller holds at most one entry. Its JSON must contain
            // VPNClientPackage, which titles the row; LockdownEnabled, when present, adds a second
            // summary line with its boolean. A failed policy shows the warning icon and an
            // always-on failure dialog. A JSONException is logged and adds no row under the
            // category.
            SimplePolicy entry = ((AfwVpnManager) controller).getCache();
            if (entry != null) {
                Preference category = new PreferenceCategory(getContext());
                category.setTitle(R.string.afw_policy_alwayson_vpn);
                mScreen.addPreference(category);
                PolicyClickListener listener;
                int icon;
                if (!entry.policyResult) {
                    listener = new PolicyClickListener(getContext(), getString(R.string.afw_policy_alwayson_vpn),
                            getString(R.string.afw_policy_alwayson_vpn_failure));
                    icon = R.drawable.icn_warning;
                } else {
                    listener = null;
                    icon = 0;
                }
                try {
                    JSONObject object = new JSONObject(entry.policyValue);
                    String vpnPackage = object.getString("VPNClientPackage");
                    String summary = getString(R.string.afw_policy_alwayson_vpn_package_name) + ": " + vpnPackage;
                    String fullSummary = object.has("LockdownEnabled")
                            ? summary + "\n" + getString(R.string.afw_policy_alwayson_vpn_lockdown_enabled) + ": "
                                    + object.getBoolean("LockdownEnabled")
                            : summary;
                    mScreen.addPreference(createPreference(vpnPackage, fullSummary, icon, listener));
                } catch (JSONException e) {
                    LogUtil.errorException(TAG, e);
                }
            }
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.afw_policy_vpn_no_policy), ""));
        }
    }

    private CharSequence getDisplayedTitle() {
        // Reads the title from the same place setTitleText writes it, so it needs an attached
        // fragment.
        return getActivity() instanceof ToolbarActivity ? ((ToolbarActivity) getActivity()).getToolbarTitle()
                : getActivity().getTitle();
    }

    private void displayApnSettingsSafe() {
        mScreen.removeAll();
        setTitleText(getString(R.string.policy_apn_setting_safe));
        AbstractPolicyController controller = PolicyManagerHolder.getManager()
                .getPolicy("com.telravio.mobile.enterpriseapnsetting.safe");
        if (controller instanceof ApnController) {
            // One row per cached APN setting, in the cache's insertion order, titled with its key.
            // optString yields "" for a missing field, so the summary always has all three labels.
            // isApnApplied chooses between a plain row and a warning with the APN failure dialog.
            LinkedHashMap<String, JSONObject> settings =
                    ((ApnController) controller).getCache();
            if (settings != null) {
                for (String name : settings.keySet()) {
                    JSONObject object = settings.get(name);
                    PolicyClickListener listener;
                    int icon;
                    if (!ApnController.isApnApplied(object)) {
                        listener = new PolicyClickListener(getContext(), getString(R.string.policy_apn_setting_safe),
                                getString(R.string.policy_apn_setting_fail));
                        icon = R.drawable.icn_warning;
                    } else {
                        icon = 0;
                        listener = null;
                    }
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

    private String getInstallTypeTitle(int installType) {
        // Install types 1 and 4 share a title, as do 2 and 5; since addZsoCertificate keys its
        // categories by this text, they also share a category.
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
        // Application list 12, one row per entry through addApplicationImageButtonPreference,
        // which never skips an entry.
        for (SimplePolicy entry : mDatabase.getPolicyList(12)) {
            addApplicationImageButtonPreference(entry, mScreen);
        }
        if (mScreen.getPreferenceCount() == 0) {
            mScreen.addPreference(createMessagePreference(getString(R.string.policy_no_application_policy_defined), ""));
        }
        LogUtil.debug(TAG, "displayApplicationPolicySAFE-end");
    }

    // A "*" key means the VPN applies to all apps
    private boolean appliesToAllApps(Map<String, String> vpnByPackage) {
        // An empty map returns false, so callers fall through to their per-package branch, which
        // checks the size again.
        Set<String> keys = vpnByPackage.keySet();
        if (keys.size() > 0) {
            return keys.contains("*");
        }
        return false;
    }

    /**
     * Sets up the state every display method relies on. Nothing is drawn here; setUpUI first runs
     * in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The XML must define a screen with the profile_detail_main key, because mScreen is looked
        // up by that key below and every display method uses it.
        addPreferencesFromResource(R.xml.profile_detail);
        mSupported = SamsungAgentManager.getInstance().isSafeDevice();
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("ACTION_GROUP_POLICY_UPDATE");
        mIntentFilter.addAction("ACTION_POLICY_UPDATE");
        mReceiver = new PolicyUpdateReceiver();
        mDatabase = DBAdapter.getInstance();
        // A missing "content type" gives 0, which setUpUI sends to displayProfile. getArguments()
        // must be non-null.
        mContentType = getArguments().getInt("content type", 0);
        mProfileType = getArguments().getString("profile_type");
        LogUtil.info(TAG, "display policy type: " + mContentType);
        mScreen = (PreferenceScreen) findPreference(getString(R.string.profile_detail_main));
        mBroadcaster = LocalBroadcaster.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Pads the inner list view on all four sides by the profile_detail_background_padding
        // dimension. If the layout has no android.R.id.list view, the padding is skipped and a
        // debug message is logged.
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
        // Closes any dialog still open through AbstractDialogPreference's static call, after the
        // fragment's own teardown.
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
        // Stops update broadcasts while the fragment is not in the foreground; onResume registers
        // the receiver again.
        mBroadcaster.unregisterReceiver(mReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The UI is built and the receiver registered only when the STATUS preference equals
        // "LOGGED IN SETTINGS"; otherwise the screen keeps what the XML resource provided. This
        // runs on every resume, so returning to the fragment reads all sources again.
        if (PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
            setUpUI();
            mBroadcaster.registerReceiver(mReceiver, mIntentFilter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshing is skipped for the Wi-Fi and exchange profile types and when not logged in. A
        // profile type is looked up first in payloadPackages and then in afwPayloadPackages, and a
        // type found in neither triggers no refresh. A blank or null type means a container
        // screen, which is refreshed through AsyncTaskController by content type.
        if (PrefUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS") && !isWifiOrExchangeProfile(mProfileType)) {
            if (StringUtils.isNotBlank(mProfileType)) {
                String[] keys = PolicyResources.payloadPackages.get(mProfileType);
                if (keys == null) {
                    keys = PolicyResources.afwPayloadPackages.get(mProfileType);
                }
                if (keys != null) {
                    // The array is copied to a final local so the anonymous Runnable can capture
                    // it. refreshPolicies runs on TaskExecutor rather than on the UI thread, and
                    // nothing is redrawn here.
                    final String[] controllerKeys = keys;
                    TaskExecutor.getInstance().submit(new Runnable() {
                        @Override
                        @BackgroundTask
                        public void run() {
                            PolicyManagerHolder.getManager().refreshPolicies(controllerKeys);
                        }
                    });
                }
            } else {
                AsyncTaskController.getInstance().runProfileAsyncTask(mContentType);
            }
        }
    }

    @Override
    public Activity getContext() {
        return getActivity();
    }

    protected int getExchangeStatusIcon(ExchangeAccount account) {
        // Status 4 gives view-more. Otherwise, a certificate-auth account gives the warning on a
        // supported device; on an unsupported one it gives the warning in work-profile mode and
        // the about icon elsewhere. Other auth modes give the warning on a supported device. On an
        // unsupported device they give the warning in work-profile mode, the about icon when
        // ExchangeManager reports no agent package, and the warning otherwise.
        if (4 != account.status) {
            if (account.exchangeType == ExchangeAccount.AuthMode.CERT.ordinal()) {
                if (!mSupported) {
                    if (AfwUtils.isAfwMode(getContext())) {
                        return R.drawable.icn_warning;
                    }
                    return R.drawable.icn_about;
                }
                return R.drawable.icn_warning;
            }
            if (!mSupported) {
                if (AfwUtils.isAfwMode(IdentityApplication.getAppContext())) {
                    return R.drawable.icn_warning;
                }
                // A new ExchangeManager is created only to read the agent package name.
                if (new ExchangeManager().getAgentPackageName() == null) {
                    return R.drawable.icn_about;
                }
            }
            return R.drawable.icn_warning;
        }
        return R.drawable.icn_viewmore;
    }

    /**
     * Inner class, so it reads mContentType and calls the outer display methods directly; it is
     * registered through mBroadcaster in onResume.
     */
    private class PolicyUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.debug(TAG, "onReceive");
            // A group update redraws only when its "content type" extra equals this screen's. A
            // missing extra gives 0, which matches a screen that was also opened without one. A
            // plain policy update calls displayProfile whatever the content type, so a container
            // screen with no profile type only logs and stays as drawn. getAction() must be
            // non-null.
            if (intent.getAction().equals("ACTION_GROUP_POLICY_UPDATE")) {
                int contentType = intent.getIntExtra("content type", 0);
                LogUtil.debug(TAG, "mContentType: " + mContentType + ", contentType: " + contentType);
                if (mContentType == contentType) {
                    setUpUI();
                }
            } else if (intent.getAction().equals("ACTION_POLICY_UPDATE")) {
                displayProfile();
            }
        }
    }
}
