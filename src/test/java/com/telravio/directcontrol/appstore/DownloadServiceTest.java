package com.telravio.directcontrol.appstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.PendingJobs;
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
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.appmanager.MobileApp;
import app.prefs.PrefUtils;
import appcache.AppCacheUtil;
import mgmt.ManagementServer;
import start.Enrolled;

/** An app asked for download is fetched from the server, its progress broadcast, and handed to the installer; from cloud
 *  version 17.5 the server names it with its checksum, which the download matches. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /** The job service as the system runs it. */
    static class Job extends DownloadService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    private ManagementServer server;
    private Application app;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        app = RuntimeEnvironment.getApplication();
        PendingJobs.clear();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** The catalogue's app, as the catalogue job stores it from the server's list (its partition key apart from its name). */
    private MobileApp catalogueApp() throws Exception {
        server.apps(new JSONArray().put(new JSONObject().put("AppType", "Mobile").put("MobileAppType", "Android")
                .put("_RowKey", "row-7").put("_PartitionKey", "acme").put("Name", "Notes").put("Description", "Team notes")
                .put("Icon", "/icons/notes.png").put("MobileAppSource", "InHouse").put("Version", 3)
                .put("MobileAppPackageId", "com.example.notes").put("Destination", "Device")));
        Robolectric.buildService(AppsUpdateService.class).create().get().handleIntent(new Intent());
        return AppCacheUtil.getMobileAppsFromCache().findByRowKey("row-7");
    }

    @Test
    public void appIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "PK apk bytes".getBytes();
        server.binary("row-7", apk);
        MobileApp mobileApp = catalogueApp();
        List<Integer> progress = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra("progress", -2));
            }
        }, new IntentFilter("com.telravio.directcontrol.action.ACTION_UPDATE_PROGRESS"));

        DownloadService.startDownload(app, mobileApp);
        assertTrue(PendingJobs.has(1006));
        Robolectric.buildService(Job.class).create().get().run(new Intent(app, DownloadService.class).putExtra("extra_app", mobileApp));

        File saved = new File(app.getExternalCacheDir(), "com.example.notes_3.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        ShadowLooper.idleMainLooper();
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // the safe device hands the APK to the Knox agent, which the refused Knox licence leaves unbound
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(9033);
        assertEquals(app.getString(R.string.notification_slientinstall_progress_install_failed, "Notes"),
                shadowOf(shown).getContentText().toString());
    }

    @Test
    public void onADeviceThatIsNotSafeThePackageInstallerIsStarted() throws Exception {
        server.binary("row-7", "PK apk bytes".getBytes());
        MobileApp mobileApp = catalogueApp();
        // the owner of a work profile is no SAFE device: the APK goes to the package installer
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setProfileOwner(DAReceiver.getComponentName(app));
        Robolectric.buildService(Job.class).create().get().run(new Intent(app, DownloadService.class).putExtra("extra_app", mobileApp));

        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
    }

    @Test
    public void from17_5TheDownloadMatchesTheChecksumThatTheServerGives() throws Exception {
        PrefUtils.setString("pref_cloud_version", "17.5");
        byte[] apk = "PK apk bytes".getBytes();
        server.binary("row-7", apk);
        MobileApp mobileApp = catalogueApp();

        DownloadService.startDownload(app, mobileApp);
        Robolectric.buildService(Job.class).create().get().run(new Intent(app, DownloadService.class).putExtra("extra_app", mobileApp));
        assertEquals(1, server.received("/uprest/GenerateAppBinaryInfo").size());
        // a checksum that did not match would have the APK deleted as malicious
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalCacheDir(), "com.example.notes_3.apk").toPath()));
    }
}
