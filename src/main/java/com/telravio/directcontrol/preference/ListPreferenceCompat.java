/*
 * A ListPreference subclass that adds no behaviour of its own: each constructor forwards to the
 * matching ListPreference constructor, and setValue only delegates to super. The three- and
 * four-argument constructors carry @TargetApi(LOLLIPOP) because those superclass constructors
 * exist only from API 21.
 */
package com.telravio.directcontrol.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceCompat extends ListPreference {

	public ListPreferenceCompat(Context context) {
		super(context);
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
	}

	public ListPreferenceCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ListPreferenceCompat(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ListPreferenceCompat(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
