package com.telravio.directcontrol.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.authentication.AuthenticationFragmentTest;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.prefs.PrefUtils;
import app.util.AppLockUtils;
import com.google.firebase.messaging.RemoteMessage;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.reporting.ReportingServiceTest;
import mgmt.ManagementServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import start.Enrolled;
import start.FreshProcess;

/** Push messages as FCM hands them to the listener service, one data_key at a time. */
@RunWith(RobolectricTestRunner.class)
public class DirectControlFcmListenerServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    @Before
    public void fresh() throws Exception {
        FreshProcess.reset();
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        FreshProcess.reset();
    }

    private void enroll() throws Exception {
        server = Enrolled.enroll();
        app.getSystemService(JobScheduler.class).cancelAll();
    }

    private void push(String key, String value) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("agent@fcm").addData("data_key", key)
                .addData("notify_time", "2026-12-16T10:00:00.000Z");
        if (value != null) {
            message.addData("data_value", value);
        }
        Robolectric.buildService(DirectControlFcmListenerService.class).create().get().onMessageReceived(message.build());
        ShadowLooper.idleMainLooper();
    }

    /** The services whose jobs are scheduled. */
    private List<String> scheduledJobs() {
        List<String> services = new ArrayList<>();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            services.add(job.getService().getClassName());
        }
        return services;
    }

    @Test
    public void callHomeStartsTheCommandLoop() throws Exception {
        enroll();
        push("ClientAppCallHome", null);
        assertTrue(scheduledJobs().toString(), scheduledJobs().contains("com.telravio.directcontrol.command.ClientCommandService"));
    }

    /** A token that FCM hands over (the tenant's push type is Fcm) is kept encrypted in the device's key store's
     *  cipher and reported to the server. */
    @Test
    public void newTokenIsStoredEncryptedAndReported() throws Exception {
        enroll();
        assertEquals("Fcm", PushNotificationUtil.getPushType());
        Robolectric.buildService(DirectControlFcmListenerService.class).create().get().onNewToken("token-1");
        ShadowLooper.idleMainLooper();

        JSONObject stored = new JSONObject(PrefUtils.getString("pref_push_notification_token", null));
        assertEquals(1, stored.getInt("EncryptedType"));
        assertNotEquals("token-1", stored.getString("EncryptedText"));
        assertEquals("token-1", PushNotificationUtil.getToken());
        // the token report, as ReportingManager hands it to the reporting service
        Robolectric.buildService(ReportingServiceTest.Job.class).create().get().run(new Intent("com.telravio.directcontrol.action.REPORT_C2DM_TOKEN")
                .putExtra("repoting_event_type", ReportingManager.ReportEventType.TOKEN_ONLY));
        List<String> reports = server.received("/IosAppRest/UpdateDevSettings");
        assertEquals("token-1", new JSONObject(reports.get(reports.size() - 1)).getString("Token"));
    }

    @Test
    public void messageBeforeEnrollmentIsDropped() {
        push("ClientAppCallHome", null);
        assertEquals(0, scheduledJobs().size());
    }

    @Test
    public void forceUnenrollUnenrollsWithoutAnnouncing() throws Exception {
        enroll();
        assertTrue(AppLockUtils.isLoggedIn());
        push("ForceUnenroll", null);
        AuthenticationFragmentTest.await(() -> !AppLockUtils.isLoggedIn());
        assertFalse(AppLockUtils.isLoggedIn());
        assertEquals(0, server.received("/IosAppRest/AnnounceUnenroll").size());
    }

    @Test
    public void appLockMessages() throws Exception {
        enroll();
        final List<String> local = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                local.add(intent.getAction());
            }
        }, new IntentFilter("com.telravio.directcontrol.app.activity.behavior.ACTION_PIN_NOT_SET"));

        push("LockClientApp", null);
        assertEquals(1, local.size());
        assertFalse(PrefUtils.getBoolean("pref_app_force_lock", false));

        AppLockUtils.setAppLockPin("1234");
        push("LockClientApp", null);
        assertTrue(PrefUtils.getBoolean("pref_app_force_lock", false));

        push("ResetClientAppLockPin", null);
        assertFalse(AppLockUtils.hasAppLockPin());

        push("LockClientAppByAdmin", null);
        assertEquals(1, AppLockUtils.getAdminAppLockStatus());
        push("UnlockClientAppByAdmin", null);
        assertEquals(0, AppLockUtils.getAdminAppLockStatus());
    }

    @Test
    public void otherMessagesReachTheirHandlers() throws Exception {
        enroll();
        push("NotifyPasswordExpiryInfo", "5");
        assertEquals(5, PrefUtils.getInt("pref_password_expiry_days_left", -1));

        PrefUtils.setBoolean("DisableLocation", true);
        push("Location", null);
        assertFalse(PrefUtils.getBoolean("DisableLocation", true));

        push("SendCmaChallenge", "{}");
        assertTrue(PrefUtils.getBoolean("pref_to_show_latest_popup_notification", false));
    }
}
