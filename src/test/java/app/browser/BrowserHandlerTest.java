package app.browser;

import static app.authentication.AuthenticationFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import app.shortcut.ShortcutInfos;
import appcache.AppCacheUtil;
import mgmt.ManagementServer;
import start.Enrolled;
import start.ProgramStart;

/** The browser chosen in the settings becomes the default, can be changed there, and web apps' shortcuts then open in it without asking. */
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

    /** The user's pick in the settings row's dialog. */
    private static void choose(Preference row, int index) {
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog).clickOnItem(index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void browserChosenInTheSettingsOpensWebAppShortcutsWithoutAsking() throws Exception {
        // a second browser on the device
        ComponentName other = new ComponentName("com.example.browser", "com.example.browser.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(other).exported = true;
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(other, web);

        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.findViewById(R.id.containerSettings).performClick();
        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment root = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(settings.getString(R.string.default_browser_none), root.findPreference("prefs_default_browser_key").getSummary());
        choose(root.findPreference("prefs_default_browser_key"), 1);
        assertEquals("com.example.browser", root.findPreference("prefs_default_browser_key").getSummary());
        // the saved default is changed to the built-in browser
        choose(root.findPreference("prefs_default_browser_key"), 0);
        assertEquals(settings.getString(R.string.default_browser_built_in), root.findPreference("prefs_default_browser_key").getSummary());

        // a web app's shortcut, from a cold start, opens the app in it without asking
        Robolectric.buildService(Catalogue.class).create().get().run();
        ShadowDialog.reset();
        Intent shortcut = ShortcutInfos.createWebAppShortcut(RuntimeEnvironment.getApplication(),
                AppCacheUtil.getWebAppsFromCache().findByRowKey("app-1")).getIntent();
        Activity opened = ProgramStart.launch(shortcut);
        // the start follows the browser when it opened in time, else the main screen opens it after the server's answer
        await(() -> opened instanceof BrowserActivity || shadowOf(opened).peekNextStartedActivity() != null);
        Intent browser = opened instanceof BrowserActivity ? opened.getIntent() : shadowOf(opened).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("appUrl").endsWith("/uprest/HandleAppClick?appkey=app-1"));
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(settings.getString(R.string.packer_complete_action).equals(shadowOf((AlertDialog) shown).getTitle()));
        }
    }
}
