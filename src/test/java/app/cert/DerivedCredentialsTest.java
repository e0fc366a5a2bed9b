package app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.content.DialogInterface;
import android.widget.ListView;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.database.Cursor;

import app.database.DBAdapter;
import com.google.firebase.messaging.RemoteMessage;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.pushnotification.DirectControlFcmListenerService;
import com.telravio.directcontrol.utilities.GenericBackgroundService;
import mgmt.ManagementServer;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;


import start.Enrolled;
import start.FreshProcess;

/** Derived credentials: a CSR request makes a key pair in the device key store and sends its CSR; the fetch that the
 *  command loop starts brings the issued certificate, which joins the key and becomes usable for authentication. */
@RunWith(RobolectricTestRunner.class)
public class DerivedCredentialsTest {
    /** The background service as the system runs its work. */
    public static class Job extends GenericBackgroundService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    public static class Loop extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        FreshProcess.reset();
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    /** Runs a command through the command loop, then the background work that it scheduled, as the system would. */
    private void fromCommandLoop(String operation, String content, String action) {
        server.queueCommand(operation, "", content);
        Robolectric.buildService(Loop.class).create().get().run();
        runScheduledWork(action, content);
    }

    private static void runScheduledWork(String action, String data) {
        boolean scheduled = false;
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            scheduled |= job.getService().getClassName().equals(GenericBackgroundService.class.getName());
        }
        assertTrue(scheduled);
        Robolectric.buildService(Job.class).create().get().run(new Intent(action)
                .putExtra("com.telravio.directcontrol.utilities.EXTRA_DC_DATA", data));
    }

    /** The public-key flow: the device sends its public key, signs the data the server hands out with the key it keeps,
     *  and the certificate issued for that key joins it. */
    @Test
    public void publicKeyFlowProvisionsTheCertificate() throws Exception {
        for (String id : new String[] {"dc-2", "dc-3"}) {
            fromCommandLoop("SendPublicKeyForDerivedCreds", "{\"RequestId\":\"" + id + "\",\"KeyAlgorithm\":\"RSA\",\"KeyBitsLength\":2048}",
                    "com.telravio.directcontrol.action.SEND_DC_PUBLICKEY");
        }
        assertEquals(2, server.received("/IosAppRest/SubmitDerivedCredsCsrSignature").size());
        fromCommandLoop("FetchDerivedCredential", "{}", "com.telravio.directcontrol.action.FETCH_DERIVED_CREDENTIAL");

        // both certificates stored in the device's key store (the stand-in that the start registers), issued by the server
        KeyStore deviceStore = KeyStore.getInstance("AndroidKeyStore");
        deviceStore.load(null);
        for (String id : new String[] {"dc-2", "dc-3"}) {
            Cursor rows = DBAdapter.getInstance().queryTable("dc_cert_auth_info", null, "dc_cert_alias='" + id + "_DCCertAuth' AND status=1", null, null);
            assertEquals(1, rows.getCount());
            rows.close();
            assertEquals(server.signerCertificate().getSubjectX500Principal(),
                    ((X509Certificate) deviceStore.getCertificate(id + "_DCCertAuth")).getIssuerX500Principal());
        }
    }

    private static ListView certList(android.view.View view) {
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof CertListAdapter) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = certList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void csrIsSentAndTheIssuedCertificateJoinsItsKey() throws Exception {
        String request = "{\"RequestId\":\"dc-1\",\"KeyAlgorithm\":\"RSA\",\"KeyBitsLength\":2048,\"Subject\":\"CN=alice\","
                + "\"SignatureAlgorithm\":\"SHA256withRSA\"}";
        // the CSR request comes as a push (from a cloud older than 18.2)
        Robolectric.buildService(DirectControlFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage.Builder("agent@fcm")
                .addData("data_key", "SendCsrForDerivedCreds").addData("data_value", request).build());
        runScheduledWork("com.telravio.directcontrol.action.SEND_DC_CSR", request);
        assertEquals(1, server.received("/iosapprest/SubmitDerivedCredentialCsr").size());
        assertTrue(new JSONObject(server.received("/iosapprest/SubmitDerivedCredentialCsr").get(0)).has("Base64EncodedCsr"));
        KeyStore deviceStore = KeyStore.getInstance("AndroidKeyStore");
        deviceStore.load(null);
        assertTrue(deviceStore.isKeyEntry("dc-1_DCCertAuth"));

        // the command loop's FetchDerivedCredential hands the sync to the background service
        fromCommandLoop("FetchDerivedCredential", "{}", "com.telravio.directcontrol.action.FETCH_DERIVED_CREDENTIAL");

        Cursor rows = DBAdapter.getInstance().queryTable("dc_cert_auth_info", null, "dc_cert_alias='dc-1_DCCertAuth' AND status=1", null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        assertEquals("CN=alice", ((X509Certificate) deviceStore.getCertificate("dc-1_DCCertAuth")).getSubjectX500Principal().getName());
        assertTrue(DerivedCredentialManager.getInstance().hasCertsForAuth());

        // the chooser that a web app's certificate request shows: OK waits until the certificate is picked
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] chosen = new String[1];
        DerivedCredentialManager.getInstance().selectCert(activity, new DerivedCredentialManager.CertSelectionCallback() {
            @Override
            public void onCancelled() {
            }

            @Override
            public void onEmptySelection(Activity a, String alias) {
            }

            @Override
            public void onCertSelected(Activity a, String alias, String thumbprint) {
                chosen[0] = alias;
            }
        }, false);
        ShadowLooper.idleMainLooper();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(chooser.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ListView list = certList(chooser.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("dc-1_DCCertAuth", chosen[0]);
    }

    /** A sync whose list now names the certificate issued for a pending request keeps the key that the certificate joined. */
    @Test
    public void syncThatProvisionsAPendingRequestKeepsItsKey() throws Exception {
        fromCommandLoop("SendPublicKeyForDerivedCreds", "{\"RequestId\":\"dc-4\",\"KeyAlgorithm\":\"RSA\",\"KeyBitsLength\":2048}",
                "com.telravio.directcontrol.action.SEND_DC_PUBLICKEY");
        // the report answer's list of derived credentials now names it
        DerivedCredentialManager.getInstance().syncCerts(new JSONArray("[{\"RequestId\":\"dc-4\",\"Thumbprint\":\"issued\"}]"));

        KeyStore deviceStore = KeyStore.getInstance("AndroidKeyStore");
        deviceStore.load(null);
        assertTrue(deviceStore.isKeyEntry("dc-4_DCCertAuth"));
    }
}
