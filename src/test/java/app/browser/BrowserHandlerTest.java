package app.browser;

import static app.authentication.AuthenticationFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.mdm.samsung.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.authentication.WebAppFragment;
import mgmt.ManagementServer;
import start.Enrolled;

/** The browser chosen "always" in the settings becomes the default, and web apps then open in it without asking. */
@RunWith(RobolectricTestRunner.class)
public class BrowserHandlerTest {
    /** The catalogue job as the system runs it. */
    static class Catalogue extends AppsUpdateService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        server.apps(new JSONArray().put(new JSONObject().put("AppType", "Web").put("Automatic", true)
                .put("_RowKey", "app-1").put("Name", "CRM").put("Description", "CRM").put("Icon", "/icons/crm.png")));
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void browserChosenAlwaysOpensWebAppsWithoutAsking() throws Exception {
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.findViewById(R.id.containerSettings).performClick();
        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment root = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        Preference browser = root.findPreference("prefs_default_browser_key");
        assertEquals(settings.getString(R.string.default_browser_none), browser.getSummary());
        browser.getOnPreferenceClickListener().onPreferenceClick(browser);
        // the chooser preselects the built-in browser
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(settings.getString(R.string.default_browser_built_in), root.findPreference("prefs_default_browser_key").getSummary());

        Robolectric.buildService(Catalogue.class).create().get().run();
        ShadowDialog.reset();
        ((WebAppFragment) main.getSupportFragmentManager().findFragmentByTag("1")).launchFromShortcut("app-1", "CRM");
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(BrowserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(settings.getString(R.string.packer_complete_action).equals(shadowOf((AlertDialog) shown).getTitle()));
        }
    }
}
