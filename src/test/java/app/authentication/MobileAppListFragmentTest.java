package app.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telravio.directcontrol.PendingJobs;
import com.telravio.directcontrol.activity.AppDetailsActivity;
import com.telravio.directcontrol.activity.AppInstallActivity;
import com.telravio.directcontrol.activity.DeviceOverviewActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.directcontrol.deviceadminservices.DeviceAdminService;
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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;

import mgmt.ManagementServer;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import start.Enrolled;

/** The mobile-app catalogue and the user's devices, opened from the main drawer. */
@RunWith(RobolectricTestRunner.class)
public class MobileAppListFragmentTest {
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
        PendingJobs.clear();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static RecyclerView shownList(MainDrawerActivity main, int id, int count) throws InterruptedException {
        AuthenticationFragmentTest.await(() -> main.findViewById(id) != null
                && ((RecyclerView) main.findViewById(id)).getAdapter().getItemCount() == count);
        RecyclerView list = main.findViewById(id);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    @Test
    public void inHouseAppIsInstalledFromItsDetails() throws Exception {
        server.apps(new JSONArray().put(new JSONObject().put("AppType", "Mobile").put("MobileAppType", "Android")
                .put("_RowKey", "row-9").put("Name", "Notes").put("Description", "Team notes").put("Icon", "/icons/notes.png")
                .put("MobileAppSource", "InHouse").put("Version", 3).put("VersionName", "1.3")
                .put("MobileAppPackageId", "com.example.notes").put("Destination", "Device")));
        Robolectric.buildService(Catalogue.class).create().get().run();
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(3);
        // the group's header, then the app
        RecyclerView list = shownList(main, R.id.webapp_recycler_view, 2);
        assertEquals("Install", ((TextView) list.getChildAt(1).findViewById(R.id.app_status_button)).getText().toString());

        list.getChildAt(1).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals("row-9", details.getStringExtra("row_key"));
        AppDetailsActivity screen = Robolectric.buildActivity(AppDetailsActivity.class, details).setup().get();
        assertEquals("1.3", ((TextView) screen.findViewById(R.id.app_version_text)).getText().toString());
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertEquals(screen.getString(R.string.appdetails_btn_install), menu.findItem(0).getTitle().toString());

        // the server has no binary for it yet: the download fails and says so
        screen.onOptionsItemSelected(menu.findItem(0));
        AuthenticationFragmentTest.await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(screen.getString(R.string.appdetails_alert_download_msg),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        server.binary("row-9", "PK apk".getBytes());
        screen.onOptionsItemSelected(menu.findItem(0));
        AuthenticationFragmentTest.await(() -> PendingJobs.has(1006));
        assertEquals(2, server.received("/uprest/GenerateAppBinaryInfo").size()
                + server.received("/uprest/GenerateAppBinaryUrl").size());
        menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull("the progress bar replaces the install button", menu.findItem(0));
    }

    @Test
    public void iconsArePrefetchedHalfASecondAfterScrollingStops() throws Exception {
        // the icon's host does not have it: its load fails, so a prefetch asks for it again
        MockWebServer host = new MockWebServer();
        QueueDispatcher none = new QueueDispatcher();
        none.setFailFast(true);
        host.setDispatcher(none);
        server.apps(new JSONArray().put(new JSONObject().put("AppType", "Mobile").put("MobileAppType", "Android")
                .put("_RowKey", "row-9").put("Name", "Notes").put("Description", "Team notes").put("Icon", host.url("/notes.png").toString())
                .put("MobileAppSource", "InHouse").put("Version", 3).put("VersionName", "1.3")
                .put("MobileAppPackageId", "com.example.notes").put("Destination", "Device")));
        Robolectric.buildService(Catalogue.class).create().get().run();
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(3);
        RecyclerView list = shownList(main, R.id.webapp_recycler_view, 2);
        AuthenticationFragmentTest.await(() -> host.getRequestCount() == 1);
        MobileAppListFragment apps = (MobileAppListFragment) main.getSupportFragmentManager().findFragmentByTag("3");
        apps.new PrefetchScrollListener().onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE);
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertEquals(1, host.getRequestCount());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        AuthenticationFragmentTest.await(() -> host.getRequestCount() == 2);
        host.shutdown();
    }

    private static RoboMenu menu(AppDetailsActivity screen) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** What the system tells the running device-admin service's package receiver once it has installed, updated or removed it. */
    private static void packageEvent(String action, String packageName) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromParts("package", packageName, null))
                .putExtra(Intent.EXTRA_REPLACING, Intent.ACTION_PACKAGE_REPLACED.equals(action)));
    }

    @Test
    public void installedAppIsUpdatedOpenedAndUninstalled() throws Exception {
        server.apps(new JSONArray().put(new JSONObject().put("AppType", "Mobile").put("MobileAppType", "Android")
                .put("_RowKey", "row-7").put("Name", "Chat").put("Description", "Team chat").put("Icon", "/icons/chat.png")
                .put("MobileAppSource", "InHouse").put("Version", 3)
                .put("VersionName", "1.3").put("MobileAppPackageId", "com.example.chat").put("Destination", "Device")));
        server.binary("row-7", "PK apk".getBytes());
        Robolectric.buildService(Catalogue.class).create().get().run();
        // package events reach the receiver that the device-admin service registers (not the manifest's, since Android 8)
        Robolectric.buildService(DeviceAdminService.class).create();
        AppDetailsActivity screen = Robolectric.buildActivity(AppDetailsActivity.class,
                new Intent().putExtra("row_key", "row-7")).setup().get();

        // version 2 of the app, with its launcher activity, is on the device: the screen offers the update
        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.Main");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(chat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(chat, launcher);
        packages.getInternalMutablePackageInfo("com.example.chat").versionCode = 2;
        packageEvent(Intent.ACTION_PACKAGE_ADDED, "com.example.chat");
        AuthenticationFragmentTest.await(() -> menu(screen).findItem(3) != null);
        assertEquals(screen.getString(R.string.appdetails_btn_update), menu(screen).findItem(3).getTitle().toString());
        screen.onOptionsItemSelected(menu(screen).findItem(3));
        AuthenticationFragmentTest.await(() -> PendingJobs.has(1006));

        // the system installs version 3: Open and Reinstall
        packages.getInternalMutablePackageInfo("com.example.chat").versionCode = 3;
        packageEvent(Intent.ACTION_PACKAGE_REPLACED, "com.example.chat");
        AuthenticationFragmentTest.await(() -> menu(screen).findItem(1) != null);
        screen.onOptionsItemSelected(menu(screen).findItem(1));
        assertEquals(chat, shadowOf(screen).getNextStartedActivity().getComponent());

        // Reinstall uninstalls through the SAFE agent, which stays unbound (the Knox licence is refused): the uninstall
        // is skipped, the progress dialog closes and the app is downloaded again
        int asked = server.received("/uprest/GenerateAppBinaryInfo").size() + server.received("/uprest/GenerateAppBinaryUrl").size();
        screen.onOptionsItemSelected(menu(screen).findItem(2));
        AuthenticationFragmentTest.await(() -> server.received("/uprest/GenerateAppBinaryInfo").size()
                + server.received("/uprest/GenerateAppBinaryUrl").size() == asked + 1);
        AuthenticationFragmentTest.await(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void marketAppInstallOpensThePlayStore() {
        Intent install = new Intent(RuntimeEnvironment.getApplication(), AppInstallActivity.class)
                .putExtra("extra_package_id", "com.example.chat").putExtra("extra_app_type", 0);
        // the Play Store, installed
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        packages.addIntentFilterForActivity(store, market);

        AppInstallActivity screen = Robolectric.buildActivity(AppInstallActivity.class, install).setup().get();
        assertEquals("market://details?id=com.example.chat", shadowOf(screen).getNextStartedActivity().getDataString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void enrolledDeviceIsListedWithItsOverview() throws Exception {
        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        main.selectMenu(4);
        RecyclerView list = shownList(main, R.id.recycler_view, 1);
        String udid = server.devices().keySet().iterator().next();
        list.getChildAt(0).performClick();
        Intent overview = shadowOf(main).getNextStartedActivity();
        assertEquals(udid, overview.getStringExtra("extra_device_id"));

        DeviceOverviewActivity screen = Robolectric.buildActivity(DeviceOverviewActivity.class, overview).setup().get();
        ShadowLooper.idleMainLooper();
        JSONObject enrolled = server.devices().get(udid);
        assertEquals(enrolled.getString("simpleName").isEmpty() ? enrolled.getString("name") : enrolled.getString("simpleName"),
                ((TextView) screen.findViewById(R.id.device_name)).getText().toString());
        assertEquals(screen.getString(R.string.device_overview_title), screen.getSupportActionBar().getTitle().toString());
        assertTrue(server.received("/Mobile/GetMyDevices").size() >= 1);
    }
}
