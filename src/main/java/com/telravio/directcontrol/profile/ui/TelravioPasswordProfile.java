/*
 * Shows the device's password policies as a list and offers a button to the system screen for
 * setting a new password. onCreate wires up the views, the policy helper and the policy database.
 * When the stored status is "LOGGED IN SETTINGS", onResume calls refreshPolicies and registers for
 * local "ACTION_POLICY_UPDATE" broadcasts, which trigger the same refresh until onPause
 * unregisters. refreshPolicies asks buildPolicyList for rows, each a map holding a title, summary,
 * icon and source PolicyItem, and hands them to PolicyAdapter. Tapping a row whose policy is not
 * applied opens a PolicyDetailDialog for it.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telravio.agent.samsung.log.AppLogger;
import com.telravio.directcontrol.DeviceController;
import com.telravio.directcontrol.app.base.BaseActivity;
import com.telravio.directcontrol.db.PolicyDatabase;
import com.telravio.directcontrol.policy.DevicePolicyHelper;
import com.telravio.directcontrol.policy.DevicePolicyHelperFactory;
import com.telravio.directcontrol.utilities.PolicyItem;
import com.telravio.mdm.samsung.R;
import shared.app.agent.prefs.Prefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TelravioPasswordProfile extends BaseActivity
{
    private static final String TAG = "TelravioPasswordProfile";
    /**
     * refreshPolicies hides this button when there are no policy rows and shows it otherwise.
     */
    private Button settingButton = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * The filter and the receiver are built once in onCreate and reused for every registration in
     * onResume.
     */
    private IntentFilter filter = null;
    private PolicyUpdateReceiver updateReceiver;
    private DevicePolicyHelper policyManager;
    private PolicyDatabase database;
    private Resources resources;
    private ListView listView;
    /**
     * Replaced on every refresh; the click listener reads this field at click time, so it always
     * sees the current rows.
     */
    private PolicyAdapter adapter;

    public TelravioPasswordProfile()
    {
        addRefreshType(1);
        addRefreshType(5);
    }

    private class PolicyUpdateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Rebuilds the whole list on each update broadcast; the intent contents are not read.
            refreshPolicies();
        }
    }

    /**
     * Row model shared with PolicyAdapter and the click listener. "title" and "summary" hold
     * strings, "icon" holds a drawable id where 0 means no icon, and "object" holds the
     * PolicyItem, or null for the placeholder row.
     */
    private HashMap<String, Object> createItem(String title, String summary, PolicyItem object, int icon)
    {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("title", title);
        item.put("summary", summary);
        item.put("icon", icon);
        item.put("object", object);

        return item;
    }

    /**
     * Adds the quality row only when the PP_FORCEPIN preference is true, which is the default when
     * it is unset. The quality is read live from the policy helper, not from the database. Any
     * value outside the five handled constants keeps the "unknown" text.
     */
    private void addQualityPolicy(ArrayList<HashMap<String, Object>> items)
    {
        AppLogger.debug(TAG, "getPasswordQualityPolicy-begin");
        final String QUALITY_UNKNOWN = getString(R.string.unknown);
        String strQuality = QUALITY_UNKNOWN;
        boolean forcePin = Prefs.getBoolean("PP_FORCEPIN", true);
        AppLogger.debug(TAG, "forcePin: " + forcePin);
        if (forcePin) {
            int quality = policyManager.getPasswordQuality();
            AppLogger.debug(TAG, "Quality: " + quality);

            // Marked supported and applied, so tapping this row never opens the detail dialog.
            PolicyItem object = new PolicyItem();
            object.supported = true;
            object.applied = true;
            object.value = "";

            switch (quality) {
            case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                strQuality = resources.getString(R.string.require_something_value);
                break;

            case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                strQuality = resources.getString(R.string.require_numeric_value);
                break;

            case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                strQuality = resources.getString(R.string.require_alphabetic_value);
                break;

            case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                strQuality = resources.getString(R.string.require_alphanumeric_value);
                break;

            case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                strQuality = resources.getString(R.string.require_complex_value);
                break;

            default:
                break;
            }
            items.add(createItem(getString(R.string.password_quality_), strQuality, object, 0));
        }
        AppLogger.debug(TAG, "getPasswordQualityPolicy-end");
    }

    /**
     * Builds rows in a fixed order: the quality row first, then one row per database policy in the
     * order returned. Type-8 policies follow the type-1 ones only when Knox is enabled. Policy
     * names the switch does not handle produce no row. Several branches set supported and applied
     * on the stored PolicyItem itself, and those flags decide both the icon and whether a tap
     * opens the detail dialog.
     */
    private ArrayList<HashMap<String, Object>> buildPolicyList()
    {
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        List<PolicyItem> objects = database.getPolicies(1);
        if (DeviceController.getInstance().isKnoxEnabled())
            objects.addAll(database.getPolicies(8));
        addQualityPolicy(items);

        final String PASSWORD_ITEM_DEFAULT_SUMMARY = getString(R.string.unknown);
        // Both variables carry over between iterations; each case assigns the title and summary it
        // uses before adding its row.
        String item_title = "";
        String item_summary = PASSWORD_ITEM_DEFAULT_SUMMARY;

        for (PolicyItem object : objects) {
            int object_type = object.policyName;
            switch (object_type) {
            case 11:
                item_title = getString(R.string.min_password_length_);
                // The stored value is shown as-is; a null value shows "unknown".
                item_summary = object.value != null ? object.value : getString(R.string.unknown);
                object.applied = true;
                object.supported = true;
                items.add(createItem(item_title, item_summary, object, 0));
                break;

            case 12:
                item_summary = object.value != null ? object.value : getString(R.string.unknown);
                item_title = getString(R.string.max_password_failures_before_wipe_);
                int iconResId = 0;
                // Under a Knox restriction, the wipe-after-failures row is marked unsupported and
                // not applied. This gives it the about icon and makes a tap open the detail
                // dialog.
                if (com.telravio.directcontrol.knox.manager.KnoxManager.getInstance().isRestricted()) {
                    // mark failed attempt value is disabled by KNOX
                    object.supported = false;
                    object.applied = false;
                    iconResId = R.drawable.icn_about;
                }
                else {
                    object.applied = true;
                    object.supported = true;
                } // end if
                items.add(createItem(item_title, item_summary, object, iconResId));
                break;
            case 13:
                item_title = getString(R.string.max_inactivity_before_lock_);
                object.applied = true;
                object.supported = true;
                if (object.value != null) {
                    AppLogger.debug(TAG, "maximumTimeToLock: " + object.value);

                    // The stored value is milliseconds, and integer division truncates: "300000"
                    // gives 5 minutes and "90000" gives 1. An unparseable value leaves minute at
                    // 0.
                    long minute = 0;
                    try {
                        minute = Long.parseLong(object.value) / 60000; // minute
                    } catch (NumberFormatException e) {
                        AppLogger.warn(TAG, e.getMessage());
                    }
                    // The int cast selects the plural form, while the long is the formatted
                    // argument.
                    String strMinuteTxt = resources.getQuantityString(R.plurals._minutes, (int) minute, minute);
                    AppLogger.debug(TAG, "strMinuteTxt: " + strMinuteTxt);
                    item_summary = strMinuteTxt;
                }
                else
                    item_summary = getString(R.string.unknown);
                items.add(createItem(item_title, item_summary, object, 0));
                break;

            case 15:
            case 16:
            case 17:
                // All three cases fall through to the shared tail below, which marks the item
                // supported and applied and adds the row with no icon.
                if (object_type == 16) {
                    item_title = getString(R.string.password_expires_in_);
                    if (object.value != null) {
                        AppLogger.debug(TAG, "passwordExpirationTimeout: " + object.value);
                        long day = 0;
                        try {
                            // Converts milliseconds to whole days; 1000*60*60*24 = 86400000 fits
                            // in an int. "604800000" gives 7, and anything under one day gives 0.
                            day = Long.parseLong(object.value) / (1000 * 60 * 60 * 24);
                        } catch (NumberFormatException e) {
                            AppLogger.warn(TAG, e.getMessage());
                        }
                        AppLogger.debug(TAG, "day: " + day);
                        String strDayTxt = getResources().getQuantityString(R.plurals._days, (int) day, day);
                        item_summary = strDayTxt;
                    }
                    else
                        item_summary = getString(R.string.unknown);
                }
                else if (object_type == 17) {
                    item_title = getString(R.string.password_history_);
                    item_summary = object.value != null ? object.value : getString(R.string.unknown);
                    // When Knox restricts, the history row is added as unsupported with the about
                    // icon. The break then leaves the switch early, so the shared tail cannot
                    // reset the flags to supported and applied or add the row a second time.
                    if (com.telravio.directcontrol.knox.manager.KnoxManager.getInstance().isRestricted()) {
                        object.supported = false;
                        object.applied = false;
                        items.add(createItem(item_title, item_summary, object, R.drawable.icn_about));
                        break;                        
                    }
                }
                else if (object_type == 15) {
                    item_title = getString(R.string.min_num_complex_characters_);
                    item_summary = object.value != null ? object.value : getString(R.string.unknown);
                }
                else {
                    AppLogger.debug(TAG, "unknown object.mPolicyName: " + object.policyName);
                }
                object.supported = true;
                object.applied = true;
                items.add(createItem(item_title, item_summary, object, 0));
                break;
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
                if (300 == object_type)
                    item_title = getString(R.string.policy_screen_lock_pattern_visibility);
                else if (301 == object_type)
                    item_title = getString(R.string.policy_exclude_external_storage_for_failed_password_wipe);
                else if (302 == object_type)
                    item_title = getString(R.string.policy_maximum_character_sequence_length);
                else if (303 == object_type)
                    item_title = getString(R.string.policy_maximum_failed_passwords_for_device_disable);
                else if (304 == object_type)
                    item_title = getString(R.string.policy_maximum_numeric_sequence_length);
                else if (305 == object_type)
                    item_title = getString(R.string.policy_maximum_character_occurrences);
                else if (306 == object_type)
                    item_title = getString(R.string.policy_minimum_character_change_length);
                else if (307 == object_type)
                    item_title = getString(R.string.policy_password_change_timeout);
                else if (308 == object_type)
                    item_title = getString(R.string.policy_password_pattern);
                else if (309 == object_type)
                    item_title = getString(R.string.policy_password_visibility);
                else if (311 == object_type)
                    item_title = getString(R.string.policy_finger_print);
                // The icon reflects the stored flags rather than setting them. Supported but not
                // applied gets the warning icon, supported and applied gets none, and unsupported
                // gets the about icon.
                iconResId = 0;
                if (object.supported)
                    if (!object.applied)
                        iconResId = R.drawable.icn_warning;
                    else
                        iconResId = 0;
                else
                    iconResId = R.drawable.icn_about;
                // Values stored as the strings "true" and "false" are shown as enabled or
                // disabled. Any other non-null value is shown verbatim, and null keeps "unknown".
                String item_summary1 = PASSWORD_ITEM_DEFAULT_SUMMARY;
                if ("true".equals(object.value)) {
                    item_summary1 = getString(R.string.enabled);
                }
                else if ("false".equals(object.value)) {
                    item_summary1 = getString(R.string.disabled);
                }
                else if (object.value != null) {
                    item_summary1 = object.value;
                }
                items.add(createItem(item_title, item_summary1, object, iconResId));
                break;
            case 310:
                item_title = getString(R.string.policy_forbidden_strings);
                if (object.supported)
                    if (!object.applied)
                        iconResId = R.drawable.icn_warning;
                    else
                        iconResId = 0;
                else
                    iconResId = R.drawable.icn_about;
                // The value is read as a JSON array of strings shown one per line, so
                // ["abc","1234"] becomes "abc\n1234\n". A null value is turned into a
                // JSONException so it shares the catch, which leaves the "unknown" summary.
                item_summary1 = PASSWORD_ITEM_DEFAULT_SUMMARY;
                try {
                    if (object.value == null)
                        throw new JSONException("value is null");
                    JSONArray array = new JSONArray(object.value);
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < array.length(); i++) {
                        builder.append(array.getString(i));
                        builder.append('\n');
                    }
                    item_summary1 = builder.toString();
                } catch (JSONException jsonException) {
                    AppLogger.error(TAG, jsonException);
                }
                items.add(createItem(item_title, item_summary1, object, iconResId));
                break;
            default:
                break;
            } // end switch
        } // end for loop
        return items;
    }

    /**
     * Rebuilds the rows and the adapter from scratch on every call. It relies on onCreate having
     * already set the views, helper, database and resources.
     */
    private void refreshPolicies()
    {
        ArrayList<HashMap<String, Object>> items = buildPolicyList();

        int visibility = View.VISIBLE;
        // With no rows, a placeholder with a null PolicyItem is shown. The button becomes
        // INVISIBLE, which keeps its layout space.
        if (items.size() == 0) {
            items.add(createItem(getString(R.string.no_password_policies_set), "", null, 0));
            visibility = View.INVISIBLE;
        }
        settingButton.setVisibility(visibility);
        adapter = new PolicyAdapter(TelravioPasswordProfile.this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            HashMap<String, Object> map = (HashMap<String, Object>) adapter.getItem(position);
            PolicyItem object = (PolicyItem) map.get("object");
            // Only rows carrying a PolicyItem that is not applied open the detail dialog; taps on
            // the placeholder and on applied policies do nothing.
            if (object != null) {
                if (!object.applied) {
                    PolicyDetailDialog passwordDetailFrag = new PolicyDetailDialog(object,
                            TelravioPasswordProfile.this, getString(R.string.policy_password_title));
                    passwordDetailFrag.show();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_password_detail_activity);
        setupToolbar();

        if (u() != null) {
            u().C(true);
            u().w(true);
            u().F(getString(R.string.policy_password_title));
        }
        filter = new IntentFilter();
        filter.addAction("ACTION_POLICY_UPDATE");
        updateReceiver = new PolicyUpdateReceiver();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // These must be set before onResume, because its refresh reads them.
        policyManager = DevicePolicyHelperFactory.getHelper();
        database = PolicyDatabase.getInstance();

        resources = this.getResources();
        listView = findViewById(R.id.password_listview);
        settingButton = findViewById(R.id.password_setting);
        settingButton.setOnClickListener(view -> {
            // Opens the system screen for choosing a new password. SINGLE_TOP avoids stacking a
            // second copy if one is already on top, and EXCLUDE_FROM_RECENTS keeps it out of the
            // recents list.
            Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        AppLogger.debug(TAG, "onOptionsItemSelected--->");
        // Handle presses on the action bar items
        switch (item.getItemId()) {
        // The home button closes this screen; super still runs for every item.
        case android.R.id.home:
            this.finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with the registration in onResume, so update broadcasts stop refreshing the list
        // while the screen is paused.
        broadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final String strStatus = Prefs.getString("STATUS", "");
        // Only in this status is the list refreshed and the receiver registered; otherwise the
        // list keeps whatever it showed before.
        if (strStatus.equals("LOGGED IN SETTINGS")) {
            refreshPolicies();
            broadcastManager.registerReceiver(updateReceiver,
                    filter);
        } // end if
    }

    /**
     * Adapter over the row maps from buildPolicyList. It holds the list it is given, and
     * refreshPolicies replaces the whole adapter instead of changing that list.
     */
    private class PolicyAdapter extends BaseAdapter
    {
        private Context context;
        private ArrayList<HashMap<String, Object>> items;
        private LayoutInflater inflater;

        public PolicyAdapter(Context context, ArrayList<HashMap<String, Object>> items)
        {
            super();
            this.context = context;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Every row reports id 0; the click listener looks rows up by position, not by id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row view is rebound below; a new one is inflated only when none is
            // offered.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.password_item_detail, null);
            }
            HashMap<String, Object> item = items.get(position);
            TextView textTitle = convertView.findViewById(R.id.password_title);
            if (textTitle != null)
                textTitle.setText((String) item.get("title"));

            TextView textSummary = convertView.findViewById(R.id.password_summary);
            if (textSummary != null)
                textSummary.setText((String) item.get("summary"));

            ImageView imgIcon = convertView.findViewById(R.id.password_icon);
            if (imgIcon != null) {
                // createItem always stores an int here. A value of 0 hides the image with
                // INVISIBLE so the text stays aligned; any other value is set as the background
                // drawable.
                int icon = (Integer) item.get("icon");
                if (icon == 0) {
                    imgIcon.setVisibility(View.INVISIBLE);
                }
                else {
                    imgIcon.setVisibility(View.VISIBLE);
                    imgIcon.setBackgroundResource(icon);
                }
            }

            return convertView;
        }
    }
}
