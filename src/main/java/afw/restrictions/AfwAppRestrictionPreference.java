/*
 * Shows one package's stored app restrictions as a read-only list in a dialog opened from a
 * preference click. The constructor parses the restriction JSON into key/value entries, leaving
 * out entries of type hidden, and parses the stored error-key JSON. The inner adapter renders each
 * entry and colours both key and value red when the key appears among the error keys. The dialog
 * is held in the static field inherited from AbstractDialogPreference, so only one can be open at
 * a time.
 */
package afw.restrictions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.log.LogUtil;
import asynctask.AbstractDialogPreference;

public class AfwAppRestrictionPreference extends AbstractDialogPreference {

	Context context;
	List<RestrictionEntry> entries = new ArrayList<RestrictionEntry>();
	JSONObject errorKeys;
	String title;

	/**
	 * Uses the package name as the dialog title; unparsable error JSON leaves errorKeys null, so
	 * no entry is highlighted.
	 */
	public AfwAppRestrictionPreference(String restrictions, Context context, String packageName, String errKeys) {
		this.context = context;
		this.entries = parseEntries(restrictions);
		if (StringUtils.isNotEmpty(errKeys)) {
			try {
				this.errorKeys = new JSONObject(errKeys);
			} catch (JSONException e) {
				LogUtil.warn("AfwAppRestrictionViewLsntr", "Could not convert error list" + errKeys);
			}
		}
		this.title = packageName;
	}

	/**
	 * Skips values that are not JSON objects and entries typed hidden; a missing Value shows as an
	 * empty string. On a parse error the entries gathered so far are returned.
	 */
	private List<RestrictionEntry> parseEntries(String rawEntries) {
		List<RestrictionEntry> restrictions = new ArrayList<RestrictionEntry>();

		try {
			JSONObject instruction = new JSONObject(rawEntries);
			Iterator<String> keys = instruction.keys();
			while (keys.hasNext()) {
				RestrictionEntry restrictionEntry = new RestrictionEntry();
				restrictionEntry.key = keys.next();
				JSONObject robject = instruction.optJSONObject(restrictionEntry.key);
				if (robject != null) {
					String rtype = robject.optString("Type", "");
					if (!StringUtils.equals(rtype, "hidden")) {
						restrictionEntry.value = robject.optString("Value", "");
						restrictions.add(restrictionEntry);
					}
				}
			}
		} catch (JSONException e) {
			LogUtil.error("AfwAppRestrictionViewLsntr", "Error converting to jsonObject:" + rawEntries);
			LogUtil.error("AfwAppRestrictionViewLsntr", e.getMessage());
		}
		return restrictions;
	}

	private void showDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);

		// The dialog cannot be dismissed by back or outside touch, so the OK handler is the one
		// place that resets the shared dialog field.
		builder.setCancelable(false);
		builder.setAdapter(new RestrictionAdapter(), null);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Clearing the shared field lets the next click open a new dialog.
				AbstractDialogPreference.dialog = null;
			}
		});

		dialog = builder.create();

		dialog.show();
	}

	/**
	 * Opens the dialog only when none is already showing, so repeated clicks do not stack dialogs.
	 * Returns false, leaving the click unconsumed.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (dialog == null) {
			showDialog();
		}
		return false;
	}

	private class RestrictionEntry {
		public String key;
		public String value;
	}

	/**
	 * Lists entries in the order parseEntries added them; row ids are just positions.
	 */
	class RestrictionAdapter extends BaseAdapter {

		private ColorStateList defaultKeyColors;
		private ColorStateList defaultValueColors;

		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.afw_app_restriction_layout,
				                                                                                                   null);
				// Default colours are captured from a freshly inflated row, before any red is
				// applied, so recycled rows can be restored to them.
				defaultKeyColors = ((TextView) convertView.findViewById(R.id.restrictionKey)).getTextColors();
				defaultValueColors = ((TextView) convertView.findViewById(R.id.restrictionValue)).getTextColors();
			}

			RestrictionEntry entry = entries.get(position);
			TextView textView = (TextView) convertView.findViewById(R.id.restrictionKey);
			textView.setText(entry.key);
			textView = (TextView) convertView.findViewById(R.id.restrictionValue);
			textView.setText(entry.value);
			// Both branches set both colours, because a recycled row may still carry red from a
			// previous entry.
			if (errorKeys != null && errorKeys.has(entry.key)) {
				textView.setTextColor(context.getResources().getColor(R.color.red));
				textView = (TextView) convertView.findViewById(R.id.restrictionKey);
				textView.setTextColor(context.getResources().getColor(R.color.red));
			} else {
				textView.setTextColor(defaultValueColors);
				textView = (TextView) convertView.findViewById(R.id.restrictionKey);
				textView.setTextColor(defaultKeyColors);
			}
			return convertView;
		}
	}
}
