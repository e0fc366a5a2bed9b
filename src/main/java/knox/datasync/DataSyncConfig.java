package knox.datasync;

import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.PolicyEntry;

/**
 * Either list stays null when it was not loaded, and callers treat null as nothing to apply.
 */
public class DataSyncConfig extends BaseConfig {

    private List<PolicyEntry> allowList;
    private List<PolicyEntry> denyList;

    /**
     * This policy always reports not enforced, and setEnforced ignores its argument.
     */
    @Override
    public boolean isEnforced() {
        return false;
    }

    @Override
    public void setEnforced(boolean enforced) {

    }

	public List<PolicyEntry> getAllowList() {
        return allowList;
    }

	public List<PolicyEntry> getDenyList() {
        return denyList;
    }

	public void setAllowList(List<PolicyEntry> allowList) {
        this.allowList = allowList;
    }

	public void setDenyList(List<PolicyEntry> denyList) {
        this.denyList = denyList;
    }
}
