/*
 * Audit policy for a container manager, backed by the device-wide KnoxAuditPolicy built in its
 * constructor.
 */
package knox.audit;

import app.knox.ContainerManagerBase;

public class OwnerAuditPolicy extends AuditLogPolicy<ContainerManagerBase> {

	public OwnerAuditPolicy(ContainerManagerBase containerManager) {
		super(containerManager);
		
		this.policy = new KnoxAuditPolicy();
	}
}
