package identity.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.Signature;
import android.preference.PreferenceManager;

import app.prefs.PrefUtils;
import mgmt.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IdentityClientImplTest {
    private ManagementServer server;

    @Before
    public void startServer() throws Exception {
        server = new ManagementServer().start();
        Application app = RuntimeEnvironment.getApplication();
        // as IdentityApplication.onCreate does before anything else runs
        PrefUtils.init(app);
        SdkReleaseManager.setFlavorAudience("dev");
        // the installed package's signing certificate, which the enrollment payload hashes
        Shadows.shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(server.signerCertificate().getEncoded())};
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("LOGINURL", server.url()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void enrollmentReachesTheServerAndKeepsTheCustomer() throws Exception {
        IdentityClient client = IdentityClientProvider.getInstance(RuntimeEnvironment.getApplication());
        client.enroll("acme", "alice", "secret", "A", null);
        assertEquals(1, server.devices().size());
        assertTrue(server.received("/mobile/FastAndroidEnrollV2").get(0).contains("\"user\":\"alice\""));
        assertEquals("acme", PrefUtils.getString("telravio_customer_id", ""));
    }
}
