package app.workflow;

import app.events.EventManager;
import app.events.ItemStateNotifier;
import app.events.ResultEventRegistry;
import app.events.TaskRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Used to manage all registered workflows and
 * to start the workflows.
 */
public final class WorkflowManager {

    private static volatile WorkflowManager instance = null;

    private Map<String, Workflow> workflows = new HashMap<>();
    private Map<String, WorkflowExecutor> executors = new HashMap<>();
    private ItemStateNotifier recorder;
    private EventManager executor;
    private ResultEventRegistry router;
    private TaskRunner store;

    // Hide the default constructor.
    private WorkflowManager() {
        // Installs the default services through configure(null).
        this.configure(null);
    }

    /**
     * Generate a unique execution identifer.
     * @return The execution identifer.
     */
    private String newExecutionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Get the singleton instance of WorkflowManager.
     *
     * @return WorkflowManager instance.
     */
    public static WorkflowManager getInstance() {
        if(instance == null) {
            synchronized (WorkflowManager.class) {
                if(instance == null) {
                    instance = new WorkflowManager();
                }
            }
        }

        return instance;
    }

    /**
     * Start a workflow execution by workflow name and initial parameters.
     * The workflow should be registered into the workflow manager before call this method.
     *
     * @param workflowName   The name of workflow execution.
     * @param params The initial parameters for workflow execution.
     * @return The execution identifier.
     */
    public String startWorkflow(String workflowName, final Map<String, Object> params) {
        final Workflow workflow = workflows.get(workflowName);
        if(workflow == null) {
            throw new RuntimeException("Workflow with name=" + workflowName + " is not registered.");
        }

        final String executionId = newExecutionId();
        final WorkflowExecutor workflowExecutor = new WorkflowExecutor(workflow, executionId);

        // Store the workflow executor by its execution identifier.
        synchronized (executors) {
            // The executor is stored before scheduling, so the id is registered before start runs.
            executors.put(executionId, workflowExecutor);
        }

        store.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the TaskRunner, so exceptions from start are not thrown to the caller.
                workflowExecutor.start(params);
            }
        });

        return executionId;
    }

    /**
     * Get the currently used event manager.
     * @return The event manager.
     */
    public EventManager getExecutor() {
        return this.executor;
    }

    /**
     * Get the recorder used to record workflow executions.
     * @return The recorder.
     */
    public ItemStateNotifier getRecorder() {
        return this.recorder;
    }

    /**
     * Get the task runner which is used to dispatch the tasks.
     * @return The used task runner.
     */
    public TaskRunner getStore() {
        return this.store;
    }

    /**
     * Register a workflow to the manager.
     * @param workflow The workflow to register.
     * @return Self of manager.
     */
    public WorkflowManager registerWorkflow(Workflow workflow) {
        // A workflow with an existing name replaces the earlier one.
        workflows.put(workflow.getName(), workflow);
        return this;
    }

    /**
     * Configure the current workflow manager by the custom service factory.
     * Internally, it uses the provided service to create all needed service to
     * let the manager work properly.
     *
     * @param factory The service factory.
     */
    public void configure(ServiceFactory factory) {
        if(factory != null) {
            recorder = factory.createRecorder();
            executor = factory.createExecutor();
            router = factory.createRouter();
            store = factory.createStore();
        } else {
            this.configure(new DefaultServiceFactory());
        }
    }
}
