package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.NfcInfoActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import app.nfc.NfcTagStore;
import app.util.AppLockUtils;
import mgmt.ManagementServer;
import start.Enrolled;

/**
 * The security options of the settings screen: the app PIN is chosen on PinOptionActivity (typed twice), an
 * existing PIN must be confirmed before an option opens (wrong PINs are counted), a fingerprint choice without a
 * PIN asks for one first, and an NFC tag held to NfcInfoActivity then unlocks the app lock.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityOptionsFragmentTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        // a device with NFC, switched on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** The settings screen opened on its security section, as the "SecurityOption" extra asks. */
    private static IdentitySettings securityOptions() {
        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class, new Intent(
                RuntimeEnvironment.getApplication(), IdentitySettings.class).putExtra("SecurityOption", true)).setup().get();
        ShadowLooper.idleMainLooper();
        settings.getFragmentManager().executePendingTransactions();
        return settings;
    }

    private static void click(IdentitySettings settings, int key) {
        SecurityOptionsFragment options = (SecurityOptionsFragment) settings.getFragmentManager().findFragmentByTag("Back");
        Preference option = options.findPreference(settings.getString(key));
        option.getOnPreferenceClickListener().onPreferenceClick(option);
    }

    private static void confirm(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.applock_confirm_pwd)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static PinOptionActivity typePin(PinOptionActivity screen, String pin, String again) {
        ((EditText) screen.findViewById(R.id.pin_new)).setText(pin);
        ((EditText) screen.findViewById(R.id.pin_confirm)).setText(again);
        screen.findViewById(R.id.pin_save).performClick();
        return screen;
    }

    @Test
    public void pinIsChosenThenConfirmedBeforeItChanges() {
        IdentitySettings settings = securityOptions();
        click(settings, R.string.security_option_pin_key);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(PinOptionActivity.class.getName(), opened.getComponent().getClassName());

        PinOptionActivity pin = Robolectric.buildActivity(PinOptionActivity.class, opened).setup().get();
        TextView error = pin.findViewById(R.id.pin_error);
        typePin(pin, "", "");
        assertEquals(pin.getString(R.string.app_pin_empty_error), error.getText().toString());
        typePin(pin, "1357", "1375");
        assertEquals(pin.getString(R.string.passwords_do_not_match), error.getText().toString());
        assertFalse(pin.isFinishing());
        typePin(pin, "1357", "1357");
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(AppLockUtils.isPinMatching("1357"));

        // with a PIN, the option first asks for it
        click(settings, R.string.security_option_pin_key);
        confirm("0000");
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
        assertEquals(9, AppLockUtils.getRemainingUnlockAttempts());
        confirm("1357");
        assertEquals(PinOptionActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertEquals(10, AppLockUtils.getRemainingUnlockAttempts());
    }

    @Test
    public void fingerprintWithoutPinAsksForOneThenOpensSecuritySettings() {
        ShadowBiometricManager biometrics = org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(android.hardware.biometrics.BiometricManager.class));
        biometrics.setCanAuthenticate(true);
        biometrics.setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG);
        IdentitySettings settings = securityOptions();
        click(settings, R.string.security_option_fp_key);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(PinOptionActivity.class.getName(), opened.getComponent().getClassName());

        typePin(Robolectric.buildActivity(PinOptionActivity.class, opened).setup().get(), "2468", "2468");
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void nfcTagHeldToTheInfoScreenUnlocksTheApp() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(true);
        AppLockUtils.setEncryptedAppLockPin("2468");

        IdentitySettings settings = securityOptions();
        click(settings, R.string.security_option_nfc_key);
        confirm("2468");
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(NfcInfoActivity.class.getName(), opened.getComponent().getClassName());

        ActivityController<NfcInfoActivity> info = Robolectric.buildActivity(NfcInfoActivity.class, opened).setup();
        assertEquals(info.get(), shadowOf(adapter).getEnabledActivity());
        Tag tag = ShadowNfcAdapter.createMockTag();
        info.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertTrue(info.get().isFinishing());
        assertTrue(NfcTagStore.isRegisteredTag(NfcTagStore.toTagId(tag.getId())));

        ActivityController<AppLockActivity> lock = Robolectric.buildActivity(AppLockActivity.class, new Intent()).setup();
        assertFalse(lock.get().isFinishing());
        lock.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        assertTrue(lock.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(lock.get()).getResultCode());
    }
}
