package com.telravio.directcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.telravio.directcontrol.deviceadminservices.DeviceAdminService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PrefUtils;

/** An update of the agent itself runs the upgrade steps once the device-admin service has registered the package receiver. */
@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {
    @Test
    public void ownUpgradeMigratesTheSettingsOnlyWhenEnrolled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 18100;
        PrefUtils.setInt("pref_mdm_app_version", 16050);
        PrefUtils.setBoolean("pref_admin_app_locked", true);
        Robolectric.buildService(DeviceAdminService.class).create();
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.fromParts("package", app.getPackageName(), null));

        app.sendBroadcast(replaced);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(16050, PrefUtils.getInt("pref_mdm_app_version", 0));

        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        app.sendBroadcast(replaced);
        // the upgrade runs on the task executor
        for (int i = 0; i < 100 && PrefUtils.getInt("pref_mdm_app_version", 0) != 18100; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(18100, PrefUtils.getInt("pref_mdm_app_version", 0));
        assertEquals(1, PrefUtils.getInt("admin_lock_status", 0));
        assertFalse(PrefUtils.contains("pref_admin_app_locked"));
        assertTrue(PrefUtils.getBoolean("PIN_PROD_SERVER", false));
    }
}
