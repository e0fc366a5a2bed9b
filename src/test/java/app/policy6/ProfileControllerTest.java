package app.policy6;

import static org.junit.Assert.assertEquals;

import com.dd.plist.JSONPropertyListParser;
import com.dd.plist.NSDictionary;

import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

@RunWith(RobolectricTestRunner.class)
public class ProfileControllerTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    @Test
    public void probe() throws Exception {
        ShadowLooper.idleMainLooper();
        ProfileController pc = PolicyManagerHolder.getManager();
        String[][] ps = {
          {"com.telravio.client.security", "{\"id\":\"com.telravio.client.security.payload\",\"ForceFingerprintForMobileAuthenticator\":true}"},
          {"com.telravio.mobile.restrictions", "{\"id\":\"com.telravio.mobile.restrictions.payload\",\"allowCamera\":false}"},
          {"com.telravio.mobile.restrictions.safe", "{\"id\":\"com.telravio.mobile.restrictions.safe.payload\",\"AllowWiFi\":false}"},
          {"com.telravio.mobile.security", "{\"id\":\"com.telravio.mobile.security.payload\",\"AllowDebugLogging\":true}"},
          {"com.telravio.mobile.security.safe", "{\"id\":\"com.telravio.mobile.security.safe.payload\",\"RebootBannerEnabled\":true}"},
          {"com.telravio.mobile.roaming.safe", "{\"id\":\"com.telravio.mobile.roaming.safe.payload\",\"RoamingDataEnabled\":false}"},
          {"com.telravio.mobile.app.safe", "{\"id\":\"com.telravio.mobile.app.safe.payload\",\"AppBlacklist\":[\"com.bad.app\"]}"},
          {"com.telravio.mobile.deviceinventory.safe", "{\"id\":\"com.telravio.mobile.deviceinventory.safe.payload\",\"SMSCaptureEnabled\":true}"},
          {"com.telravio.mobile.auditlog.knox", "{\"id\":\"com.telravio.mobile.auditlog.knox.payload\",\"AuditLogEnabled\":true}"},
          {"com.telravio.mobile.deviceaccount.knox", "{\"id\":\"com.telravio.mobile.deviceaccount.knox.payload\",\"ContainerAccountsAdditionWhiteList\":[\"a@b.c\"],\"ContainerAccountsAdditionBlackList\":[\".*\"]}"},
          {"com.telravio.mobile.multifactorauthentication.knox", "{\"id\":\"com.telravio.mobile.multifactorauthentication.knox.payload\",\"EnforceMultifactorAuthentication\":true}"},
          {"com.telravio.mobile.garlaro.knox", "{\"id\":\"com.telravio.mobile.garlaro.knox.payload\",\"CCMode\":{\"CCModeEnable\":true,\"CCModeMaximumAttemptsBeforeWipe\":5},\"ODETrustedBootVerification\":true}"},
          {"com.telravio.bogus", "{\"id\":\"com.telravio.bogus.payload\",\"X\":true}"},
        };
        for (String[] p : ps) {
            String json = "{\"id\":\"" + p[0] + "\",\"version\":1,\"removalDisallowed\":false,\"content\":[" + p[1] + "]}";
            NSDictionary d = JSONPropertyListParser.parse(json.getBytes());
            app.util.ProfileUtils.saveProfile(org.robolectric.RuntimeEnvironment.getApplication(), d);
            boolean r;
            try { r = pc.queueOrInstallPolicy(p[0], d); } catch (Throwable t) { t.printStackTrace(System.out); r = false; }
            System.out.println("PROBE q " + p[0] + " -> " + r);
        }
        pc.loadPolicies();
        ShadowLooper.idleMainLooper();
        System.out.println("PROBE json " + pc.getProfilesJson().toString(1));
    }

    static java.util.Map<String, ?> pcControllers(ProfileController pc) throws Exception {
        java.lang.reflect.Field f = ProfileController.class.getDeclaredField("profileRepository");
        f.setAccessible(true);
        return ((policy2.PolicyControllerRegistry) f.get(pc)).getControllers();
    }
}
