package app.workflow;

import app.eventtask.EventTaskHandle;
import app.events.ItemStateNotifier;
import app.events.TaskRunner;
import app.flow.FlowNode;
import app.log.LogUtil;

import java.util.List;
import java.util.Map;

/**
 * This class controls the execution of a workflow.
 * Instances of this class are created internally by WorkflowManager
 * and started on its TaskRunner.
 *
 * When an event task has no next node, an EndNode is created for it.
 * When a FlowNode yields more than one next node, each branch runs on the TaskRunner.
 */
final class WorkflowExecutor {
    private static final String TAG = "WorkflowController";

    private Workflow workflow;
    private String executionId;
    /**
     * Recorder and scheduler are captured at construction, so a later configure call does not
     * affect a running execution.
     */
    private ItemStateNotifier recorder = WorkflowManager.getInstance().getRecorder();
    private TaskRunner scheduler = WorkflowManager.getInstance().getStore();
    private boolean cancelled = false;
    private Object lock = new Object();

    public WorkflowExecutor(Workflow workflow, String executionId) {
        this.workflow = workflow;
        this.executionId = executionId;
    }

    /**
     * Static entry point so branch Runnables can run nodes on this executor.
     */
    static void runNode(WorkflowExecutor executor, WorkflowNode node) {
        executor.executeNode(node);
    }

    /**
     * Execute a workflow node, is the building block to
     * execute workflow.
     * @param node The workflow node to execute.
     */
    private void executeNode(WorkflowNode node) {
        if(node == null) {
            return;
        }

        LogUtil.info(TAG, "Execute node: " + node.getClass().getName());

        // Cancellation is checked only before each node, so a node that is already running
        // finishes first.
        synchronized (this.lock) {
            if (cancelled) {
                LogUtil.debug(TAG, "Execution cancelled at node: " + node.getClass().getName());
                recorder.markCancelled(executionId);
                // current execution has been cancelled, skip and return.
                return;
            }
        }

        // Record current node execution.
        recorder.markCompleted(executionId, node);
        // The node's name is overwritten with the execution id, and EndNode reports under that
        // name.
        node.setName(executionId);
        if(node instanceof EventTaskHandle) {
            EventTaskHandle task = (EventTaskHandle)node;
            // Blocks this thread until the task's event produces a result.
            int result = task.waitForEvent();

            recorder.postUpdate(executionId, task, result);

            WorkflowNode nextNode = task.getHandler();

            // A missing handler becomes an EndNode, so this path always records an end.
            if(nextNode == null) {
                LogUtil.warn(TAG, "Next node is null, auto create end node for it.");
                nextNode = new EndNode();
            }

            // Put current task execution result into the data
            // and let the next node to decide wich branch to run.
            Map<String,Object> data = task.getData();
            // The next node reads the task's result under "_result" to choose its branch.
            data.put("_result", result);
            nextNode.setData(data);
            // Chained nodes recurse on the same thread, so a long chain deepens the stack.
            executeNode(nextNode);
        } else if(node instanceof FlowNode) {
            FlowNode flow = (FlowNode)node;
            Object[] res = flow.getResults();
            recorder.postUpdate(executionId, flow, res);

            List<WorkflowNode> nextNodes = flow.getNodes(res);
            // A null list, or an empty one, ends the execution here without recording an end.
            if(nextNodes != null) {
                // A single branch runs inline on this thread; with several branches, each runs as
                // a TaskRunner task and gets the same flow.getData() result.
                if(nextNodes.size() == 1) {
                    WorkflowNode nextNode = nextNodes.get(0);
                    nextNode.setData(flow.getData());
                    executeNode(nextNode);
                } else {
                    // More than one branch, run all in background.
                    for (final WorkflowNode nextNode : nextNodes) {
                        nextNode.setData(flow.getData());
                        scheduler.execute(new Runnable() {
                            @Override
                            public void run() {
                                WorkflowExecutor.runNode(WorkflowExecutor.this, nextNode);
                            }
                        });
                    }
                }
            }
            else {
                LogUtil.debug(TAG, "Next node [trigger=" + res + "] is null, ignored");
            }
        } else if(node instanceof EndNode) {
            LogUtil.info(TAG, "Execution ended with EndNode");
            ((EndNode)node).recordEnd();
            recorder.postUpdate(executionId, (EndNode)node, null);
        } else {
            LogUtil.warn(TAG, "Unknown node type:" + node.getClass().getName());
        }
    }

    /**
     * Start this workflow execution.
     *
     * @param params The initial parameters of this execution.
     */
    public void start(Map<String, Object> params) {
        LogUtil.info(TAG, "Start executing workflow: " + workflow.getName());

        synchronized (this.lock) {
            if (cancelled) {
                throw new RuntimeException("Cannot start the workflow which has been cancelled.");
            }
        }

        recorder.markStarted(executionId);

        WorkflowNode startNode = this.workflow.getStartNode();
        if(params != null) {
            startNode.setData(params);
        }

        // Ready to execute the start node.
        executeNode(startNode);
    }
}
