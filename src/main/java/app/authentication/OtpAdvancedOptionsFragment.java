/*
 * Builds the advanced OTP options screen from an XML preference resource and adjusts it from two
 * arguments. When editing an existing account, the algorithm, digit and period preferences are
 * disabled. In the web case the list digit preference is removed in favour of a numeric one
 * bounded by WebAppTOTPUtils, and the period bounds and algorithm choices switch to web values.
 * Otherwise the numeric web digit preference is removed, so exactly one digit preference remains
 * either way.
 */
package app.authentication;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.telravio.directcontrol.preference.ListPreferenceCompat;
import com.telravio.directcontrol.preference.NumberTextPreference;
import com.telravio.mdm.samsung.R;

import webapp.totp.WebAppTOTPUtils;

public class OtpAdvancedOptionsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isEditing = getArguments().getBoolean("pref_is_editing_on_existing", false);

        addPreferencesFromResource(R.xml.otp_advanced_options);

        // Runs before the web block removes the list digit preference, so that lookup still
        // succeeds here.
        if (isEditing) {
            ListPreference algPref = (ListPreference) findPreference("prefs_otp_advanced_algorithm");
            algPref.setEnabled(false);

            ListPreference digitPref = (ListPreference) findPreference("prefs_otp_advanced_digits");
            digitPref.setEnabled(false);

            NumberTextPreference periodPref = (NumberTextPreference) findPreference("prefs_otp_advanced_period");
            periodPref.setEnabled(false);
        }

        if(getArguments().getBoolean("is_web_app", false)) {
            WebAppTOTPUtils webAppTOTPUtils = new WebAppTOTPUtils();

            ListPreferenceCompat digitPref = (ListPreferenceCompat)
                    findPreference("prefs_otp_advanced_digits");

            getPreferenceScreen().removePreference(digitPref);

            NumberTextPreference webDigitPref = (NumberTextPreference)
                    findPreference("web_totp_prefs_otp_advanced_digits");

            webDigitPref.setMinValue(webAppTOTPUtils.getDigitsMin());
            webDigitPref.setMaxValue(webAppTOTPUtils.getDigitsMax());
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Shows the stored web digit count, or the web maximum when none is stored, which is
            // the same fallback the account form uses.
            webDigitPref.setValue(prefs.getInt(
                    "web_totp_prefs_otp_advanced_digits",
                    webAppTOTPUtils.getDigitsMax()));
            webDigitPref.setMinError(getString(R.string.webp_totp_advanced_digits_error_min, webAppTOTPUtils.getDigitsMin()));
            webDigitPref.setMaxError(getString(R.string.webp_totp_advanced_digits_error_max, webAppTOTPUtils.getDigitsMax()));
            // The editing block above does not touch this numeric preference, so it is locked here
            // instead.
            webDigitPref.setEnabled(!isEditing);

            NumberTextPreference periodPref = (NumberTextPreference)
                    findPreference("prefs_otp_advanced_period");

            periodPref.setMaxValue(webAppTOTPUtils.getPeriodMax());
            periodPref.setMinValue(webAppTOTPUtils.getPeriodMin());
            periodPref.setMinError(getString(R.string.webp_totp_advanced_period_error_min, webAppTOTPUtils.getPeriodMin()));
            periodPref.setMaxError(getString(R.string.webp_totp_advanced_period_error_max, webAppTOTPUtils.getPeriodMax()));

            ListPreferenceCompat algoPref = (ListPreferenceCompat)
                    findPreference("prefs_otp_advanced_algorithm");

            // The web flow offers its own algorithm choices from separate resource arrays.
            algoPref.setEntries(R.array.webapp_otp_algorithm_entries);
            algoPref.setEntryValues(R.array.webapp_otp_algorithm_values);
        } else {
            NumberTextPreference webDigitPref = (NumberTextPreference)
                    findPreference("web_totp_prefs_otp_advanced_digits");

            getPreferenceScreen().removePreference(webDigitPref);
        }
    }
}
