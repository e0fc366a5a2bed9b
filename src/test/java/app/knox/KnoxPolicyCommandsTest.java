package app.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.Cursor;

import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.license.LicenseStore;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.db.KnoxProvider;
import knox.timakeystore.TimaKeyStorePolicy;
import mgmt.ManagementServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Enrolled;

/** Knox policy keys sent as InstallClientAppProfile commands: run by the command loop through the policy registry,
 *  stored for the container, and applied to it as the Knox agent runs the pending policies. */
@RunWith(RobolectricTestRunner.class)
public class KnoxPolicyCommandsTest {
    /** The job service as the system runs it. */
    public static class Job extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;
    private LegacyKnoxContainerController controller;

    @Before
    public void setUp() throws Exception {
        server = Enrolled.enroll();
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        KnoxContainerManager.createContainer("knox-b2b");
        controller = new LegacyKnoxContainerController();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Sends a profile of one payload and runs the command loop; returns the status acknowledged. */
    private String install(String id, String payloadKeys) throws Exception {
        return install(id, id + ".payload", payloadKeys);
    }

    private String install(String id, String payloadId, String payloadKeys) throws Exception {
        String profile = "{\"id\":\"" + id + "\",\"name\":\"n\",\"version\":1,\"removalDisallowed\":false,"
                + "\"content\":[{\"id\":\"" + payloadId + "\"," + payloadKeys + "}]}";
        String cmdUid = server.queueCommand("InstallClientAppProfile", id, profile);
        Robolectric.buildService(Job.class).create().get().run();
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

    private KnoxContainerManager container() {
        return controller.getContainerManager();
    }

    private static void setKnoxApiLevel(int level) throws Exception {
        Field cached = KnoxApiLevel.class.getDeclaredField("cachedApiLevel");
        cached.setAccessible(true);
        cached.setInt(null, level);
    }

    @Test
    public void knoxPayloadPasscodeReachesTheContainer() throws Exception {
        assertEquals("Acknowledged", install("com.telravio.mobile.knox", "\"Passcode\":{\"minPasswordLength\":8,\"maxFailedAttempts\":5}"));
        Map<Integer, String> rows = DBAdapter.getInstance().getPolicyValueMap(4);
        assertEquals("8", rows.get(5013));
        assertEquals("5", rows.get(5004));
        controller.applyPendingPolicies();
        assertEquals(8, container().getBasePasswordPolicy().getPasswordMinimumLength(null));
        assertEquals(5, container().getPasswordPolicy().getMaximumFailedPasswordsForDeviceDisable());
    }

    @Test
    public void emailPermissionsReachTheContainer() throws Exception {
        assertEquals("Acknowledged", install("com.telravio.mobile.email.knox", "\"EmailForwarding\":[\"a@b.c\"],\"AccountAddition\":false"));
        controller.applyPendingPolicies();
        assertFalse(container().getEmailPolicy().isAccountAdditionAllowed());
    }

    @Test
    public void restrictionsAreStoredForTheContainer() throws Exception {
        assertEquals("Acknowledged", install("com.telravio.mobile.restrictions.knox", "\"AllowCamera\":false,\"SetScreenCapture\":false"));
        Map<Integer, String> rows = DBAdapter.getInstance().getPolicyValueMap(13);
        assertEquals("false", rows.get(5202));
        assertEquals("false", rows.get(5204));
    }

    @Test
    public void applicationListsAreStoredForTheContainer() throws Exception {
        assertEquals("Acknowledged", install("com.telravio.mobile.app.knox", "\"DisableApplication\":[\"com.bad\"],\"AppInstallBlacklist\":[\"com.evil\"]"));
        try (Cursor rows = DBAdapter.getInstance().queryTable("knox_application", null, "policy_status<>1", null, null)) {
            assertEquals(2, rows.getCount());
        }
    }

    @Test
    public void timaKeyStoreAndOtherAdminAppsAreStored() throws Exception {
        assertEquals("Acknowledged", install("com.telravio.mobile.timakeystore.knox", "\"EnableTimaKeyStore\":true"));
        assertEquals("true", TimaKeyStorePolicy.getInstance().getPolicyValue());
        assertEquals("Acknowledged", install("com.telravio.mobile.restrictions.device.knox", "\"AllowOtherAdminAppInstallation\":false"));
        assertEquals("false", DBAdapter.getInstance().getPolicyValueMap(37).get(10001));
    }

    @Test
    public void withoutKnoxLicenceNewRestrictionsAreDropped() throws Exception {
        install("com.telravio.mobile.restrictions.knox", "\"AllowCamera\":false");
        LicenseStore.setKnoxLicensed(false);
        try {
            assertEquals("Acknowledged", install("com.telravio.mobile.restrictions.knox", "\"AllowCamera\":true,\"UseSecureKeypad\":true"));
        } finally {
            LicenseStore.setKnoxLicensed(true);
        }
        Map<Integer, String> rows = DBAdapter.getInstance().getPolicyValueMap(13);
        // a stored key keeps its stored value, a new one is not stored
        assertEquals("false", rows.get(5202));
        assertNull(rows.get(5203));
    }

    @Test
    public void containerCertificateIsInstalledAndReportedApplied() throws Exception {
        java.security.KeyPair pair = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair();
        org.spongycastle.asn1.x500.X500Name name = new org.spongycastle.asn1.x500.X500Name("CN=root");
        byte[] der = new org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.ONE, new java.util.Date(),
                new java.util.Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                .build(new org.spongycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
        assertEquals("Acknowledged", install("com.telravio.mobile.containercertificate.knox.root",
                "com.telravio.mobile.containercertificate.knox.payload", "\"certificateFileName\":\"root.cer\","
                + "\"IsCaCert\":true,\"content\":\"" + java.util.Base64.getEncoder().encodeToString(der) + "\""));
        // the pending certificate marked for the agent, as syncKnoxCertPolicy does
        app.prefs.PrefUtils.setBoolean("KNOX_CONTAINER_CERTIFICATE_CHANGED", true);
        controller.applyPendingPolicies();
        assertEquals(1, container().getCertificateProvisioning().getCertificatesFromKeystore(0xF).size());
        // the install succeeded, so the container certificate policy is reported applied
        assertEquals(1, (int) DBAdapter.getInstance().getKnoxStatusMap("").get("knox_container_certificate"));
    }

    @Test
    public void policiesTheDeviceCantTakeAreRefused() throws Exception {
        // a payload value of the wrong type
        assertEquals("Failure", install("com.telravio.mobile.email.knox", "\"EmailForwarding\":true"));
        // a Knox API level below the key's
        setKnoxApiLevel(10);
        try {
            assertEquals("Failure", install("com.telravio.mobile.timakeystore.knox", "\"EnableTimaKeyStore\":true"));
        } finally {
            setKnoxApiLevel(-1);
        }
    }
}
