package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

import app.auditlog.AuditLogController;
import app.prefs.PrefUtils;
import mgmt.ManagementServer;
import start.Enrolled;

/** Audit logs queued by AuditLogController reach the server through LogUploadService, Wi-Fi-only ones only on Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadServiceTest {
    /** The job service as the system runs it. */
    public static class Job extends LogUploadService {
        public void run(Intent intent) {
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

    private File auditLog(String name, boolean wifiOnly) throws Exception {
        File dir = new File(AuditLogController.getInstance().getLogDirectory());
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("2026-12-16 app installed".getBytes());
        }
        PrefUtils.setString(name, new JSONObject().put("wifionly", wifiOnly).put("emailaddress", "admin@example.com").toString());
        return file;
    }

    /** The work that AuditLogController.sendLogFile queues for a file. */
    private static Intent upload(String name, boolean wifiOnly) throws Exception {
        return new Intent().putExtra("UploadInfo", new JSONObject().put("LogType", 1).put("FileName", name)
                .put("MailPayload", "admin@example.com").put("WifiOnly", wifiOnly).toString());
    }

    @Test
    public void auditLogIsUploadedAndDeleted() throws Exception {
        File log = auditLog("audit1.log", false);
        AuditLogController.getInstance().sendAllLogFiles();
        assertTrue(PendingJobs.has(1010));

        Robolectric.buildService(Job.class).create().get().run(upload("audit1.log", false));
        assertEquals(1, server.received("/DeviceLog/PostDeviceAuditLog").size());
        assertFalse(log.exists());
        assertFalse(PrefUtils.contains("audit1.log"));
    }

    @Test
    public void wifiOnlyLogIsNotSentOverMobileData() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        auditLog("audit2.log", true);

        Robolectric.buildService(Job.class).create().get().run(upload("audit2.log", true));
        assertEquals(0, server.received("/DeviceLog/PostDeviceAuditLog").size());
    }
}
