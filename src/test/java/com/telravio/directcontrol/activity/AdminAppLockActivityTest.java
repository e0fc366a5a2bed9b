package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.AppLockUtils;
import mgmt.ManagementServer;
import start.Enrolled;

/** The admin lock screen tells why the app is locked, offers the settings, and leaves once the lock is lifted. */
@RunWith(RobolectricTestRunner.class)
public class AdminAppLockActivityTest {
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
    public void lockAfterTooManyPinsIsExplainedAndLeftWhenLifted() {
        AppLockUtils.setEncryptedAppLockPin("2468");
        for (int i = 0; i < 3; i++) {
            AppLockUtils.incrementUnlockFailureAttempts();
        }
        AppLockUtils.applyAdminAppLock(2); // as the lock screen does when the attempts run out
        ActivityController<AdminAppLockActivity> lock = Robolectric.buildActivity(AdminAppLockActivity.class).setup();
        AdminAppLockActivity screen = lock.get();
        assertFalse(screen.isFinishing());
        assertEquals(String.format(screen.getString(R.string.app_locked_info_exceeds_max_attempts), screen.getString(R.string.app_name)),
                ((TextView) screen.findViewById(R.id.lock_info_lbl)).getText().toString());
        screen.findViewById(R.id.settings_button).performClick();
        assertEquals(IdentitySettings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        AppLockUtils.applyAdminAppLock(0); // the administrator unlocks the app
        lock.newIntent(new Intent());
        assertTrue(screen.isFinishing());
        assertEquals(10, AppLockUtils.getRemainingUnlockAttempts());
    }
}
