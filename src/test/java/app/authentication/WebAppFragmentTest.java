package app.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;


import com.telravio.directcontrol.activity.MainDrawerActivity;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import mgmt.ManagementServer;
import start.Enrolled;

/** A web app of the catalogue is launched in the built-in browser through the server's HandleAppClick. */
@RunWith(RobolectricTestRunner.class)
public class WebAppFragmentTest {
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
    public void webAppOpensInTheBuiltInBrowser() throws Exception {
        Robolectric.buildService(Catalogue.class).create().get().run();
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        WebAppFragment apps = (WebAppFragment) main.getSupportFragmentManager().findFragmentByTag("1");
        apps.launchFromShortcut("app-1", "CRM");
        // no default browser yet: "once" with the built-in browser, which the chooser preselects
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        AuthenticationFragmentTest.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        String url = browser.getStringExtra("appUrl");
        assertTrue(url, url.startsWith(server.url()) && url.endsWith("/uprest/HandleAppClick?appkey=app-1"));
        assertTrue(server.received("/IosAppRest/GetAllApps").size() >= 1);
    }
}
