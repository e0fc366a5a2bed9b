package app.events;

/**
 * This interface describes an object, such as a handler or an executor,
 * used to execute or submit a runnable for execution on the appropriate thread.
 */
public interface TaskRunner {

    /**
     * The implementation decides the thread, so callers should not assume the task runs
     * synchronously.
     */
    public void execute(Runnable task);
}
