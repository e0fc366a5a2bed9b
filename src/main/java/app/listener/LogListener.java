/*
 * Receives log messages at error, info and warning levels, plus events and data tied to a
 * WorkflowNode.
 */
package app.listener;

import app.workflow.WorkflowNode;

public interface LogListener {

    void logEvent(String event, WorkflowNode node, Object data);

    void logError(String message);

    void logInfo(String message);

    void logWarning(String message);

    void logData(String message, WorkflowNode workflowNode);
}
