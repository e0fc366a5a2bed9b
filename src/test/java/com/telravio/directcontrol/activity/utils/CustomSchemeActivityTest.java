package com.telravio.directcontrol.activity.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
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

import java.util.List;

import app.prefs.PrefUtils;

/**
 * A custom-scheme link to a valid host is handed to CustomSchemeService and the screen closes; the
 * screen runs its behaviours (portrait on a phone).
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

        assertTrue(screen.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(CustomSchemeService.class.getName(), jobs.get(0).getService().getClassName());
    }
}
