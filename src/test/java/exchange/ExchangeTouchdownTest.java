package exchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Bundle;
import android.preference.Preference;

import com.mdm.android.aidl.MDMAgentService;
import com.telravio.directcontrol.exchange.ExchangeService;

import aidl.AgentService;
import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.policy6.ProfileControllerTest;
import app.task2.TaskExecutor;
import asynctask.AbstractDialogPreference;
import asynctask.ProfileDetailFragment;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

import start.Enrolled;

/**
 * Below the minimum Knox level the registry hands Exchange payloads to the third-party client's agent (a stand-in
 * here): the app registers with it through ExchangeService and ExchangeReceiver, the account dialog's configure button
 * has the agent create the account, and the profile's removal wipes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTouchdownTest {
    private static final String ID = "com.telravio.mobile.exchange.eas.touchdown.Ex";
    private ManagementServer server;
    private AgentService agent;

    private static void setKnoxLevel(int level) throws Exception {
        java.lang.reflect.Field cached = KnoxApiLevel.class.getDeclaredField("cachedApiLevel");
        cached.setAccessible(true);
        cached.setInt(null, level);
    }

    @Before
    public void enrollOnAnOldDevice() throws Exception {
        ProfileControllerTest.newProcess();
        setKnoxLevel(4);
        // the one open account dialog of a new process: none
        java.lang.reflect.Field open = AbstractDialogPreference.class.getDeclaredField("dialog");
        open.setAccessible(true);
        open.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo client = new PackageInfo();
        client.packageName = "com.nitrodesk.droid20.nitroid";
        client.versionCode = 800400082;
        Shadows.shadowOf(app.getPackageManager()).installPackage(client);
        IBinder agentBinder = Robolectric.buildService(MDMAgentService.class).create().get().onBind(null);
        agent = AgentService.Stub.asInterface(agentBinder);
        ComponentName agentService = new ComponentName(client.packageName, "com.mdm.android.aidl.MDMAgentService");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("Telravio").setComponent(agentService), agentService, agentBinder);
        ComponentName clientService = new ComponentName(app, ExchangeService.class);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(clientService), clientService,
                Robolectric.buildService(ExchangeService.class).create().get().onBind(null));
        server = Enrolled.enroll();
    }

    @After
    public void stop() throws Exception {
        setKnoxLevel(-1);
        server.stop();
    }

    /** Runs work as the command loop does, off the main thread, while the main looper delivers the bindings. */
    public static void inBackground(Runnable work) throws Exception {
        Thread thread = new Thread(work);
        thread.start();
        while (thread.isAlive()) {
            ShadowLooper.idleMainLooper();
            thread.join(10);
        }
    }

    /** Delivers the bindings and broadcasts, and waits until the background tasks they start have ended. */
    public static void settle() throws Exception {
        java.lang.reflect.Field field = TaskExecutor.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) field.get(TaskExecutor.getInstance());
        // a task handed to a starting worker is not counted yet: the pool must be seen quiet several times running
        for (int i = 0, quiet = 0; i < 1000 && quiet < 5; i++) {
            ShadowLooper.idleMainLooper();
            boolean idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty() && Shadows.shadowOf(Looper.getMainLooper()).isIdle();
            quiet = idle ? quiet + 1 : 0;
            Thread.sleep(10);
        }
    }

    public static int count(String table, String where) {
        Cursor rows = DBAdapter.getInstance().queryTable(table, null, where, null, null);
        int n = rows.getCount();
        rows.close();
        return n;
    }

    /** Delivered as the system delivers it to the manifest's receiver (the shadow's sendBroadcast skips package data). */
    private static void packageEvent(String action) throws Exception {
        Intent event = new Intent(action, Uri.fromParts("package", "com.nitrodesk.droid20.nitroid", null));
        for (BroadcastReceiver receiver : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(event)) {
            receiver.onReceive(RuntimeEnvironment.getApplication(), event);
        }
        settle();
    }

    @Test
    public void accountIsConfiguredInTheClientAppAndWipedOnRemoval() throws Exception {
        assertTrue(ProfileControllerTest.install(ID, "com.telravio.mobile.exchange.eas.payload",
                "\"type\":\"com.telravio.eas.account.touchdown\",\"EmailAddress\":\"a@corp.com\",\"UserName\":\"CORP\\\\\\\\a\","
                        + "\"Host\":\"mail.corp.com\",\"SSL\":true,\"name\":\"Ex\""));
        ExchangeManager manager = (ExchangeManager) PolicyManagerHolder.getManager().getPolicy(ID);
        inBackground(() -> PolicyManagerHolder.getManager().loadPolicies());
        // registered with the agent; the account waits for the user to configure it in the client
        settle();
        assertEquals(0, agent.doCommand(ExchangeConfigXml.getPoliciesCommand()).getCode());
        assertEquals(1, count("exchangeaccount", "target=0 AND status=1 AND active=1 AND payloaddisplayname='Ex'"));

        // the profile detail screen's row opens the account dialog; its configure button has the agent create it
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileDetailFragment detail = new ProfileDetailFragment();
        Bundle args = new Bundle();
        args.putString("profile_type", "exchange_profile_key");
        detail.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(detail, "detail").commit();
        activity.getFragmentManager().executePendingTransactions();
        Preference row = detail.getPreferenceScreen().getPreference(0);
        assertEquals("Ex", row.getTitle());
        row.getOnPreferenceClickListener().onPreferenceClick(row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, count("exchangeaccount", "target=0 AND status=4"));
        ExchangeAccount client = ExchangeConfigXml.parseConfiguration(agent.doCommand(ExchangeConfigXml.getPoliciesCommand()).getData());
        assertEquals("a@corp.com", client.email);
        assertEquals("CORP", client.domain);
        assertEquals(client.deviceId, manager.getEasId());

        // the client's data is cleared: the account is to be configured again; once the client is updated the app binds
        // to it again, so that the profile's removal wipes the account from it
        packageEvent(Intent.ACTION_PACKAGE_DATA_CLEARED);
        assertEquals(1, count("exchangeaccount", "target=0 AND status=1"));
        packageEvent(Intent.ACTION_PACKAGE_REPLACED);

        PolicyManagerHolder.getManager().installPolicy(ID);
        inBackground(() -> PolicyManagerHolder.getManager().loadPolicies());
        assertEquals(0, count("exchangeaccount", "target=0"));
        assertEquals("", ExchangeConfigXml.parseConfiguration(agent.doCommand(ExchangeConfigXml.getPoliciesCommand()).getData()).email);
    }
}
