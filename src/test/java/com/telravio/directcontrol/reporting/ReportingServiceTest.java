package com.telravio.directcontrol.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.telravio.directcontrol.IdentitySettings;
import com.telravio.directcontrol.LogUploadService;
import com.telravio.directcontrol.LogUploadServiceTest;
import com.telravio.directcontrol.PendingJobs;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.activity.SendLogActivity;
import com.telravio.directcontrol.knox.KLMSReceiverTest.KeptWork;
import com.telravio.mdm.samsung.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;

import app.authentication.AuthenticationFragmentTest;
import app.di2.ComponentHolder;
import app.di2.ContextModule;
import app.di2.DaggerAppComponent;
import app.prefs.PrefUtils;
import app.util.AppLockUtils;
import mgmt.ManagementServer;
import start.Enrolled;

/** A report asked of ReportingManager is sent by ReportingService to the server, one request at a time. */
@RunWith(RobolectricTestRunner.class)
public class ReportingServiceTest {
    /** The job service as the system runs it. */
    public static class Job extends ReportingService {
        public void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    private ManagementServer server;
    private Application app;

    @Before
    public void enroll() throws Exception {
        server = Enrolled.enroll();
        app = RuntimeEnvironment.getApplication();
        ReportingManager.reset();
        PendingJobs.clear();
        app.getSystemService(JobScheduler.class).cancelAll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private boolean reportJobPending() {
        return PendingJobs.has(1021);
    }

    @Test
    public void refreshIsReportedAndTheNextRequestWaitsForIt() throws Exception {
        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.MANUAL_REFRESH);
        assertTrue(reportJobPending());

        app.getSystemService(JobScheduler.class).cancelAll();
        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.TIMEZONE_ONLY);
        assertFalse(reportJobPending());

        // the request as ReportingManager handed it to the service
        Robolectric.buildService(Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.CALL_HOME")
                .putExtra("repoting_event_type", ReportingManager.ReportEventType.MANUAL_REFRESH));
        List<String> reports = server.received("/IosAppRest/UpdateDevSettings");
        assertEquals(1, reports.size());
        assertEquals(ComponentHolder.getComponent().getDeviceInfo().getDeviceId(), new JSONObject(reports.get(0)).getString("DeviceID"));

        // the report is done: the waiting time-zone request goes out
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reportJobPending());
    }

    @Test
    public void reportThatCannotReachTheServerIsSentAgainOnReconnect() throws Exception {
        server.stop();
        Robolectric.buildService(Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.CALL_HOME")
                .putExtra("repoting_event_type", ReportingManager.ReportEventType.DAILY_REPORTING));
        assertTrue(PrefUtils.getBoolean("LOCAL_REPORT", false));
        shadowOf(Looper.getMainLooper()).idle();

        // a ReportingManager of an earlier test, though reset, still hears the done broadcast and enqueues with its
        // own context: drop that enqueuer
        PendingJobs.clear();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(PrefUtils.contains("LOCAL_REPORT"));
        // the daily report goes out again (the device has no location provider, so it waits for no fix)
        assertTrue(reportJobPending());
    }

    @Test
    public void encryptedDeviceIsNotReportedJailbroken() throws Exception {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        ComponentHolder.setComponent(DaggerAppComponent.builder().module(new ContextModule(app)).build());
        Robolectric.buildService(Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.CALL_HOME")
                .putExtra("repoting_event_type", ReportingManager.ReportEventType.MANUAL_REFRESH));
        assertEquals("0", new JSONObject(server.received("/IosAppRest/UpdateDevSettings").get(0)).getString("Jailbroken"));
    }

    @Test
    public void dailyAlarmReportsAndIsSetAgain() {
        app.sendBroadcast(new Intent(app, ReportingAlarmReceiver.class).setAction("repotinging_manager_24_alarm"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reportJobPending());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent next = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("repotinging_manager_24_alarm", next.getAction());
    }

    @Test
    public void cloudSettingsSwitchTheVaultScreens() throws Exception {
        server.settings(new JSONObject().put("AlroVanEnabled", true).put("AlroVanMobileCreateEnabled", false)
                .put("MobileAlroVanEditEnabled", false));
        Robolectric.buildService(Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.GET_CLOUD_SETTING")
                .putExtra("repoting_event_type", ReportingManager.ReportEventType.MANUAL_REFRESH));
        assertTrue(AppLockUtils.isAlroVanEnabled());
        assertFalse(new alrovan.viewmodel.AlroVanListViewModel().getCreateEnabled().getValue());
        assertTrue(new alrovan.viewmodel.AlroVanListViewModel().getShareEnabled().getValue());
        assertFalse(PrefUtils.getBoolean("AlroVanMobileEditEnabled", true));
    }

    @Test
    @Config(shadows = KeptWork.class)
    public void tenantSettingsOfTheAnswerReachTheScreensThatReadThem() throws Exception {
        server.settings(new JSONObject().put("Status", true).put("EmailSystemEnabled", true).put("UseTelravioMDM", false)
                .put("NotAllowToChangePassword", true));
        Robolectric.buildActivity(MainDrawerActivity.class).setup();
        KeptWork.WORK.clear();
        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.MANUAL_REFRESH);
        Robolectric.buildService(Job.class).create().get().run(KeptWork.WORK.get(0));
        shadowOf(Looper.getMainLooper()).idle();

        // the tenant no longer manages the device: the open main screen asks to unenroll
        assertEquals(app.getString(R.string.dialog_unenroll_for_mdm_changed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the password change is gone from the settings
        IdentitySettings settings = Robolectric.buildActivity(IdentitySettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ((android.preference.PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.fragment_container)).findPreference(app.getString(R.string.change_password_key)));
        // the send-log screen has the server mail the device log
        Robolectric.buildActivity(SendLogActivity.class).setup();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) ((android.view.ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText("admin@example.com");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AuthenticationFragmentTest.await(() -> KeptWork.WORK.stream()
                .anyMatch(work -> work.getComponent().getClassName().equals(LogUploadService.class.getName())));
        for (Intent work : KeptWork.WORK) {
            if (work.getComponent().getClassName().equals(LogUploadService.class.getName())) {
                Robolectric.buildService(LogUploadServiceTest.Job.class).create().get().run(work);
            }
        }
        assertEquals(1, server.received("/DeviceLog/PostDeviceLog").size());
    }

    @Test
    public void failedAnswerChangesNoSetting() throws Exception {
        server.settings(new JSONObject().put("success", false).put("Message", "busy"));
        HashMap<String, ?> before = new HashMap<>(PrefUtils.getAll());
        Robolectric.buildService(Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.GET_CLOUD_SETTING")
                .putExtra("repoting_event_type", ReportingManager.ReportEventType.MANUAL_REFRESH));
        assertEquals(before, new HashMap<>(PrefUtils.getAll()));
    }
}
