package app.workflow;

/**
 * Registered under getName; every execution begins at getStartNode.
 */
public interface Workflow {

    /**
     * Get the start node of current workflow.
     * @return The start node.
     */
    WorkflowNode getStartNode();

    /**
     * Get the name of current workflow.
     * @return The name.
     */
    String getName();
}
