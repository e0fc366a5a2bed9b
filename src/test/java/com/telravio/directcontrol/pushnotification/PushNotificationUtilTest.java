package com.telravio.directcontrol.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;

import app.notification.NotificationController;
import app.prefs.PrefUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.telravio.directcontrol.PendingJobs;
import com.telravio.directcontrol.app.SelfUpdateService;
import com.telravio.directcontrol.reporting.ReportingManager;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;
import start.FreshProcess;

/** The push keys that hand their work on: to a report, to the command loop or the inbox, to the log upload, to the self-update. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationUtilTest {
    private static final int COMMAND_LOOP = 1003;
    private static final int BACKGROUND = 1009;
    private static final int LOG_UPLOAD = 1010;
    private static final int REPORT = 1021;
    private static final int SELF_UPDATE = 1022;

    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    /** The self-update job as the system runs it. */
    static class Update extends SelfUpdateService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        server = Enrolled.enroll();
        ReportingManager.reset();
        PendingJobs.clear();
        app.getSystemService(JobScheduler.class).cancelAll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    private void push(String key, String value) {
        app.getSystemService(JobScheduler.class).cancelAll();
        RemoteMessage.Builder message = new RemoteMessage.Builder("agent@fcm").addData("data_key", key)
                .addData("notify_time", "2026-12-16T10:00:00.000Z");
        if (value != null) {
            message.addData("data_value", value);
        }
        Robolectric.buildService(DirectControlFcmListenerService.class).create().get().onMessageReceived(message.build());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void unknownKeyCallsHome() {
        push("SomethingNew", null);
        assertTrue(PendingJobs.has(REPORT));
    }

    @Test
    public void olderCloudHandlesCommandsFromThePushItself() {
        push("SendMessageNotification", "{\"CommandUuid\":\"c-1\",\"AdminEmail\":\"it@acme.test\",\"Message\":\"Hi\"}");
        assertEquals("Hi", NotificationController.getInstance().getNotificationList().get(0).getMessage());
        assertTrue(!PendingJobs.has(COMMAND_LOOP));

        push("FetchDerivedCredential", "{}");
        assertTrue(PendingJobs.has(BACKGROUND));
    }

    @Test
    public void valueThatIsNotUrlEncodedIsKeptAsSent() {
        push("SendMessageNotification", "{\"CommandUuid\":\"c-3\",\"AdminEmail\":\"it@acme.test\",\"Message\":\"50% done\"}");
        assertTrue(NotificationController.getInstance().getNotificationList().stream().anyMatch(n -> "50% done".equals(n.getMessage())));
    }

    @Test
    public void newerCloudFetchesCommandsThroughTheLoop() {
        // the cloud's version, as its report answer stores it
        PrefUtils.setString("pref_cloud_version", "18.2");
        push("GenericNotificationMessage", "{\"NotificationId\":\"n-2\",\"Items\":[]}");
        assertTrue(PendingJobs.has(COMMAND_LOOP));
        push("SendCsrForDerivedCreds", "{}");
        assertTrue(PendingJobs.has(COMMAND_LOOP));
    }

    @Test
    public void logAndUpdateRequestsStartTheirJobs() {
        push("SendDeviceLog", "{\"Email\":\"it@acme.test\"}");
        assertTrue(PendingJobs.has(LOG_UPLOAD));

        push("UpdateMobileClient", "{}");
        assertTrue(PendingJobs.has(SELF_UPDATE));
        Robolectric.buildService(Update.class).create().get().run();
        assertEquals(1, server.received("/IosAppRest/GetClientUpdateInfo").size());
    }
}
