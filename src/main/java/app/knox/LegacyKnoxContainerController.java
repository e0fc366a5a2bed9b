/*
 * Reuses its parent's configuration cloning and replaces the per-app, command, email permission
 * and certificate sync handlers with legacy classes. Each is cached in the same inherited field
 * the parent uses. Email account sync, Exchange and firewall are delegated straight to the parent,
 * so those handlers are the parent's.
 */
package app.knox;

import app.email.EmailPermissionContainerTask;
import app.knox.cert.CertificateSyncTaskV2;
import app.knox.restriction.CcModeRestriction;
import app.knox3.KnoxCommandHandlerLegacy;
import knox.provider.BasePolicy;

public class LegacyKnoxContainerController extends KnoxConfigCloningController {

    @Override
    public synchronized BasePolicy getPerAppPolicy() {
        if (emailPermissionPolicy == null) {
            emailPermissionPolicy = new CcModeRestriction(this);
        }
        return emailPermissionPolicy;
    }

    @Override
    public synchronized BasePolicy getCommandPolicy() {
        if (restrictionPolicy == null) {
            restrictionPolicy = new KnoxCommandHandlerLegacy(this);
        }
        return restrictionPolicy;
    }

    @Override
    public synchronized BasePolicy getEmailAccountSync() {
        // Delegating keeps the parent's Knox2EmailAccountSync in the shared field, created on the
        // first call just as in the parent.
        return super.getEmailAccountSync();
    }

    @Override
    public synchronized BasePolicy getEmailPermissionTask() {
        if (premiumVpnPolicy == null) {
            premiumVpnPolicy = new EmailPermissionContainerTask(this);
        }
        return premiumVpnPolicy;
    }

    @Override
    public synchronized BasePolicy getExchangePolicy() {
        return super.getExchangePolicy();
    }

    @Override
    public synchronized BasePolicy getFirewallPolicy() {
        return super.getFirewallPolicy();
    }

    @Override
    public synchronized BasePolicy getVpnPolicy() {
        if (null == auditLogPolicy) {
            auditLogPolicy = new CertificateSyncTaskV2(this);
        }
        return auditLogPolicy;
    }

    @Override
    public synchronized BasePolicy getContainerPolicy() {
        return null;
    }

}
