package com.telravio.directcontrol.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.prefs.PrefUtils;

/**
 * The Knox agent reads the signed-in user through the provider under this package's authority.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KnoxProviderTest {
    @Test
    public void agentReadsTheSignedInUser() {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.init(app);
        PrefUtils.setString("LI_USERNAME", "alice@tenant");
        PrefUtils.setString("LI_CUSTOMER", "Tenant Inc");
        try (Cursor user = app.getContentResolver().query(
                Uri.parse("content://com.telravio.mdm.samsung.providers.knox_provider/userinfo"), null, null, null, null)) {
            assertTrue(user.moveToFirst());
            assertEquals("alice@tenant", user.getString(user.getColumnIndexOrThrow("username")));
            assertEquals("Tenant Inc", user.getString(user.getColumnIndexOrThrow("company")));
        }
    }
}
