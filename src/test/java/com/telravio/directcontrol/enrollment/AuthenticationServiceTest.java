package com.telravio.directcontrol.enrollment;

import static org.junit.Assert.assertEquals;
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

import com.telravio.directcontrol.MdmRetrieveService;
import mgmt.ManagementServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.Enrolled;
import start.FreshProcess;

/** The unenrollment and light unenrollment workflows, started as AuthenticationService's callers start them. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ManagementServer server;

    /** The job service as the system runs it. */
    static class Job extends AuthenticationService {
        void run(Intent intent) {
            onHandleWork(intent);
        }
    }

    @Before
    public void enroll() throws Exception {
        FreshProcess.reset();
        server = Enrolled.enroll();
        context.getSystemService(JobScheduler.class).cancelAll();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        FreshProcess.reset();
    }

    private boolean scheduled(Class<?> service) {
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unenrollmentFlowHandsOffToMdmRetrieveService() throws Exception {
        AuthenticationService.startUnenrollment();
        assertTrue(scheduled(AuthenticationService.class));
        // the work that startUnenrollment enqueued
        Robolectric.buildService(Job.class).create().get().run(new Intent().putExtra("enrollment-type", 2));
        AuthenticationFragmentTest.await(() -> scheduled(MdmRetrieveService.class));
        assertTrue(scheduled(MdmRetrieveService.class));
    }

    @Test
    public void lightUnenrollmentAnnouncesAndResets() throws Exception {
        AtomicBoolean undone = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                undone.set(true);
            }
        }, new IntentFilter("ACTION_UNENROLLMENT"));
        Robolectric.buildService(Job.class).create().get().run(new Intent().putExtra("enrollment-type", 3));
        AuthenticationFragmentTest.await(undone::get);
        assertEquals(1, server.received("/IosAppRest/AnnounceUnenroll").size());
        assertTrue(server.devices().isEmpty());
    }
}
