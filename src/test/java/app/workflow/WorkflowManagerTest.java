package app.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.eventtask.AbstractEventTask;
import app.listener.LogListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A workflow step waits for its named event; the step result that a receiver sends through
 * getExecutor().sendResult (as SamsungAgentActivity does for "activate-da") resumes it, and the
 * recorder's listeners hear the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WorkflowManagerTest {

    /** A step that asks for nothing and then waits for "activate-da". */
    static class WaitingStep extends AbstractEventTask {
        final CountDownLatch waiting = new CountDownLatch(1);

        WaitingStep() {
            super("activate-da");
        }

        @Override
        protected int runTask() {
            waiting.countDown();
            return 0;
        }
    }

    /** Starts a workflow of the one step; the reference gets the step's result once it resumes. */
    private static AtomicReference<Object> start(final WaitingStep step) {
        step.bindHandler(new EndNode());
        WorkflowManager manager = WorkflowManager.getInstance();
        manager.registerWorkflow(new Workflow() {
            @Override
            public WorkflowNode getStartNode() {
                return step;
            }

            @Override
            public String getName() {
                return "test-flow";
            }
        });
        final AtomicReference<Object> stepResult = new AtomicReference<>();
        manager.getRecorder().addListener(new LogListener() {
            @Override
            public void logEvent(String event, WorkflowNode node, Object data) {
                if (node == step) {
                    stepResult.set(data);
                }
            }

            @Override public void logError(String message) { }
            @Override public void logInfo(String message) { }
            @Override public void logWarning(String message) { }
            @Override public void logData(String message, WorkflowNode workflowNode) { }
        });

        manager.startWorkflow("test-flow", null);
        return stepResult;
    }

    private static void awaitResult(AtomicReference<Object> stepResult) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (stepResult.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, stepResult.get());
    }

    @Test
    public void stepResultResumesTheWorkflow() throws Exception {
        WaitingStep step = new WaitingStep();
        AtomicReference<Object> stepResult = start(step);
        assertTrue(step.waiting.await(10, TimeUnit.SECONDS));
        WorkflowManager.getInstance().getExecutor().sendResult("activate-da", 1);
        awaitResult(stepResult);
    }

    /** A result delivered while the step is still running, before it waits, resumes it too. */
    @Test
    public void resultDeliveredBeforeTheStepWaitsResumesIt() throws Exception {
        final CountDownLatch delivered = new CountDownLatch(1);
        WaitingStep step = new WaitingStep() {
            @Override
            protected int runTask() {
                super.runTask();
                try {
                    delivered.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
        };
        AtomicReference<Object> stepResult = start(step);
        assertTrue(step.waiting.await(10, TimeUnit.SECONDS));
        WorkflowManager.getInstance().getExecutor().sendResult("activate-da", 1);
        shadowOf(Looper.getMainLooper()).idle();
        delivered.countDown();
        awaitResult(stepResult);
    }
}
