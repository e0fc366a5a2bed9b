package exchange2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.directcontrol.db.KnoxProvider;

import app.database.DBAdapter;
import app.knox.LegacyKnoxContainerController;
import app.policy6.ProfileControllerTest;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.Enrolled;

/** E-mail and Exchange account payloads handed to ProfileController as ClientCommandService hands them. */
@RunWith(RobolectricTestRunner.class)
public class AccountPoliciesTest {
    private static final String EAS = "\"EmailAddress\":\"a@corp.com\",\"UserName\":\"a\",\"Host\":\"mail.corp.com\","
            + "\"AuthDomain\":\"CORP\",\"SSL\":true,\"name\":\"Ex\"";
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    static org.json.JSONObject results(String id, String payloadId) throws Exception {
        return PolicyManagerHolder.getManager().getProfilesJson().getJSONObject(id).getJSONObject("Payloads")
                .getJSONObject(payloadId).getJSONObject("Result");
    }

    static int count(String table, String where) {
        Cursor rows = DBAdapter.getInstance().queryTable(table, null, where, null, null);
        int n = rows.getCount();
        rows.close();
        return n;
    }

    /** Knox Exchange payloads are kept for the container (target 2); the container's sync adds the account, and removes it after the profile's removal. */
    @Test
    public void knoxExchangeAccountIsStoredAndAddedInTheContainer() throws Exception {
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        KnoxContainerManager.createContainer("knox-b2b");
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.exchange.eas.knox.Ex", "com.telravio.mobile.exchange.eas.payload",
                "\"type\":\"com.telravio.eas.account.knox\"," + EAS));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, count("exchangeaccount", "target=2 AND email='a@corp.com'"));

        KnoxExchangeManager.getInstance().syncAccounts(); // as AsyncTaskController's code 103 does
        LegacyKnoxContainerController controller = new LegacyKnoxContainerController();
        assertTrue(controller.syncKnoxPolicy(102)); // as the agent binder runs it
        Account[] accounts = controller.getContainerManager().getExchangeAccountPolicy().getAllEASAccounts();
        assertEquals(1, accounts.length);
        assertEquals("a@corp.com", accounts[0].emailAddress);
        assertEquals(1, count("exchangeaccount", "target=2 AND status=32")); // added, awaiting the Knox add result
        assertEquals(1, count("exchangeaccount", "target=2 AND accountid=" + accounts[0].id)); // the device's id is kept
        // the next sync, as the Knox add result starts it, finds the account on the device: configured
        KnoxExchangeManager.getInstance().syncAccounts();
        assertTrue(controller.syncKnoxPolicy(102));
        assertEquals(1, count("exchangeaccount", "target=2 AND status=4 AND accountid=" + accounts[0].id));

        // the profile's removal marks the row deleted; the container's next sync removes the account and the row
        PolicyManagerHolder.getManager().installPolicy("com.telravio.mobile.exchange.eas.knox.Ex");
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, count("exchangeaccount", "target=2 AND status=8"));
        KnoxExchangeManager.getInstance().syncAccounts();
        assertTrue(controller.syncKnoxPolicy(102));
        assertEquals(0, controller.getContainerManager().getExchangeAccountPolicy().getAllEASAccounts().length);
        assertEquals(0, count("exchangeaccount", "target=2"));
    }

    /** A Knox Exchange profile installed again before the container's sync removed it is stored again, not left deleted. */
    @Test
    public void knoxExchangeAccountInstalledAgainAfterItsRemovalIsKept() throws Exception {
        String id = "com.telravio.mobile.exchange.eas.knox.Ex";
        String eas = "\"type\":\"com.telravio.eas.account.knox\"," + EAS;
        assertTrue(ProfileControllerTest.install(id, "com.telravio.mobile.exchange.eas.payload", eas));
        PolicyManagerHolder.getManager().loadPolicies();
        PolicyManagerHolder.getManager().installPolicy(id);
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, count("exchangeaccount", "target=2 AND status=8"));

        assertTrue(ProfileControllerTest.install(id, "com.telravio.mobile.exchange.eas.payload", eas));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, count("exchangeaccount", "target=2 AND status<>8 AND email='a@corp.com'"));
    }

    /** Without the SAFE agent the account stays to be added (status 1) and the report says pending. */
    @Test
    public void safeExchangeAccountWaitsForTheAgent() throws Exception {
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.exchange.eas.safe.Ex", "com.telravio.mobile.exchange.eas.payload",
                "\"type\":\"com.telravio.eas.account.safe\"," + EAS));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, count("exchangeaccount", "target=1 AND status=1 AND payloaddisplayname='Ex'"));
        assertTrue(results("com.telravio.mobile.exchange.eas.safe.Ex", "com.telravio.mobile.exchange.eas.payload")
                .getJSONObject("Pending").has("name"));
    }

    /** The agent refusing leaves the IMAP account to be retried (status 4), reports failure and tells the user. */
    @Test
    public void imapAccountRefusedByTheAgentIsReportedFailed() throws Exception {
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.email.imap.safe.Mail", "com.telravio.mobile.email.imap.safe",
                "\"EmailAddress\":\"a@corp.com\",\"IncomingProtocol\":\"imap\",\"IncomingAddress\":\"imap.corp.com\",\"IncomingPort\":993,"
                        + "\"IncomingLogin\":\"a\",\"OutgoingAddress\":\"smtp.corp.com\",\"OutgoingPort\":465,\"OutgoingLogin\":\"a\",\"name\":\"Mail\""));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, count("knox_email", "target=1 AND status=4 AND name='Mail'"));
        assertTrue(results("com.telravio.mobile.email.imap.safe.Mail", "com.telravio.mobile.email.imap.safe")
                .getJSONObject("Failure").has("name"));
    }
}
