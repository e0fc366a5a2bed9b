package app.workflow;

import java.util.Map;

/**
 * Define the base interface for workflow node implementation.
 */
public interface WorkflowNode {

    /**
     * Set the data of this workflow node.
     * @param data The data set.
     */
    void setData(Map<String, Object> data);

    /**
     * Get the data of current execution.
     * @return The data set.
     */
    Map<String, Object> getData();

    /**
     * Add the next node of current workflow node.
     * @param node The next node.
     */
    void addNext(WorkflowNode node);

    /**
     * Set the name of current workflow node.
     * @param name The workflow node name.
     */
    void setName(String name);

    /**
     * Get the name of current workflow node.
     * @return The workflow node name.
     */
    String getName();
}
