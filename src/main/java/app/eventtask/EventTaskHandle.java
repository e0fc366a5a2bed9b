/*
 * Workflow node contract for tasks that pause for an event and expose their handler.
 */
package app.eventtask;

import app.workflow.WorkflowNode;

public interface EventTaskHandle extends WorkflowNode {
    WorkflowNode getHandler();

    int waitForEvent();
}
