package app.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.util.Base64;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.directcontrol.db.KnoxProvider;

import app.database.DBAdapter;
import app.knox.LegacyKnoxContainerController;
import app.policy6.ProfileControllerTest;
import app.prefs.PrefUtils;
import mgmt.ManagementServer;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import policy2.PolicyManagerHolder;
import start.Enrolled;

/** A ZSO user certificate on a Knox device whose TIMA key store policy is on: it goes to the TIMA store strategy,
 *  which installs it through the Knox client certificate manager (CCM) for all packages. */
@RunWith(RobolectricTestRunner.class)
public class ZsoCertificateStoresTest {
    private ManagementServer server;

    @Before
    public void setUp() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        KnoxContainerManager.createContainer("knox-b2b");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private String pkcs12(String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        org.spongycastle.asn1.x500.X500Name name = new org.spongycastle.asn1.x500.X500Name("CN=alice");
        Certificate cert = new org.spongycastle.cert.jcajce.JcaX509CertificateConverter().getCertificate(
                new org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder(name, java.math.BigInteger.ONE,
                        new java.util.Date(), new java.util.Date(System.currentTimeMillis() + 86400000L), name, pair.getPublic())
                        .build(new org.spongycastle.operator.jcajce.JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("alice", pair.getPrivate(), password.toCharArray(), new Certificate[] {cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password.toCharArray());
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    @Test
    public void userCertificateGoesToTheTimaStoreThroughCcm() throws Exception {
        // the TIMA key store policy, applied to the device as the Knox side runs its pending policies
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.timakeystore.knox", "com.telravio.mobile.timakeystore.knox.payload",
                "\"EnableTimaKeyStore\":true"));
        new LegacyKnoxContainerController().applyPendingPolicies();
        assertTrue(EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication()).getTimaKeystorePolicy().isTimaKeystoreEnabled());
        // behind the licence check: the device reported Knox mode activated
        PrefUtils.setBoolean("PREF_KNOX_MODE_ACTIVATED", true);

        String id = "com.telravio.mobile.certificate.androidforwork.devicezso.user";
        assertTrue(ProfileControllerTest.install(id, id + ".payload", "\"certificateFileName\":\"zso_user\",\"IsCaCert\":false,"
                + "\"Alias\":\"ZSO user\",\"Password\":\"pw\",\"ZsoHostName\":\"zso.corp\",\"ZsoPort\":443,\"content\":\"" + pkcs12("pw") + "\""));
        PolicyManagerHolder.getManager().loadPolicies();

        Cursor rows = DBAdapter.getInstance().queryTable("zso_cert", null, "safe_status=21", null, null);
        assertEquals(1, rows.getCount());
        rows.close();
        assertTrue(EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication()).getClientCertificateManagerPolicy().getCCMProfile().whiteListAllPackages);
    }
}
