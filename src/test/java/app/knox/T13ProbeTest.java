package app.knox;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;

import app.database.DBAdapter;
import com.telravio.directcontrol.command.ClientCommandService;
import mgmt.ManagementServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Enrolled;

@RunWith(RobolectricTestRunner.class)
public class T13ProbeTest {
    public static class Job extends ClientCommandService {
        void run() { onHandleWork(new Intent()); }
    }
    private ManagementServer server;
    @Before public void enroll() throws Exception { server = Enrolled.enroll(); }
    @After public void stop() throws Exception { server.stop(); }

    static String profile(String id, String payload) {
        return "{\"id\":\"" + id + "\",\"name\":\"n\",\"version\":1,\"removalDisallowed\":false,\"content\":[{\"id\":\"" + id + ".payload\"," + payload + "}]}";
    }

    static void dump(String table) {
        try (Cursor c = DBAdapter.getInstance().queryTable(table, null, null, null, null)) {
            System.out.println("PROBE " + table + ": " + DatabaseUtils.dumpCursorToString(c).replace('\n', ' '));
        } catch (Throwable t) { System.out.println("PROBE " + table + " " + t); }
    }

    @Test
    public void probe() throws Exception {
        String[][] ps = {
            {"com.telravio.mobile.restrictions.knox", "\"AllowCamera\":false,\"SetScreenCapture\":false"},
            {"com.telravio.mobile.app.knox", "\"DisableApplication\":[\"com.bad\"],\"AppInstallBlacklist\":[\"com.evil\"]"},
            {"com.telravio.mobile.email.knox", "\"EmailForwarding\":false,\"AccountAddition\":false"},
            {"com.telravio.mobile.timakeystore.knox", "\"EnableTimaKeyStore\":true"},
            {"com.telravio.mobile.knox", "\"Passcode\":{\"PasswordMinimumLength\":8}"},
            {"com.telravio.mobile.restrictions.device.knox", "\"AllowOtherAdminAppInstallation\":false"},
            {"com.telravio.mobile.kiosk", "\"KioskMode\":{\"KioskPackage\":\"com.sec.android.kiosk\"}"},
        };
        for (String[] p : ps) {
            String uid = server.queueCommand("InstallClientAppProfile", p[0], profile(p[0], p[1]));
            Throwable err = null;
            try { Robolectric.buildService(Job.class).create().get().run(); } catch (Throwable t) { err = t; t.printStackTrace(System.out); }
            String st = null;
            for (JSONObject ack : server.acks()) {
                org.json.JSONArray r = ack.getJSONArray("Responses");
                for (int i = 0; i < r.length(); i++) if (uid.equals(r.getJSONObject(i).getString("cmdUid"))) st = r.getJSONObject(i).getString("Status");
            }
            System.out.println("PROBE " + p[0] + " ack=" + st + " err=" + err);
        }
        for (String t : new String[]{"profile", "knox_application", "knox_email_permission", "kiosk"}) dump(t);
    }
}
