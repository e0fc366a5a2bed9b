/*
 * Draws a preference category header from the viewholder_setting_header layout instead of the
 * framework default. The three constructors only pass their arguments through. onCreateView
 * inflates that layout, and onBindView copies the category title into it.
 */
package com.telravio.directcontrol.profile.ui;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

public class TelravioPreferenceCategory extends PreferenceCategory {

    public TelravioPreferenceCategory(Context context, AttributeSet attrs,
                                      int defStyle) {
        super(context, attrs, defStyle);
    }

    public TelravioPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TelravioPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        // Redirect the title to the text view within our layout.
        View titleTextView = view.findViewById(R.id.titleTextView);
        // super.onBindView is not called, so this is the only binding. The instanceof check also
        // skips a missing view, so a layout without titleTextView shows no title.
        if (titleTextView instanceof TextView) {
            ((TextView) titleTextView).setText(getTitle());
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // attachToRoot is false because the preference framework adds the returned view itself.
        return LayoutInflater.from(getContext()).inflate(
                R.layout.viewholder_setting_header, parent, false);
    }
}
