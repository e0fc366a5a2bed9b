package com.telravio.directcontrol.enrollment.announcement;

import static org.junit.Assert.assertEquals;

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

/** An enrollment announcement from the server, accepted by the user: the other device's profile is removed. */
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

    @Test
    public void acceptedAnnouncementRemovesTheOtherDevice() {
        server.queueCommand("EnrollmentAnnouncement", "", "{\"DeviceId\":\"old-phone\",\"AfwMode\":\"None\",\"Message\":\"New device\"}");
        Robolectric.buildService(Loop.class).create().get().run();
        DeviceNotificationPayload announcement =
                (DeviceNotificationPayload) NotificationController.getInstance().getNotificationList().get(0);

        NotificationController.getInstance().handleEnrollmentAnnouncement(announcement);
        // the work that handleEnrollmentAnnouncement enqueued
        Robolectric.buildService(Job.class).create().get().run(new Intent()
                .setAction("com.telravio.directcontrol.actions.announcement.ACTION_UNENROLL")
                .putExtra("NOTIFICATION", announcement));
        assertEquals(1, server.received("/mobile/RemoveDeviceProfile").size());
        assertEquals(0, server.received("/mobile/WipeDevice").size());
    }
}
