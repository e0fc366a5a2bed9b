package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telravio.mdm.samsung.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import app.prefs.PrefUtils;
import app.util.AppLockUtils;
import mgmt.ManagementServer;
import start.Enrolled;

/**
 * App lock: a screen that asks for the lock behaviour opens the lock screen once the inactivity
 * timeout has run out in the background; the PIN unlocks it, wrong PINs are counted and the last
 * ones warn, and running out of attempts hands over to the admin lock.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockActivityTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        AppLockUtils.setEncryptedAppLockPin("2468"); // as PinOptionActivity keeps it
        PrefUtils.setString("AUTOLOCK_TIME_OUT", "1");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void timeoutInTheBackgroundLocksTheMainScreen() {
        ActivityController<MainDrawerActivity> main = Robolectric.buildActivity(MainDrawerActivity.class).setup();
        assertEquals(null, shadowOf(main.get()).getNextStartedActivityForResult());
        main.pause().stop();
        ShadowLooper.idleMainLooper();
        long lockAt = PrefUtils.getLong("pref_app_lock_time_in_millis", 0);
        assertTrue(lockAt > System.currentTimeMillis());
        // the minute passes
        PrefUtils.setLong("pref_app_lock_time_in_millis", lockAt - 61_000);

        main.restart().resume();
        ShadowActivity.IntentForResult lock = shadowOf(main.get()).getNextStartedActivityForResult();
        assertNotNull(lock);
        assertEquals(AppLockActivity.class.getName(), lock.intent.getComponent().getClassName());
        assertEquals(20, lock.requestCode);
    }

    private static AppLockActivity enter(AppLockActivity screen, String pin) {
        ((EditText) screen.findViewById(R.id.unlock_pin)).setText(pin);
        screen.findViewById(R.id.unlockbutton).performClick();
        return screen;
    }

    @Test
    public void pinUnlocksAndWrongPinsAreCounted() {
        AppLockActivity screen = Robolectric.buildActivity(AppLockActivity.class, new Intent()).setup().get();
        for (int i = 0; i < 8; i++) {
            enter(screen, "1111");
        }
        assertFalse(screen.isFinishing());
        TextView attempts = screen.findViewById(R.id.unlock_attempts);
        assertEquals(View.VISIBLE, attempts.getVisibility());
        assertEquals(2, AppLockUtils.getRemainingUnlockAttempts());

        enter(screen, "2468");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(10, AppLockUtils.getRemainingUnlockAttempts());
    }

    @Test
    public void runningOutOfAttemptsAppliesTheAdminLock() {
        AppLockActivity screen = Robolectric.buildActivity(AppLockActivity.class, new Intent()).setup().get();
        for (int i = 0; i < 10; i++) {
            enter(screen, "1111");
        }
        assertTrue(screen.isFinishing());
        assertTrue(AppLockUtils.isAdminAppLockEnabled());
    }

    @Test
    public void withoutPinTheLockScreenCloses() {
        AppLockUtils.clearAppLockPin();
        assertTrue(Robolectric.buildActivity(AppLockActivity.class, new Intent()).setup().get().isFinishing());
    }
}
