package app.knox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import app.policy6.SamsungAgentManager;
import app.policy7.KlmsActivator;
import app.policy7.KnoxCommandManager;
import app.prefs.PrefUtils;
import asynctask.AsyncTaskController;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.telravio.agent.samsung.SAFEAgentService;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.db.KnoxProvider;
import mgmt.ManagementServer;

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

/** Knox policy profiles sent as commands reach the device: the command loop stores them through the registry, the
 *  profile sync hands them to the agent, and its Knox binder applies what is pending to the container and the device. */
@RunWith(RobolectricTestRunner.class)
public class KnoxPoliciesOnDeviceTest {
    /** The job service as the system runs it. */
    public static class Job extends ClientCommandService {
        void run() {
            onHandleWork(new Intent());
        }
    }

    private ManagementServer server;
    private KnoxContainerManager container;

    @Before
    public void setUp() throws Exception {
        server = Enrolled.enroll();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(KnoxProvider.class, "com.telravio.mdm.samsung.providers.knox_provider");
        SamsungAgentManager.getInstance();
        container = KnoxContainerManager.get(KnoxContainerManager.createContainer("knox-b2b"));
        // the system hands the binder that SAFEAgentService returns for BIND_KNOX_SERVICE
        Intent bind = new Intent("com.telravio.agent.samsung.action.BIND_KNOX_SERVICE")
                .setClassName(app.getPackageName(), "com.telravio.agent.samsung.SAFEAgentService");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, SAFEAgentService.class),
                Robolectric.buildService(SAFEAgentService.class, bind).create().get().onBind(bind));
        // behind the licence check: the device reported the Knox licence activated, Knox mode on
        PrefUtils.setString("edm.intent.extra.knox_license.status", "success");
        PrefUtils.setInt("edm.intent.extra.knox_license.errorcode", 0);
        KlmsActivator.setKnoxModeActivated(true);
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    /** Sends a profile of one payload, runs the command loop and has the agent apply what is pending. */
    private void install(String id, String payloadKeys) throws Exception {
        String profile = "{\"id\":\"" + id + "\",\"name\":\"n\",\"version\":1,\"removalDisallowed\":false,"
                + "\"content\":[{\"id\":\"" + id + ".payload\",\"type\":\"" + id + ".payload\"," + payloadKeys + "}]}";
        String cmdUid = server.queueCommand("InstallClientAppProfile", id, profile);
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
    }

    @Test
    public void knoxProfilesReachTheContainerAndTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        install("com.telravio.mobile.app.knox", "\"AppInstallBlacklist\":[\"com.evil\"]");
        install("com.telravio.mobile.browser.knox", "\"SetJavaScriptSetting\":false");
        install("com.telravio.mobile.timakeystore.knox", "\"EnableTimaKeyStore\":true");
        install("com.telravio.mobile.restrictions.knox", "\"AllowCamera\":false,\"SetScreenCapture\":false");
        install("com.telravio.mobile.restrictions.device.knox", "\"AllowOtherAdminAppInstallation\":false");
        // every Knox policy is synced with the agent, as the profile screen asks: the application lists at once
        AsyncTaskController.getInstance().runProfileAsyncTask(3);
        boolean listed = false;
        for (int i = 0; i < 500 && !listed; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            for (AppControlInfo info : container.getApplicationPolicy().getAppPackageNamesAllBlackLists()) {
                listed |= info.entries.contains("com.evil");
            }
        }
        assertTrue(listed);
        // the rest when the agent is next told to apply what is pending
        KnoxCommandManager.getInstance().notifyRemoteService();
        assertFalse(container.getBrowserPolicy().getJavaScriptSetting());
        assertTrue(EnterpriseKnoxManager.getInstance(app).getTimaKeystorePolicy().isTimaKeystoreEnabled());
        assertFalse(container.getRestrictionPolicy().isCameraEnabled(false));
        assertFalse(container.getRestrictionPolicy().isScreenCaptureEnabled(false));
        assertFalse(EnterpriseDeviceManager.getInstance(app).getApplicationPolicy().isNewAdminInstallationEnabled(false));
    }
}
