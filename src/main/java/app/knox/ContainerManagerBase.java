/*
 * Abstract base for a Knox container manager. Subclasses supply the container operations and one
 * BasePolicy handle per policy area, and this class drives those handles. Each get...State method
 * applies a handle through getPolicyStateWithFlag and returns its code, where 0 means success or a
 * missing handle. applyPendingPolicies runs most of them in a fixed sequence, then checks the
 * password change flag, calls the onPoliciesApplied hook and folds the codes into 0 or 1.
 * syncKnoxPolicy applies a single one by type code. Lock, unlock and removal wrap the subclass
 * calls with logging, reporting and provider housekeeping.
 */
package app.knox;

import android.content.Context;

import app.log.AttestationUtils;
import app.log.LogUtil;
import app.knox5.SamsungAgent;
import app.prefs.PrefUtils;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.container.KnoxContainerManager;

import knox.passcode2.PasscodePolicyBase;
import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

/**
 * Concrete methods here reach the container only through the abstract members, so a subclass
 * decides which policy handle each getter returns and may return null for any area it lacks.
 */
public abstract class ContainerManagerBase {
    protected BasePolicy applicationPolicy;
    protected BasePolicy auditLogPolicy;
    protected BasePolicy browserPolicy;
    protected BasePolicy commandPolicy;
    /**
     * Read through getContainerId, which returns -1 instead while isMigrationInProgress reports
     * true.
     */
    protected int containerId;
    protected BasePolicy devicePolicy;
    protected BasePolicy emailAccountPolicy;
    protected BasePolicy emailPermissionPolicy;
    protected BasePolicy exchangePolicy;
    protected BasePolicy firewallPolicy;
    protected BasePolicy genericPerAppVpnPolicy;
    protected BasePolicy genericVpnPolicy;
    protected BasePolicy googlePlayPolicy;
    protected BasePolicy knoxDeviceRestrictionPolicy;
    protected BasePolicy knoxVpnPolicy;
    protected BasePolicy passwordPolicy;
    protected BasePolicy passwordPolicyState;
    protected BasePolicy perAppVpnPolicy;
    protected BasePolicy perAppVpnState;
    protected BasePolicy perDeviceAppVpnState;
    protected BasePolicy policyLookup;
    protected BasePolicy premiumVpnPolicy;
    protected BasePolicy restrictionPolicy;
    protected BasePolicy ssoPolicy;
    protected BasePolicy ssoPolicyState;
    protected BasePolicy timaPolicy;
    /**
     * Simple name of the runtime subclass, so log lines show which concrete manager wrote them.
     */
    protected String tag = getClass().getSimpleName();
    protected BasePolicy vpnPolicy;

    protected ContainerManagerBase() {
    }

    /**
     * The returned code reaches remote callers unchanged through
     * PolicyServiceStub.createContainer.
     */
    public abstract int createContainer();

    public abstract BasePolicy getPerAppPolicy();

    public abstract BasePolicy getAuditPolicy();

    public abstract BasePolicy getBrowserPolicy();

    public abstract BasePolicy getCommandPolicy();

    /**
     * Called at the start of applyPendingPolicies only to log it; the value does not change what
     * gets applied.
     */
    public abstract int getContainerState();

    public abstract BasePolicy getAppPolicy();

    public abstract String getEasDeviceId();

    public abstract BasePolicy getEmailAccountSync();

    public abstract BasePolicy getEmailPermissionTask();

    public abstract BasePolicy getPremiumVpnPolicy();

    public abstract BasePolicy getExchangePolicy();

    public abstract BasePolicy getFirewallPolicy();

    public abstract BasePolicy getGenericPerAppVpnPolicy();

    public abstract BasePolicy getGenericPerDeviceAppVpnPolicy();

    public abstract BasePolicy getApplicationPolicyTask();

    public abstract BasePolicy getPasswordPolicy();

    public abstract BasePolicy getVpnPolicy();

    public abstract BasePolicy getKnoxDeviceRestrictionPolicy();

    public abstract BasePolicy getKnoxGenericVpnPolicy();

    public abstract BasePolicy getSsoPolicy();

    public abstract BasePolicy getPerAppVpnPolicy();

    public abstract BasePolicy getPerDeviceAppVpnPolicy();

    public abstract BasePolicy getKnoxVpnPolicy();

    public abstract BasePolicy getMultifactorAuthPolicy();

    public abstract BasePolicy getPasscodePolicy();

    public abstract BasePolicy getRestrictionApplier();

    /**
     * Also decides hasPolicyHandler, and its handle is the one applied by getSsoPolicyState.
     */
    public abstract BasePolicy getContainerPolicy();

    public abstract BasePolicy getTimaPolicy();

    /**
     * Both native lock calls may throw; lockContainerInternal and unlockContainer catch any
     * exception and turn it into a false result.
     */
    protected abstract boolean lockContainerNative() throws Exception;

    protected abstract boolean unlockContainerNative() throws Exception;

    public abstract boolean installApplication(String apkPath, int providerFlags, String packageName);

    public abstract boolean uninstallApplication(String packageName);

    public abstract boolean isApplicationInstalled(String packageName);

    public abstract boolean stopApp(String packageName);

    /**
     * removeContainer treats a return of 0 as success and runs provider housekeeping; any other
     * code is passed back untouched.
     */
    public abstract int removeContainerCode();

    public abstract boolean startApp(String packageName, String className);

    public abstract boolean isContainerActive();

    public abstract boolean hasOwnContainers();

    public abstract void refreshContainerId();

    /**
     * Applies a handle without notification. Most state getters use it, and only the VPN getters
     * that take a flag pass one through.
     */
    private int getPolicyState(BasePolicy policy) {
        return getPolicyStateWithFlag(policy, false);
    }

    /**
     * Calls applyPolicy on the handle and returns its code. A null handle is logged and returns 0,
     * so an area the subclass does not provide counts as success. For example, if
     * getFirewallPolicy returns null, getFirewallPolicyState yields 0 and does not make
     * applyPendingPolicies return 1.
     */
    private int getPolicyStateWithFlag(BasePolicy policy, boolean notify) {
        if (policy != null) {
            return policy.applyPolicy(notify);
        }
        LogUtil.info(this.tag, "knoxPolicyManager is null.");
        return 0;
    }

    /**
     * Hook run by applyPendingPolicies after every apply and after the password change check; the
     * default does nothing and its outcome does not enter the result.
     */
    protected void onPoliciesApplied() {
    }

    /**
     * Default is false. A subclass that returns true makes getContainerId return -1, which in turn
     * makes getContainerManager return null.
     */
    protected boolean isMigrationInProgress() {
        return false;
    }

    /**
     * Reads a stored flag that defaults to false when never set; setPreviousKnoxVersionOne writes
     * the same key. In this class it is only read for the migration log line in getContainerId.
     */
    protected boolean isPreviousKnoxVersionOne() {
        return PrefUtils.getBoolean("IS_PREVIOUS_KNOX_VERSION_ONE", false);
    }

    public static void setPreviousKnoxVersionOne(boolean state) {
        PrefUtils.setBoolean("IS_PREVIOUS_KNOX_VERSION_ONE", state);
    }

    /**
     * Applies the handle from getContainerPolicy, not from getSsoPolicy; getGooglePlayPolicyState
     * is the one that applies getSsoPolicy.
     */
    public int getSsoPolicyState() {
        return getPolicyState(getContainerPolicy());
    }

    public int getDeviceAccountPolicyState() {
        return getPolicyState(getAppPolicy());
    }

    public int getRestrictionPolicyState() {
        return getPolicyState(getRestrictionApplier());
    }

    public int getExchangePolicyState() {
        return getPolicyState(getExchangePolicy());
    }

    public int getEmailAccountPolicyState() {
        return getPolicyState(getEmailAccountSync());
    }

    public int getEmailPermissionPolicyState() {
        return getPolicyState(getEmailPermissionTask());
    }

    public int getFirewallPolicyState() {
        return getPolicyState(getFirewallPolicy());
    }

    public int getApplicationPolicyState() {
        return getPolicyState(getApplicationPolicyTask());
    }

    public int getGooglePlayPolicyState() {
        return getPolicyState(getSsoPolicy());
    }

    /**
     * Applies the getPasscodePolicy handle, the same one enforcePasswordChange casts to
     * PasscodePolicyBase.
     */
    public int getPasswordState() {
        return getPolicyState(getPasscodePolicy());
    }

    public int getKnoxGenericVpnState() {
        return getPolicyState(getKnoxGenericVpnPolicy());
    }

    /**
     * Applies the Knox VPN handle. applyKnoxVpnPolicies relies on this method together with
     * getKnoxGenericVpnState.
     */
    public int getKnoxVpnState() {
        return getPolicyState(getKnoxVpnPolicy());
    }

    /**
     * Applies the getPasswordPolicy handle; syncKnoxPolicy reaches it with type 124.
     */
    public int getKnoxBrowserPolicyState() {
        return getPolicyState(getPasswordPolicy());
    }

    /**
     * Applies the getVpnPolicy handle; syncKnoxPolicy reaches it with type 125.
     */
    public int getKnoxAppPolicyState() {
        return getPolicyState(getVpnPolicy());
    }

    public int getCommandPolicyState() {
        return getPolicyState(getCommandPolicy());
    }

    /**
     * The notify flag is handed to applyPolicy; applyPendingPolicies passes false.
     */
    public int getPerAppVpnState(boolean notify) {
        return getPolicyStateWithFlag(getPerAppVpnPolicy(), notify);
    }

    /**
     * Applies the getPremiumVpnPolicy handle without notify; syncKnoxPolicy reaches it with type
     * 825.
     */
    public int getPremiumVpnPolicyState() {
        return getPolicyState(getPremiumVpnPolicy());
    }

    public int getAuditLogPolicyState() {
        return getPolicyState(getAuditPolicy());
    }

    public int getKnoxRestrictionState() {
        return getPolicyState(getKnoxDeviceRestrictionPolicy());
    }

    /**
     * Applies the getMultifactorAuthPolicy handle, while getTimaKeyStoreState applies
     * getTimaPolicy.
     */
    public int getTimaState() {
        return getPolicyState(getMultifactorAuthPolicy());
    }

    public int getTimaKeyStoreState() {
        return getPolicyState(getTimaPolicy());
    }

    /**
     * Applies getPerAppPolicy with the given notify flag; applyPendingPolicies passes false and
     * syncKnoxPolicy type 121 passes true.
     */
    public int getPremiumVpnState(boolean notify) {
        return getPolicyStateWithFlag(getPerAppPolicy(), notify);
    }

    public int getGenericPerAppVpnState(boolean notify) {
        return getPolicyStateWithFlag(getGenericPerAppVpnPolicy(), notify);
    }

    public int getGenericPerDeviceVpnState(boolean notify) {
        return getPolicyStateWithFlag(getGenericPerDeviceAppVpnPolicy(), notify);
    }

    public int getPerDeviceAppVpnState(boolean notify) {
        return getPolicyStateWithFlag(getPerDeviceAppVpnPolicy(), notify);
    }

    public int getBrowserPolicyState() {
        return getPolicyState(getBrowserPolicy());
    }

    /**
     * True exactly when getContainerPolicy returns a handle; nothing is applied.
     */
    public boolean hasPolicyHandler() {
        return getContainerPolicy() != null;
    }

    /**
     * Takes its context from SamsungAgent.requireApplication, so it depends on that application
     * being available when called.
     */
    public EnterpriseKnoxManager getEnterpriseManager() {
        Context context = SamsungAgent.requireApplication();
        return EnterpriseKnoxManager.getInstance(context);
    }

    /**
     * Returns null when there is no enterprise manager or the id is -1, whether it was stored so
     * or a migration is in progress; callers must check for null.
     */
    public KnoxContainerManager getContainerManager() {
        EnterpriseKnoxManager manager = getEnterpriseManager();
        if (manager == null || getContainerId() == -1) {
            return null;
        }
        return manager.getKnoxContainerManager(getContainerId());
    }

    /**
     * Synchronized so callers such as applyPendingPolicies and syncKnoxPolicy type 122 do not read
     * and rewrite the preference flag at the same time. The flag is stored as the negation of
     * isPasswordChangeEnforced, so it stays true and the check repeats on later runs until
     * enforcement reports true. If the flag is false or no passcode handle exists, the flag is
     * left as it was.
     */
    private synchronized void enforcePasswordChange() {
        LogUtil.debug(this.tag, "enforceContainerPasswrodChange begin.");
        boolean enforcePwdChagne = PrefUtils.getBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", false);
        LogUtil.debug(this.tag, "enforcePwdChagne=" + enforcePwdChagne);
        if (enforcePwdChagne) {
            // getPasscodePolicy must return a PasscodePolicyBase or null; any other type throws
            // ClassCastException.
            PasscodePolicyBase passwordPolicy = (PasscodePolicyBase) getPasscodePolicy();
            if (passwordPolicy != null) {
                boolean pwdChange = passwordPolicy.isPasswordChangeEnforced();
                LogUtil.debug(this.tag, "enforcePasswordChange---> result=" + pwdChange);
                PrefUtils.setBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", !pwdChange);
            }
        }
        LogUtil.debug(this.tag, "enforceContainerPasswrodChange end.");
    }

    public int applyPendingPolicies() {
        // The state is only logged. pendingResult starts true and is cleared below if any counted
        // code is non-zero.
        int containerState = getContainerState();
        LogUtil.info(this.tag, "Apply pending policies, container state:" + containerState);
        boolean pendingResult = true;
        // Policies are applied one by one in this fixed sequence, and a failing one does not stop
        // the later ones; each code is kept for the final check.
        int ssoResult = getSsoPolicyState();
        LogUtil.info(this.tag, "SSO policy applied:" + ssoResult);
        int passwordResult = getPasswordState();
        LogUtil.info(this.tag, "Password policy applied:" + passwordResult);
        int exchangeResult = getExchangePolicyState();
        LogUtil.info(this.tag, "Exchange policy applied:" + exchangeResult);
        int knoxVpnResult = getKnoxGenericVpnState();
        LogUtil.info(this.tag, "Knox generic vpn policy applied:" + knoxVpnResult);
        int perAppVpnResult = getGenericPerAppVpnState(false);
        LogUtil.info(this.tag, "Generic Per-App-Vpn policy applied:" + perAppVpnResult);
        int perDeviceAppVpnResult = getGenericPerDeviceVpnState(false);
        LogUtil.info(this.tag, "Generic Per-Device-App-Vpn policy applied:" + perDeviceAppVpnResult);
        int knoxAppVpnResult = getKnoxVpnState();
        LogUtil.info(this.tag, "Knox vpn policy applied:" + knoxAppVpnResult);
        int perAppKnoxResult = getPerAppVpnState(false);
        LogUtil.info(this.tag, "Per-App-Vpn policy applied:" + perAppKnoxResult);
        int perDeviceKnoxResult = getPerDeviceAppVpnState(false);
        LogUtil.info(this.tag, "Per-Device-App-Vpn policy applied:" + perDeviceKnoxResult);
        int browserResult = getBrowserPolicyState();
        LogUtil.info(this.tag, "Browser policy applied:" + browserResult);
        int emailAccountResult = getEmailAccountPolicyState();
        LogUtil.info(this.tag, "Email account policy applied:" + emailAccountResult);
        int emailPermResult = getEmailPermissionPolicyState();
        LogUtil.info(this.tag, "Email permission policy applied:" + emailPermResult);
        int gPlayResult = getGooglePlayPolicyState();
        LogUtil.debug(this.tag, "Google Play policy applied:" + gPlayResult);
        int restrictionResult = getRestrictionPolicyState();
        LogUtil.info(this.tag, "Restriction policy applied:" + restrictionResult);
        int firewallResult = getFirewallPolicyState();
        LogUtil.info(this.tag, "Firewall policy applied:" + firewallResult);
        int devAcctResult = getDeviceAccountPolicyState();
        LogUtil.info(this.tag, "device account policy applied:" + devAcctResult);
        int premiumVpnResult = getPremiumVpnPolicyState();
        LogUtil.debug(this.tag, "premium vpn policy applied:" + premiumVpnResult);
        int auditLogResult = getAuditLogPolicyState();
        LogUtil.debug(this.tag, "AuditLog policy applied:" + auditLogResult);
        int deviceRestrictionResult = getKnoxRestrictionState();
        LogUtil.debug(this.tag, "applyKnoxDeviceRestrictionPolicy applied:" + deviceRestrictionResult);
        int appResult = getApplicationPolicyState();
        LogUtil.info(this.tag, "Application policy applied:" + appResult);
        int timaKeyStoreResult = getTimaKeyStoreState();
        LogUtil.debug(this.tag, "Tima KeyStore applied:" + timaKeyStoreResult);
        // These four codes get no log line of their own but still count toward the result.
        int premiumVpnState = getPremiumVpnState(false);
        int timaState = getTimaState();
        int knoxBrowserState = getKnoxBrowserPolicyState();
        int knoxAppState = getKnoxAppPolicyState();
        int commandResult = getCommandPolicyState();
        LogUtil.info(this.tag, "Commands applied:" + commandResult);
        // Runs after all applies, so the passcode handle has already been applied above when its
        // enforcement state is read.
        enforcePasswordChange();
        onPoliciesApplied();
        // The premium vpn policy result does not affect the overall result.
        if (ssoResult != 0 || passwordResult != 0 || exchangeResult != 0 || knoxAppVpnResult != 0 || perAppKnoxResult != 0 || browserResult != 0 || commandResult != 0 || emailAccountResult != 0 || emailPermResult != 0 || appResult != 0 || restrictionResult != 0 || firewallResult != 0 || devAcctResult != 0 || auditLogResult != 0 || deviceRestrictionResult != 0 || perDeviceKnoxResult != 0 || knoxVpnResult != 0 || perAppVpnResult != 0 || perDeviceAppVpnResult != 0 || gPlayResult != 0 || timaKeyStoreResult != 0 || premiumVpnState != 0 || timaState != 0 || knoxBrowserState != 0 || knoxAppState != 0) {
            pendingResult = false;
        }
        // Maps the combined outcome to 0 when every counted code is zero and to 1 otherwise; for
        // example, a firewall code of 2 with every other code 0 returns 1.
        return pendingResult ? 0 : 1;
    }

    /**
     * Does not let a native failure escape: an exception is logged and gives false, and the
     * outcome is reported to PolicyReporter after the attempt either way.
     */
    public boolean unlockContainer() {
        boolean result = false;
        try {
            result = unlockContainerNative();
            LogUtil.info(this.tag, "unlock container " + getContainerId() + ":" + result);
        } catch (Exception e) {
            LogUtil.warn(this.tag, "Failed to unlock container: " + e);
        }
        PolicyReporter.report("unlock_container", result);
        return result;
    }

    public int removeContainer() {
        LogUtil.info(this.tag, "Remove container");
        // On code 0 the housekeeping deletes stored commands, updates Exchange, VPN, email and
        // certificate status and calls setAllPolicyChanged(true). Codes other than 0 skip it and
        // are returned as they are.
        int removalResult = removeContainerCode();
        if (removalResult == 0) {
            LogUtil.debug(this.tag, "Container removed, doing housekeeping.");
            KnoxProviderUtils.deleteAllCommands();
            KnoxProviderUtils.updateExchangeStatus(2);
            KnoxProviderUtils.updateVpnsStatus(false);
            KnoxProviderUtils.updateEmailAccountStatus(false);
            KnoxProviderUtils.updateKnoxCertStatus();
            KnoxProviderUtils.setAllPolicyChanged(true);
        }
        return removalResult;
    }

    /**
     * Applies the single policy named by a type code that arrives through
     * PolicyServiceStub.syncKnoxPolicy. The result is true only when that apply returned 0.
     */
    public boolean syncKnoxPolicy(int policyType) {
        int result;
        LogUtil.debug(this.tag, "syncKnoxPolicy-->begin,  type=" + policyType);
        // Each known type maps to exactly one apply call, so areas without a case here, such as
        // SSO or firewall, cannot be synced this way.
        switch (policyType) {
            case 102:
                result = getExchangePolicyState();
                break;
            case 103:
                result = getRestrictionPolicyState();
                break;
            case 105:
                result = getEmailAccountPolicyState();
                break;
            case 109:
                result = getApplicationPolicyState();
                break;
            case 121:
                result = getPremiumVpnState(true);
                break;
            case 122:
                // Type 122 applies the multifactor handle through getTimaState and then checks the
                // password change flag.
                result = getTimaState();
                enforcePasswordChange();
                break;
            case 124:
                result = getKnoxBrowserPolicyState();
                break;
            case 125:
                result = getKnoxAppPolicyState();
                break;
            case 126:
                result = getKnoxRestrictionState();
                break;
            case 825:
                result = getPremiumVpnPolicyState();
                break;
            default:
                // Unknown policy types are reported as not synced.
                result = 1;
                break;
        }
        boolean ret = result == 0;
        LogUtil.debug(this.tag, "syncKnoxPolicy-->end, result=" + ret);
        return ret;
    }

    public void requestAttestation(Context context, String correlationId) {
        AttestationUtils.requestAttestation(context, correlationId);
    }

    /**
     * Same shape as unlockContainer: an exception is logged with its cause, false is returned and
     * the result is reported either way.
     */
    public boolean lockContainerInternal() {
        boolean result = false;
        try {
            result = lockContainerNative();
            StringBuilder sb = new StringBuilder();
            sb.append("lock container ");
            sb.append(getContainerId());
            sb.append(":");
            sb.append(result);
            LogUtil.info(this.tag, sb.toString());
        } catch (Exception e) {
            LogUtil.warnWithCause(this.tag, "Failed to lock container: ", e);
        }
        PolicyReporter.report("lock_container", result);
        return result;
    }

    /**
     * Returns the stored id normally and -1 during a migration, which getContainerManager treats
     * as having no container.
     */
    public int getContainerId() {
        if (!isMigrationInProgress()) {
            return this.containerId;
        }
        LogUtil.info(this.tag, "migration is in progress, isPreviousKnoxVersionOne " + isPreviousKnoxVersionOne());
        return -1;
    }
}
