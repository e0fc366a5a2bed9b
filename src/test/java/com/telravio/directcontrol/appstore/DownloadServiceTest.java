package com.telravio.directcontrol.appstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telravio.directcontrol.PendingJobs;
import com.telravio.mdm.samsung.R;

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

    @Test
    public void appIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "PK apk bytes".getBytes();
        server.binary("row-7", apk);
        MobileApp mobileApp = new MobileApp();
        mobileApp.rowKey = "row-7";
        mobileApp.label = "Notes";
        mobileApp.packageName = "com.example.notes";
        mobileApp.versionCode = 3;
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
    public void from17_5TheDownloadMatchesTheChecksumThatTheServerGives() throws Exception {
        PrefUtils.setString("pref_cloud_version", "17.5");
        byte[] apk = "PK apk bytes".getBytes();
        server.binary("row-8", apk);
        MobileApp mobileApp = new MobileApp();
        mobileApp.rowKey = "row-8";
        mobileApp.label = "Notes";
        mobileApp.packageName = "com.example.notes";
        mobileApp.versionCode = 3;

        DownloadService.startDownload(app, mobileApp);
        Robolectric.buildService(Job.class).create().get().run(new Intent(app, DownloadService.class).putExtra("extra_app", mobileApp));
        assertEquals(1, server.received("/uprest/GenerateAppBinaryInfo").size());
        // a checksum that did not match would have the APK deleted as malicious
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getExternalCacheDir(), "com.example.notes_3.apk").toPath()));
    }
}
