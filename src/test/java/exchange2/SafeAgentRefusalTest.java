package exchange2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.telravio.agent.samsung.SAFEAgentService;
import com.telravio.mdm.samsung.R;

import app.policy6.ProfileControllerTest;
import app.policy6.SamsungAgentManager;
import exchange.ExchangeTouchdownTest;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import start.Enrolled;

/**
 * With the SAFE agent installed and bound, the agent checks its caller's signing certificate, which no test signer
 * passes: it refuses to create the accounts, and the managers report it as their code does.
 */
@RunWith(RobolectricTestRunner.class)
public class SafeAgentRefusalTest {
    private static final String AGENT = "com.telravio.agent.samsung";
    private ManagementServer server;

    @Before
    public void enrollWithTheAgent() throws Exception {
        ProfileControllerTest.newProcess();
        // a new process: the agent manager binds again from this application
        java.lang.reflect.Field manager = SamsungAgentManager.class.getDeclaredField("instance");
        manager.setAccessible(true);
        manager.set(null, null);
        server = Enrolled.enroll();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo agent = new PackageInfo();
        agent.packageName = AGENT;
        Shadows.shadowOf(app.getPackageManager()).installPackage(agent);
        Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(AGENT, AGENT + ".DAReceiver"));
        Intent bind = new Intent(AGENT + ".action.BIND_SAFE_SERVICE").setClassName(AGENT, AGENT + ".SAFEAgentService");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                Robolectric.buildService(SAFEAgentService.class).create().get().onBind(bind));
    }

    @After
    public void stop() throws Exception {
        SamsungAgentManager.getInstance().unbindAgent();
        server.stop();
    }

    private static void load() throws Exception {
        ExchangeTouchdownTest.inBackground(() -> PolicyManagerHolder.getManager().loadPolicies());
        ExchangeTouchdownTest.settle();
    }

    @Test
    public void refusedImapAccountIsToldToTheUserAndDroppedWithItsProfile() throws Exception {
        String id = "com.telravio.mobile.email.imap.safe.Mail";
        assertTrue(ProfileControllerTest.install(id, "com.telravio.mobile.email.imap.safe",
                "\"EmailAddress\":\"a@corp.com\",\"IncomingProtocol\":\"imap\",\"IncomingAddress\":\"imap.corp.com\",\"IncomingPort\":993,"
                        + "\"IncomingLogin\":\"a\",\"OutgoingAddress\":\"smtp.corp.com\",\"OutgoingPort\":465,\"OutgoingLogin\":\"a\",\"name\":\"Mail\""));
        load();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_configuration_failed_please_try_again),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, AccountPoliciesTest.count("knox_email", "target=1 AND status=4 AND name='Mail'"));

        // a device add result for that mailbox has the manager try the account again, and the agent refuses again
        ShadowToast.reset();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.samsung.android.knox.intent.action.EMAIL_ACCOUNT_ADD_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", 7L)
                .putExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS", "a@corp.com")
                .putExtra("com.samsung.android.knox.intent.extra.INCOMING_SERVER_ADDRESS", "imap.corp.com")
                .putExtra("com.samsung.android.knox.intent.extra.INCOMING_PROTOCOL", "imap"));
        ExchangeTouchdownTest.settle();
        assertEquals(1, ShadowToast.shownToastCount());

        PolicyManagerHolder.getManager().installPolicy(id);
        load();
        assertEquals(0, AccountPoliciesTest.count("knox_email", "target=1"));
    }

    @Test
    public void refusedExchangeAccountStaysToBeAddedAndIsDroppedWithItsProfile() throws Exception {
        String id = "com.telravio.mobile.exchange.eas.safe.Ex";
        assertTrue(ProfileControllerTest.install(id, "com.telravio.mobile.exchange.eas.payload",
                "\"type\":\"com.telravio.eas.account.safe\",\"EmailAddress\":\"a@corp.com\",\"UserName\":\"a\","
                        + "\"Host\":\"mail.corp.com\",\"AuthDomain\":\"CORP\",\"SSL\":true,\"name\":\"Ex\""));
        load();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.email_configuration_failed_please_try_again),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, AccountPoliciesTest.count("exchangeaccount", "target=1 AND status=1"));
        assertTrue(AccountPoliciesTest.results(id, "com.telravio.mobile.exchange.eas.payload").getJSONObject("Pending").has("name"));

        PolicyManagerHolder.getManager().installPolicy(id);
        load();
        assertEquals(0, AccountPoliciesTest.count("exchangeaccount", "target=1"));
    }
}
