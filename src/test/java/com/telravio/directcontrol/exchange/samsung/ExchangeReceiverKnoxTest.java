package com.telravio.directcontrol.exchange.samsung;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.directcontrol.db.KnoxProvider;

import app.knox.LegacyKnoxContainerController;
import app.policy6.ProfileControllerTest;
import app.prefs.PrefUtils;
import exchange.ExchangeTouchdownTest;
import exchange2.KnoxExchangeManager;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Enrolled;

/**
 * Knox's results for a container Exchange account (the manifest's actions) have the app ask the container to sync
 * its Exchange accounts again: after the add result the account is found configured.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeReceiverKnoxTest {
    private ManagementServer server;

    @Before
    public void enroll() throws Exception {
        ProfileControllerTest.newProcess();
        server = Enrolled.enroll();
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        KnoxContainerManager.createContainer("knox-b2b");
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private static boolean syncRequested() {
        return PrefUtils.getBoolean("KNOX_EXCHANGE_POLICY_CHANGED", false);
    }

    @Test
    public void addAndDeleteResultsHaveTheContainerSyncAgain() throws Exception {
        assertTrue(ProfileControllerTest.install("com.telravio.mobile.exchange.eas.knox.Ex", "com.telravio.mobile.exchange.eas.payload",
                "\"type\":\"com.telravio.eas.account.knox\",\"EmailAddress\":\"a@corp.com\",\"UserName\":\"a\",\"Host\":\"mail.corp.com\","
                        + "\"AuthDomain\":\"CORP\",\"name\":\"Ex\""));
        PolicyManagerHolder.getManager().loadPolicies();
        KnoxExchangeManager.getInstance().syncAccounts(); // as AsyncTaskController's code 103 does
        // the container's Exchange sync, as the Knox agent runs it (code 102)
        LegacyKnoxContainerController controller = new LegacyKnoxContainerController();
        assertTrue(controller.syncKnoxPolicy(102));
        Account[] accounts = controller.getContainerManager().getExchangeAccountPolicy().getAllEASAccounts();
        assertEquals(1, ExchangeTouchdownTest.count("exchangeaccount", "target=2 AND status=32"));
        assertFalse(syncRequested());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_ADD_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.RESULT", 0)
                .putExtra("com.samsung.android.knox.intent.extra.ACCOUNT_ID", accounts[0].id));
        ExchangeTouchdownTest.settle();
        assertTrue(syncRequested());
        assertTrue(controller.syncKnoxPolicy(102));
        assertEquals(1, ExchangeTouchdownTest.count("exchangeaccount", "target=2 AND status=4"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.samsung.android.knox.intent.action.EXCHANGE_ACCOUNT_DELETE_RESULT")
                .putExtra("com.samsung.android.knox.intent.extra.EMAIL_ADDRESS", "a@corp.com")
                .putExtra("com.samsung.android.knox.intent.extra.SERVER_ADDRESS", "mail.corp.com"));
        ExchangeTouchdownTest.settle();
        assertTrue(syncRequested());
    }
}
