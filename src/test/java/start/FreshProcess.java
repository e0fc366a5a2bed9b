package start;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.broadcast.LocalBroadcaster;
import app.policy6.KeyValueStore;
import app.policy6.SamsungAgentManager;
import app.task2.TaskExecutor;

/**
 * The tests of one class share one JVM (each class has its own), so the statics of one test's process
 * outlive it. A test that
 * schedules jobs or walks the enrollment screens starts from what a new process holds: no pending
 * background work, no job enqueuers bound to an earlier test's JobScheduler, an empty enrollment
 * status, no agent manager or in-process broadcasts bound to an earlier Application.
 */
public final class FreshProcess {
    private FreshProcess() {
    }

    public static void reset() throws ReflectiveOperationException, InterruptedException {
        // work that an earlier test handed to the shared pool ends before the next test's process begins
        Field pool = TaskExecutor.class.getDeclaredField("executor");
        pool.setAccessible(true);
        ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(TaskExecutor.getInstance());
        long end = System.currentTimeMillis() + 20000;
        while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        clear(JobIntentService.class, "sClassWorkEnqueuer");
        KeyValueStore.clear();
        forget(SamsungAgentManager.class, "instance");
        // in-process broadcasts reach only this test's receivers
        forget(LocalBroadcastManager.class, "mInstance");
        forget(LocalBroadcaster.class, "instance");
        // singletons that hold the Application (and its OTP store) they were made with
        forget(app.otp.OtpManager.class, "instance");
        forget(app.notification.NotificationController.class, "instance");
        forget(com.telravio.directcontrol.reporting.LocationController.class, "instance");
    }

    private static void forget(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    private static void clear(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        ((Map<?, ?>) field.get(null)).clear();
    }
}
