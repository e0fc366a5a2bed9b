package com.telravio.directcontrol.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.notification.NotificationController;
import app.prefs.PrefUtils;
import app.util.ProfileUtils;
import mgmt.ManagementServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Enrolled;
import start.FreshProcess;

/** The command loop against the server stand-in: signed operations fetched, run and acknowledged. */
@RunWith(RobolectricTestRunner.class)
public class ClientCommandServiceTest {
    static final String RESTRICTIONS = "{\"id\":\"com.telravio.client.restrictions\",\"name\":\"Restrictions\",\"version\":1,\"removalDisallowed\":false,"
            + "\"content\":[{\"id\":\"com.telravio.client.restrictions.payload\",\"LocationTracking\":false}]}";

    /** The job service as the system runs it. */
    static class Job extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        // the policy manager and database of an earlier test's process are not this one's
        app.policy6.ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    static void runLoop() {
        Robolectric.buildService(Job.class).create().get().run();
    }

    /** The status that the agent acknowledged for cmdUid, or null. */
    static String ackStatus(ManagementServer server, String cmdUid) throws Exception {
        String status = null;
        for (JSONObject ack : server.acks()) {
            JSONArray responses = ack.getJSONArray("Responses");
            for (int i = 0; i < responses.length(); i++) {
                if (cmdUid.equals(responses.getJSONObject(i).getString("cmdUid"))) {
                    status = responses.getJSONObject(i).getString("Status");
                }
            }
        }
        return status;
    }

    @Test
    public void installedProfileIsAcknowledgedSavedAndApplied() throws Exception {
        String cmdUid = server.queueCommand("InstallClientAppProfile", "com.telravio.client.restrictions", RESTRICTIONS);
        runLoop();
        assertEquals("Acknowledged", ackStatus(server, cmdUid));
        assertEquals(1, ProfileUtils.getProfileFiles(RuntimeEnvironment.getApplication()).length);
        // the profile's LocationTracking=false reached its controller when the loop finished
        assertTrue(PrefUtils.getBoolean("DisableLocation", false));
        assertEquals("Applied", policy2.PolicyManagerHolder.getManager().getProfilesJson()
                .getJSONObject("com.telravio.client.restrictions").getString("Status"));
    }

    @Test
    public void removedProfileIsDeletedAndItsPolicyUndone() throws Exception {
        server.queueCommand("InstallClientAppProfile", "com.telravio.client.restrictions", RESTRICTIONS);
        runLoop();
        String cmdUid = server.queueCommand("RemoveClientAppProfile", "com.telravio.client.restrictions", "{}");
        runLoop();
        assertEquals("Acknowledged", ackStatus(server, cmdUid));
        assertEquals(0, ProfileUtils.getProfileFiles(RuntimeEnvironment.getApplication()).length);
        assertTrue(!PrefUtils.contains("DisableLocation"));
    }

    @Test
    public void adminMessageIsAcknowledgedAndListed() throws Exception {
        String cmdUid = server.queueCommand("SendMessageNotification", "",
                "{\"AdminEmail\":\"it@acme.test\",\"Message\":\"Update your phone\"}");
        runLoop();
        assertEquals("Acknowledged", ackStatus(server, cmdUid));
        assertEquals("Update your phone", NotificationController.getInstance().getNotificationList().get(0).getMessage());
    }

    @Test
    public void derivedCredentialCommandRunsUnlessDisabled() throws Exception {
        String fetch = server.queueCommand("FetchDerivedCredential", "", "{\"CertificateRequestId\":\"dc-1\"}");
        runLoop();
        assertEquals("Acknowledged", ackStatus(server, fetch));
        PrefUtils.setBoolean("pref_disable_derived_credential", true);
        String send = server.queueCommand("SendPublicKeyForDerivedCreds", "", "{}");
        runLoop();
        assertEquals("Failure", ackStatus(server, send));
    }

    @Test
    public void unknownOperationIsAnsweredUnknownCommand() throws Exception {
        String cmdUid = server.queueCommand("EraseDevice", "", "{}");
        runLoop();
        assertEquals("UnknownCommand", ackStatus(server, cmdUid));
    }

    @Test
    public void unsignedContentRunsNothing() throws Exception {
        String cmdUid = server.queueUnsignedCommand("InstallClientAppProfile", RESTRICTIONS);
        runLoop();
        assertEquals(null, ackStatus(server, cmdUid));
        assertEquals(0, ProfileUtils.getProfileFiles(RuntimeEnvironment.getApplication()).length);
    }
}
