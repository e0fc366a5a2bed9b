package app.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.directcontrol.lightning.BrowserActivity;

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

import app.appmanager.WebApp;
import app.bookmarks.Bookmark;
import app.prefs.PrefUtils;
import appcache.AppCacheUtil;
import mgmt.ManagementServer;
import start.Enrolled;
import start.ProgramStart;

import static app.authentication.AuthenticationFragmentTest.await;

/** The home-screen shortcuts the agent pins open, through its launcher activity, a bookmark's address or a web app. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutLaunchTest {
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
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void bookmarkShortcutOpensItsAddressInTheBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent shortcut = ShortcutInfos.createBookmarkShortcutInfo(app, new Bookmark("Wiki", "https://wiki.example.com/")).getIntent();
        Activity browser = ProgramStart.launch(shortcut);
        assertEquals(BrowserActivity.class, browser.getClass());
        assertEquals("https://wiki.example.com/", browser.getIntent().getStringExtra("appUrl"));
    }

    @Test
    public void webAppShortcutOpensTheAppThroughTheServer() throws Exception {
        server.apps(new JSONArray().put(new JSONObject().put("AppType", "Web").put("Automatic", true)
                .put("_RowKey", "app-1").put("Name", "CRM").put("Description", "CRM").put("Icon", "/icons/crm.png")));
        Robolectric.buildService(Catalogue.class).create().get().run();
        WebApp crm = AppCacheUtil.getWebAppsFromCache().findByRowKey("app-1");
        Intent shortcut = ShortcutInfos.createWebAppShortcut(RuntimeEnvironment.getApplication(), crm).getIntent();

        Activity main = ProgramStart.launch(shortcut);
        // no default browser yet: "once" with the built-in browser
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertTrue(browser.getStringExtra("appUrl").endsWith("/uprest/HandleAppClick?appkey=app-1"));
    }
}
