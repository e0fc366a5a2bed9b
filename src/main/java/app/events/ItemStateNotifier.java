/*
 * Contract for tracking a named item's lifecycle (started, updated, completed, failed or
 * cancelled) and for adding or removing the listeners told of those changes.
 */
package app.events;

import java.util.Map;

import app.listener.LogListener;
import app.workflow.WorkflowNode;

public interface ItemStateNotifier {

    public void addListener(LogListener listener);

    public void markStarted(String itemName);

    public void removeListener(LogListener listener);

    public void markFailed(String program, Map<String, Object> data);

    public void postUpdate(String itemName, WorkflowNode node, Object data);

    public void markCompleted(String program, WorkflowNode node);

    public void markCancelled(String itemName);

}
