package com.telravio.directcontrol.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * A managed app reads the settings the client stored for it, and only its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConfigProviderTest {
    @Test
    public void managedAppReadsOnlyItsOwnSettings() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        ContentValues setting = new ContentValues();
        setting.put("setting_key", "server");
        setting.put("setting_value", "mail.example.com");
        setting.put("packagename", "com.example.mail");
        resolver.insert(Uri.parse("content://com.telravio.appconfig/com.example.mail/config"), setting);

        shadowOf(app.getPackageManager()).setPackagesForUid(12345, "com.example.mail");
        ShadowBinder.setCallingUid(12345);
        try (Cursor settings = resolver.query(Uri.parse("content://com.telravio.appconfig/com.example.mail/config"),
                null, null, null, null)) {
            assertTrue(settings.moveToFirst());
            assertEquals("mail.example.com", settings.getString(settings.getColumnIndexOrThrow("setting_value")));
        }
        assertThrows(IllegalAccessError.class, () -> resolver.query(
                Uri.parse("content://com.telravio.appconfig/com.example.other/config"), null, null, null, null));
    }

    @Test
    public void managedAppClearingItsSettingsLeavesOtherApps() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        for (String pkg : new String[] {"com.example.mail", "com.example.other"}) {
            ContentValues setting = new ContentValues();
            setting.put("setting_key", "server");
            setting.put("setting_value", "mail.example.com");
            setting.put("packagename", pkg);
            resolver.insert(Uri.parse("content://com.telravio.appconfig/" + pkg + "/config"), setting);
        }

        shadowOf(app.getPackageManager()).setPackagesForUid(12345, "com.example.mail");
        ShadowBinder.setCallingUid(12345);
        assertEquals(1, resolver.delete(Uri.parse("content://com.telravio.appconfig/com.example.mail/config"), null, null));
        ShadowBinder.reset();
        try (Cursor settings = resolver.query(Uri.parse("content://com.telravio.appconfig/com.example.other/config"),
                null, null, null, null)) {
            assertTrue(settings.moveToFirst());
        }
    }

    @Test
    public void managedAppDeletingACommandIdOfAnotherAppLeavesThatCommand() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        ContentValues command = new ContentValues();
        command.put("command", "refresh");
        command.put("packagename", "com.example.other");
        Uri other = resolver.insert(Uri.parse("content://com.telravio.appconfig/com.example.other/config/commands"), command);

        shadowOf(app.getPackageManager()).setPackagesForUid(12345, "com.example.mail");
        ShadowBinder.setCallingUid(12345);
        assertEquals(0, resolver.delete(Uri.parse("content://com.telravio.appconfig/com.example.mail/config/commands/"
                + other.getLastPathSegment()), null, null));
        ShadowBinder.reset();
        try (Cursor commands = resolver.query(Uri.parse("content://com.telravio.appconfig/com.example.other/config/commands"),
                null, null, null, null)) {
            assertTrue(commands.moveToFirst());
        }
    }
}
