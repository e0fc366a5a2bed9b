/*
 * Switches a fixed set of store-related packages and components inside a Knox container on or off,
 * following the PlayPolicySettings returned by getConfig(). apply() picks the disabling or
 * enabling path, falls back to disabling when enabling fails, then reports the outcome through
 * PolicyReporter. Both paths share the static package list and component maps that the constructor
 * fills. Each path folds the boolean results of its state-changing Knox calls into one success
 * flag, so a single false result fails the run.
 */
package app.policy5;

import app.knox.KnoxContainerController;
import app.log.LogUtil;

import android.content.ComponentName;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.HashMap;
import java.util.Map;

import knox.provider.PolicyReporter;

public final class GooglePlayPolicy extends PolicyBase<KnoxContainerController> {

    /**
     * The disable path turns off each of these packages whether or not it is installed; the enable
     * path turns one on only when it is installed and not named in the settings' disabled list.
     */
    private static final String[] playStorePackages = {"com.android.chrome",
            "com.android.vending",
            "com.google.android.gm",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.gsf.login",
            "com.google.android.apps.maps",
            "com.google.android.setupwizard",
            "com.google.android.feedback",
            "com.google.android.street",
            "com.google.android.backuptransport",
            "com.google.android.configupdater",
            "com.google.android.syncadapters.contacts",
            "com.google.android.syncadapters.calendar",
            "com.google.android.tts",
            "com.google.android.partnersetup"};


    /**
     * Component class names keyed by their owning package; each pair forms one ComponentName that
     * the disable path turns off and the enable path turns on.
     */
    private static final HashMap<String, String[]> componentsByPackage = new HashMap<>();
    /**
     * Components the enable path switches off rather than on; the disable path leaves them alone.
     */
    private static final HashMap<String, String> setupWizardComponents = new HashMap<>();

    public GooglePlayPolicy(KnoxContainerController controller) {
        super(controller);

        // The maps are static and filled here; put replaces the value under the same key, so
        // building another instance leaves the same contents.
        componentsByPackage.put("com.google.android.gms", new String[]{
                "com.google.android.gms.app.settings.GoogleSettingsActivity"});

        componentsByPackage.put("com.android.vending", new String[]{
                "com.android.vending.MarketWidgetProvider",
                "com.google.android.finsky.widget.consumption.NowPlayingWidgetProvider",
                "com.google.android.finsky.widget.consumption.NowPlayingWidgetProvider",
                "com.google.android.finsky.widget.recommendation.RecommendedWidgetProvider",
                "com.android.vending.AssetBrowserActivity"});

        setupWizardComponents.put("com.google.android.setupwizard",
                "com.google.android.setupwizard.SetupWizardActivity");
    }

    /**
     * Makes every call without stopping early: components first, then packages, then the whitelist
     * removal. A false result clears success and it stays false, so if one of the sixteen packages
     * fails to disable, the method returns false while the rest are still processed.
     */
    private boolean disableGooglePlayStore() {
        LogUtil.info(tag, "disableGooglePlayStore-begin");
        KnoxContainerManager containerManager = getController().getContainerManager();
        ApplicationPolicy applicationPolicy = containerManager.getApplicationPolicy();
        ContainerConfigurationPolicy containerConfigPolicy = containerManager.getContainerConfigurationPolicy();
        boolean success = true;

        for (Map.Entry<String, String[]> entry : componentsByPackage.entrySet()) {
            for(String component : entry.getValue()) {
                boolean result = applicationPolicy.
                        setApplicationComponentState(new ComponentName(entry.getKey(), component),
                                false);

                success &= result;
            }
        }

        for (String packageName : playStorePackages) {
            boolean result = applicationPolicy.setDisableApplication(packageName);

            success &= result;
        }

        // The whitelist result is combined with the accumulated result.
        if(!((PlayPolicySettings) getConfig()).isInstallerPackage("com.android.vending")) {
            // Skipped when the settings list com.android.vending as an installer package, so that
            // package stays on the install whitelist.
            success &= containerConfigPolicy.removePackageFromInstallWhiteList("com.android.vending");
        }

        LogUtil.info(tag, "disableGooglePlayStore-end success: " + success);

        return success;
    }

    /**
     * Runs four ordered steps: enable packages, enable components, disable the setup wizard
     * component, then add com.android.vending to the install whitelist. Steps two to four run only
     * while success is still true, so one failed package enable skips them all and apply() then
     * runs the disable path.
     */
    private boolean enableGooglePlayStore() {
        LogUtil.info(tag, "enableGooglePlayStore-begin");
        KnoxContainerManager containerManager = getController().getContainerManager();
        ApplicationPolicy applicationPolicy = containerManager.getApplicationPolicy();
        ContainerConfigurationPolicy containerConfigPolicy = containerManager.getContainerConfigurationPolicy();
        boolean success = true;

        // 1. Enable apps.
        PlayPolicySettings settings = (PlayPolicySettings) getConfig();

        for (String packageName : playStorePackages) {
            // A package that is missing or named in the settings' disabled list is only logged; it
            // leaves success unchanged.
            if(applicationPolicy.isApplicationInstalled(packageName) && !settings.isPackageDisabled(packageName)) {
                boolean result = applicationPolicy.setEnableApplication(packageName);

                LogUtil.debug(tag, "Enable application [" + packageName + "]:" + result);
                success &= result;
            } else {
                LogUtil.warn(tag, "Package [" + packageName + "] is not found or disabled from the application policy.");
            }
        }

        // 2. Enable components.
        if(success) {
            for (Map.Entry<String, String[]> entry : componentsByPackage.entrySet()) {
                for (String component : entry.getValue()) {
                    boolean result = false;
                    ComponentName componentName = new ComponentName(entry.getKey(), component);
                    boolean installed = applicationPolicy.isApplicationInstalled(entry.getKey());
                    // The component state is read even when the package is missing; only an
                    // installed, currently disabled component is changed, and one that is already
                    // enabled leaves success as it was.
                    boolean componentEnabled = applicationPolicy.getApplicationComponentState(componentName);
                    if (installed && !componentEnabled) {
                        result = applicationPolicy.setApplicationComponentState(componentName, true);

                        LogUtil.debug(tag, "Enable component [" + componentName.toString() + "]:" + result);
                        success &= result;
                    } else {
                        if (!installed) {
                            LogUtil.warn(tag, "Component package [" + componentName.toString() + "] is not found.");
                        }

                        if (componentEnabled) {
                            LogUtil.warn(tag, "Component package [" + componentName.toString() + "] was enabled, skip.");
                        }
                    }
                }
            }
        }

        // 3. Disable setup wizard.
        if(success) {
            for (Map.Entry<String, String> entry : setupWizardComponents.entrySet()) {
                boolean result = false;
                ComponentName componentName = new ComponentName(entry.getKey(), entry.getValue());
                boolean installed = applicationPolicy.isApplicationInstalled(entry.getKey());
                boolean componentEnabled = applicationPolicy.getApplicationComponentState(componentName);
                // Mirrors step two: only an installed component that is currently enabled is
                // turned off, and one that is already disabled is skipped without affecting
                // success.
                if (installed && componentEnabled) {
                    result = applicationPolicy.setApplicationComponentState(componentName, false);

                    LogUtil.debug(tag, "Disable component [" + componentName.toString() + "]:" + result);
                    success &= result;
                } else {
                    if (!installed) {
                        LogUtil.warn(tag, "Component package [" + componentName.toString() + "] is not found.");
                    }

                    if (!componentEnabled) {
                        LogUtil.warn(tag, "Component package [" + componentName.toString() + "] was disabled, skip.");
                    }
                }
            }
        }

        if(success) {
            // A missing store package only logs a warning, so the method can still return true
            // without whitelisting it.
            if(applicationPolicy.isApplicationInstalled("com.android.vending")) {
                boolean result = containerConfigPolicy.addPackageToInstallWhiteList("com.android.vending");

                LogUtil.debug(tag, "Add playstore to whitelist:" + result);
                success &= result;
            }
            else {
                LogUtil.warn(tag, "Playstore package is not found.");
            }
        }

        LogUtil.info(tag, "enableGooglePlayStore-end success: " + success);

        return success;
    }

    /**
     * A disabled setting disables the store; an enabled setting enables it and, on failure,
     * disables it again. A SecurityException from either path leaves success false and skips
     * setApplied.
     */
    @Override
    public void apply() {
        boolean success = false;
        HashMap<String, Boolean> options = new HashMap<>();

        try {
            PlayPolicySettings settings = (PlayPolicySettings) getConfig();
            if (!settings.getEnabled()) {
                success = disableGooglePlayStore();
            } else {
                success = enableGooglePlayStore();

                if (!success) {
                    LogUtil.debug(tag, "failed to enable the google playstore, revert it");
                    // The revert result is not reported; the enable failure stands.
                    disableGooglePlayStore();
                }
            }

            LogUtil.debug(tag, "success " + success + " successCount " + (success ? 1 : 0));
            // Reached whether success is true or false, so a failed run is still marked applied.
            settings.setApplied(true);
        } catch(SecurityException e) {
            LogUtil.warn(tag, "Failed to apply google play  policy. \n" + e);
        }

        options.put("knox_googleplay_enable", success);

        // The outcome is passed twice: as 1 or 0 in the third argument and as a boolean under
        // knox_googleplay_enable.
        PolicyReporter.report("knox_googleplay", 1,
                success ? 1 : 0, options);
    }
}
