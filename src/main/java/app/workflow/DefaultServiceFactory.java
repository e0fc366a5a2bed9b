/*
 * WorkflowManager.configure uses this when given a null factory. Each create call builds a new
 * instance, so every configure pass gets its own set of services.
 */
package app.workflow;

import app.events.EventManager;
import app.events.ItemStateManager;
import app.events.ItemStateNotifier;
import app.events.MainThreadExecutor;
import app.events.ResultEventManager;
import app.events.ResultEventRegistry;
import app.events.TaskRunner;
import app.events.WorkflowEventManager;

class DefaultServiceFactory implements ServiceFactory {
    @Override
    public EventManager createExecutor() {
        return new WorkflowEventManager();
    }

    @Override
    public ItemStateNotifier createRecorder() {
        return new ItemStateManager();
    }

    @Override
    public ResultEventRegistry createRouter() {
        return new ResultEventManager();
    }

    @Override
    public TaskRunner createStore() {
        return new MainThreadExecutor();
    }
}
