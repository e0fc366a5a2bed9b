package com.telravio.directcontrol.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telravio.mdm.samsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.util.AppLockUtils;
import start.ProgramStart;

/** The disabled-tenant screen holds the user while the tenant is disabled and lets go once it is enabled again. */
@RunWith(RobolectricTestRunner.class)
public class TenantDisabledActivityTest {

    @Test
    public void screenStaysUntilTheTenantIsEnabled() {
        AppLockUtils.setTenantEnabled(false);
        ActivityController<TenantDisabledActivity> controller = Robolectric.buildActivity(TenantDisabledActivity.class).setup();
        TenantDisabledActivity screen = controller.get();
        assertTrue(ProgramStart.visibleTexts(screen).contains(screen.getString(R.string.tenant_disabled_message_b)));
        // back leaves the app without closing the screen
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        AppLockUtils.setTenantEnabled(true);
        controller.pause().resume();
        assertTrue(screen.isFinishing());
    }
}
