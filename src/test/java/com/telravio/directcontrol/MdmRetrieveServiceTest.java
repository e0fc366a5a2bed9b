package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.broadcast.LocalBroadcaster;
import app.util.AppLockUtils;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import start.Enrolled;
import start.FreshProcess;

/** Unenrollment as the login screen, the licence receiver and the unenrollment flow hand it to MdmRetrieveService. */
@RunWith(RobolectricTestRunner.class)
public class MdmRetrieveServiceTest {
    private ManagementServer server;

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
    public void unenrollmentAnnouncesAndLogsOut() {
        assertTrue(AppLockUtils.isLoggedIn());
        // the tenant's push provider, as its enrollment answer names it
        assertEquals("Fcm", PushNotificationUtil.getPushType());
        Context app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, DAReceiver.class);
        Shadows.shadowOf(dpm).setActiveAdmin(admin);
        List<String> updates = new ArrayList<>();
        LocalBroadcaster.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent.getAction());
            }
        }, new IntentFilter("ACTION_ENROLLMENT_UPDATE"));

        Intent work = new Intent(app, MdmRetrieveService.class).putExtra("unenrollment", true);
        Robolectric.buildService(MdmRetrieveService.class).create().get().onHandleWork(work);
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.received("/IosAppRest/AnnounceUnenroll").size());
        assertTrue(server.devices().isEmpty());
        assertFalse(AppLockUtils.isLoggedIn());
        // the push registration, the device admin and the enrollment are undone to the end
        assertEquals(null, PushNotificationUtil.getPushType());
        assertFalse(dpm.isAdminActive(admin));
        assertEquals(1, updates.size());
    }
}
