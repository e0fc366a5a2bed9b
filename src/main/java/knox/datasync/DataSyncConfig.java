/*
 * Holds the allow and deny lists of sub-profile values that the data sync policies load and then
 * apply; either list stays null when it was never set.
 */
package knox.datasync;

import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.SubProfileValue;

public class DataSyncConfig extends BaseConfig {

    /**
     * Entries are read as appName|property strings; the policies skip any entry that does not have
     * both parts.
     */
    private List<SubProfileValue> allowList;
    private List<SubProfileValue> denyList;

    /**
     * This policy always reports not applied, and setApplied ignores its argument.
     */
    @Override
    public boolean isApplied() {
        return false;
    }

    @Override
    public void setApplied(boolean enforced) {

    }

	public List<SubProfileValue> getAllowList() {
        return allowList;
    }

	public List<SubProfileValue> getDenyList() {
        return denyList;
    }

	public void setAllowList(List<SubProfileValue> allowList) {
        this.allowList = allowList;
    }

	public void setDenyList(List<SubProfileValue> denyList) {
        this.denyList = denyList;
    }
}
