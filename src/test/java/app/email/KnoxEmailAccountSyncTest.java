package app.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.directcontrol.db.KnoxProvider;

import app.database.DBAdapter;
import app.knox.LegacyKnoxContainerController;
import app.policy6.ProfileControllerTest;
import app.prefs.PrefUtils;
import exchange.ExchangeTouchdownTest;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.Enrolled;

/**
 * A Knox IMAP payload is kept for the container (knox_email, target 2); the container's e-mail account sync adds it,
 * finds it configured on the next run, adds it again once the device has lost it, and removes it with its profile; the
 * container's e-mail permissions apply to it.
 */
@RunWith(RobolectricTestRunner.class)
public class KnoxEmailAccountSyncTest {
    private static final String ID = "com.telravio.mobile.email.imap.knox.Mail";
    private ManagementServer server;
    private LegacyKnoxContainerController controller;

    @Before
    public void enroll() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        KnoxContainerManager.createContainer("knox-b2b");
        controller = new LegacyKnoxContainerController();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** The container's sync of e-mail accounts, as the Knox agent runs it for KnoxEmailManager.syncKnoxPolicy. */
    private boolean sync() {
        PrefUtils.setBoolean("KNOX_EMAILACCOUNT_POLICY_CHANGED", true);
        return controller.syncKnoxPolicy(105);
    }

    private static int rows(String where) {
        return ExchangeTouchdownTest.count("knox_email", "target=2 AND " + where);
    }

    @Test
    public void accountIsAddedConfiguredReAddedAndRemoved() throws Exception {
        assertTrue(ProfileControllerTest.install(ID, "com.telravio.mobile.email.imap.knox",
                "\"EmailAddress\":\"a@corp.com\",\"IncomingProtocol\":\"imap\",\"IncomingAddress\":\"imap.corp.com\",\"IncomingPort\":993,"
                        + "\"IncomingLogin\":\"a\",\"OutgoingAddress\":\"smtp.corp.com\",\"OutgoingPort\":465,\"OutgoingLogin\":\"a\",\"name\":\"Mail\",\"target\":2"));
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, rows("name='Mail'"));

        EmailAccountPolicy device = controller.getContainerManager().getEmailAccountPolicy();
        assertTrue(sync());
        Account[] accounts = device.getAllEmailAccounts();
        assertEquals(1, accounts.length);
        assertEquals("imap.corp.com", accounts[0].hostAuthRecv.address);
        assertEquals(1, rows("status=5"));
        assertEquals(1, (int) DBAdapter.getInstance().getKnoxStatusMap("").get("knox_email_account")); // the add is reported a success
        assertTrue(sync());
        assertEquals(1, rows("status=1 AND account_id=" + accounts[0].id));

        // a permission payload stops forwarding from that container account
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.email.knox", "com.telravio.mobile.email.knox.payload",
                "\"EmailForwarding\":[\"a@corp.com\"]"));
        PolicyManagerHolder.getManager().loadPolicies();
        controller.applyPendingPolicies();
        assertFalse(controller.getContainerManager().getEmailPolicy().getAllowEmailForwarding("a@corp.com"));

        // the user removed it from the device: the next sync adds it again
        device.deleteAccount(accounts[0].id);
        assertTrue(sync());
        assertEquals(1, device.getAllEmailAccounts().length);
        assertEquals(1, rows("status=5"));
        assertTrue(sync());
        assertEquals(1, rows("status=1 AND account_id=" + device.getAllEmailAccounts()[0].id));

        PolicyManagerHolder.getManager().installPolicy(ID);
        PolicyManagerHolder.getManager().loadPolicies();
        assertEquals(1, rows("status=2"));
        assertTrue(sync());
        assertEquals(0, device.getAllEmailAccounts().length);
        assertEquals(0, rows("1=1"));
    }
}
