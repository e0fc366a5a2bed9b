package app.policy6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.job.JobScheduler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dd.plist.JSONPropertyListParser;
import com.dd.plist.NSDictionary;

import app.database.DBAdapter;
import app.fenlanix.MultifactorAuthController;
import app.mfa.MfaNotificationUtil;
import app.prefs.PrefUtils;
import app.util.ProfileUtils;
import com.telravio.directcontrol.reporting.ReportingManager;
import mgmt.ManagementServer;
import policy2.PolicyManagerHolder;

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

/** Policies handed to ProfileController.queueOrInstallPolicy as ClientCommandService hands them, on an enrolled device. */
@RunWith(RobolectricTestRunner.class)
public class ProfileControllerTest {
    private ManagementServer server;
    private ProfileController controller;

    /** Forgets the process-wide manager and database, as a new process starts without them. */
    public static void newProcess() throws Exception {
        for (String[] field : new String[][] {{"policy2.PolicyManagerHolder", "manager"}, {"app.database.DBAdapter", "Instance"},
                {"app.database.DBAdapter", "m_DBInstance"}, {"app.database.DBAdapter", "m_DBOpenHelper"},
                {"app.policy6.MdmSettings", "instance"}}) {
            java.lang.reflect.Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void enroll() throws Exception {
        newProcess();
        server = Enrolled.enroll();
        controller = PolicyManagerHolder.getManager();
    }

    @After
    public void stop() throws Exception {
        // pending local broadcasts reach their receivers within this test
        ShadowLooper.idleMainLooper();
        server.stop();
    }

    /** Saves and queues a profile of one payload as ClientCommandService.installClientAppProfile does. */
    public static boolean install(String id, String payloadId, String payload) {
        String json = "{\"id\":\"" + id + "\",\"name\":\"P\",\"version\":1,\"removalDisallowed\":false,"
                + "\"content\":[{\"id\":\"" + payloadId + "\"," + payload + "}]}";
        NSDictionary profile = JSONPropertyListParser.parse(json.getBytes());
        ProfileUtils.saveProfile(RuntimeEnvironment.getApplication(), profile);
        return PolicyManagerHolder.getManager().queueOrInstallPolicy(id, profile);
    }

    private static boolean install(String id, String payload) {
        return install(id, id + ".payload", payload);
    }

    private static JSONObject report(String id) throws Exception {
        return PolicyManagerHolder.getManager().getProfilesJson().getJSONObject(id);
    }

    /** The per-key results that the status report gives for the payload of profile id. */
    public static JSONObject results(String id, String payloadId) throws Exception {
        return report(id).getJSONObject("Payloads").getJSONObject(payloadId).getJSONObject("Result");
    }

    private static JSONObject results(String id) throws Exception {
        return results(id, id + ".payload");
    }

    @Test
    public void clientSecurityIsStoredForAuthenticatorAndReportedApplied() throws Exception {
        assertTrue(install("com.telravio.client.security", "\"ForceFingerprintForMobileAuthenticator\":true"));
        controller.loadPolicies();
        assertEquals(MfaNotificationUtil.MfaPolicy.FP_ONLY, MfaNotificationUtil.getMfaPolicy());
        assertEquals("Applied", report("com.telravio.client.security").getString("Status"));
    }

    @Test
    public void securityPolicySetsDebugLoggingAndRemovalDropsItsRows() throws Exception {
        assertTrue(install("com.telravio.mobile.security", "\"AllowDebugLogging\":true"));
        controller.loadPolicies();
        assertTrue(PrefUtils.getBoolean("ENABLE_LOGGING", false));
        assertTrue(results("com.telravio.mobile.security").getJSONObject("Success").has("AllowDebugLogging"));
        assertEquals(1, DBAdapter.getInstance().getPolicyList(17).size());

        assertTrue(controller.installPolicy("com.telravio.mobile.security"));
        assertEquals(0, DBAdapter.getInstance().getPolicyList(17).size());
    }

    /** The SAFE security payload's debug-logging key is applied on load and reported as such. */
    @Test
    public void safeSecurityPolicySetsDebugLogging() throws Exception {
        assertTrue(install("com.telravio.mobile.security.safe", "\"AllowDebugLogging\":true"));
        controller.loadPolicies();
        assertTrue(PrefUtils.getBoolean("ENABLE_LOGGING", false));
        assertTrue(results("com.telravio.mobile.security.safe").getJSONObject("Success").has("AllowDebugLogging"));
    }

    /** A passcode profile, which waits on Android 10 and later, holds back no other profile. */
    @Test
    public void waitingPasscodeProfileLetsOthersLoad() throws Exception {
        install("com.telravio.mobile.passcode", "\"minLength\":6");
        assertTrue(install("com.telravio.mobile.security", "\"AllowDebugLogging\":true"));
        controller.loadPolicies();
        assertTrue(PrefUtils.getBoolean("ENABLE_LOGGING", false));
    }

    /** Without the separate SAFE agent app the device handlers store the policy and report it failed; the
     *  compliance check then notifies the user and broadcasts the update. */
    @Test
    public void safeHandlersWithoutAgentReportFailureAndNonCompliance() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int[] updates = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter("ACTION_POLICY_UPDATE"));
        String[][] policies = {
                {"com.telravio.mobile.restrictions", "allowCamera"},
                {"com.telravio.mobile.restrictions.safe", "AllowWiFi"},
                {"com.telravio.mobile.security.safe", "RebootBannerEnabled"},
                {"com.telravio.mobile.roaming.safe", "RoamingDataEnabled"},
                {"com.telravio.mobile.deviceinventory.safe", "SMSCaptureEnabled"}};
        for (String[] policy : policies) {
            assertTrue(policy[0], install(policy[0], "\"" + policy[1] + "\":false"));
        }
        assertTrue(install("com.telravio.mobile.app.safe", "\"AppBlacklist\":[\"com.bad.app\"]"));
        ShadowLooper.idleMainLooper();
        updates[0] = 0;
        controller.loadPolicies();
        ShadowLooper.idleMainLooper();

        for (String[] policy : policies) {
            assertTrue(policy[0], results(policy[0]).getJSONObject("Failure").has(policy[1]));
        }
        assertTrue(results("com.telravio.mobile.app.safe").getJSONObject("Failure").has("AppBlacklist"));
        assertTrue(controller.getNonCompliantCount() > 0);
        assertTrue(updates[0] > 0);
        assertFalse(Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    /** Once the tenant turns device management off the SAFE roaming rows have no roaming manager: loading skips
     *  them, and the policies after them still load. */
    @Test
    public void roamingRowsWithoutSafeDeviceLeaveTheOtherPoliciesLoading() throws Exception {
        assertTrue(install("com.telravio.mobile.roaming.safe", "\"RoamingDataEnabled\":false"));
        assertTrue(install("com.telravio.mobile.security", "\"AllowDebugLogging\":true"));
        PrefUtils.setBoolean("PREF_TELRAVIO_AS_MDM", false);
        controller.loadPolicies();
        assertTrue(PrefUtils.getBoolean("ENABLE_LOGGING", false));
    }

    /** Knox handlers keep their payloads for the Knox side; without Knox activation they report pending. */
    @Test
    public void knoxHandlersStoreTheirPayloads() throws Exception {
        assertTrue(install("com.telravio.mobile.auditlog.knox", "\"AuditLogEnabled\":true"));
        assertTrue(install("com.telravio.mobile.multifactorauthentication.knox", "\"EnforceMultifactorAuthentication\":true"));
        assertTrue(install("com.telravio.mobile.deviceaccount.knox",
                "\"ContainerAccountsAdditionWhiteList\":[\"a@corp.com\"],\"ContainerAccountsAdditionBlackList\":[\".*\"]"));
        controller.loadPolicies();

        assertEquals(1, DBAdapter.getInstance().getProfilePolicies(22).size());
        assertTrue(MultifactorAuthController.getInstance().isEnabled());
        android.database.Cursor rows = DBAdapter.getInstance().queryTable("knox_account_policy", null, null, null, null);
        assertEquals(2, rows.getCount());
        rows.close();
        assertEquals("Pending", report("com.telravio.mobile.auditlog.knox").getString("FailureCode"));
    }

    @Test
    public void unknownProfileIsNotRecognized() throws Exception {
        assertFalse(install("com.telravio.mobile.unheardof", "\"X\":true"));
        assertEquals("NotRecognized", report("com.telravio.mobile.unheardof").getString("FailureCode"));
    }

    /** A saved profile without a content key is reported invalid instead of stopping the report. */
    @Test
    public void profileWithoutContentIsNotValid() throws Exception {
        ProfileUtils.saveProfile(RuntimeEnvironment.getApplication(), JSONPropertyListParser.parse(
                "{\"id\":\"com.telravio.mobile.security\",\"name\":\"P\",\"version\":1,\"removalDisallowed\":false}".getBytes()));
        assertEquals("NotValid", report("com.telravio.mobile.security").getString("FailureCode"));
    }

    /** After a restart the program's start fills the controller table again for an enrolled device. */
    @Test
    public void controllersAreFoundAfterRestart() throws Exception {
        newProcess();
        RuntimeEnvironment.getApplication().onCreate();
        assertNotNull(PolicyManagerHolder.getManager().getPolicy("com.telravio.client.restrictions"));
        assertNotNull(PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.restrictions.safe"));
    }

    /** The report job service as the system runs it. */
    static class Reporter extends com.telravio.directcontrol.reporting.ReportingService {
        void run(String action, ReportingManager.ReportEventType type) {
            onHandleWork(new Intent("com.telravio.directcontrol.action." + action).putExtra("repoting_event_type", type));
        }
    }

    /** A policy change is reported to the cloud only once the cloud's answer told a version of 16.11 or later. */
    @Test
    public void complianceIsReportedOnceTheCloudVersionAllowsIt() throws Exception {
        ReportingManager.reset();
        com.telravio.directcontrol.PendingJobs.clear();
        RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).cancelAll();
        install("com.telravio.client.security", "\"ForceFingerprintForMobileAuthenticator\":true");
        controller.loadPolicies();
        assertFalse(com.telravio.directcontrol.PendingJobs.has(1021));

        server.settings(new JSONObject().put("CloudVersionInfo", "{\"Version\":\"16.11\"}"));
        Robolectric.buildService(Reporter.class).create().get().run("CALL_HOME", ReportingManager.ReportEventType.MANUAL_REFRESH);
        ShadowLooper.idleMainLooper();
        install("com.telravio.mobile.security", "\"AllowDebugLogging\":true");
        controller.loadPolicies();
        assertTrue(com.telravio.directcontrol.PendingJobs.has(1021));

        Robolectric.buildService(Reporter.class).create().get().run("REPORT_COMPLIANCE", ReportingManager.ReportEventType.COMPLIANCE_REPORT);
        java.util.List<String> reports = server.received("/IosAppRest/UpdateDevSettings");
        JSONObject profiles = new JSONObject(reports.get(reports.size() - 1)).getJSONObject("ClientAppProfiles");
        assertEquals("Applied", profiles.getJSONObject("com.telravio.mobile.security").getString("Status"));
    }
}
