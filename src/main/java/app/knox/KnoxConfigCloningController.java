/*
 * Builds the container configuration for this install by cloning a platform template and layering
 * data sync, passcode and app list settings onto the clone. It then registers the clone and
 * returns the name the container should be created with. Passcode and app list settings come from
 * the lazily created handlers of getPasscodePolicy and getApplicationPolicyTask, each loaded with
 * loadConfig before its config is read. A missing template or a failed registration falls back to
 * the template's own name. The remaining methods swap in newer handler classes for the inherited
 * policy getters and expose the EnterpriseKnoxManager.
 */
package app.knox;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxConfigurationType;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.LightweightConfigurationType;

import app.email.EmailPermissionTask;
import app.email.Knox2EmailAccountSync;
import app.exchange.KnoxExchangeHandler;
import app.firewall2.FirewallPolicy;
import app.knox.cert.CertificateSyncTaskV1;
import app.knox.restriction.KnoxVersionCcModeRestriction;
import app.knox3.KnoxCommandHandler;
import app.knox5.KnoxApiLevel;
import app.knox5.SamsungAgent;
import app.log.LogUtil;
import app.policy.AppListConfig;
import app.policy.AppPolicyEntry;
import knox.datasync.DataSyncPolicyV1;
import knox.passcode2.PasscodePolicy;
import knox.passcode2.PasscodeSettings;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KnoxConfigCloningController extends KnoxContainerController {

    @Override
    protected String createConfigurationName() {
        // Appending the current time in milliseconds gives successive calls different names unless
        // two calls land in the same millisecond.
        String configName = "examplecorp-" + Calendar.getInstance().getTimeInMillis();

        String knoxdefaultProfile = "knox-b2b"; // default
        // Only a lightweight container on API level 12 or later uses the lwc template. Every other
        // case, including a lightweight container on an older level, keeps the b2b template.
        switch (KnoxProviderUtils.getContainerType()) {
        case LWC_CONTAINER:
            if (KnoxApiLevel.isApiLevelAtLeast12()) {
                knoxdefaultProfile = "knox-b2b-lwc"; // default
            }
        default:
            break;
        }

        KnoxConfigurationType template = KnoxContainerManager.getConfigurationTypeByName(knoxdefaultProfile);
        if (template == null) {
            LogUtil.error(tag, "Can't find template b2b container : " +
                    knoxdefaultProfile + ", abort.");
            // Without a template nothing is cloned or registered, and the template name itself is
            // returned.
            configName = knoxdefaultProfile;
        }
        else {
            LogUtil.info(tag, "Cloning " + knoxdefaultProfile + " New config name:" + configName);
            // All later settings are written to clonedConfig rather than to template.
            KnoxConfigurationType clonedConfig = template.clone(configName);

            // Additional settings for Lightweight container
            if (LightweightConfigurationType.class.isInstance(clonedConfig)) {
                // Container name shown on header
                String name = KnoxProviderUtils.getContainerName();
                ((LightweightConfigurationType)clonedConfig).setFolderHeaderTitle(name);
                LogUtil.debug(tag, "This is a LWC and container name is: " + name);
            }

            //
            // Set Data Sync Settings
            //
            DataSyncPolicyV1 syncPolicy = new DataSyncPolicyV1(this);
            List<String> dataList = new ArrayList<String>();

            // Disable data export/import for Calendar and Contacts.
            dataList.add("Calendar");
            dataList.add("Contacts");
            // Both calls lock Calendar and Contacts against change for import and export.
            // syncPolicy.apply runs afterwards, so whatever it writes to the clone comes last.
            clonedConfig.setAllowChangeDataSyncPolicy(dataList, "knox-import-data", false);
            clonedConfig.setAllowChangeDataSyncPolicy(dataList, "knox-export-data", false);
            syncPolicy.loadConfig();
            syncPolicy.apply(clonedConfig);

            // Disable Notification sanitization
            dataList.clear();
            dataList.add("Notifications");
            clonedConfig.setAllowChangeDataSyncPolicy(dataList, "knox-sanitize-data", false);


            //
            // Set container password settings.
            //
            PasscodePolicy passPolicy = (PasscodePolicy)getPasscodePolicy();
            passPolicy.loadConfig();
            if (passPolicy.getConfig() != null) {
                LogUtil.info(tag, "Apply password policy to the config type");
                final PasscodeSettings passSettings = (PasscodeSettings)passPolicy.getConfig();

                // Set Containter Idle Time (inactivity timeout)
                clonedConfig.setMaximumTimeToLock(
                        passSettings.getLockDelaySeconds() * 1000); // millisec

                final int numComplexChars = passSettings.getMinComplexChars();
                int pwQuality = passSettings.getPasswordQuality();
                // A positive symbol count overrides whatever quality was configured. With 2
                // required symbols, the quality becomes 393216 and the minimum symbols become 2.
                // With 0, the configured quality is kept and the minimum symbols are still set to
                // 0.
                if(numComplexChars > 0) {
                    // Symbols required: use the complex password quality
                    pwQuality = 393216;
                }
                // -1 means unset, so each value is set only when it is above -1.
                if(pwQuality > -1) {
                    clonedConfig.setPasswordQuality(pwQuality);
                }
                if(passSettings.getMinPasswordLength() > -1) {
                    clonedConfig.setPasswordMinimumLength(passSettings.getMinPasswordLength());
                }
                if(numComplexChars > -1) {
                    clonedConfig.setPasswordMinimumSymbols(numComplexChars);
                }
                if(passSettings.getForbiddenStrings() != null) {
                    clonedConfig.setForbiddenStrings(passSettings.getForbiddenStrings());
                }
                if(passSettings.getMaxCharOccurrences() > -1) {
                    clonedConfig.setMaximumCharacterOccurences(passSettings.getMaxCharOccurrences());
                }
                if(passSettings.getMaxCharSequenceLength() > -1) {
                    clonedConfig.setMaximumCharacterSequenceLength(passSettings.getMaxCharSequenceLength());
                }
                if(passSettings.getMaxNumericSequenceLength() > -1) {
                    clonedConfig.setMaximumNumericSequenceLength(passSettings.getMaxNumericSequenceLength());
                }
                if(passSettings.getMinPasswordLength() > -1) {
                    clonedConfig.setPasswordMinimumLength(passSettings.getMinPasswordLength());
                }
                if(passSettings.getMaxSequentialRepeats() > -1) {
                    clonedConfig.setPasswordMinimumLowerCase(passSettings.getMaxSequentialRepeats());
                }
                if(passSettings.getLockTimeout() > -1) {
                    clonedConfig.setPasswordMinimumUpperCase(passSettings.getLockTimeout());
                }

                // Fingerprint is touched only on API level 14 or later. A null setting leaves the
                // template's choice, and the setter is called only when the value differs.
                if (KnoxApiLevel.isApiLevelAtLeast14()) {
                    final Boolean allowFP = passSettings.getFingerprintEnabled();
                    if (allowFP != null) {
                        // Authenticator 1: fingerprint
                        if (clonedConfig.isBiometricAuthenticationEnabled(1) != allowFP.booleanValue()) {
                            LogUtil.debug(tag, "Change FP to: " + allowFP);
                            clonedConfig.setBiometricAuthenticationEnabled(1, allowFP.booleanValue());
                        }
                    }
                }
            }

            //
            // Process and add app list.
            //
            getApplicationPolicyTask().loadConfig();
            AppListConfig appConfig = 
                    (AppListConfig)getApplicationPolicyTask().getConfig();
            List<AppPolicyEntry> apps = null; 
            if (appConfig != null) { 
                apps = appConfig.getAppEntries();
            }
            // Configured packages are appended to the clone's default list without removing
            // repeats. For example, default [a, b] plus configured [b, c] gives [a, b, b, c] and
            // logs a total of 4. A null or empty configured list leaves the default list
            // untouched.
            if ((apps != null) && apps.size() > 0) {
                // Combine the container's default app list with the configured app list.
                List<String> groupList = clonedConfig.getAppInstallationList();

                if (groupList == null) {
                    LogUtil.info(tag, "Current container apps is null");
                    groupList = new ArrayList<String>();
                } 
                for(final AppPolicyEntry app: apps) {
                    LogUtil.debug(tag, "Extra container apps" + app.packageName);
                    groupList.add(app.packageName);
                }
                LogUtil.info(tag, "Total apps list:" + groupList.size());
                clonedConfig.setAppInstallationList(new ArrayList<String>(groupList));
            }

            // On failure the prepared clone is dropped and the caller receives the template name
            // instead.
            boolean success = KnoxContainerManager.addConfigurationType(
                    SamsungAgent.requireApplication(), clonedConfig);
            LogUtil.debug(tag, "New KnoxConfigurationType profile aded" + success);
            if (!success) { 
                // Fail to push configuration. Use the default profile.
                LogUtil.error(tag, "New KnoxConfigurationType profile could not be added using default profile");  
                configName = knoxdefaultProfile; 
            }
        }
        return configName;
    }

    @Override
    public synchronized BasePolicy getPerAppPolicy() {
        // Where Knox1ContainerController returns null for this getter, this class supplies a
        // restriction handler.
        if (emailPermissionPolicy == null) {
            emailPermissionPolicy = new KnoxVersionCcModeRestriction(this);
        }
        return emailPermissionPolicy;
    }

    @Override
    public synchronized BasePolicy getCommandPolicy() {
        if (restrictionPolicy == null) {
            restrictionPolicy = new KnoxCommandHandler(this);
        }
        return restrictionPolicy;
    }

    public EnterpriseKnoxManager getEnterpriseKnoxManager() {
        EnterpriseKnoxManager ekm = null;
        // Returns null when the device-level lookup gives nothing or the cached container id is
        // -1.
        if (null != getKnoxManagerInstance() && getContainerId() != -1) {
            ekm = EnterpriseKnoxManager.getInstance(SamsungAgent.requireApplication());
        }
        return ekm;
    }
    public EnterpriseKnoxManager getKnoxManagerInstance() {
        // Looks the manager up from the application on each call, regardless of any container.
        EnterpriseKnoxManager ekm =
                EnterpriseKnoxManager.getInstance(SamsungAgent.requireApplication());
        return ekm;
    }

    @Override
    public synchronized BasePolicy getEmailAccountSync() {
        if (knoxDeviceRestrictionPolicy == null) {
            knoxDeviceRestrictionPolicy = new Knox2EmailAccountSync(this);
        }
        return knoxDeviceRestrictionPolicy;
    }

    @Override
    public synchronized BasePolicy getEmailPermissionTask() {
        if (premiumVpnPolicy == null) {
            premiumVpnPolicy = new EmailPermissionTask(this);
        }
        return premiumVpnPolicy;
    }

    @Override
    public synchronized BasePolicy getExchangePolicy() {
        if (null == perAppVpnPolicy) {
            perAppVpnPolicy = new KnoxExchangeHandler(this);
        }
        return perAppVpnPolicy;
    }

    @Override
    public synchronized BasePolicy getFirewallPolicy() {
        if (null == ssoPolicy) {
            ssoPolicy = new FirewallPolicy(this);
        }
        return ssoPolicy;
    }

    @Override
    public synchronized BasePolicy getVpnPolicy() {
        if (null == auditLogPolicy) {
            // The certificate sync task is cached in the field named auditLogPolicy;
            // LegacyKnoxContainerController fills the same field with its own version.
            auditLogPolicy = new CertificateSyncTaskV1(this);
        }
        return auditLogPolicy;
    }

    @Override
    public synchronized BasePolicy getContainerPolicy() {
        return null;
    }
}
