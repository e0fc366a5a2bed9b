/*
 * Keeps an in-memory list of container certificate rows from the knox_certs table, those with
 * target 1 and any status but 1, plus a count of the status-3 rows among them. Every change ends
 * in reloadCertificates, which queries again, recounts and sends a group policy broadcast with
 * content type 125. Payloads arrive through saveProfile and updateCertificate, which remove
 * entries with the same name and insert a new status-3 row when the keystore type for the API
 * level is supported. removeCertificate takes a name out, buildItemJson reports one certificate's
 * state into a result bucket, and syncKnoxCertPolicy pushes the policy to the agent service.
 */
package knox.containercert;

import android.content.ContentValues;
import android.content.Intent;
import android.os.RemoteException;

import app.policy6.PolicyComplianceChecker;
import app.policy6.SamsungAgentManager;
import app.knox.aidl.KnoxAgentService;
import app.broadcast.LocalBroadcaster;
import app.knox.cert.KnoxCertificateRecord;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.Iterator;
import java.util.List;

import app.policy7.JsonPolicy;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import policy.AbstractPolicyController;
import app.prefs.PrefUtils;

public class KnoxContainerCertificateManager extends JsonPolicy {

    /**
     * Replaced with a new list object by each reloadCertificates, so a list obtained earlier from
     * getCertificates does not see later changes.
     */
    private List<KnoxCertificateRecord> certificates;
    /**
     * Counted only when isKnoxContainerOwnedSaved holds, so it stays 0 otherwise even if status-3
     * rows exist.
     */
    private int pendingCount;
    private LocalBroadcaster broadcastManager;

    private static KnoxContainerCertificateManager instance;

    /**
     * Private so that getInstance is the only way to get an instance; the first reload here
     * already queries the table and sends a policy broadcast.
     */
    private KnoxContainerCertificateManager() {
        broadcastManager = LocalBroadcaster.getInstance(IdentityApplication.getInstance());
        reloadCertificates();
    }

    /**
     * Deletes rows for the name with target 1 whose status is neither 1 nor 2, so status-3 rows go
     * while rows in status 1 or 2 stay. A null name is matched as the empty string, which is also
     * the name updateCertificate stores when the payload has none.
     */
    private void deleteCertRows(String certFileName) {
        String selection = "name=? AND target=? AND status<>? AND status<>?";
        String[] selectionArgs = {certFileName != null ? certFileName : "", String.valueOf(1), String.valueOf(1), String.valueOf(2)};

        int rowsCount = database.deleteRows("knox_certs", selection, selectionArgs);
        LogUtil.debug("KnoxContainerCertificateManager", "delete a cert + " + certFileName + " row : " + rowsCount);
    }

    /**
     * Creates the instance on the first call without locking; later calls return that same
     * instance.
     */
    public static KnoxContainerCertificateManager getInstance() {
        if (instance == null) {
            instance = new KnoxContainerCertificateManager();
        }
        return instance;
    }

    /**
     * Keystore 1 from API level 14, keystore 4 below it; isKeyStoreSupported then decides whether
     * a row of that type is inserted at all.
     */
    private int getKeyStoreType() {
        if (KnoxApiLevel.isApiLevelAtLeast14()) {
            return 1;
        } else {
            return 4;
        }
    }

    /**
     * Unlike reloadCertificates this does not filter on status, so rows already in status 1 are
     * returned too.
     */
    private List<KnoxCertificateRecord> findCertificates(String certificateFileName) {
        String selection = "name=? AND target=?";
        String[] selectionArgs = {certificateFileName == null ? "" : certificateFileName, String.valueOf(1)};

        return database.getKnoxCerts(selection, selectionArgs);
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public List<KnoxCertificateRecord> getCertificates() {
        return certificates;
    }

    /**
     * Keystore 4 needs level 12 and keystore 1 needs level 14; any other value is unsupported.
     * With getKeyStoreType, level 13 gives type 4 and passes, level 11 gives type 4 and fails, so
     * nothing is inserted below level 12.
     */
    private boolean isKeyStoreSupported(int keyStore) {
        boolean isSupportKeyStore = false;
        switch (keyStore) {
            case 4:
                isSupportKeyStore = KnoxApiLevel.isApiLevelAtLeast12();
                break;
            case 1:
                isSupportKeyStore = KnoxApiLevel.isApiLevelAtLeast14();
                break;
        }
        LogUtil.debug("KnoxContainerCertificateManager", "KeyStore: " + keyStore + " isSupportKeyStore: " + isSupportKeyStore);
        return isSupportKeyStore;
    }

    /**
     * Also true when nothing was counted because isKnoxContainerOwnedSaved was false.
     */
    public boolean hasNoPending() {
        return pendingCount == 0;
    }

    /**
     * The preference defaults to 3, so an unset value, for example after
     * resetCredentialStorageStatus, reads as disabled; only a stored 1 enables it.
     */
    public boolean isCredentialStorageEnabled() {
        return PrefUtils.getInt("container_credential_storage_status", 3) == 1;
    }

    /**
     * Moves rows for the name from status 2 to status 1, which reloadCertificates then leaves out;
     * rows with any other status are untouched.
     */
    private void markForDeletion(String certFileName) {
        String selection = "name=? AND target=? AND status=?";
        String[] selectionArgs = {certFileName != null ? certFileName : "", String.valueOf(1), String.valueOf(2)};

        ContentValues values = new ContentValues();
        values.put("status", 1);
        long recCount = database.updateTable("knox_certs", values, selection, selectionArgs);
        LogUtil.debug("KnoxContainerCertificateManager", "Make to delete name " + certFileName + " row : " + recCount);
    }

    /**
     * Content type 125 is the same value syncKnoxCertPolicy passes to the agent service and puts
     * on its own broadcast.
     */
    private void sendPolicyUpdate() {
        Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        intent.putExtra("content type", 125);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Net effect: status-2 rows remain but as status 1, rows in other statuses except 1 are
     * deleted, and the reload leaves no entry with that name in certificates.
     */
    public void removeCertificate(String certFileName) {
        LogUtil.debug("KnoxContainerCertificateManager", "removeCertificate " + certFileName);
        markForDeletion(certFileName);
        deleteCertRows(certFileName);
        reloadCertificates();
    }

    /**
     * Changes only the in-memory state and sends no broadcast; the table is untouched, so the next
     * reloadCertificates brings the rows back.
     */
    public void clearCertificates() {
        this.certificates.clear();
        this.pendingCount = 0;
    }

    public void resetCredentialStorageStatus() {
        PrefUtils.remove("container_credential_storage_status");
    }

    /**
     * Stores the certificate of one payload, of type "CERT" for a CA certificate (IsCaCert) and
     * "PKCS12" otherwise, as CertificateRecord.getStoreType names them.
     */
    @Override
    public void saveProfile(NSDictionary payload) {
        updateCertificate(payload, PListUtils.getBoolean(payload, "IsCaCert", false) ? "CERT" : "PKCS12");
    }

    /**
     * Missing keys fall back to defaults: name, password and content become empty strings and the
     * alias becomes the file name. The new row always gets target 1 and status 3, so after the
     * reload it counts as pending when isKnoxContainerOwnedSaved holds.
     */
    public void updateCertificate(NSDictionary plistDict, String certificateType) {
        KnoxCertificateRecord record;

        NSObject certificateFileNameObject = plistDict.objectForKey("certificateFileName");
        NSObject contentObject = plistDict.objectForKey("content");
        NSObject aliasObject = plistDict.objectForKey("Alias");
        NSObject passwordObject = plistDict.objectForKey("Password");

        String certificateFileName = certificateFileNameObject != null ? certificateFileNameObject.toString() : "";

        Iterator<KnoxCertificateRecord> it = certificates.iterator();
        int keyStore = getKeyStoreType();

        ContentValues values = new ContentValues();
        values.put("name", certificateFileName);
        values.put("type", certificateType == null ? "" : certificateType);
        values.put("alias", aliasObject != null ? aliasObject.toString() : certificateFileName);
        values.put("password", passwordObject != null ? passwordObject.toString() : "");
        values.put("content", contentObject != null ? contentObject.toString() : "");
        values.put("keystore", keyStore);
        values.put("target", 1);
        values.put("status", 3);

        // Drop any existing entries with the same name before inserting the new one
        while (it.hasNext()) {
            record = it.next();
            if (StringUtils.equals(certificateFileName, record.getName())) {
                // A status-3 entry is deleted from the table outright; for any other status
                // markForDeletion changes only rows that are in status 2.
                if (3 == record.getStatus()) {
                    deleteCertRows(record.getName());
                } else {
                    markForDeletion(record.getName());
                }
                // Removing through the iterator keeps the loop over certificates from failing with
                // a ConcurrentModificationException.
                it.remove();
            }
        }

        // When the keystore is unsupported the old entries are already gone but no replacement is
        // inserted; the reload still runs and broadcasts.
        if (isKeyStoreSupported(keyStore)) {
            LogUtil.debug("KnoxContainerCertificateManager", "Update knox container cert: " + database.insertRow("knox_certs", values));
        }
        reloadCertificates();
    }

    /**
     * Runs in the constructor and after every change, so each add or remove ends with a group
     * policy broadcast.
     */
    public void reloadCertificates() {
        String selection = "status<>? AND target=?";
        String[] selectionArgs = {String.valueOf(1), String.valueOf(1)};

        certificates = database.getKnoxCerts(selection, selectionArgs);

        pendingCount = 0;
        if (isKnoxContainerOwnedSaved()) {
            for (KnoxCertificateRecord record : certificates) {
                if (3 == record.getStatus()) {
                    pendingCount++;
                }
            }
        }
        sendPolicyUpdate();
    }

    /**
     * Picks one result bucket: a different content id gives NotRecognized, a blank file name
     * NotValid, no row NotSupported, a status-3 first row Pending or Failed; any other status
     * leaves the code null, which lands in Success.
     */
    @Override
    public JSONObject buildItemJson(String profileContent, NSDictionary dict) throws JSONException {
        AbstractPolicyController.FailureCode failureCode = null;
        if (!StringUtils.equals(profileContent, "com.telravio.mobile.containercertificate.knox.payload")) {
            failureCode = AbstractPolicyController.FailureCode.NotRecognized;
        } else {
            String certificateFileName = PListUtils.getString(dict, "certificateFileName");
            if (StringUtils.isBlank(certificateFileName)) {
                failureCode = AbstractPolicyController.FailureCode.NotValid;
            } else {
                List<KnoxCertificateRecord> records = findCertificates(certificateFileName);

                KnoxCertificateRecord record = null;
                // Only the first row is checked when several share the name, and it may be one
                // already in status 1.
                if (!records.isEmpty()) {
                    record = records.get(0);
                }

                if (record == null) {
                    failureCode = AbstractPolicyController.FailureCode.NotSupported;
                } else {
                    int statusCode = record.getStatus();
                    if (statusCode == 3) {
                        // Example: status 3 with the preference at 1 gives Pending; with the
                        // preference unset and isKnoxContainerOwnedSaved true it gives Failed.
                        if ((isCredentialStorageEnabled()) || (!isKnoxContainerOwnedSaved())) {
                            failureCode = AbstractPolicyController.FailureCode.Pending;
                        } else {
                            failureCode = AbstractPolicyController.FailureCode.Failed;
                        }

                    }
                }
            }
        }

        // In every bucket the entry is keyed by the literal certificateFileName and holds an empty
        // object, not the payload's file name.
        JSONObject result = createResultTemplate(profileContent);
        JSONObject buckets = result.getJSONObject("Result");

        if (failureCode == null) {
            buckets.getJSONObject("Success").put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.Failed) {
            buckets.getJSONObject("Failure").put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.Pending) {
            buckets.getJSONObject("Pending").put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.NotRecognized) {
            buckets.getJSONObject("NotRecognized").put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.NotSupported) {
            buckets.getJSONObject("NotSupported").put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.NotValid) {
            buckets.getJSONObject("NotValid").put("certificateFileName", new JSONObject());
        } else {
            LogUtil.error("KnoxContainerCertificateManager", "unknown failurecode: " + failureCode.name());
        }

        return result;
    }

    /**
     * Does nothing unless the compliance check returns a positive count.
     */
    public void syncKnoxCertPolicy() {
        if (PolicyComplianceChecker.checkKnoxContainerCertPolicyNonCompliance() > 0) {
            IdentityApplication context = IdentityApplication.getInstance();
            Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
            // The flag is set before the service call, so it stays true even when the service is
            // missing or the call throws.
            PrefUtils.setBoolean("KNOX_CONTAINER_CERTIFICATE_CHANGED", true);
            try {
                KnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (service != null) {
                    LogUtil.debug("KnoxContainerCertificateManager", "syncKnoxCertPolicy");

                    service.syncKnoxPolicy(125);

                    LocalBroadcaster broadcastManager = LocalBroadcaster.getInstance(context);
                    // The broadcast follows only a call that returned; a RemoteException skips it
                    // and is only logged.
                    broadcastManager.sendBroadcast(intent.putExtra("content type", 125));
                }
            } catch (RemoteException e) {
                LogUtil.debugException("KnoxContainerCertificateManager", e);
            }
        }
    }
}
