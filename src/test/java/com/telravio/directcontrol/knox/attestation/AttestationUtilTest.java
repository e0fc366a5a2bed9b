package com.telravio.directcontrol.knox.attestation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import app.policy7.KlmsActivator;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** Attestation asks the server for a nonce first; the server stand-in has none to give, so the device is never asked. */
@RunWith(RobolectricTestRunner.class)
public class AttestationUtilTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void withoutANonceAttestationEndsAsAServerConnectionFailure() throws Exception {
        // behind the licence check: Knox mode activated
        KlmsActivator.setKnoxModeActivated(true);
        AttestationUtil.startAttestation();
        int unknown = AttestationUtil.AttestationResult.Unknown.ordinal();
        for (int i = 0; i < 500 && AttestationUtil.getDeviceAttestationState() == unknown; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(AttestationUtil.AttestationResult.FailedSeverConnection.ordinal(), AttestationUtil.getDeviceAttestationState());
        for (Intent sent : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT".equals(sent.getAction()));
        }
    }
}
