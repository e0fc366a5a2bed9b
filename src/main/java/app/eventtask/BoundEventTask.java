/*
 * Workflow node that records the node handling it; bindHandler also links this task after that
 * handler and returns it for chaining.
 */
package app.eventtask;

import app.workflow.BaseNode;
import app.workflow.WorkflowNode;

public abstract class BoundEventTask extends BaseNode implements EventTaskHandle {
    protected WorkflowNode handler;

    @Override
    public WorkflowNode getHandler() {
        return this.handler;
    }

    public EventTaskHandle bindHandler(WorkflowNode handler) {
        this.handler = handler;
        handler.addNext(this);
        return this;
    }
}
