/*
 * Shows the device's password policies as a list, with a button that opens the system screen for
 * setting a new password. onCreate sets up the views, the repositories and the local broadcast
 * parts that every later step uses. On resume, if the stored status is "LOGGED IN SETTINGS",
 * refreshPolicyList asks buildPolicyItems for the rows, wraps them in a PolicyAdapter and
 * registers PolicyReceiver. An "ACTION_POLICY_UPDATE" broadcast then rebuilds the list, and
 * onPause unregisters the receiver. Each row is a map holding a title, a summary, an icon resource
 * and its SimplePolicy, and tapping a row whose policy is not applied opens a PolicyClickListener
 * dialog.
 */
package com.telravio.directcontrol.profile.ui;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.util.SimplePolicy;

import com.telravio.mdm.samsung.R;

import asynctask.PolicyClickListener;

import activity.behavior.AppLockBaseActivity;

import app.database.DBAdapter;

import app.log.LogUtil;

import app.passcode.PasscodePolicy;

import app.passcode.PasscodePolicyFactory;

import app.prefs.PrefUtils;

import garlaro.AdvancedRestrictionController;

import app.policy6.SamsungAgentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
* Identity password profile UI Class
 */
public class IdentityPasswordProfile extends AppLockBaseActivity {
    private ListView listView;
    private PolicyAdapter adapter;
    private IntentFilter filter;
    private PolicyReceiver receiver;
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    private PasscodePolicy policyRepository;
    private DBAdapter profileRepository;
    private Resources resources;
    private Button settingButton;


    /**
     * Registers behavior ids 1 and 5 with AppLockBaseActivity when the activity object is
     * constructed, before onCreate runs.
     */
    public IdentityPasswordProfile() {

        addBehaviorId(1);

        addBehaviorId(5);
    }

    /**
     * PolicyReceiver calls this with the enclosing activity so that an update broadcast rebuilds
     * the whole list from the repositories.
     */
    static void handlePolicyUpdate(IdentityPasswordProfile profile) {
        profile.refreshPolicyList();
    }

    /**
     * Packs one list row under the keys "title", "summary", "icon" and "object", which
     * PolicyAdapter.getView and onPolicyItemClick read back. An icon of 0 means no icon, and a
     * null policy makes the row do nothing when tapped.
     */
    private HashMap<String, Object> buildItem(String title, String summary, SimplePolicy policy, int icon) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("title", title);
        map.put("summary", summary);
        map.put("icon", Integer.valueOf(icon));
        map.put("object", policy);
        return map;
    }

    /**
     * Adds the password-quality row only when the "PP_FORCEPIN" preference is true, which is its
     * default. The row's policy is marked supported and applied, so tapping it never opens a
     * dialog.
     */
    private void addPasswordQualityItem(ArrayList<HashMap<String, Object>> array) {
        String quality;
        LogUtil.debug("IdentityPasswordProfile", "getPasswordQualityPolicy-begin");
        quality = getString(R.string.unknown);
        boolean forcePin = PrefUtils.getBoolean("PP_FORCEPIN", true);
        LogUtil.debug("IdentityPasswordProfile", "forcePin: " + forcePin);
        if (forcePin) {
            int policyPasswordQuality = policyRepository.getPasswordQuality();
            LogUtil.debug("IdentityPasswordProfile", "Quality: " + policyPasswordQuality);

            SimplePolicy object = new SimplePolicy();
            object.policySupported = true;
            object.policyResult = true;
            object.policyValue = "";

            // Maps the DevicePolicyManager quality constant to its label. Any other value, such as
            // PASSWORD_QUALITY_UNSPECIFIED, keeps the "unknown" text set earlier.
            switch (policyPasswordQuality) {
                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    quality = resources.getString(R.string.require_something_value);
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                    quality = resources.getString(R.string.require_numeric_value);
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                    quality = resources.getString(R.string.require_alphabetic_value);
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                    quality = resources.getString(R.string.require_alphanumeric_value);
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    quality = resources.getString(R.string.require_complex_value);
                    break;
                default:
                    break;
            }
            array.add(buildItem(getString(R.string.password_quality_), quality, object, 0));
        }
        LogUtil.debug("IdentityPasswordProfile", "getPasswordQualityPolicy-end");
    }

    /**
     * Builds the rows in display order: the quality row first, then one row per stored policy in
     * the order the repository returns them. Keys with no matching case add no row. While it runs,
     * it also sets policySupported and policyResult on the policy objects, and onPolicyItemClick
     * later uses those flags to decide whether to show a dialog.
     */
    private ArrayList<HashMap<String, Object>> buildPolicyItems() {
        ArrayList<HashMap<String, Object>> itemList = new ArrayList<HashMap<String, Object>>();
        List<SimplePolicy> policyList = profileRepository.getPolicyList(1);
        // List 1 holds the password policies. Policies from list 8 are appended only when
        // SamsungAgentManager reports a safe device.
        if (SamsungAgentManager.getInstance().isSafeDevice()) policyList.addAll(profileRepository.getPolicyList(8));

        addPasswordQualityItem(itemList);
        String string = getString(R.string.unknown);
        String title = "";
        // title, summary and icon keep their previous values unless a case sets them
        int icon = 0;
        Iterator<SimplePolicy> iterator = policyList.iterator();
        while (iterator.hasNext()) {
            SimplePolicy policy = iterator.next();
            switch (policy.policyKey) {
                case 11:
                {
                    title = getString(R.string.min_password_length_);
                    string = policy.policyValue;
                    if (string == null) {
                        string = getString(R.string.unknown);
                    }
                    policy.policyResult = true;
                    policy.policySupported = true;
                    itemList.add(buildItem(title, string, policy, 0));
                    icon = 0;
                }
                break;

                // Maximum failures before wipe. When CC mode is enabled, the policy is marked
                // unsupported and not applied and gets the about icon, so tapping the row opens
                // the dialog. Otherwise the row is plain.
                case 12:

                    string = policy.policyValue;
                    if (string == null) {
                        string = getString(R.string.unknown);
                    }

                    title = getString(R.string.max_password_failures_before_wipe_);
                    if (AdvancedRestrictionController.getInstance().isCcModeEnabled()) {
                        policy.policySupported = false;
                        policy.policyResult = false;
                        icon = R.drawable.icn_about;
                    } else {
                        policy.policyResult = true;
                        policy.policySupported = true;
                        icon = 0;
                    }
                    itemList.add(buildItem(title, string, policy, icon));
                    break;

                case 13:
                    title = getString(R.string.max_inactivity_before_lock_);
                    policy.policyResult = true;
                    policy.policySupported = true;
                    if (policy.policyValue != null) {
                        LogUtil.debug("IdentityPasswordProfile", "maximumTimeToLock: " + policy.policyValue);
                        // A value that fails to parse is logged and leaves timeLock at 0, so the
                        // row shows zero minutes rather than "unknown".
                        long timeLock = 0;
                        try {
                            timeLock = Long.parseLong(policy.policyValue);
                        } catch (NumberFormatException ex) {
                            LogUtil.warn("IdentityPasswordProfile", ex.getMessage());
                        }
                        // Converts milliseconds to whole minutes, truncating. For example,
                        // "300000" gives 5 and "90000" gives 1. The count picks the plural form
                        // and also fills the format argument.
                        long strChange = timeLock / 60000;
                        string = resources.getQuantityString(R.plurals._minutes, (int)strChange, strChange);
                        LogUtil.debug("IdentityPasswordProfile", "strMinuteTxt: " + string);
                    } else {
                        string = getString(R.string.unknown);
                    }
                    itemList.add(buildItem(title, string, policy, 0));
                    icon = 0;
                    break;

                case 15:
                case 16:
                case 17: {
                    if (policy.policyKey == 16) {
                        title = getString(R.string.password_expires_in_);
                        String str;
                        if (policy.policyValue != null) {
                            LogUtil.debug("IdentityPasswordProfile", "passwordExpirationTimeout: " + policy.policyValue);
                            long dayChange = 0;
                            try {
                                dayChange = Long.parseLong(policy.policyValue);
                            } catch (NumberFormatException ex) {
                                LogUtil.warn("IdentityPasswordProfile", ex.getMessage());
                            }
                            // Converts milliseconds to whole days with 86,400,000 ms per day. For
                            // example, "2592000000" gives 30 days, and an unparsable value gives 0
                            // days.
                            long strChange = dayChange / (1000*60*60*24);
                            LogUtil.debug("IdentityPasswordProfile", "day: " + strChange);
                            str = getResources().getQuantityString(R.plurals._days, (int)strChange, strChange);
                        } else {
                            str = getString(R.string.unknown);
                        }
                        string = str;
                    } else if (policy.policyKey == 17) {
                        title = getString(R.string.password_history_);
                        string = policy.policyValue;
                        if (string == null) string = getString(R.string.unknown);
                        // In CC mode, password history gets its own unsupported row with the about
                        // icon. The break leaves the switch early so the shared code below cannot
                        // mark it supported again.
                        if (AdvancedRestrictionController.getInstance().isCcModeEnabled()) {
                            policy.policySupported = false;
                            policy.policyResult = false;
                            itemList.add(buildItem(title, string, policy, R.drawable.icn_about));
                            icon = R.drawable.icn_about;
                            break;
                        }
                    } else if (policy.policyKey == 15) {
                        title = getString(R.string.min_num_complex_characters_);
                        string = policy.policyValue;
                        if (string == null) string = getString(R.string.unknown);
                    } else {
                        LogUtil.debug("IdentityPasswordProfile", "unknown object.mPolicyName: " + policy.policyKey);
                    }
                    // Keys 15 and 16, and 17 outside CC mode, all end up marked supported and
                    // applied with no icon.
                    policy.policySupported = true;
                    policy.policyResult = true;
                    icon = 0;
                    itemList.add(buildItem(title, string, policy, icon));
                    break;
                }

                // These keys share one row format and only the title differs. Unlike the cases
                // above, they keep the support and result flags stored on the policy instead of
                // overwriting them.
                case 300:
                case 301:
                case 302:
                case 303:
                case 304:
                case 305:
                case 306:
                case 307:
                case 308:
                case 309:
                case 311:
                {
                    if (300 == policy.policyKey) {
                        title = getString(R.string.policy_screen_lock_pattern_visibility);
                    } else if (301 == policy.policyKey) {
                        title = getString(R.string.policy_exclude_external_storage_for_failed_password_wipe);
                    } else if (302 == policy.policyKey) {
                        title = getString(R.string.policy_maximum_character_sequence_length);
                    } else if (303 == policy.policyKey) {
                        title = getString(R.string.policy_maximum_failed_passwords_for_device_disable);
                    } else if (304 == policy.policyKey) {
                        title = getString(R.string.policy_maximum_numeric_sequence_length);
                    } else if (305 == policy.policyKey) {
                        title = getString(R.string.policy_maximum_character_occurrences);
                    } else if (306 == policy.policyKey) {
                        title = getString(R.string.policy_minimum_character_change_length);
                    } else if (307 == policy.policyKey) {
                        title = getString(R.string.policy_password_change_timeout);
                    } else if (308 == policy.policyKey) {
                        title = getString(R.string.policy_password_pattern);
                    } else if (309 == policy.policyKey) {
                        title = getString(R.string.policy_password_visibility);
                    } else if (311 == policy.policyKey) {
                        title = getString(R.string.policy_finger_print);
                    }
                    // icon shows whether the policy is supported and applied
                    if (policy.policySupported) {
                        icon = policy.policyResult ? 0 : R.drawable.icn_warning;
                    } else {
                        icon = R.drawable.icn_about;
                    }
                    // The summary is "enabled" for the string "true" and "disabled" for "false".
                    // Any other non-null value is shown as it is, and null stays "unknown".
                    string = getString(R.string.unknown);
                    if ("true".equals(policy.policyValue)) {
                        string = getString(R.string.enabled);
                    } else if ("false".equals(policy.policyValue)) {
                        string = getString(R.string.disabled);
                    } else if (policy.policyValue != null) {
                        string = policy.policyValue;
                    }
                    itemList.add(buildItem(title, string, policy, icon));
                }
                break;
                case 310:
                {
                    title = getString(R.string.policy_forbidden_strings);
                    // Same icon rule as the block above: no icon when applied, a warning when
                    // supported but not applied, and the about icon when unsupported.
                    if (policy.policySupported) {
                        icon = policy.policyResult ? 0 : R.drawable.icn_warning;
                    } else {
                        icon = R.drawable.icn_about;
                    }
                    string = getString(R.string.unknown);
                    // The value is expected to be a JSON array of strings, and each entry is
                    // written on its own line. For example, ["abc","xyz"] becomes "abc\nxyz\n". A
                    // null or malformed value is turned into a JSONException, logged, and the
                    // summary stays "unknown".
                    try {
                        if (policy.policyValue == null)
                            throw new JSONException("value is null");
                        JSONArray jsonArray = new JSONArray(policy.policyValue);
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            sb.append(jsonArray.getString(i));
                            sb.append('\n');
                        }
                        string = sb.toString();
                    } catch (JSONException e) {
                        LogUtil.errorException("IdentityPasswordProfile", e);
                    }
                    itemList.add(buildItem(title, string, policy, icon));
                }
                break;
                default:
                    break;
            }
        }
        return itemList;
    }

    private void onSetPasswordClick(View view) {
        // Opens the platform's new-password screen. SINGLE_TOP reuses that screen if it is already
        // on top of the stack, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Opens the policy dialog only for rows whose policy is not applied. The placeholder row has a
     * null object, and the quality row is always marked applied, so tapping either does nothing.
     */
    private void onPolicyItemClick(AdapterView parent, View view, int position, long id) {
        HashMap<String, Object> map = (HashMap<String, Object>)adapter.getItem(position);
        Object object = map.get("object");
        if (object != null && !((SimplePolicy)object).policyResult) {
            PolicyClickListener listener = new PolicyClickListener((SimplePolicy)object, this, getString(R.string.policy_password_title));
            listener.showDialog();
        }
    }

    /**
     * Each call creates a new adapter and sets a new click listener, so the list always reflects
     * the repositories as they are at that moment.
     */
    private void refreshPolicyList() {
        ArrayList<HashMap<String, Object>> items = buildPolicyItems();
        // Hiding the set-password button with INVISIBLE keeps its layout space.
        int visibility = View.VISIBLE;
        // With no rows, a single placeholder row says that no password policies are set, and the
        // set-password button is hidden.
        if (items.size() == 0) {
            String title = getString(R.string.no_password_policies_set);
            items.add(buildItem(title, "", null, 0));
            visibility = View.INVISIBLE;
        }
        settingButton.setVisibility(visibility);
        adapter = new PolicyAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            onPolicyItemClick(parent,view,position,id);
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_password_detail_activity);
        initToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.policy_password_title));
        }
        // The filter, receiver and manager are created here but only take effect in onResume. That
        // happens only when the login status matches, and onPause undoes the registration.
        this.filter = new IntentFilter();
        this.filter.addAction("ACTION_POLICY_UPDATE");
        this.receiver = new PolicyReceiver();
        this.broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        // Both repositories are fetched once and kept for the activity's lifetime.
        // buildPolicyItems and addPasswordQualityItem depend on them being set here.
        this.policyRepository = PasscodePolicyFactory.getPasscodePolicy();
        this.profileRepository = DBAdapter.getInstance();
        this.resources = getResources();
        this.listView = findViewById(R.id.password_listview);
        this.settingButton = findViewById(R.id.password_setting);
        this.settingButton.setOnClickListener((view)->{
            onSetPasswordClick(view);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.debug("IdentityPasswordProfile", "onOptionsItemSelected--->");
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.broadcastManager.unregisterReceiver(this.receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is filled and update broadcasts are received only when the "STATUS" preference
        // is exactly "LOGGED IN SETTINGS". Otherwise the list keeps whatever it showed before.
        String string = PrefUtils.getString("STATUS", "");
        if (string.equals("LOGGED IN SETTINGS")) {
            refreshPolicyList();
            this.broadcastManager.registerReceiver(this.receiver, this.filter);
        }
    }

    /**
     * Adapts the row maps built by buildPolicyItems to password_item_detail views. Every row
     * reports an id of 0, so rows are identified by position only.
     */
    private class PolicyAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, Object>> items;
        private Context context;
        private LayoutInflater inflater;

        public PolicyAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
            this.context = context;
            this.items = items;
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return this.items.size();
        }

        public Object getItem(int position) {
            return this.items.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View view, ViewGroup viewGroup) {
            // Reuses the recycled view when the list passes one in and inflates a new row only
            // when it does not.
            if (view == null) {
                view = this.inflater.inflate(R.layout.password_item_detail, null);
            }

            HashMap<String, Object> map = this.items.get(position);
            TextView textView = view.findViewById(R.id.password_title);
            if (textView != null) {
                textView.setText((String)map.get("title"));
            }

            textView = view.findViewById(R.id.password_summary);
            if (textView != null) {
                textView.setText((String)map.get("summary"));
            }

            ImageView imageView = view.findViewById(R.id.password_icon);
            if (imageView != null) {
                // Every row map stores an Integer here, including 0 for no icon, so unboxing it in
                // the comparison below does not fail.
                Integer icon = (Integer)map.get("icon");
                // INVISIBLE keeps the icon's space, so titles stay aligned whether or not a
                // row has an icon.
                if (icon == 0) {
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setBackgroundResource(icon);
                }
            }
            return view;
        }
    }

    /**
     * Listens on the local broadcast manager and rebuilds the list only for the
     * "ACTION_POLICY_UPDATE" action.
     */
    private class PolicyReceiver extends BroadcastReceiver {
        public PolicyReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            if ("ACTION_POLICY_UPDATE".equals(intent.getAction())) {
                IdentityPasswordProfile.handlePolicyUpdate(IdentityPasswordProfile.this);
            }

        }
    }
}
