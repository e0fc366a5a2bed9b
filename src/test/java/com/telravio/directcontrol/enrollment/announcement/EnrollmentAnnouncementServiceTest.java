package com.telravio.directcontrol.enrollment.announcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import app.notification.NotificationController;
import com.telravio.directcontrol.command.ClientCommandService;
import mgmt.ManagementServer;
import notification.DeviceNotificationPayload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Enrolled;
import start.FreshProcess;

/** Enrollment announcements from the server, accepted by the user: the other device's profile is removed, or a device
 *  owner is wiped. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentAnnouncementServiceTest {
    private ManagementServer server;

    /** The job services as the system runs them. */
    static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    static class Job extends EnrollmentAnnouncementService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    /** The announcement that the command loop brings, accepted by the user, and the work that this enqueued. */
    private void accept(String content) {
        String cmdUid = server.queueCommand("EnrollmentAnnouncement", "", content);
        Robolectric.buildService(Loop.class).create().get().run();
        DeviceNotificationPayload announcement = null;
        for (notification.BaseNotification item : NotificationController.getInstance().getNotificationList()) {
            if (item.getCmdUid().equals(cmdUid)) {
                announcement = (DeviceNotificationPayload) item;
            }
        }
        NotificationController.getInstance().handleEnrollmentAnnouncement(announcement);
        Robolectric.buildService(Job.class).create().get().run(new Intent()
                .setAction("com.telravio.directcontrol.actions.announcement.ACTION_UNENROLL")
                .putExtra("NOTIFICATION", announcement));
    }

    @Test
    public void acceptedAnnouncementsRemoveOrWipeTheOtherDevices() throws Exception {
        server.otherDevice("old-phone", "Old phone");
        server.otherDevice("old-tablet", "Old tablet");
        accept("{\"DeviceId\":\"old-phone\",\"AfwMode\":\"None\",\"Message\":\"New device\"}");
        assertEquals(1, server.received("/mobile/RemoveDeviceProfile").size());
        assertEquals(0, server.received("/mobile/WipeDevice").size());

        accept("{\"DeviceId\":\"old-tablet\",\"AfwMode\":\"DeviceOwner\",\"Message\":\"New device\"}");
        assertEquals(1, server.received("/mobile/WipeDevice").size());
        assertFalse(server.devices().containsKey("old-phone"));
        assertEquals("Wiped", server.devices().get("old-tablet").getString("DisplayState"));
        assertEquals(2, server.devices().size());
    }
}
