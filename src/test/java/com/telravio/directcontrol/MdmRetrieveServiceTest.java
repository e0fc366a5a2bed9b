package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.util.AppLockUtils;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Intent work = new Intent(RuntimeEnvironment.getApplication(), MdmRetrieveService.class).putExtra("unenrollment", true);
        Robolectric.buildService(MdmRetrieveService.class).create().get().onHandleWork(work);
        assertEquals(1, server.received("/IosAppRest/AnnounceUnenroll").size());
        assertTrue(server.devices().isEmpty());
        assertFalse(AppLockUtils.isLoggedIn());
    }
}
