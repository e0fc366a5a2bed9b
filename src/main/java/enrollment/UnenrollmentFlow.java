/*
 * Single-step workflow: it runs UnenrollmentTask, which hands unenrollment to a background
 * service, then ends.
 */
package enrollment;

import app.workflow.EndNode;
import app.workflow.Workflow;
import app.workflow.WorkflowNode;

public class UnenrollmentFlow implements Workflow {

	@Override
	public WorkflowNode getStartNode() {
		return new UnenrollmentTask().bindHandler(new EndNode());
	}

	@Override
	public String getName() {
		return "unenrollment-flow";
	}

}
