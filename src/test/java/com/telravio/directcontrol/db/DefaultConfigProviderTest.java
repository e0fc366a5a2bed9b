package com.telravio.directcontrol.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.DBAdapter;
import app.prefs.PrefUtils;
import app.policy6.MdmSettings;

/** The enrollment type that DBAdapter saves through the default-config provider is read back by key. */
@RunWith(RobolectricTestRunner.class)
public class DefaultConfigProviderTest {
    @Test
    public void enrollmentTypeIsServedByKey() {
        DBAdapter.getInstance().deleteRows("defaultconfigsettings", "config_key=?", new String[] {"ENROLLMENT_TYPE"});
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        DBAdapter.saveEnrollmentType(RuntimeEnvironment.getApplication());
        Uri byKey = Uri.parse("content://com.telravio.defaultConfig/configkeys/ENROLLMENT_TYPE");
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(byKey, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(String.valueOf(MdmSettings.getInstance(RuntimeEnvironment.getApplication()).getEnrollmentState()),
                    cursor.getString(cursor.getColumnIndex("config_value")));
        }
    }
}
