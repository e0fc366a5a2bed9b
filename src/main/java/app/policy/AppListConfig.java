package app.policy;

import java.util.ArrayList;
import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

/**
 * The Knox container application policy (AppPolicyEntry rows of the agent provider), split into
 * its lists by policy type (app/knox6/KnoxPolicyDefinitions). Entries with status 1 are removals.
 */
public class AppListConfig extends BaseConfig {
    private final List<AppPolicyEntry> entries;

    public AppListConfig() {
        entries = KnoxProviderUtils.getApplicationPolicies();
    }

    private List<AppPolicyEntry> ofType(int type) {
        List<AppPolicyEntry> list = new ArrayList<>();
        for (AppPolicyEntry entry : entries) {
            if (entry.type == type) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * The applications installed into a new container ("InstallApplication").
     */
    public List<AppPolicyEntry> getAppEntries() {
        return getInstallWhitelistApps();
    }

    public List<AppPolicyEntry> getDisabledApps() {
        return ofType(1);
    }

    public List<AppPolicyEntry> getInstallWhitelistApps() {
        return ofType(2);
    }

    public List<AppPolicyEntry> getHomeShortcutApps() {
        return ofType(3);
    }

    public List<AppPolicyEntry> getDataClearableWhitelistApps() {
        return ofType(4);
    }

    public List<AppPolicyEntry> getDataClearableBlacklistApps() {
        return ofType(5);
    }

    public List<AppPolicyEntry> getCacheClearableWhitelistApps() {
        return ofType(6);
    }

    public List<AppPolicyEntry> getCacheClearableBlacklistApps() {
        return ofType(7);
    }

    public List<AppPolicyEntry> getMoveToContainerApps() {
        return ofType(8);
    }

    public List<AppPolicyEntry> getInstallPackageWhiteList() {
        return ofType(9);
    }

    public List<AppPolicyEntry> getInstallPackageBlackList() {
        return ofType(10);
    }

    public List<AppPolicyEntry> getInstallSignatureWhiteList() {
        return ofType(12);
    }

    public List<AppPolicyEntry> getInstallSignatureBlackList() {
        return ofType(13);
    }

    public List<AppPolicyEntry> getUninstallDisallowedApps() {
        return ofType(14);
    }

    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isApplicationPolicyChanged();
    }

    @Override
    public void setApplied(boolean applied) {
        KnoxProviderUtils.setApplicationPolicyChanged(!applied);
    }
}
