package app.knox5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import app.knox.aidl.AgentService;
import app.knox.aidl.KnoxAgentService;
import app.policy7.KlmsActivator;
import app.prefs.PrefUtils;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.telravio.agent.samsung.SAFEAgentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agent service hands out the policy binder and the Knox binder; a caller whose signing certificate is not trusted
 * is refused and the device keeps its setting; a Knox licence activation ends refused and the app records it.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeAgentServiceTest {

    @Test
    public void untrustedCallerIsRefusedAndDeviceUnchanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        SAFEAgentService service = Robolectric.buildService(SAFEAgentService.class).create().get();

        AgentService agent = AgentService.Stub.asInterface(
                service.onBind(new Intent("com.telravio.agent.samsung.action.BIND_SAFE_SERVICE")));
        assertFalse(agent.setClipboardEnabled(false));
        assertTrue(EnterpriseDeviceManager.getInstance(app).getRestrictionPolicy().isClipboardAllowed(false));
        assertTrue(service.onBind(new Intent("com.telravio.agent.samsung.action.BIND_KNOX_SERVICE")) instanceof KnoxAgentService);
    }

    @Test
    public void licenceActivationEndsRefused() {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        KnoxEnterpriseLicenseManager.getInstance(app).activateLicense("KLM-TEST");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("fail", PrefUtils.getString("edm.intent.extra.knox_license.status", ""));
        assertFalse(KlmsActivator.isKnoxModeActivated());
    }
}
