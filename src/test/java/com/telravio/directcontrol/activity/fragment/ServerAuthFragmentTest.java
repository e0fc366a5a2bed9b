package com.telravio.directcontrol.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.PrefUtils;
import identity.sdk.SdkReleaseManager;
import mgmt.ManagementServer;
import start.Enrolled;

/** The certificate pinning switches of the settings' advanced section, offered on internal (QA) builds only. */
@RunWith(RobolectricTestRunner.class)
public class ServerAuthFragmentTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        SdkReleaseManager.setFlavorAudience("dev");
        server.stop();
    }

    private static PreferenceFragment shown(IdentitySettings settings) {
        ShadowLooper.idleMainLooper();
        settings.getFragmentManager().executePendingTransactions();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void declinedWarningTurnsPinningBackOn() {
        SdkReleaseManager.setFlavorAudience("qa");
        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class).setup().get();
        PreferenceFragment root = shown(settings);
        root.onPreferenceTreeClick(root.getPreferenceScreen(), root.findPreference("SERVER_AUTH"));
        ServerAuthFragment pinning = (ServerAuthFragment) shown(settings);
        SwitchPreference enabled = (SwitchPreference) pinning.findPreference("ENABLE_CERT_PINNING");
        SwitchPreference prodServer = (SwitchPreference) pinning.findPreference("PIN_PROD_SERVER");
        assertTrue(enabled.isEnabled() && prodServer.isEnabled());

        // the user turns pinning off: the production server switch goes with it, and a warning asks
        enabled.setChecked(false);
        enabled.getOnPreferenceClickListener().onPreferenceClick(enabled);
        assertFalse(prodServer.isEnabled());
        AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(settings.getString(R.string.enable_cert_pinning_warning), org.robolectric.Shadows.shadowOf(warning).getMessage().toString());
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(PrefUtils.getBoolean("ENABLE_CERT_PINNING", false));
        assertTrue(prodServer.isEnabled());
    }

    @Test
    public void releaseBuildOffersNoPinningSettings() {
        PreferenceFragment root = shown(Robolectric.buildActivity(IdentitySettings.class).setup().get());
        assertNull(root.findPreference("SERVER_AUTH"));
    }
}
