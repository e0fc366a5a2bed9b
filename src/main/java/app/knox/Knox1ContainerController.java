/*
 * Drives one Knox container through the older container API. It picks the container id from the
 * platform list, then creates, locks, unlocks and removes that container, and starts, stops,
 * installs and uninstalls apps through the container's application policy. Each operation asks
 * getContainerManager for the manager afresh and reports false or -1 when it is null. The policy
 * getters are synchronized and create their handler lazily, and within this class each field
 * belongs to exactly one getter even where its name suggests another policy. Seven getters return
 * null because this container type has no such policy.
 */
package app.knox;

import android.annotation.SuppressLint;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import app.account.SyncAccountListsPolicy;
import app.cert.CertComponent;
import app.email.EmailPermissionHandler;
import app.email.Knox1EmailPermissionTask;
import app.exchange.ExchangeHandler;
import app.handler.PolicyHandler;
import app.firewall2.FirewallPolicyApplier;
import app.knox3.KnoxCommandHandlerSync;
import app.knox5.KnoxApiLevel;
import app.knox5.SamsungAgent;
import app.log.LogUtil;
import app.policy.Knox1ApplicationPolicyTask;
import app.restriction.BasicRestrictionApplier;
import app.vpn3.KnoxVpnPolicyController;
import app.vpn4.IpsecProfileListTaskAsync;
import app.vpn4.Knox1IpsecProfileListTask;
import app.vpn4.SslProfileListTaskAsync;
import app.vpn4.Knox1SslProfileListTask;
import app.vpn4.VpnProfileListTaskAsync;
import app.vpn4.Knox1VpnProfileListTask;
import knox.audit.OwnerAuditPolicy;
import knox.passcode2.ApplyPasscodePolicy;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

import java.util.List;

public final class Knox1ContainerController extends ContainerManagerBase {

    /**
     * The only policy field declared in this class; every other getter caches its handler in a
     * field inherited from ContainerManagerBase.
     */
    private BasePolicy certComponentPolicy;

    /**
     * refreshContainerId runs before the version flag is set, so the container id is resolved as soon
     * as the object exists.
     */
    protected Knox1ContainerController() {
        super();
        refreshContainerId();
        ContainerManagerBase.setPreviousKnoxVersionOne(true);
    }

    @Override
    public boolean stopApp(String packageName) {
        // A missing manager or application policy gives false. An IllegalStateException from the
        // platform is logged and also reported as false, while any other exception reaches the
        // caller.
        KnoxContainerManager emc = getContainerManager();
        if (emc == null) {
            LogUtil.warn(tag, "stopApp: EnterpriseContainerManager is null.");
            return false;
        }

        ApplicationPolicy cap = emc.getApplicationPolicy();
        if (cap == null) {
            LogUtil.warn(tag, "stopApp:ContainerApplicationPolicy is null.");
            return false;
        }

        boolean success = false;
        try {
            success = cap.stopApp(packageName);
        } catch (IllegalStateException e) {
            LogUtil.warnWithCause(tag, "stopApp:", e);
        }
        LogUtil.info(tag, "stopApp success: " + success);
        return success;
    }

    @Override
    public void refreshContainerId() {
        // Takes the first id the platform lists, so [101, 102] gives 101. A null or empty list
        // leaves containerId as it was, so an earlier value survives.
        List<Integer> containerList = KnoxContainerManager.getContainers();
        if (containerList != null && containerList.size() > 0) {
            containerId = containerList.get(0);
        }
        LogUtil.info(tag, "getContainerId: " + containerId);
    }

    /**
     * Uninstalls appName from the container, with false as the second argument, and returns
     * whether that succeeded. Returns false when the manager is null.
     */
    @Override
    public boolean uninstallApplication(String appName) {
        boolean success = false;
        KnoxContainerManager emc = getContainerManager();
        if (emc == null) {
            LogUtil.warn(tag, "uninstallApplication: EnterpriseContainerManager is null.");
            return false;
        }
        // The application policy is not checked for null here. A null one fails inside the try,
        // and the general catch turns it into false, the same result as a platform error.
        ApplicationPolicy cap = emc.getApplicationPolicy();
        try {
            success = cap.uninstallApplication(appName, false);
        } catch (IllegalStateException e) {
            LogUtil.warnException(tag, e);
        } catch (Exception e) {
            LogUtil.warnException(tag, e);
        }
        LogUtil.debug(tag, "Uninstall Knox app:" + success);
        return success;
    }

    @Override
    public int createContainer() {
        // Returns 1 here, the same code a failed creation returns, so any existing container on
        // the device stops a new one from being made.
        if (hasContainer() || hasOwnContainers()) {
            LogUtil.info(tag, "Skip creating container. doesContainerExist="
                    + hasContainer() + ", hasOwnContainers=" + hasOwnContainers());
            return 1;
        }
        final String emailId = KnoxProviderUtils.getUsername();
        // Starts true so that only a non-negative status clears it. Every negative status and
        // every exception end as 1, and a non-negative status ends as 0. For example, -1004 logs
        // an error and gives 1, -7 gives 1 with no error line, and 5 gives 0.
        boolean isDeviceMgmtDenied = true;
        try {
            int containerStatus = KnoxContainerManager.createContainer("knox-b2b");
            if (containerStatus < 0){ // ERROR
                // The listed codes decide only whether an error line is logged; they do not change
                // the returned value.
                switch (containerStatus) {
                    case -1:
                    case -2:
                    case -1004:
                    case -1005:
                    case -1008:
                    case -1009:
                    case -1011:
                    case -1012:
                    case -1014:
                    case -1016:
                    case -1018:
                    case -1019:
                    case -1020:
                    case -1021:
                    case -1022:
                    case -1023:
                    case -65537:
                    case -65538:
                    case -65539:
                    case -65541:
                    case -65542:
                    case -65543:
                    case -65546:
                    case -65547:
                    case -65548:
                    case -65549:
                    case -65550:
                        LogUtil.error(tag,"Create container result:" + !isDeviceMgmtDenied + ", emailId:" + emailId);
                        break;
                    default:
                        break;
                }
            } else {
                isDeviceMgmtDenied = false;
                LogUtil.info(tag,"Create container result:" + isDeviceMgmtDenied + ", emailId:" + emailId);
            }
        }
        catch (Exception e) {
            // Any exception thrown while creating is logged and forces the result to 1.
            LogUtil.warn(tag, "Failed to create container: " + e);
            isDeviceMgmtDenied = true;
        }
        return isDeviceMgmtDenied ? 1 : 0;
    }

    /**
     * True when the cached container id appears in the platform's container list. A null list
     * gives false.
     */
    public boolean hasContainer() {
        final List<Integer> containerList = KnoxContainerManager.getContainers();
        // Boxing the id lets contains compare by equals, so a cached id of 101 against [100, 101]
        // gives true, and an empty list gives false.
        return containerList != null && containerList.contains(new Integer(getContainerId()));
    }

    @Override
    public synchronized BasePolicy getPerAppPolicy() {
        // Returning null means this container type offers no per-app policy, so callers must check
        // for null before use.
        return null;
    }

    /*
     * Gets EnterpriseDeviceManager
     */
    @SuppressLint("WrongConstant")
    public EnterpriseDeviceManager getDeviceManager() {
        // The device manager is looked up from the application on every call; nothing is stored in
        // this class.
        final EnterpriseDeviceManager edm = 
                EnterpriseDeviceManager.getInstance(SamsungAgent.requireApplication());
        return edm;
    }

    @Override
    public synchronized BasePolicy getAuditPolicy() {
        // Created on first use and then reused. Because the getter is synchronized, two threads
        // calling at once get the same handler, and the other lazy getters below follow the same
        // pattern.
        if (null == passwordPolicyState) {
            passwordPolicyState = new OwnerAuditPolicy(this);
        }
        return passwordPolicyState;
    }

    /**
     * Returns false without a manager, else whatever the configuration policy reports for the
     * reset.
     */
    public boolean resetContainerPassword() {
        LogUtil.debug(tag, "resetContainerPassword enter");
        final KnoxContainerManager emc = getContainerManager();
        if (emc == null) {
            LogUtil.warn(tag, "resetContainerPassword: EnterpriseContainerManager is null.");
            return false;
        }
        // The reset result comes straight from the container configuration policy, with no
        // exception handling here.
        final boolean isResult = emc.getContainerConfigurationPolicy().resetContainerPassword();
        LogUtil.debug(tag, "resetContainerPassword result:" + isResult);
        return isResult;
    }

    @Override
    public synchronized BasePolicy getBrowserPolicy() {
        if (null == applicationPolicy) {
            applicationPolicy = new PolicyHandler(this);
        }
        return applicationPolicy;
    }

    @Override
    public synchronized BasePolicy getCommandPolicy() {
        if (restrictionPolicy == null) {
            restrictionPolicy = new KnoxCommandHandlerSync(this);
        }
        return restrictionPolicy;
    }

    /**
     * Returns -1 when there is no manager or any exception occurs, and otherwise the manager's raw
     * status. isContainerActive and removeContainerCode compare against these raw values.
     */
    @Override
    public int getContainerState() {
        int stat = -1; // Error
        try {
            LogUtil.debug(tag, "About to get container status");
            KnoxContainerManager emc = getContainerManager();
            if (null != emc) {
                stat = emc.getStatus();
                LogUtil.debug(tag, "status:" + stat);
            }
            else {
                LogUtil.warn(tag, "container doesn't exist for id:" + getContainerId());
            }
        }
        catch (Exception e) {
            LogUtil.warn(tag, "container doesn't exist for id:" + getContainerId() +
                    "ex:\n" + e);
        }
        LogUtil.debug(tag, "status:" + stat);
        return stat;
    }

    /**
     * getAppPolicy keeps its SyncAccountListsPolicy in ssoPolicyState. getKnoxDeviceRestrictionPolicy keeps
     * its own CertComponent in a separate field.
     */
    @Override
    public synchronized BasePolicy getAppPolicy() {
        if (null == ssoPolicyState) {
            ssoPolicyState = new SyncAccountListsPolicy(this);
        }
        return ssoPolicyState;
    }

    @Override
    public String getEasDeviceId() {
        LogUtil.debug(tag, "knox1-getEASID-begin");
        final KnoxContainerManager emc = getContainerManager();
        String deviceId = null;
        if (null != emc) {
            final ExchangeAccountPolicy eap = emc.getExchangeAccountPolicy();
            try {
                // Only a SecurityException is caught, and it leaves deviceId null. Without a
                // manager the result is also null.
                deviceId = eap.getDeviceId();
                LogUtil.debug(tag, "containerMgr is not null deviceId: " + deviceId);
            } catch (SecurityException e) {
                LogUtil.debug(tag, "can't get deviceId for knox");
            }
        }
        LogUtil.debug(tag, "knox1-getEASID-end deviceId: " + deviceId);
        return deviceId;
    }

    @Override
    public synchronized BasePolicy getEmailAccountSync() {
        if (knoxDeviceRestrictionPolicy == null) {
            knoxDeviceRestrictionPolicy = new EmailPermissionHandler(this);
        }
        return knoxDeviceRestrictionPolicy;
    }
    @Override
    public synchronized BasePolicy getEmailPermissionTask() {
        if (premiumVpnPolicy == null) {
            premiumVpnPolicy = new Knox1EmailPermissionTask(this);
        }
        return premiumVpnPolicy;
    }

    @Override
    public synchronized BasePolicy getPremiumVpnPolicy() {
        if (browserPolicy == null) {
            browserPolicy = new KnoxVpnPolicyController(this);
        }
        return browserPolicy;
    }

    @Override
    public synchronized BasePolicy getExchangePolicy() {
        if (null == perAppVpnPolicy) {
            perAppVpnPolicy = new ExchangeHandler(this);
        }
        return perAppVpnPolicy;
    }

    @Override
    public synchronized BasePolicy getFirewallPolicy() {
        if (null == ssoPolicy) {
            ssoPolicy = new FirewallPolicyApplier(this);
        }
        return ssoPolicy;
    }

    @Override
    public synchronized BasePolicy getGenericPerAppVpnPolicy() {
        // Below API level 9 nothing is created here, so the result is whatever perAppVpnState
        // already holds, which is null unless something set it earlier.
        if (KnoxApiLevel.isApiLevelAtLeast9()) {
            if (perAppVpnState == null) {
                perAppVpnState = new Knox1IpsecProfileListTask(this);
            }
        } else {
            LogUtil.info(tag, "getGenericPerAppVpnPolicy Not a knox 1.1 or later version.");
        }
        return perAppVpnState;
    }

    /**
     * Same API level 9 gate as getGenericPerAppVpnPolicy. Below that level the unchanged field is
     * returned.
     */
    @Override
    public synchronized BasePolicy getGenericPerDeviceAppVpnPolicy() {
        if (KnoxApiLevel.isApiLevelAtLeast9()) {
            if (perDeviceAppVpnState == null) {
                perDeviceAppVpnState = new Knox1SslProfileListTask(this);
            }
        } else {
            LogUtil.info(tag, "getGenericPerDeviceAppVpnPolicy Not a knox 1.1 or later version.");
        }
        return perDeviceAppVpnState;
    }

    @Override
    public synchronized BasePolicy getApplicationPolicyTask() {
        if (vpnPolicy == null) {
            vpnPolicy = new Knox1ApplicationPolicyTask(this);
        }
        return vpnPolicy;
    }

    @Override
    public synchronized BasePolicy getPasswordPolicy() {
        // Like getPerAppPolicy, these null returns mark policies this container type does not
        // provide.
        return null;
    }

    @Override
    public synchronized BasePolicy getVpnPolicy() {
        return null;
    }

    @Override
    public synchronized BasePolicy getKnoxDeviceRestrictionPolicy() {
        if (null == certComponentPolicy) {
            certComponentPolicy = new CertComponent(this);
        }
        return certComponentPolicy;
    }

    @Override
    public synchronized BasePolicy getKnoxGenericVpnPolicy() {
        if (commandPolicy == null) {
            commandPolicy = new Knox1VpnProfileListTask(this);
        }
        return commandPolicy;
    }

    @Override
    public synchronized BasePolicy getSsoPolicy() {
        return null;
    }

    @Override
    public synchronized BasePolicy getPerAppVpnPolicy() {
        if (genericPerAppVpnPolicy == null) {
            // Not gated by API level, unlike getGenericPerAppVpnPolicy. The async IPsec task lives
            // in its own field, so the two getters never hand out the same object.
            genericPerAppVpnPolicy = new IpsecProfileListTaskAsync(this);
        }
        return genericPerAppVpnPolicy;
    }

    @Override
    public synchronized BasePolicy getPerDeviceAppVpnPolicy() {
        if (devicePolicy == null) {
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
        return null;
    }

    @Override
    public synchronized BasePolicy getPasscodePolicy() {
        if (null == passwordPolicy) {
            passwordPolicy = new ApplyPasscodePolicy(this);
        }
        return passwordPolicy;
    }

    @Override
    public synchronized BasePolicy getRestrictionApplier() {
        if (null == genericVpnPolicy) {
            genericVpnPolicy = new BasicRestrictionApplier(this);
        }
        return genericVpnPolicy;
    }

    @Override
    public synchronized BasePolicy getContainerPolicy() {
        return null;
    }

    @Override
    public synchronized BasePolicy getTimaPolicy() {
        return null;
    }

    @Override
    public boolean hasOwnContainers() {
        List<Integer> containerList = KnoxContainerManager.getContainers();
        // True for any container on the device, whether or not its id matches the cached
        // containerId.
        return (containerList != null && containerList.size() > 0);
    }

    @Override
    protected boolean lockContainerNative() throws Exception {
        // Without a manager this reports false. Exceptions from lock propagate to the caller, as
        // the throws clause allows, and the same holds for unlock below.
        final KnoxContainerManager emc = getContainerManager();
        boolean isResult = false;
        if (null != emc) {
            isResult = emc.lock();
            LogUtil.info(tag, "implementLock "      + isResult);
        }
        return isResult;
    }

    @Override
    protected boolean unlockContainerNative() throws Exception {
        final KnoxContainerManager emc = getContainerManager();
        boolean isResult = false;
        if (null != emc) {
            isResult = emc.unlock();
            LogUtil.info(tag, "implementUnLock "      + isResult);
        }
        return isResult;
    }

    @Override
    public boolean isContainerActive() {
        int conStatus = getContainerState();
        // Only the raw status 91 counts as active. The -1 that getContainerState returns on error
        // never matches, so errors read as inactive.
        return (conStatus == 91);
    }

    @Override
    public boolean startApp(String appName, String className) {
        final KnoxContainerManager emc = getContainerManager();
        if (emc == null) {
            LogUtil.warn(tag, "startApp: EnterpriseContainerManager is null.");
            return false;
        }

        final ApplicationPolicy cap = emc.getApplicationPolicy();
        if (cap == null) {
            LogUtil.warn(tag, "startApp:ContainerApplicationPolicy is null.");
            return false;
        }
        boolean success = false;
        try {
            success = cap.startApp(appName, className);
        } catch (IllegalStateException e) {
            LogUtil.warnWithCause(tag, "startApp:", e);
        }
        LogUtil.info(tag, "startApp success: " + success);
        return success;
    }

    @Override
    public boolean installApplication(String appName, int value, String packageName) {
        final KnoxContainerManager emc = getContainerManager();
        if (emc == null) {
            LogUtil.warn(tag, "installApplication: EnterpriseContainerManager is null.");
            return false;
        }
        final ApplicationPolicy cap = emc.getApplicationPolicy();
        boolean success = false;
        // Every exception, including the one a null application policy would cause, is logged and
        // leaves success false.
        try {
            success = cap.installApplication(packageName);
        }
        catch (IllegalStateException e) {
            LogUtil.warnException(tag, e);
        } catch (SecurityException e) {
            LogUtil.warnException(tag, e);
        } catch (Exception e) {
            LogUtil.warnException(tag, e);
        }
        return success;
    }

    @Override
    public boolean isApplicationInstalled(String packageName) {
        KnoxContainerManager emc = getContainerManager();
        if (emc == null) {
            LogUtil.warn(tag, "isPackageInstalled: EnterpriseContainerManager is null.");
            return false;
        }
        ApplicationPolicy cap = emc.getApplicationPolicy();
        if (cap == null) {
            LogUtil.warn(tag, "isPackageInstalled:ContainerApplicationPolicy is null.");
            return false;
        }
        // Unlike the other app calls, any exception from this platform call reaches the caller.
        return cap.isApplicationInstalled(packageName);
    }

    @Override
    public int removeContainerCode() {
        LogUtil.info(tag, "Remove container");
        // Returns 0 when removal was accepted or is already under way, 3 when the container is
        // absent or still being created, and 1 when the platform rejects removal. For example,
        // status -1 or 93 gives 3 without calling removeContainer, status 94 gives 0, and any
        // other status with removeContainer returning 0 gives 1.
        int exitCode = 0;
        int status = getContainerState();
        if (status == -1) {
            LogUtil.info(tag, "Container does not exist.");
            exitCode = 3;
        } else if (status == 93) {
            LogUtil.info(tag, "Container creation in progress.");
            exitCode = 3;
        } else if (status == 94) {
            LogUtil.info(tag, "Container is removing in progress.");
        } else {
            int containerStatus =
                    KnoxContainerManager.removeContainer(getContainerId());
            // A result of zero or below counts as failure; any positive value leaves the exit code
            // at 0.
            if (containerStatus <= 0) {
                exitCode = 1;
            }
        }
        return exitCode;
    }
}
