/*
 * Manages one Samsung Knox container for the app. It selects the device's first container and
 * keeps its id in containerId, and getContainerManager reads that id for every container
 * operation. Container creation clones a configuration template, applies data-sync, passcode and
 * app-list settings to the clone, then registers it. The synchronized getters build each policy
 * object on first use and cache it in an inherited field. A value of -1 in containerId or from
 * getContainerState means there is no usable container, and most methods then return false, null
 * or -1 without calling Knox.
 */
package app.knox;

import android.app.admin.DevicePolicyManager;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxConfigurationType;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.LightweightConfigurationType;

import app.account.AddAccountListsPolicy;
import app.policy.AppListConfig;
import app.policy.AppPolicyEntry;
import app.policy.ApplicationPolicyTask;
import app.policy5.GooglePlayPolicy;
import app.billing.BillingPolicy;
import app.log.LogUtil;
import app.knox5.KnoxApiLevel;
import app.knox5.SamsungAgent;
import app.restriction.ContainerRestrictionApplier;
import app.policy.keystore.TimaKeystorePolicy;
import app.vpn4.IpsecProfileListTask;
import app.vpn4.IpsecProfileListTaskAsync;
import app.vpn4.SslProfileListTask;
import app.vpn4.SslProfileListTaskAsync;
import app.vpn4.VpnProfileListTask;
import app.vpn4.VpnProfileListTaskAsync;
import knox.audit.ProfileOwnerAuditPolicy;
import knox.datasync.DataSyncPolicyV2;
import knox.passcode2.PasscodePolicy;
import knox.passcode2.PasscodeSettings;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import app.handler.PolicyHandler;
import app.password.PasswordComponent;
import app.cert.CertComponent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Abstract, so only a subclass is instantiated; the cached policy fields, tag and containerId used
 * below are inherited from ContainerManagerBase.
 */
public abstract class KnoxContainerController extends  ContainerManagerBase {


  public KnoxContainerController(){
        // Runs during construction so containerId is set before any accessor is used. Since
        // refreshContainerId can be overridden, an override runs here before the subclass's own field
        // initializers.
        refreshContainerId();
     }



    /**
     * stop the application
     *
     * @param packageName Application package name
     * @return true if the application is stopped, false otherwise
     */
    @Override
     public boolean stopApp(String packageName) {
        // Returns false when there is no usable container id or the container has no
        // ApplicationPolicy. A SecurityException from the stop call is logged and also gives
        // false.
        KnoxContainerManager containerMgr = getContainerManager();
        if (containerMgr == null) {
            LogUtil.warn(tag, "stopApp KnoxContainerManager is null.");
            return false;
        }
        ApplicationPolicy appPolicy = containerMgr.getApplicationPolicy();
        if (appPolicy == null) {
            LogUtil.warn(tag, "stopApp ApplicationPolicy is null.");
            return false;
        }
        boolean stopped = false;
        try {
            stopped = appPolicy.stopApp(packageName);
        } catch (SecurityException e) {
            LogUtil.errorWithCause(tag, "stopApp: ", e);
        }
        LogUtil.info(tag, "stopApp success: " + stopped);
        return stopped;
    }


    /**
     * This method resets the container id information
     */
    @Override
    public void refreshContainerId() {
        // Works in a local and writes the containerId field only once, at the end. Every path,
        // including a SecurityException, leaves either a checked id or -1. For example, if
        // getContainers returns [5, 7] and container 5 reports status 91, the field becomes 5; if
        // it reports 94, the field becomes -1.
        int syncContainerId = -1;
        try {
            int containerId = -1;
            //Always use the first container.
            List<Integer> containers = KnoxContainerManager.getContainers();
            // A null or empty container list leaves the id at -1, and the status checks below are
            // skipped.
            if(containers != null && containers.size() > 0) {
                LogUtil.info(tag, "#containers:" + containers.size());
                containerId = containers.get(0);
            } else {
                LogUtil.info(tag, "no container exist");
            }
            LogUtil.info(tag, "containerId:" + containerId);
            syncContainerId = containerId;
            // A found id is kept only if the enterprise manager can return a container manager for
            // it and that container's status is accepted.
            if(containerId >= 0) {
                EnterpriseKnoxManager knoxMgr = getEnterpriseManager();

                KnoxContainerManager containerMgr = knoxMgr != null ? knoxMgr
                        .getKnoxContainerManager(containerId) : null;
                if (containerMgr == null) {
                    LogUtil.warn(tag, "Cannot find container manager.");
                    syncContainerId = -1;
                } else {
                    int status = containerMgr.getStatus();
                    LogUtil.info(tag, "Container status: " + status);
                    // Only statuses 91, 93 and 95 keep the id. Any other status, such as 94, sets
                    // it to -1, so getContainerManager returns null until the next refresh.
                    if (status != 91
                            && status != 93
                            && status != 95) {
                        syncContainerId = -1;
                    }
                }
            }
        } catch (SecurityException ex) {
            //This may happen if the license has been deactivated
            LogUtil.errorWithCause(tag, "Container may be locked due to license deactivation", ex);
            syncContainerId = -1;
        }
        containerId = syncContainerId;
        LogUtil.info(tag, "syncContainerId: " + containerId);
    }

    /**
     * Uninstalls the given application from the container.
     *
     * @param packageName app to uninstall
     */
    @Override
    public boolean uninstallApplication(String packageName) {
        // Returns false when there is no container. The ApplicationPolicy is not null-checked
        // here, but its call sits inside the try, so a null policy's NullPointerException is
        // caught by the generic handler and also gives false.
        KnoxContainerManager containerMgr = getContainerManager();
        if (containerMgr == null) {
            LogUtil.warn(tag, "uninstallApplication KnoxContainerManager is null.");
            return false;
        }
        ApplicationPolicy appPolicy = containerMgr.getApplicationPolicy();
        boolean allowed = false;
        try {
            allowed = appPolicy.uninstallApplication(packageName, false);
        }catch(IllegalStateException e){
            LogUtil.warnException(tag, e);
        }catch (Exception ex){
            LogUtil.warnException(tag, ex);
        }
        LogUtil.debug(tag, "Uninstall Knox app:" + allowed);
        return allowed;
    }




    /**
     * Creates a new container.
     *
     * @return 0 if successful, the non-positive result of the creation call otherwise,
     * 1 if creating a new container failed or was skipped.*/


    @Override
    public int createContainer() {
        // Creates a container only when there is no migration, the current id has no container,
        // and getContainers lists none at all. createConfigurationName runs first and may register
        // a new configuration type even if the create call then fails. A positive creation result
        // maps to 0, so 12 gives 0, while 0 or a negative value such as -5 is returned unchanged.
        // An exception or a skipped creation returns 1.
        if(!isMigrationInProgress() && !containerExists() && hasOwnContainers() == false){
            try{
                String newConfigName = createConfigurationName();
                int rslt = KnoxContainerManager.createContainer(newConfigName);
                LogUtil.info(tag, "Create container, result:" + rslt);

                return (rslt > 0 ? 0 : rslt); 

            }catch (Exception e){
                LogUtil.warnWithCause(tag, "Failed to create container: ", e);

                return 1; 
            }
        }
        else{
            // The log message evaluates all three conditions again, so it queries Knox a second
            // time.
            LogUtil.info(tag, "Skip creating container. migration=" + isMigrationInProgress()
                    + ", doesContainerExist=" + containerExists() + ", hasOwnContainers=" + hasOwnContainers());
            return 1;
        }

    }

    /**
     * Clones the template Knox configuration type for a new container.
     * @return the name of the new configuration type, or the template name if it could not be added
     */
    protected String createConfigurationName() {
        // The suffix is the current time in milliseconds, e.g. 12345 gives "telravio-12345", so
        // two calls within the same millisecond yield the same name.
        String newConfigName = "telravio-"+ Calendar.getInstance().getTimeInMillis();
        // The default template is used for standard containers. A lightweight container gets the
        // "-lwc" template only at Knox API level 12 or higher; below that it also uses the
        // default.
        String templateName = "knox-b2b";
        final ContainerType containerType = KnoxProviderUtils.getContainerType();
        switch (containerType) {
            case LWC_CONTAINER:
                if (KnoxApiLevel.isApiLevelAtLeast12()) {
                    templateName = "knox-b2b-lwc";
                }
                break;
            case STANDARD_CONTAINER:
            default:
                break;
        }
        KnoxConfigurationType profileType = KnoxContainerManager.getConfigurationTypeByName(templateName);
        // When the template is missing, its name is returned without cloning, so createContainer
        // asks Knox to create from the template name itself.
        if(profileType == null){
            LogUtil.error(tag, "Can't find template b2b container : " + templateName
                    + ", abort.");
            return templateName;
        }else{
            LogUtil.info(tag, "Cloning " + templateName + " New config name:" + newConfigName);
            KnoxConfigurationType newConfig = profileType.clone(newConfigName);
            // The clone is a lightweight type only when the template is one, and only then does it
            // get the container name as its folder header title.
            if (LightweightConfigurationType.class.isInstance(newConfig)) {
                final String containerName = KnoxProviderUtils.getContainerName();
                ((LightweightConfigurationType)newConfig).setFolderHeaderTitle(containerName);
                LogUtil.debug(tag, "This is a LWC and container name is: " + containerName);
            }

            //Turn off unwanted features
            //Disable Calendar and Contact data syncing between Container and Personal side.
            DataSyncPolicyV2 dataSyncPolicy = new DataSyncPolicyV2(this);
            // Calendar and Contacts are blocked for both import and export on the clone first. The
            // loaded DataSyncPolicyV2 settings are then applied on top of them.
            List<String> blockList = new ArrayList<String>();
            blockList.add("Calendar");
            blockList.add("Contacts");
            newConfig.setAllowChangeDataSyncPolicy(blockList, "knox-import-data", false);
            newConfig.setAllowChangeDataSyncPolicy(blockList, "knox-export-data", false);
            dataSyncPolicy.loadConfig();
            dataSyncPolicy.apply(newConfig);
            //Disable Notification data syncing between Container and Personal side.
            blockList.clear();
            blockList.add("Notifications");
            newConfig.setAllowChangeDataSyncPolicy(blockList, "knox-sanitize-data", false);

            //Apply password policy to the configuration type
            PasscodePolicy appliedPasswordPolicy = (PasscodePolicy) getPasscodePolicy();
            // The cast holds because getPasscodePolicy creates a PasscodePolicy. loadConfig must
            // run before getConfig, and a null config skips every passcode setting on the clone.
            appliedPasswordPolicy.loadConfig();
            if(appliedPasswordPolicy.getConfig() != null){
                LogUtil.info(tag, "Apply password policy to the config type");
                PasscodeSettings passcodeSettings = (PasscodeSettings)appliedPasswordPolicy.getConfig();
                // The lock delay is in seconds and Knox takes milliseconds, so 300 becomes 300000.
                newConfig.setMaximumTimeToLock(passcodeSettings.getLockDelaySeconds() * 1000);
                int minComplexCharacters = passcodeSettings.getMinComplexChars();
                int minQuality = passcodeSettings.getPasswordQuality();

                // Any positive minimum of complex characters overrides the configured quality with
                // PASSWORD_QUALITY_COMPLEX. For example, a quality value with a minimum of 2
                // complex characters sets complex quality and 2 minimum symbols.
                if (minComplexCharacters > 0) {
                    minQuality = DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
                }

                // In this block -1 marks an unset value; each setter runs only for values above
                // -1. A value of 0 is still applied, so a 0 minimum of complex characters keeps
                // the configured quality and sets 0 minimum symbols.
                if (minQuality > -1) {
                    newConfig.setPasswordQuality(minQuality);
                }

                if (passcodeSettings.getMinPasswordLength() > -1) {
                    newConfig.setPasswordMinimumLength(passcodeSettings.getMinPasswordLength());
                }

                if (minComplexCharacters > -1) {
                    newConfig.setPasswordMinimumSymbols(minComplexCharacters);
                }
                if(passcodeSettings.getForbiddenStrings() != null)
                    newConfig.setForbiddenStrings(passcodeSettings.getForbiddenStrings());
                if(passcodeSettings.getMaxCharOccurrences() > -1)
                    newConfig.setMaximumCharacterOccurences(passcodeSettings.getMaxCharOccurrences());
                if(passcodeSettings.getMaxCharSequenceLength() > -1)
                    newConfig.setMaximumCharacterSequenceLength(passcodeSettings.getMaxCharSequenceLength());
                if(passcodeSettings.getMaxNumericSequenceLength() > -1)
                    newConfig.setMaximumNumericSequenceLength(passcodeSettings.getMaxNumericSequenceLength());
                if(passcodeSettings.getMinPasswordLength() > -1)
                    newConfig.setPasswordMinimumLength(passcodeSettings.getMinPasswordLength());
                if(passcodeSettings.getMaxSequentialRepeats() > -1)
                    newConfig.setPasswordMinimumLowerCase(passcodeSettings.getMaxSequentialRepeats());
                if(passcodeSettings.getLockTimeout() > -1)
                    newConfig.setPasswordMinimumUpperCase(passcodeSettings.getLockTimeout());

                // The fingerprint setting is applied only at Knox API level 14 or higher. A null
                // Boolean leaves the clone as it is, and the setter runs only when the wanted
                // value differs from the clone's current one.
                if(KnoxApiLevel.isApiLevelAtLeast14()){
                    Boolean bFPEnabled = passcodeSettings.getFingerprintEnabled();
                    if(bFPEnabled != null){
                        boolean isFpEnabled = newConfig
                                .isBiometricAuthenticationEnabled(1);
                        if (isFpEnabled != bFPEnabled.booleanValue()) {
                            LogUtil.debug(tag, "Change FP to: " + bFPEnabled.booleanValue());
                            newConfig.setBiometricAuthenticationEnabled(
                                    1,
                                    bFPEnabled.booleanValue());
                        }
                    }
                }
            }

            //Apply app list
            AppListConfig appListToAdd = null;
            // The task is loaded before its config is read. The cast assumes
            // getApplicationPolicyTask returns an ApplicationPolicyTask, which the getter below
            // creates.
            getApplicationPolicyTask().loadConfig();
            appListToAdd = (AppListConfig) getApplicationPolicyTask().getConfig();
            List<AppPolicyEntry> policyEntryList = appListToAdd!=null? appListToAdd.getAppEntries() : null;
            // Package names from the configured entries are added to the clone's existing
            // installation list without removing duplicates. A null list from the clone is
            // replaced by an empty one first, and the result is passed on as a new ArrayList.
            if(policyEntryList != null && policyEntryList.size() > 0){
                List<String> currentPackageList = newConfig.getAppInstallationList();
                if(currentPackageList == null){
                    LogUtil.info(tag, "Current container apps is null");
                    currentPackageList = new ArrayList<String>();

                }
                for(AppPolicyEntry policyEntry : policyEntryList){
                    LogUtil.debug(tag, "Extra container apps" + policyEntry.packageName);
                    currentPackageList.add(policyEntry.packageName);
                }
                LogUtil.info(tag, "Total apps list:" + currentPackageList.size());
                newConfig.setAppInstallationList(new ArrayList<String>(currentPackageList));
            }

            //Create new profile entity on container
            boolean bResult = KnoxContainerManager.addConfigurationType(SamsungAgent.requireApplication(), newConfig);
            LogUtil.debug(tag, "New KnoxConfigurationType profile aded" + bResult);

            if (!bResult)
            {
                LogUtil.error(tag, "New KnoxConfigurationType profile could not be added using default profile");
                return templateName;

            }
        }

        // The new configuration name is returned only after it was successfully added.
        return newConfigName;
    }

    /**
     * Returns true for any status other than -1, so statuses that refreshContainerId would reject
     * still count, as long as containerId still holds an id.
     */
    public boolean containerExists(){
        boolean ret = false;

        int nContainerStatus = getContainerState();

        LogUtil.debug(tag, "container status:" +  nContainerStatus);

        if(nContainerStatus != -1)
            ret = true;
        return ret;
    }


    @Override
    public synchronized BasePolicy getAuditPolicy() {
        if (passwordPolicyState == null) {
            passwordPolicyState = new ProfileOwnerAuditPolicy(this);
        }
        return passwordPolicyState;
    }


    /**
     * No instance is kept; the call is made again on each request.
     */
    public EnterpriseDeviceManager getEnterpriseDeviceManager(){
        return EnterpriseDeviceManager.getInstance(SamsungAgent.requireApplication());
    }

    @Override
    public synchronized BasePolicy getBrowserPolicy() {
        if (applicationPolicy == null) {
            applicationPolicy = new PolicyHandler(this);
        }
        return applicationPolicy;
    }

    /**
     * Returns false only when there is no container. The configuration policy is not null-checked
     * and no exception is caught, so a failure in the reset reaches the caller.
     */
    public boolean resetContainerPassword() {
        LogUtil.debug(tag, "resetContainerPassword enter");
        KnoxContainerManager containerMgr = getContainerManager();
        if (containerMgr == null) {
            LogUtil.warn(tag, "resetContainerPassword KnoxContainerManager is null.");
            return false;
        }
        ContainerConfigurationPolicy containerConfigPolicy = containerMgr.getContainerConfigurationPolicy();
        boolean ret = containerConfigPolicy.resetContainerPassword();
        LogUtil.debug(tag, "resetContainerPassword result:" + ret);
        return  ret;
    }


    /**
     * Returns the status of the container, or -1 if there is none.
     */
    @Override
    public int getContainerState() {
        // Returns -1 when containerId is -1, when no manager is found, or when any exception is
        // thrown. containerExists, isContainerActive, removeContainerCode and onPoliciesApplied
        // all depend on this value.
        int nContainerStatus = -1;
        try{
            KnoxContainerManager containerManager = getContainerManager();
            if(containerManager != null) {
                nContainerStatus = containerManager.getStatus();
            }
        }catch(Exception e){
            LogUtil.warn(tag, "container doesn't exist for id:" + getContainerId() + "ex:\n" + e);
        }
        return nContainerStatus;
    }

    @Override
    public synchronized BasePolicy getAppPolicy() {
        if (knoxVpnPolicy == null) {
            knoxVpnPolicy = new AddAccountListsPolicy(this);
        }
        return knoxVpnPolicy;
    }

    /**
     * This method gets the Exchange ActiveSync device id of the container
     * @return the device id, or null if it is not available
     */
    @Override
    public String getEasDeviceId() {
        // Returns null when there is no container or when reading the id throws a
        // SecurityException; the result is never cached.
        LogUtil.debug(tag, "knox2-getEASID-begin");
        KnoxContainerManager containerMgr = getContainerManager();

        String deviceId = null;
        if(containerMgr != null) {
            ExchangeAccountPolicy easPolicy = containerMgr.getExchangeAccountPolicy();
            try{
                deviceId = easPolicy.getDeviceId();
                LogUtil.debug(tag, "containerMgr is not null deviceId: " + deviceId);
            }catch(SecurityException ex){
                //SecurityException caught here as we have no permission to access deviceId
                LogUtil.debug(tag, "can't get deviceId for knox");
            }
        }

        LogUtil.debug(tag, "knox2-getEASID-end deviceId: " + deviceId);

        return deviceId;
    }

    @Override
    public EnterpriseKnoxManager getEnterpriseManager() {
        // This is called on every getContainerManager call and, through refreshContainerId, during
        // construction.
        return EnterpriseKnoxManager.getInstance(SamsungAgent.requireApplication());
    }

    @Override
    public synchronized BasePolicy getPremiumVpnPolicy() {
        // Always returns null, and no field is cached, so callers must handle a null policy.
        LogUtil.debug(tag, "Enterprise Premium Vpn Policy not supported in knox 2 or above.");
        return null;
    }

    @Override
    public synchronized BasePolicy getGenericPerAppVpnPolicy() {
        if ( vpnPolicy == null ) {
            vpnPolicy = new IpsecProfileListTask(this);
        }
        return vpnPolicy;
    }

    @Override
    public synchronized BasePolicy getGenericPerDeviceAppVpnPolicy() {
        if (perAppVpnState == null ) {
            perAppVpnState = new SslProfileListTask(this);
        }
        return perAppVpnState;
    }

    @Override
    public synchronized BasePolicy getApplicationPolicyTask() {
        if ( emailAccountPolicy == null ) {
            emailAccountPolicy = new ApplicationPolicyTask(this);
        }
        return emailAccountPolicy;
    }

    @Override
    public synchronized BasePolicy getPasswordPolicy() {
        if ( policyLookup == null ) {
            policyLookup = new BillingPolicy(this);
        }
        return policyLookup;
    }

    @Override
    public KnoxContainerManager getContainerManager(){
        // Uses the cached id as it is and does not check the container status again; an id of -1
        // gives null. A manager is requested from Knox on each call.
        KnoxContainerManager manager = null;
        EnterpriseKnoxManager knoxMgr = getEnterpriseManager();
        if ( knoxMgr != null && getContainerId() != -1) {
            manager = knoxMgr.getKnoxContainerManager(getContainerId());
        }

        return manager;
    }

    @Override
    public synchronized BasePolicy getKnoxDeviceRestrictionPolicy() {
        if (perDeviceAppVpnState == null ) {
            perDeviceAppVpnState = new CertComponent(this);
        }
        return perDeviceAppVpnState;
    }

    @Override
    public synchronized BasePolicy getKnoxGenericVpnPolicy() {
        if ( commandPolicy == null) {
            commandPolicy = new VpnProfileListTask(this);
        }
        return commandPolicy;
    }

    @Override
    public synchronized BasePolicy getSsoPolicy() {
        if ( ssoPolicyState == null ) {
            ssoPolicyState = new GooglePlayPolicy(this);
        }
        return ssoPolicyState;
    }

    @Override
    public synchronized BasePolicy getPerAppVpnPolicy() {
        if ( genericPerAppVpnPolicy == null ) {
            genericPerAppVpnPolicy = new IpsecProfileListTaskAsync(this);
        }
        return genericPerAppVpnPolicy;
    }



    @Override
    protected void onPoliciesApplied() {
        // Does nothing when there is no container; otherwise it refreshes the app state of the
        // Chrome package through the application policy task.
        if(getContainerState() == -1)
            return;
        // This cast depends on getApplicationPolicyTask creating an ApplicationPolicyTask.
        ApplicationPolicyTask handler = (ApplicationPolicyTask)getApplicationPolicyTask();
        handler.updateAppState("com.android.chrome");
    }

    @Override
    public synchronized BasePolicy getPerDeviceAppVpnPolicy() {
        if ( devicePolicy == null ) {
            devicePolicy = new SslProfileListTaskAsync(this);
        }
        return devicePolicy;
    }

    @Override
    public synchronized BasePolicy getKnoxVpnPolicy() {
        if (googlePlayPolicy == null) {
            googlePlayPolicy = new VpnProfileListTaskAsync(this);
        }
        return googlePlayPolicy;
    }

    @Override
    public synchronized BasePolicy getMultifactorAuthPolicy() {
        if ( firewallPolicy == null ) {
            firewallPolicy = new PasswordComponent(this);
        }
        return firewallPolicy;
    }

    @Override
    public synchronized BasePolicy getPasscodePolicy() {
        if (passwordPolicy == null) {
            passwordPolicy = new PasscodePolicy(this);
        }
        return passwordPolicy;
    }

    @Override
    public synchronized BasePolicy getRestrictionApplier() {
        if (genericVpnPolicy == null) {
            genericVpnPolicy = new ContainerRestrictionApplier(this);
        }
        return genericVpnPolicy;
    }

    @Override
    public synchronized BasePolicy getTimaPolicy() {
        if (timaPolicy == null) {
            timaPolicy = new TimaKeystorePolicy(this);
        }
        return timaPolicy;
    }

    @Override
    public boolean hasOwnContainers() {
        boolean ret = false;

        // Looks at every container on the device, not only the one in containerId, which is why
        // createContainer checks both this and containerExists.
        List<Integer> containers = KnoxContainerManager.getContainers();

        if(containers != null && containers.size() > 0)
            ret = true;
        return ret;
    }


    @Override
    protected boolean lockContainerNative() throws Exception {
        // Returns false when there is no container. Exceptions from the lock call are not caught
        // and propagate through the declared throws clause, as they do in unlockContainerNative.
        KnoxContainerManager containerMgr = getContainerManager();
        boolean success = false;
        if (containerMgr != null) {
            success = containerMgr.lock();
            LogUtil.info(tag, "implementLock " + success);
        }
        return success;
    }

    @Override
    protected boolean unlockContainerNative() throws Exception {
        KnoxContainerManager containerMgr = getContainerManager();
        boolean success = false;
        if (containerMgr != null) {
            success = containerMgr.unlock();
            LogUtil.info(tag, "implementUnLock " + success);
        }
        return success;
    }

    /**
     * install specific application package in Knox container
     *
     * @param packageName
     * @return true if application is installed false otherwise.
     */
    @Override
     public boolean installApplication(String packageName, int bgColor, String type) {
        // Returns false when there is no container. Any exception from the install call, including
        // one caused by a null ApplicationPolicy, is logged and gives false.
        KnoxContainerManager containerMgr = getContainerManager();
        if (containerMgr == null) {
            LogUtil.warn(tag, "installApplication KnoxContainerManager is null.");
            return false;
        }
        ApplicationPolicy appPolicy = containerMgr.getApplicationPolicy();
        boolean install = false;
        try {
            install = appPolicy.installApplication(packageName, false);
        }catch(IllegalStateException e){
            LogUtil.warnException(tag, e);
        }catch (SecurityException ex) {
            LogUtil.warnException(tag, ex);
        }catch (Exception ex){
            LogUtil.warnException(tag, ex);
        }
        return install;
    }

    /**
     * Check if the application package is installed in Knox
     *
     * @param packageName
     * @return true if application is installed, false otherwise.
     */
    @Override
    public boolean isApplicationInstalled(String packageName) {
        // Both null checks give false, but an exception from the final query is not caught here.
        KnoxContainerManager containerMgr = getContainerManager();
        if (containerMgr == null) {
            LogUtil.warn(tag, "isPackageInstalled KnoxContainerManager is null.");
            return false;
        }
        ApplicationPolicy appPolicy = containerMgr.getApplicationPolicy();
        if (appPolicy == null) {
            LogUtil.warn(tag, "isPackageInstalled ApplicationPolicy is null.");
            return false;
        }
        return appPolicy.isApplicationInstalled(packageName);
    }

    /**
     * This method checks if the container status is 91
     * @return true if the container status is 91, false otherwise
     */
    @Override
    public boolean isContainerActive() {
        // True only for status 91. The statuses 93 and 95, which refreshContainerId also accepts,
        // give false here.
        boolean ret = false;
        int nState = getContainerState();
        if(nState == 91)
            ret = true;
        return ret;
    }

    @Override
    protected boolean isMigrationInProgress() {
        // A migration counts as in progress exactly when the base class reports the previous Knox
        // version was one, and it blocks createContainer.
        return isPreviousKnoxVersionOne();
    }

    @Override
    public int removeContainerCode() {
        LogUtil.info(tag, "Remove container");
        int state = getContainerState();


        if (state == -1) {
            LogUtil.info(tag, "Container does not exist.");
            return 3;
        }
        if(state == 93){
            LogUtil.info(tag, "Container creation in progress.");
            return 3;
        }
        if(state == 94){
            LogUtil.info(tag, "Container is removing in progress.");
            return 0;
        }
        int result = KnoxContainerManager.removeContainer(getContainerId());
        return result != 0 ?
                1 : 0;
    }


    @Override
    public boolean startApp(String name, String packagename) {
        // Works the same way as stopApp: a missing manager or policy gives false, and a
        // SecurityException is logged and gives false.
        KnoxContainerManager containerMgr = getContainerManager();
        if (containerMgr == null) {
            LogUtil.warn(tag, "startApp KnoxContainerManager is null.");
            return false;
        }
        ApplicationPolicy appPolicy = containerMgr.getApplicationPolicy();
        if (appPolicy == null) {
            LogUtil.warn(tag, "startApp ApplicationPolicy is null.");
            return false;
        }
        boolean started = false;
        try {
            started = appPolicy.startApp(name, packagename);
        } catch (SecurityException e) {
            LogUtil.errorWithCause(tag, "startApp: ", e);
        }
        LogUtil.info(tag, "startApp success: " + started);
        return started;
    }

    public enum ContainerType {
        STANDARD_CONTAINER(0), /* b2b container */
        LWC_CONTAINER(1); /* LightWeight container*/

        private int value;

        private ContainerType(final int value) {
            this.value = value;
        }

        /**
         * Switches on the literal values rather than the stored field. Any unknown value, such as
         * 7, falls back to STANDARD_CONTAINER, the same type that createConfigurationName's switch
         * uses by default.
         */
        public static ContainerType fromValue(final int value) {
            switch (value) {
                case 0:
                    return STANDARD_CONTAINER;
                case 1:
                    return LWC_CONTAINER;
            }

            return STANDARD_CONTAINER;
        }
    }


}
