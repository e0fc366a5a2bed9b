package app.workflow;

import app.events.EventManager;
import app.events.ItemStateNotifier;
import app.events.ResultEventRegistry;
import app.events.TaskRunner;

/**
 * The factory interface to create used service.
 */
public interface ServiceFactory {

    /**
     * Create the event manager.
     * @return The EventManager
     */
    EventManager createExecutor();

    /**
     * Create the service to record a workflow execution.
     * @return The ItemStateNotifier
     */
    ItemStateNotifier createRecorder();

    /**
     * Create the result event registry.
     * @return The ResultEventRegistry
     */
    ResultEventRegistry createRouter();

    /**
     * Create the service to dispatch the tasks.
     * @return The TaskRunner
     */
    TaskRunner createStore();
}
