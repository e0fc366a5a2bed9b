package com.telravio.directcontrol.activity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.telravio.directcontrol.customscheme.CustomSchemeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.prefs.PrefUtils;

/**
 * A custom-scheme link to a valid host is handed to CustomSchemeService, a sign-in link once the user
 * approves it, and the screen closes; the screen runs its behaviours (portrait on a phone).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomSchemeActivityTest {
    @Test
    public void linkIsHandedToTheService() {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.init(app);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tenant.example.com/appsso?SsoRequest=%7B%7D"));
        Activity screen = Robolectric.buildActivity(CustomSchemeActivity.class, link).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(screen.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(CustomSchemeService.class.getName(), jobs.get(0).getService().getClassName());
    }

    @Test
    public void deniedSignInLinkIsNotHandedOn() {
        Application app = RuntimeEnvironment.getApplication();
        PrefUtils.init(app);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tenant.example.com/appsso?SsoRequest=%7B%22SessionId%22%3A%22s-1%22%7D"));
        Activity screen = Robolectric.buildActivity(CustomSchemeActivity.class, link).setup().get();
        assertEquals(0, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(0, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
    }
}
