/*
 * Workflow that runs only the failed-enrollment rollback, with no login step before it, and then
 * ends.
 */
package enrollment;

import app.workflow.EndNode;
import app.workflow.Workflow;
import app.workflow.WorkflowNode;

public class LightUnenrollmentFlow implements Workflow{

    @Override
    public WorkflowNode getStartNode() {
        return new EnrollFailedTask().bindHandler(new EndNode());
    }

    @Override
    public String getName() {
        return "light-unenrollment-flow";
    }
}
