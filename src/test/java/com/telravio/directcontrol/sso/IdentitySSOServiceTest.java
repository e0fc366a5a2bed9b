package com.telravio.directcontrol.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import app.database.DBAdapter;
import app.model.ISecurityProvider;
import app.model.SimpleTextRecord;
import mgmt.ManagementServer;
import start.Enrolled;

/** An app bound to the SSO service gets a SAML token for its target from the server, then from the cache. */
@RunWith(RobolectricTestRunner.class)
public class IdentitySSOServiceTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** The token as the binding hands it to the other app: version, name, then the text. */
    private static String text(SimpleTextRecord record) {
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        parcel.readInt();
        parcel.readString();
        return parcel.readString();
    }

    @Test
    public void boundAppGetsItsTokenThenTheCachedOne() throws Exception {
        ISecurityProvider sso = (ISecurityProvider)
                Robolectric.buildService(IdentitySSOService.class).create().get().onBind(new Intent());
        // the caller is not among the SSO apps yet
        assertEquals(2, sso.fetchRecord("https://crm.example.com/", true).getVersion());

        // the SSO apps that the policy allows (nothing in the agent writes them yet)
        ContentValues app = new ContentValues();
        app.put("package_name", RuntimeEnvironment.getApplication().getPackageName());
        app.put("allowed", 1);
        DBAdapter.getInstance().insertWithConflict("sso_apps", app, SQLiteDatabase.CONFLICT_REPLACE);

        SimpleTextRecord token = sso.fetchRecord("https://crm.example.com/", true);
        assertEquals(0, token.getVersion());
        String saml = new String(Base64.decode(text(token), 0), StandardCharsets.UTF_8);
        assertTrue(saml, saml.contains("<saml:Audience>https://crm.example.com/</saml:Audience>"));
        assertEquals(1, server.received("/sdk/getsamltoken").size());

        assertEquals(text(token), text(sso.fetchRecord("https://crm.example.com/", false)));
        assertEquals(1, server.received("/sdk/getsamltoken").size());

        // the app has the token read back (wrapped in lines, so not the text that the cache parses meanwhile):
        // version, name, status, six fields, expiry, then the audience
        Parcel parcel = Parcel.obtain();
        sso.fetchProfile(Base64.encodeToString(Base64.decode(text(token), 0), Base64.DEFAULT), false).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(0, parcel.readInt());
        parcel.readString();
        parcel.readInt();
        for (int i = 0; i < 6; i++) {
            parcel.readString();
        }
        parcel.readLong();
        assertEquals("https://crm.example.com/", parcel.readString());
    }
}
