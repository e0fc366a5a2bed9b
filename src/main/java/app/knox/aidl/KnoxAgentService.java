package app.knox.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * The Samsung agent's second binder interface (container, certificate and SELinux calls) that PolicyServiceStub and its
 * subclasses implement, served by com.telravio.agent.samsung.SAFEAgentService for BIND_KNOX_SERVICE.
 */
public interface KnoxAgentService extends IInterface {
    /** Binder side. The agent runs in this app's own process, so asInterface hands back the local object; a binder
     *  from another process has no proxy here and gives null, which callers take as "no agent". */
    abstract class Stub extends Binder implements KnoxAgentService {
        private static final String DESCRIPTOR = "app.knox.aidl.KnoxAgentService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static KnoxAgentService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof KnoxAgentService ? (KnoxAgentService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean uninstallApp(String packageName, KnoxAppCallback appCallback) throws RemoteException;
    boolean removeTrustedCaCertificateList(List<CertificateHolder> certificates) throws RemoteException;
    void requestAttestation(String nonce) throws RemoteException;
    int decryptData(byte[] file) throws RemoteException;
    int encryptData(byte[] file) throws RemoteException;
    List<AdminPolicyList> getTrustedCaCertificateList() throws RemoteException;
    String getDeviceId() throws RemoteException;
    int getErrorCode() throws RemoteException;
    int getMode() throws RemoteException;
    int getContainerState() throws RemoteException;
    int removeContainer() throws RemoteException;
    int getStatus() throws RemoteException;
    int createContainer() throws RemoteException;
    int importKey(byte[] key) throws RemoteException;
    boolean isAmsEnforced() throws RemoteException;
    boolean stopApp(String packageName) throws RemoteException;
    boolean isAppInstalled(String packageName) throws RemoteException;
    boolean isBluetoothEnabled() throws RemoteException;
    boolean clearTrustedCaCertificateList() throws RemoteException;
    boolean isCertificateFailureNotificationEnabled() throws RemoteException;
    boolean isDeviceSecure() throws RemoteException;
    boolean isEncrypted() throws RemoteException;
    boolean isKioskModeActive() throws RemoteException;
    boolean isLicenseValid() throws RemoteException;
    boolean syncKnoxPolicy(int policyType) throws RemoteException;
    boolean isOcspCheckEnabled(String packageName) throws RemoteException;
    boolean isSELinuxEnforced() throws RemoteException;
    boolean isAuditLogEnabled() throws RemoteException;
    boolean lock() throws RemoteException;
    boolean startApp(String packageName, String className) throws RemoteException;
    boolean installApp(String apkPath, int providerFlags, KnoxAppCallback knoxAppCallback, String packageName) throws RemoteException;
    boolean setAdminEnabled(boolean enabled) throws RemoteException;
    boolean enableRevocationCheck(String packageName, boolean enabled) throws RemoteException;
    boolean enableOcspCheck(String packageName, boolean enable) throws RemoteException;
    boolean addTrustedCaCertificateList(List<CertificateHolder> certificates) throws RemoteException;
    boolean setAmsLogLevel(int logLevel) throws RemoteException;
    boolean enableCertificateValidationAtInstall(boolean enabled) throws RemoteException;
    boolean reconfigureExchangeAccount(String correlationId) throws RemoteException;
    boolean unlock() throws RemoteException;
    int verifySignature(byte[] signature) throws RemoteException;
}
