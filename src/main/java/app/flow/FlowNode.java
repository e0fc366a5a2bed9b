/*
 * A workflow node with named children and result names that select them.
 */
package app.flow;

import java.util.List;

import app.workflow.WorkflowNode;

public interface FlowNode extends WorkflowNode {
	Object[] getResults();
	List<WorkflowNode> getNodes(Object[] names);
	FlowNode addNode(Object name, WorkflowNode node);
}
