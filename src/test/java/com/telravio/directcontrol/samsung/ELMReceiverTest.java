package com.telravio.directcontrol.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.policy6.KeyValueStore;
import app.prefs.PrefUtils;

/**
 * The Knox license result during enrollment: a network error is shown to the enrollment screen,
 * and nothing is taken while no ELM key was handed out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ELMReceiverTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        PrefUtils.init(app);
        KeyValueStore.clear();
    }

    private void sendLicenseStatus(int errorCode) {
        app.sendBroadcast(new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS")
                .setPackage(app.getPackageName())
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS", "fail")
                .putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", errorCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkErrorDuringEnrollmentReachesTheEnrollmentScreen() {
        PrefUtils.setString("ELM_LICENSE_CHECKSUM", "checksum");
        sendLicenseStatus(301);
        assertEquals("ELM_NETWORK_ERROR", KeyValueStore.get("ENROLLMENT_ERROR_TYPE"));
    }

    @Test
    public void resultWithoutElmKeyIsIgnored() {
        sendLicenseStatus(301);
        assertNull(KeyValueStore.get("ENROLLMENT_ERROR_TYPE"));
    }
}
