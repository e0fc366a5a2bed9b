package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.telravio.mdm.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.otp.OtpAccount;
import app.prefs.PrefUtils;

/**
 * Manual entry of an authenticator account: Save hands the account back to the list under
 * "account" (AuthenticationFragment's request 6); an incomplete form stays open.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpAccountDetailsActivityTest {

    @Test
    public void savedFormIsHandedBack() {
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        ActivityController<OtpAccountDetailsActivity> controller =
                Robolectric.buildActivity(OtpAccountDetailsActivity.class).setup();
        OtpAccountDetailsActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.otp_account_issuer)).setText("ACME");
        ((EditText) activity.findViewById(R.id.otp_account_name)).setText("alice");
        activity.findViewById(R.id.save_account_button).performClick();
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.otp_account_key)).setText("JBSWY3DPEHPK3PXP");
        activity.findViewById(R.id.save_account_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        OtpAccount account = shadowOf(activity).getResultIntent().getParcelableExtra("account");
        assertEquals("ACME", account.getIssuer());
        assertEquals("alice", account.getAccountName());
        assertEquals("JBSWY3DPEHPK3PXP", account.getBase32Secret());
        assertEquals("Totp", account.getType());
        assertEquals(6, account.getDigits());
    }

    @Test
    public void editedWebAccountKeepsItsDigits() {
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        OtpAccount stored = new OtpAccount();
        stored.setType("Totp");
        stored.setIssuer("ACME");
        stored.setAccountName("alice");
        stored.setBase32Secret("JBSWY3DPEHPK3PXP");
        stored.setAlgorithm("Sha1");
        stored.setDigits(4);
        stored.setPeriod(30);
        Intent intent = new Intent().putExtra("extra_account", stored).putExtra("is_web_app", true);
        OtpAccountDetailsActivity activity =
                Robolectric.buildActivity(OtpAccountDetailsActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.otp_account_name)).setText("bob");
        activity.findViewById(R.id.save_account_button).performClick();
        assertTrue(activity.isFinishing());
        OtpAccount account = shadowOf(activity).getResultIntent().getParcelableExtra("account");
        assertEquals("bob", account.getAccountName());
        assertEquals(4, account.getDigits());
    }
}
