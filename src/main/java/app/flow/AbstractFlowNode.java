/*
 * Keeps a node's children by name in insertion order, so getNodes can turn result names into the
 * matching child nodes.
 */
package app.flow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.workflow.BaseNode;
import app.workflow.WorkflowNode;

public abstract class AbstractFlowNode extends BaseNode implements FlowNode {
	protected Map<Object, WorkflowNode> children = new LinkedHashMap<>();

	@Override
	public List<WorkflowNode> getNodes(final Object[] names) {
		if (names == null) {
			return null;
		}
		
		final List<WorkflowNode> nodes = new ArrayList<>();
		// Names with no child are skipped, so the list can be shorter than names or empty; a null
		// array gives null.
		for (final Object name : names) {
			final WorkflowNode node = children.get(name);
			if (node != null) {
				nodes.add(node);
			}
		}
		
		return nodes;
	}
	
	@Override
	public FlowNode addNode(final Object name, final WorkflowNode node) {
		// A null name falls back to node.toString(), and each added child gets this node as its
		// next node.
		final Object objName = (name == null) ? node.toString() : name;
		children.put(objName, node);
		node.addNext(this);
		return this;
	}
}
