package app.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.telravio.agent.samsung.SAFEAgentService;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.kiosk.DeviceKioskService;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;

/** Kiosk mode sent as a command: stored, then asked of the device through the agent's SAFE binder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceKioskManagerTest {
    /** The job service as the system runs it. */
    public static class Job extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    /** The kiosk job service as the system runs it. */
    public static class KioskJob extends DeviceKioskService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    private static final String KIOSK_ON = "{\"id\":\"com.telravio.mobile.kiosk\",\"name\":\"k\",\"version\":1,\"removalDisallowed\":false,"
            + "\"content\":[{\"id\":\"com.telravio.mobile.kiosk.payload\",\"KioskMode\":{\"kioskModeEnabled\":true,"
            + "\"kioskDisableAutoUpdate\":true,\"kioskType\":\"custom\",\"kioskPackageName\":\"com.telravio.mdm.samsung\"}}]}";

    private ManagementServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Enrolled.enroll();
        app = RuntimeEnvironment.getApplication();
        forgetAgent();
        // the system hands the binder that SAFEAgentService returns for BIND_SAFE_SERVICE
        Intent bind = new Intent("com.telravio.agent.samsung.action.BIND_SAFE_SERVICE")
                .setClassName(app.getPackageName(), "com.telravio.agent.samsung.SAFEAgentService");
        IBinder binder = Robolectric.buildService(SAFEAgentService.class, bind).create().get().onBind(bind);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, SAFEAgentService.class), binder);
    }

    /** A new agent manager, as after a restart (the singleton outlives a test). */
    static void forgetAgent() throws Exception {
        java.lang.reflect.Field instance = SamsungAgentManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Binds the agent off the main thread, as InitializeAgentService does, while the main looper runs. */
    private static void bindAgent() throws Exception {
        Thread binding = new Thread(() -> SamsungAgentManager.getInstance().getAgentService());
        binding.start();
        while (binding.isAlive()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    private KioskAppConfig.AppState kioskOn() throws Exception {
        String cmdUid = server.queueCommand("InstallClientAppProfile", "com.telravio.mobile.kiosk", KIOSK_ON);
        Robolectric.buildService(Job.class).create().get().run();
        String status = null;
        for (JSONObject ack : server.acks()) {
            JSONArray responses = ack.getJSONArray("Responses");
            for (int i = 0; i < responses.length(); i++) {
                if (cmdUid.equals(responses.getJSONObject(i).getString("cmdUid"))) {
                    status = responses.getJSONObject(i).getString("Status");
                }
            }
        }
        assertEquals("Acknowledged", status);
        DeviceKioskManager kiosk = (DeviceKioskManager) PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
        // an update of the agent itself (the package its binder names, this app) puts nothing back
        Robolectric.buildService(KioskJob.class).create().get().run(new Intent("com.telravio.directcontrol.action.KIOSK_APP_UPDATED")
                .putExtra("app_pkg_name", app.getPackageName()));
        assertEquals(KioskAppConfig.AppState.NEW, kiosk.getKioskPolicy().state);
        // the queued kiosk request runs when the queue next moves: here, on a kiosk app update
        Robolectric.buildService(KioskJob.class).create().get().run(new Intent("com.telravio.directcontrol.action.KIOSK_APP_UPDATED")
                .putExtra("app_pkg_name", "com.example.kiosk"));
        return kiosk.getKioskPolicy().state;
    }

    @Test
    public void kioskOnReachesTheAgentWhichRefusesAnUntrustedSigner() throws Exception {
        // behind the licence check: the device reported the Knox licence activated
        PrefUtils.setString("edm.intent.extra.knox_license.status", "success");
        PrefUtils.setInt("edm.intent.extra.knox_license.errorcode", 0);
        bindAgent();
        // the request went to the agent and waits for the device's answer
        assertEquals(KioskAppConfig.AppState.PENDING, kioskOn());
        // this build's signer is none of the agent's trusted ones: the device was not put in kiosk mode
        assertFalse(EnterpriseDeviceManager.getInstance(app).getKioskMode().isKioskModeEnabled());
    }

    /** Sends a kiosk profile and runs the command loop; returns the status acknowledged. */
    private String send(boolean enabled) throws Exception {
        String cmdUid = server.queueCommand("InstallClientAppProfile", "com.telravio.mobile.kiosk",
                KIOSK_ON.replace("\"kioskModeEnabled\":true", "\"kioskModeEnabled\":" + enabled));
        Robolectric.buildService(Job.class).create().get().run();
        for (JSONObject ack : server.acks()) {
            JSONArray responses = ack.getJSONArray("Responses");
            for (int i = 0; i < responses.length(); i++) {
                if (cmdUid.equals(responses.getJSONObject(i).getString("cmdUid"))) {
                    return responses.getJSONObject(i).getString("Status");
                }
            }
        }
        return null;
    }

    /** The agent package arrives (PackageReceiver binds it); returns the kiosk state once the queue moved. */
    private KioskAppConfig.AppState agentInstalled(String action, KioskAppConfig.AppState before) throws Exception {
        app.sendBroadcast(new Intent(action, android.net.Uri.fromParts("package", "com.telravio.agent.samsung", null))
                .putExtra(Intent.EXTRA_REPLACING, Intent.ACTION_PACKAGE_REPLACED.equals(action)));
        DeviceKioskManager kiosk = (DeviceKioskManager) PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.kiosk");
        for (int i = 0; i < 300 && kiosk.getKioskPolicy().state == before; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return kiosk.getKioskPolicy().state;
    }

    @Test
    public void kioskOffThenOnRunOnceTheAgentIsBound() throws Exception {
        PrefUtils.setString("edm.intent.extra.knox_license.status", "success");
        PrefUtils.setInt("edm.intent.extra.knox_license.errorcode", 0);
        // the running device-admin service listens for package events
        Robolectric.buildService(com.telravio.directcontrol.deviceadminservices.DeviceAdminService.class).create();
        // kiosk off: the device is not in kiosk mode, so it is applied at once
        assertEquals("Acknowledged", send(false));
        assertEquals(KioskAppConfig.AppState.APPLIED, agentInstalled(Intent.ACTION_PACKAGE_ADDED, KioskAppConfig.AppState.NEW));
        // kiosk on: asked of the agent, then waits for the device's answer
        assertEquals("Acknowledged", send(true));
        assertEquals(KioskAppConfig.AppState.PENDING, agentInstalled(Intent.ACTION_PACKAGE_REPLACED, KioskAppConfig.AppState.NEW));
        assertFalse(EnterpriseDeviceManager.getInstance(app).getKioskMode().isKioskModeEnabled());
    }

    @Test
    public void theAgentArrivingWithoutALicenceLeavesTheProgramRunning() throws Exception {
        Thread.UncaughtExceptionHandler system = Thread.currentThread().getUncaughtExceptionHandler();
        // on a device an exception that reaches the main thread's handler ends the program: it is kept here
        Throwable[] crash = new Throwable[1];
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            // a kiosk restriction waits for the agent
            server.queueCommand("InstallClientAppProfile", "com.telravio.mobile.kiosk",
                    KIOSK_ON.replace("\"KioskMode\"", "\"AllowMultiWindowMode\":false,\"KioskMode\""));
            Robolectric.buildService(Job.class).create().get().run();
            Robolectric.buildService(com.telravio.directcontrol.deviceadminservices.DeviceAdminService.class).create();
            assertEquals(KioskAppConfig.AppState.NEW, agentInstalled(Intent.ACTION_PACKAGE_ADDED, KioskAppConfig.AppState.NEW));
            assertNull(crash[0]);
        } finally {
            Thread.currentThread().setUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void withoutALicenceNoAgentIsBoundAndKioskWaits() throws Exception {
        bindAgent();
        assertEquals(null, SamsungAgentManager.getInstance().getAgentService());
        assertEquals(KioskAppConfig.AppState.NEW, kioskOn());
    }
}
