package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.telravio.directcontrol.activity.GenericWebView;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import mgmt.ManagementServer;
import start.Enrolled;

/** The settings screen opens from the main drawer; its help entry opens the help page in the app's web view. */
@RunWith(RobolectricTestRunner.class)
public class IdentitySettingsTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void drawerOpensSettingsAndHelpOpensTheWebView() {
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.findViewById(R.id.containerSettings).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(IdentitySettings.class.getName(), opened.getComponent().getClassName());

        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment root = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        Preference help = root.findPreference(settings.getString(R.string.help));
        help.getOnPreferenceClickListener().onPreferenceClick(help);
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(GenericWebView.class.getName(), page.getComponent().getClassName());
        assertEquals(settings.getString(R.string.help_url), page.getDataString());
    }
}
