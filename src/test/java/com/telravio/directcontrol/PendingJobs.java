package com.telravio.directcontrol;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import androidx.core.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The jobs waiting in the running test's JobScheduler. JobIntentService keeps each service's enqueuer, and with
 * it the JobScheduler of the test that enqueued first, in a static map that outlives the test: clear() empties
 * it so that work enqueued afterwards lands in this test's scheduler.
 */
public final class PendingJobs {
    private PendingJobs() {
    }

    public static void clear() throws ReflectiveOperationException {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        synchronized (JobIntentService.class) {
            ((Map<?, ?>) enqueuers.get(null)).clear();
        }
    }

    public static boolean has(int jobId) {
        for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (job.getId() == jobId) {
                return true;
            }
        }
        return false;
    }
}
