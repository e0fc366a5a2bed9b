package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.reporting.ReportingService;
import com.telravio.mdm.samsung.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.util.AppLockUtils;
import mgmt.ManagementServer;
import start.Enrolled;

/** A tenant that requires an app PIN: the main screen sends the user to choose one, and the screen can't be left without it. */
@RunWith(RobolectricTestRunner.class)
public class PinOptionActivityTest {
    /** The report job as the system runs it. */
    static class Job extends ReportingService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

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
    public void requiredPinMustBeChosen() throws Exception {
        server.settings(new JSONObject().put("ForceAppPin", true));
        Robolectric.buildService(Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.GET_CLOUD_SETTING")
                .putExtra("repoting_event_type", ReportingManager.ReportEventType.MANUAL_REFRESH));
        ShadowLooper.idleMainLooper();
        assertTrue(AppLockUtils.isForceAppPinPending());

        MainDrawerActivity main = Robolectric.buildActivity(MainDrawerActivity.class).setup().get();
        Intent forced = null;
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(PinOptionActivity.class.getName())) {
                forced = next;
            }
        }
        assertNotNull(forced);
        assertTrue(forced.getBooleanExtra("FORCE_APP_PIN", false));

        PinOptionActivity pin = Robolectric.buildActivity(PinOptionActivity.class, forced).setup().get();
        pin.onBackPressed();
        assertFalse(pin.isFinishing());
        ((EditText) pin.findViewById(R.id.pin_new)).setText("8642");
        ((EditText) pin.findViewById(R.id.pin_confirm)).setText("8642");
        pin.findViewById(R.id.pin_save).performClick();
        assertTrue(pin.isFinishing());
        assertFalse(AppLockUtils.isForceAppPinPending());
        assertEquals(true, AppLockUtils.isPinMatching("8642"));
    }
}
