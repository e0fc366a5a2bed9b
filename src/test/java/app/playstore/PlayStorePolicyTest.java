package app.playstore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.directcontrol.db.KnoxProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.knox.LegacyKnoxContainerController;
import app.policy6.ProfileControllerTest;
import mgmt.ManagementServer;
import start.Enrolled;

/** A Knox Play Store payload that disallows the store has the container disable it. */
@RunWith(RobolectricTestRunner.class)
public class PlayStorePolicyTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        KnoxContainerManager.createContainer("knox-b2b");
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void disallowedPlayStoreIsDisabledInTheContainer() {
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.playstore.knox", "com.telravio.mobile.playstore.knox.payload",
                "\"AllowPlayStore\":false"));
        LegacyKnoxContainerController controller = new LegacyKnoxContainerController();
        ApplicationPolicy apps = controller.getContainerManager().getApplicationPolicy();
        assertTrue(apps.getApplicationStateEnabled("com.android.vending"));
        controller.applyPendingPolicies();
        assertFalse(apps.getApplicationStateEnabled("com.android.vending"));
    }
}
