package app.cert;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.HashMap;

import app.knox.ContainerManagerBase;
import app.knox5.SamsungAgent;
import app.log.LogUtil;
import knox.provider.BaseConfig;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

/**
 * Applies the Knox device restriction policy (key 10001 "AllowOtherAdminAppInstallation",
 * AllowOtherAdminAppController) to the device: whether other device admin apps may be installed.
 */
public class CertComponent<T extends ContainerManagerBase> extends BasePolicy<T> {

    public CertComponent(T controller) {
        super(controller);
    }

    @Override
    public void loadConfig() {
        DeviceRestrictionSettings settings = new DeviceRestrictionSettings();
        settings.allowAdminAppInstallation = KnoxProviderUtils.getKnoxDeviceRestrictions().get(10001);
        setConfig(settings);
    }

    /** Without a stored value nothing is set and the policy counts as applied. */
    @Override
    public void apply() {
        DeviceRestrictionSettings settings = (DeviceRestrictionSettings) getConfig();
        if (settings.allowAdminAppInstallation == null) {
            settings.setApplied(true);
            return;
        }
        HashMap<String, Boolean> results = new HashMap<>();
        boolean result = false;
        try {
            ApplicationPolicy applicationPolicy =
                    EnterpriseDeviceManager.getInstance(SamsungAgent.requireApplication()).getApplicationPolicy();
            result = applicationPolicy.preventNewAdminInstallation(!Boolean.parseBoolean(settings.allowAdminAppInstallation));
            settings.setApplied(true);
        } catch (SecurityException e) {
            LogUtil.warn(tag, "Failed to apply device restriction policy " + e);
        }
        results.put("knox_device_restriction_allowadminappinstallation", result);
        PolicyReporter.report("knox_device_restriction", 1, result ? 1 : 0, results);
    }

    /** Applied while no device restriction change is flagged. */
    static class DeviceRestrictionSettings extends BaseConfig {
        String allowAdminAppInstallation;

        @Override
        public boolean isApplied() {
            return !KnoxProviderUtils.isKnoxDeviceRestrictionPolicyChanged();
        }

        @Override
        public void setApplied(boolean applied) {
            KnoxProviderUtils.setKnoxDeviceRestrictionPolicyChanged(!applied);
        }
    }
}
