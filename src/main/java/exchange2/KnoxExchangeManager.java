/*
 * Keeps the Knox Exchange account rows with target 2 in the exchangeaccount table in step with
 * queued profile changes, and reports their compliance. apply and applyRemovals only queue
 * payloads in two lists. loadPolicies then runs handleProfileConfig, which marks queued removals
 * with status 8, inserts or updates queued installs, and reloads every target-2 row into the
 * shared cache. countCompliant turns that cache into the two counters returned by hasPolicies and
 * getCompliantCount, so those values are current only after it runs on a fresh cache.
 * buildItemJson builds a per-payload result from account status and certificate files, and the
 * remaining methods call the Knox agent service for the device id, reconfiguration and sync.
 */
package exchange2;

import android.content.ContentValues;
import android.os.RemoteException;

import app.policy6.SamsungAgentManager;
import app.knox.aidl.KnoxAgentService;
import app.database.DBAdapter;
import app.log.LogUtil;
import app.policy7.JsonPolicy;
import app.prefs.PrefUtils;
import app.util.FileUtility;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import exchange.ExchangeAccount;
import exchange.ExchangeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import policy.AbstractPolicyController.FailureCode;

public final class KnoxExchangeManager extends JsonPolicy<List<ExchangeAccount>> {

    private static final String TAG = "ExchangeManagerKnox";

    /**
     * Created lazily by getInstance; the private constructor leaves no other way to build one.
     */
    private static KnoxExchangeManager instance;

    /**
     * Both counters are written only by countCompliant and keep their last values until it runs
     * again; hasPolicies and getCompliantCount just return them.
     */
    private boolean doesPolicyExist;
    private int nonCompliantPolicyNumber;

    /**
     * Queued payload names and install dictionaries wait here until handleProfileConfig processes
     * and clears both lists; the database is not touched while they are only queued.
     */
    private ArrayList<String> accountRemovalArray = new ArrayList<>();
    private ArrayList<NSDictionary> accountInstallArray = new ArrayList<>();


    private KnoxExchangeManager() {
        super();
        // Starts with an empty cache so countCompliant and getCache work before the first reload.
        cache = new ArrayList<>();
    }

    /**
     * Writes one parsed account under its payload name and target 2: with no matching row it
     * inserts, otherwise the status of each stored row decides whether it is replaced or updated
     * in place.
     */
    private void addOrUpdateAccount(ExchangeAccount account) {
        List<ExchangeAccount> entries;
        String[] args;
        DBAdapter database = DBAdapter.getInstance();
        args = new String[] {account.payloadDisplayName, String.valueOf(2)};
        entries = database.getEntriesFromTable("exchangeaccount", "payloaddisplayname=? AND target=?", args);
        if (entries != null && entries.size() > 0) {
            for (ExchangeAccount item : entries) {
                int status = item.status;
                LogUtil.debug(TAG, "status : " + status);
                // A row in status 1, 8 or 32 is replaced: every row with this name and target 2 is
                // deleted and the new account inserted fresh. A row in any other status is left
                // untouched, and nothing is inserted for it.
                if (status == 1 || status == 8 || status == 32) {
                    // With several matching rows in these statuses, each one repeats the delete
                    // and insert; a later delete also removes the row just inserted, so a single
                    // fresh row remains.
                    args = new String[] {account.payloadDisplayName, String.valueOf(2)};
                    int result = database.deleteRows("exchangeaccount", "payloaddisplayname=? AND target=?", args);
                    LogUtil.debug(TAG, "Delete entry , delete" + result + " account name: " + account.payloadDisplayName);
                    long rowId = database.insertRow("exchangeaccount", account.toContentValues());
                    LogUtil.debug(TAG, "New entry added, result:" + rowId + " account name: " + account.payloadDisplayName);
                } else if (status == 4 || status == 16) {
                    // Rows in status 4 or 16 are rewritten in place: the stored accountId,
                    // correlationId and status are copied into the new values first, so a
                    // reinstall over a row in status 4 keeps it at 4 and the update hits that row
                    // by its correlationId.
                    account.accountId = item.accountId;
                    account.correlationId = item.correlationId;
                    account.status = status;
                    args = new String[] {account.correlationId};
                    long result = database.updateTable("exchangeaccount", account.toContentValues(), "correlationid=?", args);
                    LogUtil.debug(TAG, "Update exist knox exchange account:" + result + " account name: " + account.payloadDisplayName);
                }
            }
        } else {
            long rowId = database.insertRow("exchangeaccount", account.toContentValues());
            LogUtil.debug(TAG, "New entry added, result:" + rowId + " account name: " + account.payloadDisplayName);
        }
    }

    private void installAccount(NSDictionary payloadWrapper) {
        ExchangeAccount account = new ExchangeAccount(payloadWrapper);
        addOrUpdateAccount(account);
    }

    /**
     * Matches the correlationId across every target and status, including rows marked with status
     * 8.
     */
    private boolean hasAccountWithCorrelationId(String correlationId) {
        String[] args = new String[] {correlationId};
        List<ExchangeAccount> list = DBAdapter.getInstance().getEntriesFromTable(
            "exchangeaccount",
            "correlationid=?",
            args
        );
        return list.size() > 0;
    }

    /**
     * The null check and assignment run without any locking.
     */
    public static KnoxExchangeManager getInstance() {
        if (instance == null) {
            instance = new KnoxExchangeManager();
        }
        return instance;
    }

    /**
     * Returns the first row from queryAccounts, or null. With a null name this is the first active
     * target-2 account of any name, which checkCertificate relies on.
     */
    private ExchangeAccount findAccount(String name) {
        List<ExchangeAccount> list = queryAccounts(name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Builds the selection step by step so the argument order matches the placeholders: target 2
     * and status not 8 always, then the payload name only when one is given. Rows marked with
     * status 8 are therefore never returned.
     */
    private List<ExchangeAccount> queryAccounts(String name) {
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(2));
        args.add(String.valueOf(8));
        String selection = "target=? AND status<>?";

        if (name != null) {
            args.add(name);
            selection += " AND payloaddisplayname=?";
        }

        return database.getEntriesFromTable(
            "exchangeaccount",
            selection,
            args.toArray(new String[args.size()])
        );
    }

    /**
     * Sets status 8 on every row with this payload name and target 2 instead of deleting it;
     * queryAccounts then hides those rows, countCompliant skips them, and a later install of the
     * same name replaces them.
     */
    private void markAccountDeleted(String name) {
        DBAdapter database = DBAdapter.getInstance();
        String[] args = new String[] {name, String.valueOf(2)};
        ContentValues contentValues = new ContentValues();
        contentValues.put("status", 8);
        long result = database.updateTable(
            "exchangeaccount",
            contentValues,
            "payloaddisplayname=? AND target=?",
            args
        );
        LogUtil.debug(TAG, "Mark all exchange accounts as deleted: " + result);
    }

    /**
     * Maps the payload type to a FailureCode, then puts an empty object under the key name in the
     * matching section of the result template, where null means Success. Example: the exchange
     * payload type whose named account has status 4 while the container is saved lands under
     * Success; an unknown type lands under NotRecognized. A code with no branch is only logged,
     * and the template is returned without an entry.
     */
    @Override
    public JSONObject buildItemJson(String type, NSDictionary payloadData) throws JSONException {
        FailureCode failureCode;
        if (StringUtils.equals(type, "com.telravio.mobile.exchange.eas.payload")) {
            failureCode = checkPayloadAccount(payloadData);
        } else if (StringUtils.equals(type, "com.telravio.mobile.exchange.eas.knox.certificate")) {
            failureCode = checkCertificate("telravio_cert_exchange_client.pfx");
        } else if (StringUtils.equals(type, "com.telravio.mobile.exchange.eas.knox.cacert0")) {
            failureCode = checkCertificate("telravio_cert_root.cer");
        } else {
            failureCode = FailureCode.NotRecognized;
        }

        JSONObject json = createResultTemplate(type);
        // getJSONObject throws JSONException when the template lacks Result or the chosen section,
        // and the method passes it on to its caller.
        JSONObject result = json.getJSONObject("Result");

        if (failureCode == null) {
            JSONObject success = result.getJSONObject("Success");
            JSONObject entry = new JSONObject();
            success.put("name", entry);
        } else if (failureCode == FailureCode.Failed) {
            JSONObject failure = result.getJSONObject("Failure");
            JSONObject entry = new JSONObject();
            failure.put("name", entry);
        } else if (failureCode == FailureCode.Pending) {
            JSONObject pending = result.getJSONObject("Pending");
            JSONObject entry = new JSONObject();
            pending.put("name", entry);
        } else if (failureCode == FailureCode.NotRecognized) {
            JSONObject notRecognized = result.getJSONObject("NotRecognized");
            JSONObject entry = new JSONObject();
            notRecognized.put("name", entry);
        } else if (failureCode == FailureCode.NotSupported) {
            JSONObject notSupported = result.getJSONObject("NotSupported");
            JSONObject entry = new JSONObject();
            notSupported.put("name", entry);
        } else if (failureCode == FailureCode.NotValid) {
            JSONObject notValid = result.getJSONObject("NotValid");
            JSONObject entry = new JSONObject();
            notValid.put("name", entry);
        } else {
            LogUtil.error(TAG, "unknown failurecode: " + failureCode.name());
        }

        return json;
    }


    /**
     * A blank or missing name yields NotValid before any database lookup; otherwise the named
     * active account decides the result.
     */
    FailureCode checkPayloadAccount(NSDictionary wrapper) {
        String accountName = PListUtils.getString(wrapper, "name");
        if (StringUtils.isBlank(accountName)) {
            return FailureCode.NotValid;
        }
        return checkAccountStatus(findAccount(accountName));
    }

    // A null result means the account is installed and compliant.
    FailureCode checkAccountStatus(ExchangeAccount account) {
        // NotSupported when no active target-2 account matched.
        if (account == null) {
            return FailureCode.NotSupported;
        }

        int status = account.status;
        // Status 32 always gives Pending, as does any status while isKnoxContainerOwnedSaved is
        // false. Otherwise only status 4 passes; for example, status 16 with the container saved
        // gives Failed.
        if (status != 32 && isKnoxContainerOwnedSaved()) {
            return status == 4 ? null : FailureCode.Failed;
        }

        return FailureCode.Pending;
    }

    /**
     * Recomputes both counters from the cache: rows in status 8 are ignored, any other row means a
     * policy exists, and each of those not in status 4 adds one. Example: statuses 4, 16 and 8
     * give doesPolicyExist true and a count of 1; an empty cache gives false and 0.
     */
    @Override
    public void countCompliant() {
        LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");
        doesPolicyExist = false;
        nonCompliantPolicyNumber = 0;
        if (cache.size() > 0) {
            for (ExchangeAccount item : cache) {
                int status = item.status;
                if (status != 8) {
                    doesPolicyExist = true;
                    if (4 != status) {
                        nonCompliantPolicyNumber++;
                    }
                }
            }
        }
        LogUtil.info(TAG, "mDoesPolicyExist: " + doesPolicyExist + " mNonCompliantPolicyNumber: " + nonCompliantPolicyNumber);
    }

    /**
     * The certificate file must exist; after that the outcome is that of the first active account,
     * not of an account tied to the certificate.
     */
    FailureCode checkCertificate(String certificateName) {
        if (!FileUtility.fileExists(certificateName)) {
            return FailureCode.NotValid;
        }
        ExchangeAccount account = findAccount(null);
        return checkAccountStatus(account);
    }

    /**
     * Returns null when the agent service is unavailable or the remote call throws
     * RemoteException, which is only printed.
     */
    public String getEasId() {
        LogUtil.debug(TAG, "getEASID-begin");
        KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
        if (knoxAgentService == null) {
            LogUtil.warn(TAG, "agentService is null");
            return null;
        }
        String easId = null;
        try {
            easId = knoxAgentService.getDeviceId();
        } catch ( RemoteException e) {
            e.printStackTrace();
        }
        return easId;
    }

    @Override
    public boolean hasPolicies() {
        return doesPolicyExist;
    }

    /**
     * Refreshes the cache from the table before returning it, so the list includes rows marked
     * with status 8.
     */
    public List<ExchangeAccount> getAccounts() {
        reloadAccounts();
        return super.getCache();
    }

    public void reconfigureAccount(String payloadUuid) {
        LogUtil.debug(TAG, "reconfigureKnoxExchangeAccount--->begin");
        // reconfigureExchangeAccount is only sent for a correlationId already stored. The call is skipped
        // without notice when no agent service is available.
        if (hasAccountWithCorrelationId(payloadUuid)) {
            try {
                KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (knoxAgentService != null) {
                    LogUtil.debug(TAG, "reconfigureKnoxExchangeAccount-->result=" + knoxAgentService.reconfigureExchangeAccount(payloadUuid));
                }
            } catch (RemoteException e) {
                // A RemoteException is only logged, and the method returns normally either way.
                LogUtil.debugException(TAG, e);
            }
        }
        LogUtil.debug(TAG, "reconfigureKnoxExchangeAccount--->end");
    }

    /**
     * Returns the non-compliant count set by countCompliant.
     */
    @Override
    public int getCompliantCount() {
        return nonCompliantPolicyNumber;
    }

    /**
     * Hands the install queue and this name to ExchangeUtils.deleteProfileFromPayloadArray, then
     * appends the name to the removal queue; duplicates are not checked.
     */
    public void storeAccountForRemoval(String payloadName) {
        LogUtil.debug(TAG, "storeKnoxExchangeNameForRemoval payloadName: " + payloadName);
        ExchangeUtils.deleteProfileFromPayloadArray(payloadName, accountInstallArray);
        accountRemovalArray.add(payloadName);
        LogUtil.debug(TAG, "storeKnoxExchangeNameForRemoval-end");
    }

    /**
     * Hands the removal queue and this payload to ExchangeUtils.deleteProfileFromRemovalArray,
     * then appends the payload to the install queue; duplicates are not checked.
     */
    public void storeAccountForInstall(NSDictionary payloadData) {
        LogUtil.debug(TAG, "storeExchangeKnoxProfileForInstall");
        ExchangeUtils.deleteProfileFromRemovalArray(payloadData, accountRemovalArray);
        accountInstallArray.add(payloadData);
        LogUtil.debug(TAG, "storeExchangeKnoxProfileForInstall");
    }

    /** A Knox Exchange profile is queued for install; loadPolicies stores it. */
    @Override
    public boolean apply(NSDictionary profile) {
        storeAccountForInstall(profile);
        return true;
    }

    /** The key is the prefix com.telravio.mobile.exchange.eas.knox. and the payload name. */
    @Override
    public void applyRemovals(String policyKey) {
        storeAccountForRemoval(StringUtils.removeStart(policyKey, "com.telravio.mobile.exchange.eas.knox."));
    }

    @Override
    public void loadPolicies() {
        handleProfileConfig();
    }

    /**
     * The preference flag is set before the agent call, so it stays true even when no service is
     * available or the call throws.
     */
    public void syncAccounts() {
        LogUtil.debug(TAG, "sycKnoxExchangeAccount--->begin");
        PrefUtils.setBoolean("KNOX_EXCHANGE_POLICY_CHANGED", true);
        try {
            KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (knoxAgentService != null) {
                knoxAgentService.syncKnoxPolicy(102);
            }
        } catch (RemoteException e) {
            LogUtil.debugException(TAG, e);
        }
        LogUtil.debug(TAG, "sycKnoxExchangeAccount--->end");
    }

    /**
     * Replaces the cache with every target-2 row, including rows marked with status 8, and drops
     * the previous list.
     */
    public void reloadAccounts() {
        String[] args = new String[] {Integer.toString(2)};
        cache = database.getEntriesFromTable(
            "exchangeaccount",
            "target=?",
            args
        );
    }

    /**
     * Removals run before installs, so a row just marked with status 8 counts as replaceable when
     * an install for the same name follows. Both queues are cleared after processing and the cache
     * is reloaded; when both queues are empty the method returns early and the cache is not
     * refreshed.
     */
    public void handleProfileConfig() {
        LogUtil.debug(TAG, "handleKnoxExchangeAccountProfileConfig begin");

        if (accountRemovalArray.size() <= 0 && accountInstallArray.size() <= 0) {
            LogUtil.debug(TAG, "no exchange account in the array, return...");
            return;
        }

        int arraySize = accountRemovalArray.size();
        LogUtil.debug(TAG, "mAccountRemovalArray.size(): " + arraySize);
        for (int i = 0; i < arraySize; i++) {
            String uuid = accountRemovalArray.get(i);
            markAccountDeleted(uuid);
        }
        accountRemovalArray.clear();
        LogUtil.debug(TAG, "removeAccount-mark delete completed");

        arraySize = accountInstallArray.size();
        LogUtil.debug(TAG, "mAccountInstallArray.size(): " + arraySize);
        for (int i = 0; i < arraySize; i++) {
            NSDictionary account = accountInstallArray.get(i);
            installAccount(account);
        }
        accountInstallArray.clear();

        reloadAccounts();
        LogUtil.debug(TAG, "handleKnoxExchangeAccountProfileConfig end");
    }

    /**
     * Ignores the file argument and only reloads the cache from the table.
     */
    @Override
    public void load(File file) {
        reloadAccounts();
    }
}
