package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.otp.OtpAccount;
import app.prefs.PrefUtils;

/**
 * The advanced options of a new authenticator account: the algorithm and digits chosen there come back to the
 * details form, which shows them as custom and saves the account with them; an existing account's are locked.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpAdvancedActivityTest {

    private static PreferenceFragment options(OtpAdvancedActivity screen) {
        ShadowLooper.idleMainLooper();
        screen.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void chosenAlgorithmAndDigitsAreSavedWithTheAccount() {
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        OtpAccountDetailsActivity form = Robolectric.buildActivity(OtpAccountDetailsActivity.class).setup().get();
        form.findViewById(R.id.advanced_option_view).performClick();
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(OtpAdvancedActivity.class.getName(), request.intent.getComponent().getClassName());

        OtpAdvancedActivity advanced = Robolectric.buildActivity(OtpAdvancedActivity.class, request.intent).setup().get();
        ListPreference algorithm = (ListPreference) options(advanced).findPreference("prefs_otp_advanced_algorithm");
        ListPreference digits = (ListPreference) options(advanced).findPreference("prefs_otp_advanced_digits");
        assertTrue(algorithm.isEnabled());
        // the account's algorithm is one of the choices
        assertEquals(0, algorithm.findIndexOfValue(algorithm.getValue()));
        algorithm.setValue(algorithm.getEntryValues()[1].toString());
        digits.setValue("8");
        advanced.onBackPressed();
        assertTrue(advanced.isFinishing());
        shadowOf(form).receiveResult(request.intent, shadowOf(advanced).getResultCode(), shadowOf(advanced).getResultIntent());
        assertEquals(form.getString(R.string.otp_details_option_title_custom),
                ((TextView) form.findViewById(R.id.advanced_option_title_text)).getText().toString());

        ((EditText) form.findViewById(R.id.otp_account_issuer)).setText("ACME");
        ((EditText) form.findViewById(R.id.otp_account_name)).setText("alice");
        ((EditText) form.findViewById(R.id.otp_account_key)).setText("JBSWY3DPEHPK3PXP");
        form.findViewById(R.id.save_account_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        OtpAccount account = shadowOf(form).getResultIntent().getParcelableExtra("account");
        assertEquals("Sha256", account.getAlgorithm());
        assertEquals(8, account.getDigits());

        OtpAdvancedActivity editing = Robolectric.buildActivity(OtpAdvancedActivity.class,
                request.intent.putExtra("pref_is_editing_on_existing", true)).setup().get();
        assertFalse(options(editing).findPreference("prefs_otp_advanced_digits").isEnabled());
    }
}
