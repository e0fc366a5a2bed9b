package knox.audit;

import java.util.Map;

import app.log.LogUtil;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

/**
 * Container sub-task that switches the Knox audit log on or off as the "AuditLogEnabled" policy (key 5501 of the
 * audit log profile) says. Subclasses pick the audit log of the device owner or of the profile.
 */
public abstract class AuditLogPolicy<T> extends BasePolicy<T> {
    private static final int AUDITLOG_ENABLED = 5501;

    protected AuditLogApi policy;

    protected AuditLogPolicy(T container) {
        super(container);
    }

    public AuditLogApi getAuditLogPolicy() {
        return policy;
    }

    @Override
    public void loadConfig() {
        Map<Integer, String> policies = KnoxProviderUtils.getAuditLogPolicies();
        AuditLogSwitch config = new AuditLogSwitch();
        config.setEnabled(Boolean.parseBoolean(policies.get(AUDITLOG_ENABLED)));
        setConfig(config);
    }

    @Override
    public void apply() {
        AuditLogSwitch config = (AuditLogSwitch) getConfig();
        boolean enable = config.getEnabled();
        boolean done = enable == policy.isAuditLogEnabled()
                || (enable ? policy.enableAuditLog() : policy.disableAuditLog());
        LogUtil.debug(tag, "audit log enabled=" + enable + ", applied=" + done);
        config.setApplied(done);
    }
}
