/*
 * A PreferenceCategory header that inflates its own viewholder_setting_header layout instead of
 * the default category view. When bound, it writes the category title into that layout's
 * titleTextView, and it sets nothing if that view is missing or is not a TextView.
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

public class IdentityPreferenceCategory extends PreferenceCategory {
    public IdentityPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IdentityPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IdentityPreferenceCategory(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        View textView = view.findViewById(R.id.titleTextView);
        if (textView instanceof TextView) {
            ((TextView) textView).setText(getTitle());
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return LayoutInflater.from(getContext()).inflate(R.layout.viewholder_setting_header, parent, false);
    }
}
