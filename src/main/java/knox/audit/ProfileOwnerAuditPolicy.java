package knox.audit;

import app.knox.KnoxContainerController;

/**
 * Audit policy scoped to one Knox container.
 */
public class ProfileOwnerAuditPolicy extends AuditLogPolicy<KnoxContainerController> {

	public ProfileOwnerAuditPolicy(KnoxContainerController containerController) {
		super(containerController);
		
		// Built from getController(), which super() has just set from the controller.
		this.policy = new ProfileAuditPolicy(this.getController());
		
	}

}
