package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.prefs.PrefUtils;
import app.util.DeviceLogUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The "telravio" database: its upgrade steps, the masked copy in a log upload, and the wipe on a missing column. */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
    @Before
    public void newProcess() throws Exception {
        app.policy6.ProfileControllerTest.newProcess();
    }

    private static String value(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** A database of version 52 gets the zso_cert table of 53, and its ZSO certificates move there from afw_certs. */
    @Test
    public void upgradeFrom52MovesZsoCertificates() {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        db.execSQL("DROP TABLE zso_cert");
        for (String column : new String[] {"CanViewCreds", "CanSaveCreds", "ISTOTPEnabled"}) {
            db.execSQL("ALTER TABLE webapp DROP COLUMN " + column);
        }
        ContentValues cert = new ContentValues();
        cert.put("_id", "c1");
        cert.put("certname", "zso.cer");
        cert.put("alias", "Cloud Service ZSO CA Certificate");
        cert.put("iscacert", 1);
        cert.put("status", 0);
        cert.put("zso_host", "zso.example.com");
        cert.put("zso_port", 443);
        db.insert("afw_certs", null, cert);
        db.setVersion(52);
        db.close();

        db = new DatabaseHelper(app).getWritableDatabase();
        assertEquals(55, db.getVersion());
        assertEquals("zso.example.com", value(db, "SELECT zso_host FROM zso_cert WHERE _id='c1'"));
        assertEquals("0", value(db, "SELECT COUNT(*) FROM afw_certs"));
        db.close();
    }

    /** collectDeviceLogs ships a copy of the database with secrets masked; the live rows keep them. */
    @Test
    public void logExportMasksSecretsInItsCopy() {
        DBAdapter adapter = DBAdapter.getInstance();
        ContentValues row = new ContentValues();
        row.put("policykey", 9001);
        row.put("policyvalue", "{\"password\":\"hunter2\",\"user\":\"alice\"}");
        row.put("profiletype", 1);
        adapter.insertRow("profile", row);

        DeviceLogUtils.collectDeviceLogs();

        File copy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "LOG/profiles");
        assertTrue(copy.exists());
        SQLiteDatabase exported = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        String masked = value(exported, "SELECT policyvalue FROM profile WHERE policykey=9001");
        exported.close();
        assertTrue(masked, masked.contains("******") && masked.contains("alice") && !masked.contains("hunter2"));
        SQLiteDatabase live = SQLiteDatabase.openDatabase(adapter.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        assertTrue(value(live, "SELECT policyvalue FROM profile WHERE policykey=9001").contains("hunter2"));
        live.close();
    }

    /** Agent logs that an earlier collection left in LOG/agent_log are not zipped with the new logs. */
    @Test
    public void logCollectionLeavesOutAnEarlierRunsAgentLogs() throws Exception {
        File earlier = new File(RuntimeEnvironment.getApplication().getFilesDir(), "LOG/agent_log/agent_1.log");
        earlier.getParentFile().mkdirs();
        assertTrue(earlier.createNewFile());

        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(DeviceLogUtils.collectDeviceLogs())) {
            assertNull(zip.getEntry("agent_log/agent_1.log"));
        }
    }

    /** A column the code expects and the database lacks wipes the app's data and asks the user to enrol again. */
    @Test
    public void missingColumnWipesDataAndAsksToReenroll() {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setString("DisableLocation", "true");
        Cursor cursor = DBAdapter.getInstance().queryTable("profile", null, null, null, null);
        assertEquals(-1, DbUtils.getColumnIndex(cursor, "no_such_column"));
        cursor.close();

        assertFalse(PrefUtils.contains("DisableLocation"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(Shadows.shadowOf(notifications).getNotification(10));
    }
}
