/*
 * Builds the enrollment workflow as a chain of tasks joined by branch nodes keyed on each task's
 * result. The order is login, welcome screen, device admin activation, ELM activation, then
 * completion. A failure result at any step leads to EnrollFailedTask and an end node. A skip from
 * the welcome screen still goes on to device admin, while a skip from device admin or ELM goes
 * straight to completion.
 */
package enrollment;

import app.eventtask.EventTaskHandle;
import app.flow.XorSplitNode;
import app.workflow.EndNode;
import app.workflow.Workflow;
import app.workflow.WorkflowNode;

/**
 * Enrollment flow
 *
 */
public class EnrollmentFlow implements Workflow {

	@Override
	public WorkflowNode getStartNode() {
		// branch keys are task results: 0 success, 1 failed, 3 skipped
		EnrollCompleteTask enrollCompleteTask = new EnrollCompleteTask();
		// A single completion handle is shared by every success and skip branch that reaches it.
		// It is built first because the earlier nodes refer to it.
		EventTaskHandle enrollCompleteTaskhandle = enrollCompleteTask.bindHandler(new EndNode());

		ActivateELMTask activateELMTask = new ActivateELMTask();
		// The ELM node also routes result 2 to a failure handler, just like 1.
		EventTaskHandle activateELMTaskhandle = activateELMTask.bindHandler(
                new XorSplitNode()
                        .addNode(3, enrollCompleteTaskhandle)
                        .addNode(1, new EnrollFailedTask().bindHandler(new EndNode()))
                        .addNode(2, new EnrollFailedTask().bindHandler(new EndNode()))
                        .addNode(0, enrollCompleteTaskhandle));

        ActivateDATask activateDATask = new ActivateDATask();
		EventTaskHandle activateDATaskhandle = activateDATask.bindHandler(
                new XorSplitNode()
                        .addNode(3, enrollCompleteTaskhandle)
                        .addNode(0, activateELMTaskhandle)
                        .addNode(1, new EnrollFailedTask().bindHandler(new EndNode())));

		WelcomeTask welcomeTask = new WelcomeTask();
        return new EnrollTask().bindHandler(new XorSplitNode()
                        .addNode(1, new EnrollFailedTask().bindHandler(new EndNode()))
                        .addNode(0 , 
                        		 welcomeTask.bindHandler(new XorSplitNode()
                        				 .addNode(3, activateDATaskhandle)
                        				 .addNode(0, activateDATaskhandle)
                        				 .addNode(1, new EnrollFailedTask().bindHandler(new EndNode())))));	
	}

	@Override
	public String getName() {
		return "enrollment-flow";
	}
}
