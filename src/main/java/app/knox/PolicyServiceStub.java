/*
 * Binder service that exposes container and certificate operations to other processes through the
 * KnoxAgentService interface. Every remote method wraps its work in securityCall, which first
 * checks that the caller runs under this app's own uid. If that check fails or the work throws, it
 * returns a fixed default: -1 for ints, false for booleans and null for lists, strings and void.
 * Container work goes to the ContainerManagerBase from SeLinuxManagerHolder.getInstance, and
 * certificate work to the certificate policy of EnterpriseKnoxManager. Several remote method names
 * differ from what they return, so the private helper each one calls is the guide to its
 * behaviour.
 */
package app.knox;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.RemoteException;

import com.samsung.android.knox.EnterpriseKnoxManager;

import java.util.List;

import app.knox.aidl.AdminPolicyList;
import app.knox.aidl.CertificateHolder;
import app.knox.aidl.KnoxAgentService;
import app.knox.aidl.KnoxAppCallback;
import knox.audit.AuditLogPolicy;
import app.exchange.ExchangeSyncAdapter;
import app.knox5.ObjectConverter;
import app.log.LogUtil;
import knox.provider.BasePolicy;

public abstract class PolicyServiceStub extends KnoxAgentService.Stub {
    /**
     * Supplies the package name and uid for the caller check and the context passed to
     * EnterpriseKnoxManager.
     */
    protected Context context;
    protected String logTag;

    public PolicyServiceStub(Context context) {
        this.logTag = getClass().getSimpleName();
        this.context = context;
    }

    /**
     * Returns null, not an empty list, when the caller is refused or the lookup throws.
     */
    @Override
    public List<AdminPolicyList> getTrustedCaCertificateList() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public List<AdminPolicyList> call() throws Exception {
                return PolicyServiceStub.this.getTrustedCaCertificates();
            }
        }, (List<AdminPolicyList>) null);
    }

    /**
     * A result of -1 can mean a refused caller, an exception, or a code from removeContainer
     * itself, so callers cannot tell these apart.
     */
    @Override
    public int removeContainer() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Integer call() throws Exception {
                return PolicyServiceStub.removeContainerStatus();
            }
        }, -1).intValue();
    }

    /**
     * Forwards the type code to ContainerManagerBase.syncKnoxPolicy; unknown codes come back false
     * just like refused calls.
     */
    @Override
    public boolean syncKnoxPolicy(final int actionCode) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.applySyncedPolicy(actionCode);
            }
        }, false).booleanValue();
    }

    @Override
    public boolean stopApp(final String packageName) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.stopContainerApp(packageName);
            }
        }, false).booleanValue();
    }

    /**
     * Removes the package through the manager's uninstallApplication and returns its boolean.
     */
    @Override
    public boolean uninstallApp(final String packageName, KnoxAppCallback appCallback) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.uninstallContainerApp(packageName);
            }
        }, false).booleanValue();
    }

    @Override
    public boolean isDeviceSecure() throws RemoteException {
        // Same delegate as isBluetoothEnabled; both report hasOwnContainers.
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.hasOwnContainers();
            }
        }, false).booleanValue();
    }

    /**
     * ContainerManagerBase.unlockContainer already catches native failures, so false here may come
     * from the native call, an exception there, or the uid check.
     */
    @Override
    public boolean unlock() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.unlockContainer();
            }
        }, false).booleanValue();
    }

    @Override
    public void requestAttestation(final String nonce) throws RemoteException {
        // Passes nonce on as the correlation id of an attestation request; nothing is returned.
        securityCall(new SecureCall() {
            @Override
            public Void call() throws Exception {
                return PolicyServiceStub.this.requestContainerAttestation(nonce);
            }
        }, (Void) null);
    }

    /**
     * The answer is whether both Knox VPN handles applied with code 0, and every call applies them
     * again.
     */
    @Override
    public boolean isKioskModeActive() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.applyKnoxVpnPolicies();
            }
        }, false).booleanValue();
    }

    /**
     * -1 is the default for a refused or failing call.
     */
    @Override
    public int getContainerState() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Integer call() throws Exception {
                return PolicyServiceStub.getContainerStateCode();
            }
        }, -1).intValue();
    }

    /**
     * The list is converted by ObjectConverter.certificatesFromSafe before it reaches the
     * certificate policy.
     */
    @Override
    public boolean addTrustedCaCertificateList(final List<CertificateHolder> certificates) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.addTrustedCaCertificates(certificates);
            }
        }, false).booleanValue();
    }

    @Override
    public boolean startApp(final String packageName, final String className) throws RemoteException {
        // Starts className of packageName inside the container.
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.startContainerApp(packageName, className);
            }
        }, false).booleanValue();
    }

    /**
     * Reports whether certificate validation at install is enabled; no licence is checked here.
     */
    @Override
    public boolean isLicenseValid() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.readCertificateValidationAtInstallEnabled();
            }
        }, false).booleanValue();
    }

    @Override
    public boolean removeTrustedCaCertificateList(final List<CertificateHolder> certificates) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.removeTrustedCaCertificates(certificates);
            }
        }, false).booleanValue();
    }

    /**
     * Returns true only when the Exchange handle is an ExchangeSyncAdapter, after asking it to
     * apply for this correlation id.
     */
    @Override
    public boolean reconfigureExchangeAccount(final String correlationId) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.manuallyUpdateExchangeAccount(correlationId);
            }
        }, false).booleanValue();
    }

    /**
     * Installs the APK at apkPath with the given flags and package name through the manager's
     * installApplication.
     */
    @Override
    public boolean installApp(final String apkPath, final int providerFlags, KnoxAppCallback knoxAppCallback, final String packageName) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.installContainerApp(apkPath, providerFlags, packageName);
            }
        }, false).booleanValue();
    }

    @Override
    public boolean isCertificateFailureNotificationEnabled() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.readCertificateFailureNotificationEnabled();
            }
        }, false).booleanValue();
    }

    /**
     * Goes through lockContainerInternal, which reports the outcome to PolicyReporter even when
     * the lock fails.
     */
    @Override
    public boolean lock() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.lockContainer();
            }
        }, false).booleanValue();
    }

    /**
     * Triggers a full applyPendingPolicies pass on every call, so this is not a cheap read. 0
     * means all counted policies applied, 1 that some did not, and -1 a refused or failing call.
     */
    @Override
    public int getStatus() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Integer call() throws Exception {
                return PolicyServiceStub.getPendingPolicyResult();
            }
        }, -1).intValue();
    }

    /**
     * Returns null for a refused or failing call, otherwise the manager's getEasDeviceId.
     */
    @Override
    public String getDeviceId() throws RemoteException {
        return (String) securityCall(new SecureCall() {
            @Override
            public String call() throws Exception {
                return PolicyServiceStub.getEasDeviceId();
            }
        }, (String) null);
    }

    /**
     * Answers whether revocation checking is enabled for packageName, not whether the package is
     * installed.
     */
    @Override
    public boolean isAppInstalled(final String packageName) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.readRevocationCheckEnabled(packageName);
            }
        }, false).booleanValue();
    }

    @Override
    public int createContainer() throws RemoteException {
        // Returns createContainer from the container manager.
        return securityCall(new SecureCall() {
            @Override
            public Integer call() throws Exception {
                return PolicyServiceStub.createContainerStatus();
            }
        }, -1).intValue();
    }

    /**
     * Enables or disables revocation checking for one package and returns the certificate policy's
     * result.
     */
    @Override
    public boolean enableRevocationCheck(final String packageName, final boolean enabled) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.setRevocationCheck(packageName, enabled);
            }
        }, false).booleanValue();
    }

    @Override
    public boolean enableCertificateValidationAtInstall(final boolean enabled) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.setCertificateValidationAtInstall(enabled);
            }
        }, false).booleanValue();
    }

    /**
     * Enables or disables OCSP checking for one package and returns the certificate policy's
     * result.
     */
    @Override
    public boolean enableOcspCheck(final String packageName, final boolean enable) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.setOcspCheck(packageName, enable);
            }
        }, false).booleanValue();
    }

    /**
     * Returns hasOwnContainers, the same value as isDeviceSecure.
     */
    @Override
    public boolean isBluetoothEnabled() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.hasOwnContainers();
            }
        }, false).booleanValue();
    }

    /**
     * Reads the flag from the audit handle, giving false whenever that handle is not an
     * AuditLogPolicy, including when it is null.
     */
    @Override
    public boolean isAuditLogEnabled() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.readAuditLogEnabled();
            }
        }, false).booleanValue();
    }

    @Override
    public boolean isOcspCheckEnabled(final String packageName) throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.readOcspCheckEnabled(packageName);
            }
        }, false).booleanValue();
    }

    @Override
    public boolean clearTrustedCaCertificateList() throws RemoteException {
        return securityCall(new SecureCall() {
            @Override
            public Boolean call() throws Exception {
                return PolicyServiceStub.this.clearTrustedCaCertificates();
            }
        }, false).booleanValue();
    }

    // Only calls from this app's own uid are served.
    private boolean isCallerAuthorized() {
        try {
            // The uid is looked up from the package manager on each call rather than cached; if
            // the app's own package is not found, this is logged and the call is refused.
            return Binder.getCallingUid() == this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.errorWithCause(this.logTag, "verifyKnoxBindingProcess", e);
            return false;
        }
    }

    /**
     * Work to run after the caller check. It may throw any exception, which securityCall turns
     * into its default.
     */
    protected interface SecureCall<T> {
        T call() throws Exception;
    }

    /**
     * Runs the check and then the work on the calling binder thread. defaultValue is returned both
     * for a refused caller and for any exception, and each case is logged differently.
     */
    protected <T> T securityCall(SecureCall<T> call, T defaultValue) {
        if (!isCallerAuthorized()) {
            LogUtil.warn(this.logTag, "Request doesn't come from authorized source");
            return defaultValue;
        }
        try {
            return call.call();
        } catch (Exception e) {
            LogUtil.errorWithCause(this.logTag, "securityCall", e);
            return defaultValue;
        }
    }

    /**
     * Logs the code and forwards it; the manager's boolean is boxed so it fits SecureCall.
     */
    private Boolean applySyncedPolicy(int actionCode) throws Exception {
        LogUtil.info(this.logTag, "syncKnoxPolicy: " + actionCode);
        return Boolean.valueOf(SeLinuxManagerHolder.getInstance().syncKnoxPolicy(actionCode));
    }

    private static Boolean uninstallContainerApp(String packageName) throws Exception {
        return Boolean.valueOf(SeLinuxManagerHolder.getInstance().uninstallApplication(packageName));
    }

    private static Boolean unlockContainer() throws Exception {
        return Boolean.valueOf(SeLinuxManagerHolder.getInstance().unlockContainer());
    }

    /**
     * Calls the certificate policy directly rather than the container manager, so it does not
     * depend on getContainerId.
     */
    private Boolean addTrustedCaCertificates(List<CertificateHolder> allowedProviders) throws Exception {
        Boolean added = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().addTrustedCaCertificateList(ObjectConverter.certificatesFromSafe(allowedProviders)));
        LogUtil.debug(this.logTag, "addTrustedCaCertificateList: " + added);
        return added;
    }

    private Boolean removeTrustedCaCertificates(List<CertificateHolder> certificates) throws Exception {
        Boolean removed = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().removeTrustedCaCertificateList(ObjectConverter.certificatesFromSafe(certificates)));
        LogUtil.debug(this.logTag, "removeTrustedCaCertificateList: " + removed);
        return removed;
    }

    private Boolean clearTrustedCaCertificates() throws Exception {
        Boolean cleared = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().clearTrustedCaCertificateList());
        LogUtil.debug(this.logTag, "clearTrustedCaCertificateList: " + cleared);
        return cleared;
    }

    private Boolean setOcspCheck(String packageName, boolean enable) throws Exception {
        Boolean result = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().enableOcspCheck(packageName, enable));
        LogUtil.debug(this.logTag, "enableOcspCheck, pkgName:" + packageName + " enabled: " + enable + " result: " + result);
        return result;
    }

    private Boolean readOcspCheckEnabled(String packageName) throws Exception {
        Boolean result = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().isOcspCheckEnabled(packageName));
        LogUtil.debug(this.logTag, "isOcspCheckEnabled, pkgName: " + packageName + " isEnabled: " + result);
        return result;
    }

    private Boolean setRevocationCheck(String packageName, boolean enable) throws Exception {
        Boolean result = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().enableRevocationCheck(packageName, enable));
        LogUtil.debug(this.logTag, "enableRevocationCheck, pkgName:" + packageName + " enabled: " + enable + " result: " + result);
        return result;
    }

    private Boolean readRevocationCheckEnabled(String packageName) throws Exception {
        Boolean result = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().isRevocationCheckEnabled(packageName));
        LogUtil.debug(this.logTag, "isRevocationCheckEnabled, pkgName: " + packageName + " isEnabled: " + result);
        return result;
    }

    private Boolean setCertificateValidationAtInstall(boolean enable) throws Exception {
        Boolean result = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().enableCertificateValidationAtInstall(enable));
        LogUtil.debug(this.logTag, "enableCertificateValidationAtInstall, enabled: " + enable + " result: " + result);
        return result;
    }

    private Boolean readCertificateValidationAtInstallEnabled() throws Exception {
        Boolean result = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().isCertificateValidationAtInstallEnabled());
        LogUtil.debug(this.logTag, "isCertificateValidationAtInstallEnabled: " + result);
        return result;
    }

    private Boolean readCertificateFailureNotificationEnabled() throws Exception {
        Boolean result = Boolean.valueOf(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().isCertificateFailureNotificationEnabled());
        LogUtil.debug(this.logTag, "isCertificateFailureNotificationEnabled: " + result);
        return result;
    }

    /**
     * Each static helper fetches the manager from SeLinuxManagerHolder per call rather than
     * holding one.
     */
    private static Integer getContainerStateCode() throws Exception {
        return Integer.valueOf(SeLinuxManagerHolder.getInstance().getContainerState());
    }

    private static String getEasDeviceId() throws Exception {
        return SeLinuxManagerHolder.getInstance().getEasDeviceId();
    }

    /**
     * Converts the Knox list into the holder form before it is returned over the binder.
     */
    private List getTrustedCaCertificates() throws Exception {
        return ObjectConverter.certificateControlInfosToSafe(EnterpriseKnoxManager.getInstance(this.context).getCertificatePolicy().getTrustedCaCertificateList());
    }

    private static Boolean hasOwnContainers() throws Exception {
        return SeLinuxManagerHolder.getInstance().hasOwnContainers();
    }

    private static Integer createContainerStatus() throws Exception {
        // This value is what createContainer returns.
        return Integer.valueOf(SeLinuxManagerHolder.getInstance().createContainer());
    }

    private static Boolean stopContainerApp(String packageName) throws Exception {
        return SeLinuxManagerHolder.getInstance().stopApp(packageName);
    }

    private static Boolean startContainerApp(String packageName, String className) throws Exception {
        return SeLinuxManagerHolder.getInstance().startApp(packageName, className);
    }

    private static Boolean installContainerApp(String apkPath, int providerFlags, String packageName) throws Exception {
        return Boolean.valueOf(SeLinuxManagerHolder.getInstance().installApplication(apkPath, providerFlags, packageName));
    }

    private static Integer getPendingPolicyResult() throws Exception {
        return Integer.valueOf(SeLinuxManagerHolder.getInstance().applyPendingPolicies());
    }

    private static Boolean lockContainer() throws Exception {
        return SeLinuxManagerHolder.getInstance().lockContainerInternal();
    }

    private Boolean manuallyUpdateExchangeAccount(String correlationId) throws Exception {
        BasePolicy exchangeAccountPolicy = SeLinuxManagerHolder.getInstance().getExchangePolicy();
        // instanceof also rejects null, so a manager without an Exchange handle logs it and
        // returns false.
        if (exchangeAccountPolicy instanceof ExchangeSyncAdapter) {
            ((ExchangeSyncAdapter) exchangeAccountPolicy).applyPolicyByCorrelationId(correlationId);
            return true;
        }
        LogUtil.info(this.logTag, "manuallyUpdateKnoxExchangeAccount " + exchangeAccountPolicy);
        return false;
    }

    private static Integer removeContainerStatus() throws Exception {
        return Integer.valueOf(SeLinuxManagerHolder.getInstance().removeContainer());
    }

    /**
     * The && short-circuits, so getKnoxVpnState runs only if the generic VPN handle applied with
     * 0. With a generic code of 1, the Knox VPN handle is not applied and the result is false.
     */
    private static Boolean applyKnoxVpnPolicies() throws Exception {
        ContainerManagerBase containerManager = SeLinuxManagerHolder.getInstance();
        return Boolean.valueOf(containerManager.getKnoxGenericVpnState() == 0 && containerManager.getKnoxVpnState() == 0);
    }

    /**
     * Returns null because SecureCall needs a value even for work that has no result.
     */
    private Void requestContainerAttestation(String correlationId) throws Exception {
        SeLinuxManagerHolder.getInstance().requestAttestation(this.context, correlationId);
        return null;
    }

    private Boolean readAuditLogEnabled() throws Exception {
        BasePolicy auditLogPolicy = SeLinuxManagerHolder.getInstance().getAuditPolicy();
        boolean isEnabled = false;
        if (auditLogPolicy instanceof AuditLogPolicy) {
            isEnabled = ((AuditLogPolicy) auditLogPolicy).getAuditLogPolicy().isAuditLogEnabled();
        }
        LogUtil.debug(this.logTag, "isAuditLogEnabled: " + isEnabled);
        return Boolean.valueOf(isEnabled);
    }
}
