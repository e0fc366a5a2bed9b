/*
 * Carries the wanted audit-log enabled flag. Its applied state is stored inverted in
 * KnoxProviderUtils as the audit-log-policy-changed flag.
 */
package knox.audit;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

public class AuditLogSwitch extends BaseConfig {

	private boolean enabled;
	
    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isAuditLogPolicyChanged();
    }

    @Override
    public void setApplied(boolean applied) {
        // setApplied(false) marks the policy as changed and pending.
        KnoxProviderUtils.setAuditLogPolicyChanged(!applied);
    }

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
