/*
 * Works out how many stored policies the device fails, group by group, and folds the results into
 * one pass or fail answer in checkAllPolicyCompliance. Most check methods read one policy group
 * from the DBAdapter singleton. They return -1 when that group has nothing stored and otherwise
 * the number of failing entries, so callers treat only a value above 0 as non-compliance. The
 * countKnox* methods instead count entries whose recorded status is 2 or 3, usually only under a
 * license state of 3, and checkKnoxPolicyNonCompliance adds them up. Those counters also raise two
 * static presence flags, which checkKnoxPolicyNonCompliance clears before summing, then saves to
 * preferences and announces by local broadcast when either one changed.
 */
package app.policy6;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import app.util.ComplianceUtils;
import app.util.SimplePolicy;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;

import app.database.BoolUtils;
import app.database.DBAdapter;
import app.database.DbUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

import app.security.AfwUtils;
import afw.AfwManager;
import afw.certificate.AfwCert;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;
import email.EmailAccount;
import exchange.ExchangeAccount;
import exchange.ExchangeManager;
import app.firewall3.FirewallPolicyUtils;

import app.kiosk.KioskAppConfig;
import app.kiosk.DeviceKioskManager;
import app.knox5.KnoxApiLevel;
import app.policy.AppPolicyEntry;
import knox.containercert.KnoxContainerCertificateManager;
import app.playstore.PlayStorePolicy;
import knox.timakeystore.TimaKeyStorePolicy;
import app.knoxlicense.KnoxLicenseManager;
import billing.EnterpriseBillingSettingController;
import app.wifi.policy.WifiManagerUtils;
import knox.passcode.PasscodeUtils;
import app.passcode.PasscodePolicyController;
import app.prefs.PrefUtils;

import app.vpn4.GenericVpnProfile;
import app.vpn.VpnProfileManager;

import app.log.LogUtil;

import app.wifi.WifiConfig;
import app.wifi.policy.WifiManagerNative;

/**
 * All members are static, so every check reads its data fresh from the database, preferences or
 * controllers on each call; only the two presence flags carry over between calls.
 */
public final class PolicyComplianceChecker {

    private static final String TAG = "PolicyCompliantChecker";

    /**
     * Raised by counters such as countKnoxVpnPolicies, countKnoxAuditLogPolicies,
     * checkKnoxCertificatePolicyCompliance and checkAttestationPolicy when they find stored
     * policies. Only checkKnoxPolicyNonCompliance sets it back to false, and that method persists
     * it as PREF_IS_KNOX_POLICY_PRESENT. A counter called on its own can therefore only raise it.
     */
    private static boolean knoxPolicyPresent = false;
    /**
     * Counterpart of knoxPolicyPresent, raised by counters such as the restriction, browser,
     * passcode and email ones. It is cleared and persisted (as
     * PREF_IS_KNOX_CONTAINER_POLICY_PRESENT) only by checkKnoxPolicyNonCompliance.
     */
    private static boolean containerPolicyPresent = false;

    /**
     * Groups the knox_firewall rows by policy_type: 1 to 5 each go to a list and 6 is a report
     * flag. Each group then adds one to the result when it is non-empty and its status in the
     * knox_firewall status map passes isPolicyEnabled. No license state is consulted here.
     */
    @SuppressLint({"Range"})
    public static int countKnoxFirewallPolicies() {
        int policy_count = 0;
        int policy_type;
        String policy_value;
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> status_map = db.getKnoxStatusMap("knox_firewall");
        Cursor cursor = db.queryTable("knox_firewall", null, null, null, null);
        // store all display values of firewall policies
        List<String> list_allow = new ArrayList<String>();
        List<String> list_deny = new ArrayList<String>();
        List<String> list_redirect = new ArrayList<String>();
        List<String> list_reroute = new ArrayList<String>();
        List<String> list_block = new ArrayList<String>();
        String filter_report_value = null;

        // A null cursor leaves every list empty and the report value null, so the method returns 0
        // without raising the container flag.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The flag is raised as soon as the table has any row, even if no group ends up
                // counted.
                containerPolicyPresent = true;
                do {
                    policy_type = cursor.getInt(cursor.getColumnIndex("policy_type"));
                    policy_value = cursor.getString(cursor.getColumnIndex("policy_value"));
                    // Each value is replaced by its display summary before grouping. Only whether
                    // a group ends up empty affects the count.
                    policy_value = FirewallPolicyUtils.getDisplaySummary(policy_value);

                    if (policy_type == 1) {
                        list_allow.add(policy_value);
                    } else if (policy_type == 2) {
                        list_deny.add(policy_value);
                    } else if (policy_type == 3) {
                        list_redirect.add(policy_value);
                    } else if (policy_type == 4) {
                        list_reroute.add(policy_value);
                    } else if (policy_type == 5) {
                        list_block.add(policy_value);
                    } else if (policy_type == 6) {
                        // Type 6 rows read the same column as an integer and keep it as "true" or
                        // "false". Any type 6 row therefore makes filter_report_value non-empty,
                        // and with several such rows the last one read wins.
                        filter_report_value = Boolean.toString(BoolUtils.intToBool(cursor.getInt(cursor.getColumnIndex("policy_value"))));
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // 1. allow rules
        if (list_allow.size() > 0 && isPolicyEnabled(status_map.get("knox_firewall_allow_rules"))) {
            policy_count++;
        }
        // 2. deny rules
        if (list_deny.size() > 0 && isPolicyEnabled(status_map.get("knox_firewall_deny_rules"))) {
            policy_count++;
        }
        // 3. redirect exception rules
        if (list_redirect.size() > 0 && isPolicyEnabled(status_map.get("knox_firewall_redirect_ex_rules"))) {
            policy_count++;
        }
        // 4. reroute rules
        if (list_reroute.size() > 0 && isPolicyEnabled(status_map.get("knox_firewall_reroute_rules"))) {
            policy_count++;
        }
        // 5. url filtering rules
        if (list_block.size() > 0 && isPolicyEnabled(status_map.get("knox_firewall_url_filtering"))) {
            policy_count++;
        }
        // 6. url filtering report param
        if ((!TextUtils.isEmpty(filter_report_value) && isPolicyEnabled(status_map.get("knox_firewall_url_filtering_report")))) {
            policy_count++;
        }

        return policy_count;
    }

    /**
     * Raises knoxPolicyPresent when the billing controller holds a non-blank stored value, but
     * returns the controller's enabled count either way.
     */
    public static int countKnoxSettingsPolicies() {
        EnterpriseBillingSettingController controller = EnterpriseBillingSettingController.getInstance();
        if (StringUtils.isNotBlank(controller.getPolicyValue())) {
            knoxPolicyPresent = true;
        }
        return controller.getEnabledCount();
    }

    /**
     * Counts group 28 against the single key for id 6001. Counting goes through the container
     * license state even though a non-empty group raises knoxPolicyPresent.
     */
    public static int countKnoxMultiFactorAuthPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_multi_factor_authentication");
        HashMap<Integer, String> policies = db.getPolicyValueMap(28);
        if (!policies.isEmpty()) {
            knoxPolicyPresent = true;
        }
        HashMap<Integer, String> keyMap = new HashMap<>();
        keyMap.put(6001, "knox_multi_factor_authentication_enable");
        return countEnabledContainerPolicies(policies, statusMap, keyMap);
    }

    /**
     * Group 4 comes back as SimplePolicy objects, so entries whose policySupported is false are
     * skipped by countEnabledPolicies. Key names come from PasscodeUtils, and the container
     * license state is used.
     */
    public static int countKnoxPasscodePolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<Integer, SimplePolicy> policies = db.getProfilePolicies(4);
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_passcode");
        if (!policies.isEmpty()) {
            containerPolicyPresent = true;
        }
        return countEnabledPolicies(policies, statusMap, PasscodeUtils.getNamesByKey(), true);
    }

    /**
     * Sums every countKnox* counter plus the certificate, attestation, license and enable-state
     * checks, and returns that total. On the way it refreshes the two presence flags and persists
     * and broadcasts them when they change.
     */
    public static int checkKnoxPolicyNonCompliance() {
        // When not supported the method returns 0 at once, and neither the flags nor the stored
        // preferences are touched.
        boolean knoxEnabled = SamsungAgentManager.getInstance().isKnoxSupported();
        int count = 0;
        if (knoxEnabled) {
            // Both flags start false so that the counters below rebuild them from scratch. A flag
            // stays false only if no counter finds its kind of policy.
            knoxPolicyPresent = false;
            containerPolicyPresent = false;
            // the call order matters: each counter updates the policy-present flags
            int sum = countKnoxPasscodePolicies() + 0 + checkKnoxExchangeAccountStatus() + countKnoxRestrictionPolicies()
                    + countKnoxBrowserPolicies() + countKnoxEmailAccountPolicies() + countKnoxEmailPermissionPolicies()
                    + countKnoxVpnAccountPolicies() + countKnoxVpnPolicies() + countKnoxApplicationPolicies()
                    + countKnoxFirewallPolicies() + countKnoxAuditLogPolicies() + countKnoxDeviceRestrictionPolicies()
                    + countKnoxSettingsPolicies() + countKnoxDeviceSettingsPolicies()
                    + countKnoxAdvancedRestrictionPolicies() + countKnoxMultiFactorAuthPolicies()
                    + countKnoxContainerSettingsPolicies() + countKnoxDeviceAccountPolicies()
                    + checkKnoxContainerCertPolicyNonCompliance();
            // A -1 from the certificate check (nothing stored) is folded to 0 so it cannot lower
            // the total. checkAttestationPolicy always adds 0 and is called only for its effect on
            // knoxPolicyPresent.
            int certificateCount = checkKnoxCertificatePolicyCompliance();
            int total = sum + (certificateCount == -1 ? 0 : certificateCount) + checkAttestationPolicy();
            // Compares against the last persisted values, so the save and the broadcast happen
            // only on a change and not on every check.
            boolean previousKnoxPolicyPresent = PrefUtils.getBoolean("PREF_IS_KNOX_POLICY_PRESENT", false);
            boolean previousContainerPolicyPresent = PrefUtils.getBoolean("PREF_IS_KNOX_CONTAINER_POLICY_PRESENT", false);
            if (knoxPolicyPresent != previousKnoxPolicyPresent || containerPolicyPresent != previousContainerPolicyPresent) {
                SharedPreferences.Editor editor = PrefUtils.edit();
                editor.putBoolean("PREF_IS_KNOX_POLICY_PRESENT", knoxPolicyPresent);
                editor.putBoolean("PREF_IS_KNOX_CONTAINER_POLICY_PRESENT", containerPolicyPresent);
                // commit writes synchronously, so the new values are stored before the broadcast
                // goes out.
                editor.commit();
                // Sent through LocalBroadcastManager, so it reaches only receivers registered
                // inside this app process, with "content type" set to 3.
                Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
                intent.putExtra("content type", 3);
                androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(IdentityApplication.getAppContext()).sendBroadcast(intent);
            }
            // The license and enable-state checks are added after the flag update and cannot
            // affect the flags. Example: counters summing to 2, certificate check -1, container
            // license state 2 and enable state 1 give 2 + 0 + 1 + 1 = 4.
            int withLicense = total + checkContainerLicenseNonCompliance();
            count = checkEnableKnoxCompliance() + withLicense;
        }
        return count;
    }

    /**
     * Counts group 13 through eleven id-to-key entries under the container license. Example: with
     * license state 3, policies {5202:"1", 5210:""} and statuses camera 2 and nfc 3 give 1,
     * because 5210 has an empty value.
     */
    public static int countKnoxRestrictionPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_restriction");
        HashMap<Integer, String> policies = db.getPolicyValueMap(13);
        if (!policies.isEmpty()) {
            containerPolicyPresent = true;
        }
        HashMap<Integer, String> keyMap = new HashMap<>();
        keyMap.put(5202, "knox_restriction_allow_camera");
        keyMap.put(5201, "knox_restriction_allow_sharelist");
        keyMap.put(5203, "knox_restriction_use_securekeypad");
        keyMap.put(5204, "knox_restriction_set_screen_capture");
        keyMap.put(5207, "knox_restriction_set_allow_change_data_sync");
        keyMap.put(5208, "knox_restriction_set_disallow_change_data_sync");
        keyMap.put(5209, "knox_restriction_enable_bluetooth");
        keyMap.put(5210, "knox_restriction_enable_nfc");
        keyMap.put(5212, "knox_restriction_enable_usb_access");
        keyMap.put(5213, "knox_restriction_allow_contacts_sharing");
        keyMap.put(5214, "knox_restriction_allow_other_admin_app_installation");
        return countEnabledContainerPolicies(policies, statusMap, keyMap);
    }

    /**
     * Raises containerPolicyPresent when the store policy controller holds a non-blank value, and
     * returns its enabled count regardless.
     */
    public static int countKnoxContainerSettingsPolicies() {
        PlayStorePolicy controller = PlayStorePolicy.getInstance();
        if (StringUtils.isNotBlank(controller.getPolicyValue())) {
            containerPolicyPresent = true;
        }
        return controller.getEnabledCount();
    }

    /**
     * Counts VPN accounts whose account status passes isPolicyEnabled. Enterprise rows are counted
     * without any license check, while generic profiles are counted only under device license
     * state 3.
     */
    @SuppressLint("Range")
    public static int countKnoxVpnAccountPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        db.getKnoxStatusMap("knox_vpn");
        HashMap<String, Integer> accountStatusMap = db.getKnoxStatusMap("knox_vpn_account");
        // Takes rows with is_default_troute_enabled = 1 and status other than 2.
        // countKnoxVpnPolicies takes rows with the same status filter but
        // is_default_troute_enabled != 1, so each row is considered by at most one of the two
        // methods.
        Cursor cursor = db.queryTable("enterprise_vpn", null, "status!=? And is_default_troute_enabled=?",
                new String[]{Integer.toString(2), Integer.toString(1)}, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                knoxPolicyPresent = true;
                do {
                    // The lookup key is the fixed prefix joined directly to the row's name column.
                    // A name with no entry in the status map gives null and is not counted.
                    if (isPolicyEnabled(accountStatusMap.get("knox_vpn_account_name"
                            + cursor.getString(cursor.getColumnIndex("name"))))) {
                        count++;
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Generic profiles fetched with true raise the flag whether or not the license allows them
        // to be counted.
        if (KnoxApiLevel.supportsGenericVpn()) {
            List<GenericVpnProfile> profiles = db.getGenericVpns(true);
            if (profiles.size() > 0) {
                knoxPolicyPresent = true;
                if (3 == KnoxLicenseManager.getInstance().getLicenseState(false)) {
                    for (GenericVpnProfile profile : profiles) {
                        if (isPolicyEnabled(accountStatusMap.get("knox_vpn_account_name" + profile.profileAttributes.profileName))) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Any non-null stored value raises the flag, an empty string included. The active count is
     * returned only under device license state 3, otherwise 0.
     */
    public static int countKnoxDeviceSettingsPolicies() {
        TimaKeyStorePolicy controller = TimaKeyStorePolicy.getInstance();
        String policyData = controller.getPolicyValue();
        int count = 0;
        if (policyData != null) {
            knoxPolicyPresent = true;
            if (3 == KnoxLicenseManager.getInstance().getLicenseState(false)) {
                count = controller.getActiveCount();
            }
        }
        return count;
    }

    /**
     * Adds up five sources, each under its own license check: enterprise VPN rows, generic
     * profiles, per-app container VPNs, per-app device VPNs, and one profile-table result. Each
     * source raises its presence flag whenever it holds entries, even when the license keeps it
     * from being counted.
     */
    @SuppressLint("Range")
    public static int countKnoxVpnPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> accountStatusMap = db.getKnoxStatusMap("knox_vpn_account");
        Cursor cursor = db.queryTable("enterprise_vpn", null, "status!=? And is_default_troute_enabled!=?",
                new String[]{Integer.toString(2), Integer.toString(1)}, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                knoxPolicyPresent = true;
                // Here the license is checked once before the loop, so with any other state none
                // of these rows count, though the flag is still raised.
                if (3 == KnoxLicenseManager.getInstance().getLicenseState(false)) {
                    do {
                        if (isPolicyEnabled(accountStatusMap.get("knox_vpn_account_name"
                                + cursor.getString(cursor.getColumnIndex("name"))))) {
                            count++;
                        }
                    } while (cursor.moveToNext());
                }
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (KnoxApiLevel.supportsGenericVpn()) {
            List<GenericVpnProfile> profiles = db.getGenericVpns(false);
            if (profiles.size() > 0) {
                knoxPolicyPresent = true;
                if (3 == KnoxLicenseManager.getInstance().getLicenseState(false)) {
                    for (GenericVpnProfile profile : profiles) {
                        if (isPolicyEnabled(accountStatusMap.get("knox_vpn_account_name" + profile.profileAttributes.profileName))) {
                            count++;
                        }
                    }
                }
            }
        }
        // Container per-app maps use the "knox_vpn_name" prefix and the container license state.
        // The device maps further down use "knox_device_vpn_name" and the device license state.
        HashMap<String, Integer> vpnStatusMap = db.getKnoxStatusMap("knox_vpn");
        HashMap<String, String> containerVpns = db.getPerAppVpnMap();
        if (containerVpns.size() > 0) {
            containerPolicyPresent = true;
            if (3 == KnoxLicenseManager.getInstance().getLicenseState(true)) {
                for (String name : containerVpns.keySet()) {
                    if (isPolicyEnabled(vpnStatusMap.get("knox_vpn_name" + name))) {
                        count++;
                    }
                }
            }
        }
        if (KnoxApiLevel.supportsGenericVpn()) {
            HashMap<String, String> genericContainerVpns = db.getPerAppVpn2Map();
            if (genericContainerVpns.size() > 0) {
                containerPolicyPresent = true;
                if (3 == KnoxLicenseManager.getInstance().getLicenseState(true)) {
                    for (String name : genericContainerVpns.keySet()) {
                        if (isPolicyEnabled(vpnStatusMap.get("knox_vpn_name" + name))) {
                            count++;
                        }
                    }
                }
            }
        }
        HashMap<String, String> deviceVpns = db.getPerDeviceAppVpnMap();
        if (deviceVpns.size() > 0) {
            knoxPolicyPresent = true;
            if (3 == KnoxLicenseManager.getInstance().getLicenseState(false)) {
                for (String name : deviceVpns.keySet()) {
                    if (isPolicyEnabled(vpnStatusMap.get("knox_device_vpn_name" + name))) {
                        count++;
                    }
                }
            }
        }
        if (KnoxApiLevel.supportsGenericVpn()) {
            HashMap<String, String> genericDeviceVpns = db.getPerDeviceAppVpn2Map();
            if (genericDeviceVpns.size() > 0) {
                knoxPolicyPresent = true;
                if (3 == KnoxLicenseManager.getInstance().getLicenseState(false)) {
                    for (String name : genericDeviceVpns.keySet()) {
                        if (isPolicyEnabled(vpnStatusMap.get("knox_device_vpn_name" + name))) {
                            count++;
                        }
                    }
                }
            }
        }
        // Only the first matching profile row is examined, so this source adds at most one. It
        // does so when the device license state is 3 and its policyresult is not 1.
        if (KnoxApiLevel.supportsProfileVpn() && KnoxApiLevel.supportsProfileVpnResult()) {
            Cursor profileCursor = db.queryTable("profile", null, "policykey = ? and profiletype != ?",
                    new String[]{Integer.toString(825), Integer.toString(-1)}, null);
            if (profileCursor != null) {
                if (profileCursor.moveToFirst()) {
                    knoxPolicyPresent = true;
                    if (3 == KnoxLicenseManager.getInstance().getLicenseState(false)
                            && profileCursor.getInt(profileCursor.getColumnIndex("policyresult")) != 1) {
                        count++;
                    }
                }
                if (!profileCursor.isClosed()) {
                    profileCursor.close();
                }
            }
        }
        return count;
    }

    /**
     * Returns -1 when neither group 1 nor, on a SAFE device, group 8 holds policies. Otherwise it
     * returns 0 or 1 for the device password, plus the number of failing supported group 8
     * entries.
     */
    public static int checkPasswordCompliance() {
        LogUtil.info(TAG, "checkPasswordCompliance-begin");
        int count = -1;
        try {
            DBAdapter db = DBAdapter.getInstance();
            // Group 1 decides whether the platform password check runs at all. Without it, count
            // stays -1 unless the SAFE block below promotes it.
            if (db.getPolicyValueMap(1).size() > 0) {
                Context context = IdentityApplication.getAppContext();
                // a security failure from here on is reported as compliant
                count = 0;
                if (context == null) {
                    LogUtil.warn(TAG, "Application context was null");
                    return 0;
                }
                new ComponentName(context, DAReceiver.class);
                // isActivePasswordSufficient can throw SecurityException, which is caught below.
                boolean passwordSufficient = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                        .isActivePasswordSufficient();
                // A controller that is not a PasscodePolicyController, null included, fails the
                // instanceof test and is treated as not expired.
                AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.passcode");
                LogUtil.debug(TAG, "get common passcode profile controller :" + controller);
                boolean passcodeNonCompliant = controller instanceof PasscodePolicyController
                        && ((PasscodePolicyController) controller).isPasswordExpired();
                // Example: the password is sufficient but the controller reports it expired, which
                // gives 1. Two SAFE group 8 entries, one failed and supported and one failed but
                // unsupported, then raise it to 2.
                count = passwordSufficient && !passcodeNonCompliant ? 0 : 1;
            }
            if (SamsungAgentManager.getInstance().isSafeDevice()) {
                List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(8);
                if (policies.size() > 0) {
                    // A -1 from an absent group 1 becomes 0 before counting, so the SAFE entries
                    // are not offset by the -1.
                    if (-1 == count) {
                        count = 0;
                    }
                    for (SimplePolicy policy : policies) {
                        if (!policy.policyResult && policy.policySupported) {
                            count++;
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtil.warn(TAG, e.getMessage());
        }
        LogUtil.info(TAG, "checkPasswordCompliance-end numberOfPasswordPolicyNonCompliance: " + count);
        return count;
    }

    /**
     * Counts supported but failed entries of group 2 and, on a SAFE device, group 6. It returns -1
     * only when neither group contributes.
     */
    public static int checkRestrictionNonCompliance() {
        LogUtil.info(TAG, "checkRestrictionNonCompliance-begin");
        DBAdapter db = DBAdapter.getInstance();
        List<SimplePolicy> policies = db.getPolicyList(2);
        int count;
        if (policies.size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (policy.policySupported && !policy.policyResult) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            List<SimplePolicy> safePolicies = db.getPolicyList(6);
            if (safePolicies.size() > 0) {
                // Example: no group 2 entries gives -1. On a SAFE device, two failed supported
                // group 6 entries then give 0 + 2 = 2.
                count = -1 != count ? count : 0;
                for (SimplePolicy policy : safePolicies) {
                    if (policy.policySupported && !policy.policyResult) {
                        count++;
                    }
                }
            }
        }
        LogUtil.info(TAG, "checkRestrictionNonCompliance-begin numberOfRestrictionPolicyNonCompliance: " + count);
        return count;
    }

    /**
     * -1 unless isSafeDevice() is true and group 9 holds entries. The short-circuit && means the
     * list is only fetched on a SAFE device. Otherwise it counts entries both supported and
     * failed, and a failed but unsupported entry is not counted.
     */
    public static int checkRoamingNonCompliance() {
        LogUtil.info(TAG, "checkRoamingNonCompilance-begin");
        List<SimplePolicy> policies;
        int count;
        if (SamsungAgentManager.getInstance().isSafeDevice()
                && (policies = DBAdapter.getInstance().getPolicyList(9)).size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (!policy.policyResult && policy.policySupported) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkRoamingNonCompilance-end numberOfRoamingNonCompliance: " + count);
        return count;
    }

    /**
     * Same two-group pattern as checkRestrictionNonCompliance, using group 17 always and group 10
     * only on a SAFE device.
     */
    public static int checkSecurityNonCompliance() {
        LogUtil.info(TAG, "checkSecurityNonCompilance-begin");
        DBAdapter db = DBAdapter.getInstance();
        List<SimplePolicy> policies = db.getPolicyList(17);
        int count;
        if (policies.size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (!policy.policyResult && policy.policySupported) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            List<SimplePolicy> safePolicies = db.getPolicyList(10);
            if (safePolicies.size() > 0) {
                count = -1 != count ? count : 0;
                for (SimplePolicy policy : safePolicies) {
                    if (!policy.policyResult && policy.policySupported) {
                        count++;
                    }
                }
            }
        }
        LogUtil.info(TAG, "checkSecurityNonCompilance-end numberOfSecurityPolicyNonCompliance: " + count);
        return count;
    }

    /**
     * -1 when SAFE is off; otherwise whatever VpnProfileManager reports.
     */
    public static int checkVPNNonCompliance() {
        LogUtil.info(TAG, "checkVPNNonCompliance-begin");
        int count;
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            count = new VpnProfileManager().checkVpnNonCompliance();
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkVPNNonCompliance-end numberOfVPNNonCompliance: " + count);
        return count;
    }

    /**
     * SAFE-only check over group 16: -1 when not a SAFE device or the group is empty, else the
     * number of supported entries with a false policyResult.
     */
    public static int checkVPNPoliciesNonCompliance() {
        LogUtil.info(TAG, "checkVPNPoliciesNonComplicance-begin");
        List<SimplePolicy> policies;
        int count;
        if (SamsungAgentManager.getInstance().isSafeDevice()
                && (policies = DBAdapter.getInstance().getPolicyList(16)).size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (!policy.policyResult && policy.policySupported) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkVPNPoliciesNonComplicance-end numberOfVPNNonCompliance: " + count);
        return count;
    }

    /**
     * -1 when no Wi-Fi config is stored. With Wi-Fi off it returns 0 however many configs exist.
     * With Wi-Fi on, it counts configs whose error flag is 1 and which WifiManagerNative reports as
     * configured.
     */
    public static int checkWifiNonCompliance() {
        LogUtil.info(TAG, "checkWifiNonCompliance-begin");
        List<WifiConfig> configs = DBAdapter.getInstance().getAllWifiNetworks();
        int count;
        if (configs.size() > 0) {
            boolean wifiEnabled = WifiManagerUtils.isWifiEnabled();
            count = 0;
            if (wifiEnabled) {
                for (WifiConfig config : configs) {
                    // isWifiConfigured is called for every stored config before the error flag
                    // test, so WifiManagerNative is queried even for configs without an error.
                    boolean configured = WifiManagerNative.getInstance().isWifiConfigured(config);
                    if (config.getErrorOccurredInConfig() == 1 && configured) {
                        count++;
                    }
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkWifiNonCompliance-end numberOfWifiNonCompliance: " + count);
        return count;
    }

    /**
     * SAFE-only check over group 11, following the same -1 or count-of-failed-supported rule as
     * the other single-group checks.
     */
    public static int checkWifiPolicyNonCompliance() {
        LogUtil.info(TAG, "checkWifiPolicyNonCompilance-begin");
        List<SimplePolicy> policies;
        int count;
        if (SamsungAgentManager.getInstance().isSafeDevice()
                && (policies = DBAdapter.getInstance().getPolicyList(11)).size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (!policy.policyResult && policy.policySupported) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkWifiPolicyNonCompilance-end numberOfWifiPolicyNonCompliance: " + count);
        return count;
    }

    /**
     * Uses the container license state (true) for the gate.
     */
    private static int countEnabledContainerPolicies(Map<Integer, String> policies, Map<String, Integer> statusMap,
            Map<Integer, String> keyMap) {
        return countEnabledPolicies(policies, statusMap, keyMap, true);
    }

    /**
     * Returns 0 unless the chosen license state is 3. Then it counts each policy whose value is
     * non-empty, whose policySupported is true for a SimplePolicy (plain strings are always
     * treated as supported), and whose key, mapped through keyMap, has a status of 2 or 3.
     */
    private static int countEnabledPolicies(Map<Integer, ?> policies, Map<String, Integer> statusMap,
            Map<Integer, String> keyMap, boolean container) {
        int licenseState = KnoxLicenseManager.getInstance().getLicenseState(container);
        int count = 0;
        if (3 == licenseState) {
            for (Integer key : policies.keySet()) {
                Object policyObject = policies.get(key);
                boolean enabled;
                String value;
                // SimplePolicy values from getProfilePolicies and plain strings from
                // getPolicyValueMap both pass through here, so one loop serves both kinds of map.
                if (policyObject instanceof SimplePolicy) {
                    SimplePolicy policy = (SimplePolicy) policyObject;
                    enabled = policy.policySupported;
                    value = policy.policyValue;
                } else {
                    if (policyObject instanceof String) {
                        value = (String) policyObject;
                    } else {
                        LogUtil.warn(TAG, "Object should be either a string or SimplePolicyObject");
                        // Any other value type becomes an empty string and is never counted.
                        value = "";
                    }
                    enabled = true;
                }
                // A policy id missing from keyMap looks up a null key, which gives null and no
                // count unless the status map holds a null key. Example: id 5211 in the
                // restriction group has no keyMap entry, so it never counts.
                if (enabled && !TextUtils.isEmpty(value) && isPolicyEnabled(statusMap.get(keyMap.get(key)))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Uses the device license state (false) for the gate.
     */
    private static int countEnabledDevicePolicies(Map<Integer, String> policies, Map<String, Integer> statusMap,
            Map<Integer, String> keyMap) {
        return countEnabledPolicies(policies, statusMap, keyMap, false);
    }

    /**
     * Null, meaning no status recorded for that key, counts as false. Every counter in this class
     * relies on this to skip keys absent from its status map.
     */
    private static boolean isPolicyEnabled(Integer status) {
        if (status == null) {
            return false;
        }
        return status.intValue() == 3 || status.intValue() == 2;
    }

    /**
     * Only shows the combined notification. It checks nothing itself, so callers must decide
     * whether the device is non-compliant first.
     */
    public static void notifyUserNonCompliance() {
        LogUtil.debug(TAG, "notifyUserNonCompliance-begin");
        IdentityNotificationManager.getInstance().showCombinedNotification();
        LogUtil.debug(TAG, "notifyUserNonCompliance-end");
    }

    /**
     * Dismisses only the secondary notification and checks nothing.
     */
    public static void removeUserNotification() {
        LogUtil.debug(TAG, "removeUserNotification-begin");
        IdentityNotificationManager.getInstance().dismissSecondaryNotification();
        LogUtil.debug(TAG, "removeUserNotification-end");
    }

    /**
     * Returns -1 for a null cursor or an empty table. Otherwise it counts rows whose error_keys
     * column is non-empty, so a row with a null or empty value is compliant.
     */
    public static int checkAppRestrictionsNonCompliance() {
        Cursor cursor = DBAdapter.getInstance().queryCursor("afw_apprestrictions", null, null, null, null, null, null);
        int count = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = 0;
                do {
                    if (StringUtils.isNotEmpty(cursor.getString(DbUtils.getColumnIndex(cursor, "error_keys")))) {
                        count++;
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Counts stored AfwCert entries whose status is anything but APPLIED. A null or empty list
     * gives -1.
     */
    public static int checkAppConfigNonCompliance() {
        List<AfwCert> items = DBAdapter.getInstance().getAfwCerts(null, null);
        int count;
        if (items != null && items.size() > 0) {
            count = 0;
            for (AfwCert item : items) {
                if (item.status != AfwManager.ProfileStatus.APPLIED) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        return count;
    }

    /**
     * Outside AFW mode, or with no target-3 accounts outside status 8, the result is -1. Otherwise
     * each matching account whose status is not 4 adds one.
     */
    public static int checkAfwExchangeAccountNonCompliance() {
        if (AfwUtils.isAfwMode(IdentityApplication.getAppContext())) {
            DBAdapter db = DBAdapter.getInstance();
            String[] args = new String[2];
            int count = 0;
            args[0] = Integer.toString(8);
            args[1] = Integer.toString(3);
            List<ExchangeAccount> accounts = db.getEntriesFromTable("exchangeaccount", "status<>? AND target=?", args);
            if (accounts.size() > 0) {
                for (ExchangeAccount account : accounts) {
                    if (4 != account.status) {
                        count++;
                    }
                }
                return count;
            }
        }
        return -1;
    }

    /**
     * Returns 1 only when the AFW policy is enabled but the device is not in AFW mode, and 0
     * otherwise. It never returns -1.
     */
    private static int checkAfwSetupNonCompliance() {
        boolean afwRequired = AfwUtils.isAfwPolicyEnabled(IdentityApplication.getAppContext());
        boolean afwProvisioned = AfwUtils.isAfwMode(IdentityApplication.getAppContext());
        return afwRequired && !afwProvisioned ? 1 : 0;
    }

    /**
     * Returns false on the first check that reports more than 0. The -1 (nothing stored) and 0
     * results both pass, so a device with no policies at all is compliant.
     */
    public static boolean checkAllPolicyCompliance() {
        LogUtil.info(TAG, "checkAllPolicyCompliance-begin");
        // An unenrolled device is reported compliant without running any check.
        if (MdmSettings.getInstance(IdentityApplication.getAppContext()).getEnrollmentState() == MdmSettings.EnrollmentState.NOT_ENROLLED.getCode()) {
            return true;
        }
        if (!ComplianceUtils.isComplianceCheckRequired()) {
            return true;
        }
        // Checks run in this fixed order and stop early. Later checks, and their side effects, run
        // only when every earlier one passed.
        if (checkPasswordCompliance() > 0) {
            return false;
        }
        if (checkWifiNonCompliance() > 0) {
            return false;
        }
        if (checkWifiPolicyNonCompliance() > 0) {
            return false;
        }
        if (checkRestrictionNonCompliance() > 0) {
            return false;
        }
        if (checkExchangeAccountNonCompliance() > 0) {
            return false;
        }
        if (checkSecurityNonCompliance() > 0) {
            return false;
        }
        if (checkVPNNonCompliance() > 0) {
            return false;
        }
        if (checkVPNPoliciesNonCompliance() > 0) {
            return false;
        }
        if (checkRoamingNonCompliance() > 0) {
            return false;
        }
        if (checkFirewallNonCompliance() > 0) {
            return false;
        }
        if (checkBluetoothNonCompliance() > 0) {
            return false;
        }
        if (checkDeviceInventoryNonCompliance() > 0) {
            return false;
        }
        if (checkApplicationPolicyNonCompliance() > 0) {
            return false;
        }
        // Besides counting, this call resets, persists and may broadcast the presence flags. It is
        // skipped whenever an earlier check already failed.
        if (checkKnoxPolicyNonCompliance() > 0) {
            return false;
        }
        if (checkKioskPolicyNonCompliance() > 0) {
            return false;
        }
        if (checkEmailAccountPolicySAFENonCompliance() > 0) {
            return false;
        }
        if (checkAfwSetupNonCompliance() > 0) {
            return false;
        }
        if (checkAppConfigNonCompliance() > 0) {
            return false;
        }
        if (checkAfwExchangeAccountNonCompliance() > 0) {
            return false;
        }
        if (checkAppRestrictionsNonCompliance() > 0) {
            return false;
        }
        LogUtil.info(TAG, "checkAllPolicyCompliance-end All are compliant");
        return true;
    }

    /**
     * Unlike most single-group checks, group 12 is read without any SAFE gate.
     */
    public static int checkApplicationPolicyNonCompliance() {
        LogUtil.info(TAG, "checkApplicationPolicynCompliance-begin");
        List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(12);
        int count;
        if (policies.size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (policy.policySupported && !policy.policyResult) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkApplicationPolicynCompliance-end numberOfApplicationPolicyNonCompliance: " + count);
        return count;
    }

    /**
     * Never adds to a count. It only raises knoxPolicyPresent when the
     * ATTESTATION_VERIFICATION_REQUIRED_GP preference is true.
     */
    public static int checkAttestationPolicy() {
        if (PrefUtils.getBoolean("ATTESTATION_VERIFICATION_REQUIRED_GP", false)) {
            knoxPolicyPresent = true;
        }
        return 0;
    }

    /**
     * SAFE-only check over group 15 with the usual -1 or count-of-failed-supported result.
     */
    public static int checkBluetoothNonCompliance() {
        LogUtil.info(TAG, "checkBluetoothNonComplicance-begin");
        List<SimplePolicy> policies;
        int count;
        if (SamsungAgentManager.getInstance().isSafeDevice()
                && (policies = DBAdapter.getInstance().getPolicyList(15)).size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (!policy.policyResult && policy.policySupported) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkBluetoothNonComplicance-end numberOfBluetoothPolicyNonCompliance: " + count);
        return count;
    }

    /**
     * 1 only when the container license state is exactly 2, and 0 for every other state.
     */
    private static int checkContainerLicenseNonCompliance() {
        return 2 != KnoxLicenseManager.getInstance().getLicenseState(true) ? 0 : 1;
    }

    /**
     * SAFE-only check over group 7 with the usual -1 or count-of-failed-supported result.
     */
    public static int checkDeviceInventoryNonCompliance() {
        LogUtil.info(TAG, "checkDeviceInventoryNonCompilance-begin");
        List<SimplePolicy> policies;
        int count;
        if (SamsungAgentManager.getInstance().isSafeDevice()
                && (policies = DBAdapter.getInstance().getPolicyList(7)).size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (!policy.policyResult && policy.policySupported) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkDeviceInventoryNonCompilance-end numberOfDeviceInventoryNonCompliance: " + count);
        return count;
    }

    /**
     * Not a SAFE device, or no target-1 emails outside status 2, gives -1. Otherwise every listed
     * account whose status is not 1 adds one.
     */
    private static int checkEmailAccountPolicySAFENonCompliance() {
        LogUtil.debug(TAG, "checkEmailAccountPolicySAFENonCompliance-->begin");
        int count;
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            DBAdapter db = DBAdapter.getInstance();
            String[] args = new String[2];
            count = 0;
            args[0] = String.valueOf(1);
            args[1] = String.valueOf(2);
            List<EmailAccount> accounts = db.getKnoxEmails("target=? AND status!=?", args);
            if (accounts.size() > 0) {
                for (EmailAccount account : accounts) {
                    if (account.status != 1) {
                        count++;
                    }
                }
            } else {
                count = -1;
            }
        } else {
            count = -1;
        }
        LogUtil.debug(TAG, "checkEmailAccountPolicySAFENonCompliance-->end");
        return count;
    }

    /**
     * 1 only when the enable state reported by the license manager is exactly 1.
     */
    private static int checkEnableKnoxCompliance() {
        LogUtil.info(TAG, "checkEnableKnoxCompliance-begin");
        int count = 1 != KnoxLicenseManager.getInstance().getEnableKnoxState() ? 0 : 1;
        LogUtil.info(TAG, "checkEnableKnoxCompliance-end");
        return count;
    }

    /**
     * Unlike most checks, starts at 0. With SAFE, target-1 accounts outside status 8 are checked.
     * Without SAFE, only active target-0 accounts are checked, and they count only when
     * ExchangeManager reports an active account (EAS) id; with no id the result is 0. No matching
     * account gives -1. Status 4 is the compliant status.
     */
    public static int checkExchangeAccountNonCompliance() {
        LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");
        DBAdapter db = DBAdapter.getInstance();
        boolean safeEnabled = SamsungAgentManager.getInstance().isSafeDevice();
        int count = 0;
        if (safeEnabled) {
            List<ExchangeAccount> accounts = db.getEntriesFromTable("exchangeaccount", "status<>? AND target=?",
                    new String[]{Integer.toString(8), Integer.toString(1)});
            if (accounts.size() > 0) {
                for (ExchangeAccount account : accounts) {
                    if (4 != account.status) {
                        count++;
                    }
                }
            } else {
                count = -1;
            }
        } else {
            // The id is fetched before the query. When it is null and accounts exist, the loop is
            // skipped and count stays at its starting 0.
            String activeAccount = new ExchangeManager().getEasId();
            List<ExchangeAccount> accounts = db.getEntriesFromTable("exchangeaccount", "active=? AND status<>? AND target=?",
                    new String[]{"1", Integer.toString(8), Integer.toString(0)});
            if (accounts.size() > 0) {
                if (activeAccount != null) {
                    for (ExchangeAccount account : accounts) {
                        if (4 != account.status) {
                            count++;
                        }
                    }
                }
            } else {
                count = -1;
            }
        }
        LogUtil.info(TAG, "checkExchangeAccountNonCompliance-end numberOfExchangeAccountNonCompliance: " + count);
        return count;
    }

    /**
     * SAFE-only check over group 14 with the usual -1 or count-of-failed-supported result.
     */
    public static int checkFirewallNonCompliance() {
        LogUtil.info(TAG, "checkFirewallNonCompliance-begin");
        List<SimplePolicy> policies;
        int count;
        if (SamsungAgentManager.getInstance().isSafeDevice()
                && (policies = DBAdapter.getInstance().getPolicyList(14)).size() > 0) {
            count = 0;
            for (SimplePolicy policy : policies) {
                if (!policy.policyResult && policy.policySupported) {
                    count++;
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkFirewallNonCompliance-end numberOfFirewallPolicyNonCompliance: " + count);
        return count;
    }

    /**
     * Returns -1 unless on a SAFE device. There, group 25 gives a count, and a kiosk policy from
     * the kiosk controller then replaces that count with 1 (not applied) or 0 (applied).
     */
    public static int checkKioskPolicyNonCompliance() {
        LogUtil.info(TAG, "checkVPNPoliciesNonComplicance-begin");
        boolean safeEnabled = SamsungAgentManager.getInstance().isSafeDevice();
        int count = -1;
        if (safeEnabled) {
            List<SimplePolicy> policies = DBAdapter.getInstance().getPolicyList(25);
            if (policies.size() > 0) {
                count = 0;
                for (SimplePolicy policy : policies) {
                    if (!policy.policyResult && policy.policySupported) {
                        count++;
                    }
                }
            }
            // The override ignores the group 25 result. Example: three failing group 25 entries
            // and an applied kiosk policy give 0.
            AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
            if (controller instanceof DeviceKioskManager) {
                KioskAppConfig kioskPolicy = ((DeviceKioskManager) controller).getKioskPolicy();
                if (kioskPolicy != null) {
                    // States are compared by enum position, so any state other than APPLIED yields
                    // 1.
                    if (kioskPolicy.state.ordinal() != KioskAppConfig.AppState.APPLIED.ordinal()) {
                        count = 1;
                    } else {
                        count = 0;
                    }
                }
            }
        }
        LogUtil.info(TAG, "checkKioskPolicyNonCompliance-end numberOfVPNNonCompliance: " + count);
        return count;
    }

    /**
     * Group 27 comes back as SimplePolicy objects, so unsupported entries are skipped. It is
     * counted under the device license state with two keys.
     */
    public static int countKnoxAdvancedRestrictionPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_garlaro");
        HashMap<Integer, SimplePolicy> policies = db.getProfilePolicies(27);
        if (!policies.isEmpty()) {
            knoxPolicyPresent = true;
        }
        HashMap<Integer, String> keyMap = new HashMap<>();
        keyMap.put(5901, "knox_garlaro_ode_trusted_boot_verification");
        keyMap.put(5902, "knox_garlaro_cc_mode");
        return countEnabledPolicies(policies, statusMap, keyMap, false);
    }

    /**
     * Adds 1 for a non-empty whitelisted-app list whose knox_sso_whitelist status passes, then one
     * per app policy whose key status passes. No license state is consulted.
     */
    public static int countKnoxApplicationPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_application");
        int count;
        if (db.getWhitelistedApps(null).size() > 0) {
            containerPolicyPresent = true;
            if (isPolicyEnabled(statusMap.get("knox_sso_whitelist"))) {
                count = 1;
            } else {
                count = 0;
            }
        } else {
            count = 0;
        }
        for (AppPolicyEntry policy : db.getKnoxAppPolicies()) {
            String key;
            switch (policy.type) {
                case 1:
                    key = "knox_application_disabled" + policy.packageName;
                    break;
                case 2:
                    key = "knox_application_install_app_whitelist" + policy.packageName;
                    break;
                case 3:
                    key = "knox_application_add_home_shortcut" + policy.packageName;
                    break;
                case 4:
                    key = "knox_application_data_clearable_whitelist" + policy.packageName;
                    break;
                case 5:
                    key = "knox_application_data_clearable_blacklist" + policy.packageName;
                    break;
                case 6:
                    key = "knox_application_cache_clearable_whitelist" + policy.packageName;
                    break;
                case 7:
                    key = "knox_application_cache_clearable_blacklist" + policy.packageName;
                    break;
                case 8:
                    // Type 8 uses one fixed key without the package name, so every type 8 entry
                    // looks up the same status and each counts when it passes.
                    key = "knox_application_allow_move_app_to_container";
                    break;
                case 9:
                    key = "knox_application_app_install_whitelist" + policy.packageName;
                    break;
                case 10:
                    key = "knox_application_app_install_blacklist" + policy.packageName;
                    break;
                default:
                    // Unknown types are logged and skipped without raising the container flag.
                    LogUtil.info(TAG, "Not supported type: " + policy.type);
                    key = null;
                    break;
            }
            if (key != null) {
                // The flag is raised for every recognised type, even when its status then fails.
                containerPolicyPresent = true;
                if (isPolicyEnabled(statusMap.get(key))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Group 22 with the single key for id 5501, counted under the device license state.
     */
    public static int countKnoxAuditLogPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_auditlog");
        HashMap<Integer, String> policies = db.getPolicyValueMap(22);
        if (!policies.isEmpty()) {
            knoxPolicyPresent = true;
        }
        HashMap<Integer, String> keyMap = new HashMap<>();
        keyMap.put(5501, "knox_auditlog_enable");
        return countEnabledDevicePolicies(policies, statusMap, keyMap);
    }

    /**
     * Group 5 with six browser keys, counted under the container license state. Ids outside those
     * six never count.
     */
    public static int countKnoxBrowserPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_browser");
        HashMap<Integer, String> policies = db.getPolicyValueMap(5);
        if (!policies.isEmpty()) {
            containerPolicyPresent = true;
        }
        HashMap<Integer, String> keyMap = new HashMap<>();
        keyMap.put(5102, "knox_browser_autofill");
        keyMap.put(5105, "knox_browser_cookie");
        keyMap.put(5103, "knox_browser_force_warning");
        keyMap.put(5101, "knox_browser_javascript");
        keyMap.put(5104, "knox_browser_popup");
        keyMap.put(5106, "knox_browser_smartcard");
        return countEnabledContainerPolicies(policies, statusMap, keyMap);
    }

    /**
     * Merges groups 21 and 20 into one list. It returns -1 when both are empty, 0 when the device
     * license state is not 3, and otherwise the number of failed supported entries.
     */
    public static int checkKnoxCertificatePolicyCompliance() {
        LogUtil.info(TAG, "checkKnoxCertificatePolicyCompliance-begin");
        DBAdapter db = DBAdapter.getInstance();
        List<SimplePolicy> policies = db.getPolicyList(21);
        // The group 20 entries are appended to the list returned for group 21 rather than to a new
        // list.
        policies.addAll(db.getPolicyList(20));
        int count;
        if (policies.size() > 0) {
            knoxPolicyPresent = true;
            KnoxLicenseManager licenseManager = KnoxLicenseManager.getInstance();
            count = 0;
            if (3 == licenseManager.getLicenseState(false)) {
                for (SimplePolicy policy : policies) {
                    if (policy.policySupported && !policy.policyResult) {
                        count++;
                    }
                }
            }
        } else {
            count = -1;
        }
        LogUtil.info(TAG, "checkKnoxCertificatePolicyCompliance-end numberOfCertificatePolicyNonCompliance: " + count);
        return count;
    }

    /**
     * Raises containerPolicyPresent when certificates exist, and returns the manager's pending
     * count either way.
     */
    public static int checkKnoxContainerCertPolicyNonCompliance() {
        KnoxContainerCertificateManager controller = KnoxContainerCertificateManager.getInstance();
        if (!controller.getCertificates().isEmpty()) {
            containerPolicyPresent = true;
        }
        int count = controller.getPendingCount();
        LogUtil.debug(TAG, "checkKnoxContainerCertPolicyNonCompliance: " + count);
        return count;
    }

    /**
     * Collects account names from every row whose status is not 4 into a blacklist (type 1) or a
     * whitelist (type 2). Each non-empty list then adds one when its status passes, so the result
     * is 0, 1 or 2.
     */
    @SuppressLint("Range")
    public static int countKnoxDeviceAccountPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_device_account");
        List<String> blacklist = new ArrayList<>();
        List<String> whitelist = new ArrayList<>();
        Cursor cursor = db.queryTable("knox_account_policy", null, "status <> 4", null, null);
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                containerPolicyPresent = true;
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    String accounts = cursor.getString(cursor.getColumnIndex("list"));
                    try {
                        // Each row's list column must be a JSON array of account names. Rows of
                        // any type other than 1 or 2 are parsed but add nothing.
                        JSONArray array = new JSONArray(accounts);
                        LogUtil.debug(TAG, array.toString());
                        for (int index = 0; index < array.length(); index++) {
                            if (type == 1) {
                                blacklist.add(array.getString(index));
                            } else if (type == 2) {
                                whitelist.add(array.getString(index));
                            }
                        }
                    } catch (JSONException e) {
                        // A row with malformed JSON is skipped after printing the stack trace, and
                        // the loop goes on with the next row.
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        if (whitelist.size() > 0 && isPolicyEnabled(statusMap.get("knox_device_account_whitelist"))) {
            count++;
        }
        if (blacklist.size() > 0 && isPolicyEnabled(statusMap.get("knox_device_account_blacklist"))) {
            count++;
        }
        return count;
    }

    /**
     * Group 37 with the single key for id 10001, counted under the device license state.
     */
    public static int countKnoxDeviceRestrictionPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_device_restriction");
        HashMap<Integer, String> policies = db.getPolicyValueMap(37);
        if (!policies.isEmpty()) {
            knoxPolicyPresent = true;
        }
        HashMap<Integer, String> keyMap = new HashMap<>();
        keyMap.put(10001, "knox_device_restriction_allowadminappinstallation");
        return countEnabledDevicePolicies(policies, statusMap, keyMap);
    }

    /**
     * The number of stored device restriction policies, the container restrictions and the
     * other-admin-app policy, whether applied yet or not.
     */
    public static int countDeviceRestrictionPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        return db.getPolicyValueMap(13).size() + db.getPolicyValueMap(37).size();
    }

    /**
     * Returns 1 when the container license state is 3 and any knox_email row with target 2 and
     * status neither 1 nor 2 exists, and 0 otherwise. The flag is raised only under that license
     * state.
     */
    public static int countKnoxEmailAccountPolicies() {
        KnoxLicenseManager licenseManager = KnoxLicenseManager.getInstance();
        int licenseState = licenseManager.getLicenseState(true);
        int count = 0;
        if (3 == licenseState) {
            DBAdapter db = DBAdapter.getInstance();
            db.getKnoxStatusMap("knox_email_account");
            Cursor cursor = db.queryTable("knox_email", null, "status!=? AND status!=? AND target=?",
                    new String[]{Integer.toString(2), Integer.toString(1), Integer.toString(2)}, null);
            if (cursor != null) {
                // The result is capped at 1 however many rows match.
                if (cursor.getCount() > 0) {
                    containerPolicyPresent = true;
                    count = 1;
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    /**
     * Counts the addition flag once, and each forwarding or HTML account separately, whenever its
     * own status key passes. No license state is consulted.
     */
    @SuppressLint("Range")
    public static int countKnoxEmailPermissionPolicies() {
        DBAdapter db = DBAdapter.getInstance();
        HashMap<String, Integer> statusMap = db.getKnoxStatusMap("knox_email_permission");
        String additionValue = null;
        Cursor cursor = db.queryTable("knox_email_permission", null, null, null, null);
        List<String> forwardingList = new ArrayList<>();
        List<String> htmlList = new ArrayList<>();
        int count = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                containerPolicyPresent = true;
                do {
                    int type = cursor.getInt(cursor.getColumnIndex("permisson_type"));
                    String value = cursor.getString(cursor.getColumnIndex("permission_value"));
                    if (type == 3) {
                        // Type 3 rows keep the value read as an integer, turned into "true" or
                        // "false", so any such row makes additionValue non-empty.
                        additionValue = Boolean.toString(BoolUtils.intToBool(cursor.getInt(cursor.getColumnIndex("permission_value"))));
                    } else if (type == 1) {
                        forwardingList.add(value);
                    } else if (type == 2) {
                        htmlList.add(value);
                    }
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Example: one type 3 row with status 2, two forwarding accounts of which one passes, and
        // no HTML rows give 1 + 1 = 2.
        if (!TextUtils.isEmpty(additionValue) && isPolicyEnabled(statusMap.get("knox_email_permission_addition"))) {
            count++;
        }
        for (String account : forwardingList) {
            if (isPolicyEnabled(statusMap.get("knox_email_permission_allow_forwarding" + account))) {
                count++;
            }
        }
        for (String account : htmlList) {
            if (isPolicyEnabled(statusMap.get("knox_email_permission_allow_html" + account))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns 1 when the container license state is 3 and the first target-2 exchange account
     * outside status 8 has a status other than 4. Every other case returns 0.
     */
    public static int checkKnoxExchangeAccountStatus() {
        KnoxLicenseManager licenseManager = KnoxLicenseManager.getInstance();
        if (3 == licenseManager.getLicenseState(true)) {
            String[] args = {Integer.toString(2), Integer.toString(8)};
            List<ExchangeAccount> accounts = DBAdapter.getInstance().getEntriesFromTable("exchangeaccount", "target=? AND status!=?", args);
            if (accounts.size() > 0) {
                containerPolicyPresent = true;
                // Only the first account returned is inspected, so with several accounts the order
                // of the query result decides the answer.
                int status = accounts.get(0).status;
                LogUtil.debug(TAG, "checkAccountStatus->" + status);
                if (status != 4) {
                    return 1;
                }
            }
        }
        return 0;
    }
}
