/*
 * Holds the store policy settings: an enabled flag set by the loader, plus two package lists
 * filtered from KnoxProviderUtils.getApplicationPolicies() when the object is built. The policy
 * queries these lists by package name during apply. The applied state lives in a changed flag in
 * KnoxProviderUtils, not in a field.
 */
package app.policy5;

import app.log.LogUtil;
import app.policy.AppPolicyEntry;

import java.util.ArrayList;
import java.util.List;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

import org.apache.commons.lang3.StringUtils;

public class PlayPolicySettings extends BaseConfig {


    /**
     * Defaults to false, so settings without a stored value take the disabling path.
     */
    private boolean enabled;
    private List<AppPolicyEntry> disabledPackages = new ArrayList<>();
    private List<AppPolicyEntry> installerPackages = new ArrayList<>();


    /**
     * The lists are filled only here, so entries changed after construction are not seen by this
     * instance.
     */
    public PlayPolicySettings() {
        loadDisabledPackages();
        loadInstallerPackages();
    }

    private void loadDisabledPackages() {
        for(AppPolicyEntry entry : KnoxProviderUtils.getApplicationPolicies()) {
            if(entry.type == 1 &&
                    entry.status != 1) {
                disabledPackages.add(entry);
            }
        }
    }

    private void loadInstallerPackages() {
        for(AppPolicyEntry entry : KnoxProviderUtils.getApplicationPolicies()) {
            if(entry.type == 2 &&
                    entry.status != 1) {
                installerPackages.add(entry);
            }
        }
    }

    /**
     * Allowed-by-Knox is the inverse of the stored changed flag, so setApplied(true) clears
     * that flag.
     */
    @Override
    public boolean isApplied() {
        return !KnoxProviderUtils.isGooglePlayPolicyChanged();
    }

    @Override
    public void setApplied(boolean flag) {
        KnoxProviderUtils.setGooglePlayPolicyChanged(!flag);
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Scans the list in order; StringUtils.equals treats two nulls as equal, so a null name
     * matches an entry whose packageName is null.
     */
    public boolean isPackageDisabled(String packageName) {
        for(AppPolicyEntry entry : disabledPackages) {
            if(StringUtils.equals(entry.packageName, packageName)) {
                LogUtil.info("GooglePlayPolicy", "The package is added in the application policy->pplications to be disabled: " + packageName);
                return true;
            }
        }

        return false;
    }

    /**
     * The disabling path consults this to keep com.android.vending on the install whitelist.
     */
    public boolean isInstallerPackage(String packageName) {
        for(AppPolicyEntry entry : installerPackages) {
            if(StringUtils.equals(entry.packageName, packageName)) {
                LogUtil.info("GooglePlayPolicy", "The package is added in the application policy->Applications that can install other applications: " + packageName);
                return true;
            }
        }

        return false;
    }

    public void setEnabled(boolean v) {
        enabled = v;
    }
}
