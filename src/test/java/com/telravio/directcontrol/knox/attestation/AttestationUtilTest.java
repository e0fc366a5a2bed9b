package com.telravio.directcontrol.knox.attestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import app.policy7.KlmsActivator;
import app.prefs.PrefUtils;
import com.telravio.agent.samsung.SAFEAgentService;
import mgmt.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** Attestation: a nonce from the server, the device's attestation started through the agent's Knox binder, and the
 *  device's answer (AttestationReceiver) posted back for the server's verdict. */
@RunWith(RobolectricTestRunner.class)
public class AttestationUtilTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        Application app = RuntimeEnvironment.getApplication();
        // the system hands the binder that SAFEAgentService returns for BIND_KNOX_SERVICE
        Intent bind = new Intent("com.telravio.agent.samsung.action.BIND_KNOX_SERVICE")
                .setClassName(app.getPackageName(), "com.telravio.agent.samsung.SAFEAgentService");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SAFEAgentService.class),
                Robolectric.buildService(SAFEAgentService.class, bind).create().get().onBind(bind));
    }

    @After
    public void stop() throws Exception {
        java.lang.reflect.Field level = app.knox5.KnoxApiLevel.class.getDeclaredField("cachedApiLevel");
        level.setAccessible(true);
        level.setInt(null, -1);
        server.stop();
    }

    private static int attest() throws Exception {
        AttestationUtil.startAttestation();
        int unknown = AttestationUtil.AttestationResult.Unknown.ordinal();
        for (int i = 0; i < 500 && AttestationUtil.getDeviceAttestationState() == unknown; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return AttestationUtil.getDeviceAttestationState();
    }

    /** Behind the licence check: the device reported the Knox licence activated, Knox mode on. */
    private static void licensed() {
        PrefUtils.setString("edm.intent.extra.knox_license.status", "success");
        PrefUtils.setInt("edm.intent.extra.knox_license.errorcode", 0);
        KlmsActivator.setKnoxModeActivated(true);
    }

    @Test
    public void deviceAttestsTheServersNonceAndTheServerPassesIt() throws Exception {
        licensed();
        assertEquals(AttestationUtil.AttestationResult.Passed.ordinal(), attest());
        String nonce = PrefUtils.getString("ATTESTATION_NONCE", "");
        assertEquals(1, server.received("/Attestation/CreateNonce").size());
        JSONObject posted = new JSONObject(server.received("/Attestation/GetAttestationState").get(0));
        assertEquals(nonce, posted.getString("nonce"));
        assertTrue(posted.getString("measurementBlob").length() > 0);
    }

    @Test
    public void belowKnoxApiLevel24WithoutTheAttestationServiceTheServerIsToldNotSupported() throws Exception {
        licensed();
        java.lang.reflect.Field level = app.knox5.KnoxApiLevel.class.getDeclaredField("cachedApiLevel");
        level.setAccessible(true);
        level.setInt(null, 20);
        // the device has no attestation service to bind
        assertEquals(AttestationUtil.AttestationResult.NotSupported.ordinal(), attest());
        for (int i = 0; i < 500 && server.received("/Attestation/SetDisabledAttestationState").isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertEquals(1, server.received("/Attestation/SetDisabledAttestationState").size());
        assertEquals(0, server.received("/Attestation/GetAttestationState").size());
    }
}
