package com.telravio.directcontrol.knox.mcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import app.mcm.McmAuthService;
import app.security.DeviceUtils;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Enrolled;

/** The MCM client binds the auth service of the enrolled agent: it learns the device and the server, and the
 *  user's certificate is asked of the server when the device keeps none. */
@RunWith(RobolectricTestRunner.class)
public class MCMAuthServiceTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        // as EnrollTask does once enrolled
        app.policy6.MdmSettings.getInstance(RuntimeEnvironment.getApplication()).resolvePodUrl();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void enrolledAgentHandsOutItsIdentity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        McmAuthService auth = McmAuthService.McmAuthServiceStub.asInterface(
                Robolectric.buildService(MCMAuthService.class).create().get().onBind(new Intent()));
        assertEquals(DeviceUtils.getDeviceUdid(app), auth.getUserName());
        assertEquals(server.url(), auth.getSessionToken());
        // the server stand-in keeps no user certificate for the device
        assertNull(auth.getCertificate());
        assertEquals("udid=" + DeviceUtils.getDeviceUdid(app), server.received("/IosAppRest/UserCert").get(0));
    }
}
