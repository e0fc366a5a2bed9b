/*
 * Runs each given task by wrapping it in a Runnable and submitting it to the shared TaskExecutor
 * instance. The wrapper carries the BackgroundTask annotation.
 */
package app.events;

import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

public class MainThreadExecutor implements TaskRunner {
    public MainThreadExecutor() {
        super();
    }

    @Override
    public void execute(final Runnable task) {
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                task.run();
            }
        });
    }
}
