package com.telravio.directcontrol.agenttoelm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.PrefUtils;

/** The daily AGENT_TO_ELM alarm reminds of the move from the Samsung agent to ELM while the agent still holds device admin. */
@RunWith(RobolectricTestRunner.class)
public class AgentToELMAlarmReceiverTest {
    private static final ComponentName AGENT_ADMIN =
            new ComponentName("com.telravio.agent.samsung", "com.telravio.agent.samsung.DAReceiver");
    private Application app;
    private DevicePolicyManager dpm;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(dpm).setActiveAdmin(AGENT_ADMIN);
    }

    private void alarm() {
        app.sendBroadcast(new Intent("com.telravio.directcontrol.action.AGENT_TO_ELM").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remindsWhileTheAgentIsAdminThenStops() {
        PrefUtils.setString("STATUS", "LOGGED IN SETTINGS");
        alarm();
        assertTrue(PrefUtils.getBoolean("PREF_AGENT_TO_ELM_PROMPT", false));
        assertNotNull(shadowOf(notifications).getNotification(3));

        dpm.removeActiveAdmin(AGENT_ADMIN);
        alarm();
        assertFalse(PrefUtils.getBoolean("PREF_AGENT_TO_ELM_PROMPT", true));
        assertNull(shadowOf(notifications).getNotification(3));
    }

    @Test
    public void notEnrolledDeviceIsNotReminded() {
        alarm();
        assertFalse(PrefUtils.contains("PREF_AGENT_TO_ELM_PROMPT"));
        assertNull(shadowOf(notifications).getNotification(3));
    }
}
