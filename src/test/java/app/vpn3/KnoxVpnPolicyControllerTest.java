package app.vpn3;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.knox.SeLinuxManagerHolder;
import app.knox.aidl.KnoxAgentService;
import app.knox5.KnoxApiLevel;
import app.policy6.ProfileControllerTest;
import app.prefs.PrefUtils;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.agent.samsung.SAFEAgentService;
import com.telravio.directcontrol.db.KnoxProvider;
import mgmt.ManagementServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Enrolled;

/** Below Knox API level 11 the container's premium VPN handle is this controller: it takes the general Knox VPN mode
 *  that the registry stored, applies nothing and does not hold the agent's sync of policy 825. */
@RunWith(RobolectricTestRunner.class)
public class KnoxVpnPolicyControllerTest {
    private ManagementServer server;

    @After
    public void forget() throws Exception {
        setStatic(KnoxApiLevel.class, "cachedApiLevel", -1);
        setStatic(SeLinuxManagerHolder.class, "instance", null);
        server.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void generalVpnModeBelowLevel11IsSyncedWithoutApplying() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        KnoxContainerManager.createContainer("knox-b2b");
        setStatic(KnoxApiLevel.class, "cachedApiLevel", 10);
        setStatic(SeLinuxManagerHolder.class, "instance", null);
        assertTrue(ProfileControllerTest.install("com.telravio.profile.vpn.knox.general",
                "com.telravio.profile.vpn.knox.general.payload", "\"VPNModeOfOperation\":true"));

        Intent bind = new Intent("com.telravio.agent.samsung.action.BIND_KNOX_SERVICE");
        KnoxAgentService knox = KnoxAgentService.Stub.asInterface(
                Robolectric.buildService(SAFEAgentService.class, bind).create().get().onBind(bind));
        // PremiumVpnPolicyManager.syncKnoxPolicy asks the agent for policy 825
        assertTrue(knox.syncKnoxPolicy(825));
        assertTrue(SeLinuxManagerHolder.getInstance().getPremiumVpnPolicy() instanceof KnoxVpnPolicyController);
        assertTrue(PrefUtils.getBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", false));
    }
}
