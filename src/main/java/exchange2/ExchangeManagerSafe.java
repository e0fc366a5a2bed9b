/*
 * Queues Exchange profile payloads and reconciles the accounts stored in the local table with the
 * device agent. apply queues payload dictionaries and applyRemovals queues payload ids to remove.
 * loadPolicies then marks the removed accounts with status 8, upserts the queued payloads, clears
 * both queues and calls startExchange, which runs each account through doConfigureAgent.
 * doConfigureAgent computes a status against the agent's accounts and then adds, replaces, updates
 * or removes the account, storing any status that changed. The two queues are instance state, so
 * queued work takes effect only once loadPolicies runs.
 */
package exchange2;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import app.database.DBAdapter;
import app.knox.aidl.AgentService;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;
import app.util.FileUtility;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import exchange.ExchangeAccount;
import exchange.ExchangeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class ExchangeManagerSafe extends AbstractExchangeManager {
    private Context appContext = IdentityApplication.getInstance();
    /**
     * Payload ids queued by applyRemovals. loadPolicies sets status 8 on each matching target 1
     * account and then clears this list.
     */
    private ArrayList<String> removedPayloadIds = new ArrayList<>();
    /**
     * Payload dictionaries queued by apply. loadPolicies upserts them in order and then clears
     * this list.
     */
    private ArrayList<NSDictionary> payloads = new ArrayList<>();
    /**
     * Supplies the agent binding. Every method here that fetches the agent checks it for null
     * before use.
     */
    private SamsungAgentManager agentServiceManager = SamsungAgentManager.getInstance();

    /**
     * Starts with an empty cache. loadByTarget refills it after configuration runs.
     */
    public ExchangeManagerSafe() {
        this.cache = new ArrayList();
    }

    /**
     * Returns the new status: 1 when the agent returns a negative id or the exchangeType is
     * neither NORMAL nor CERT, and 32 otherwise. Any pending registration is cleared first. An
     * empty title is replaced by the tenant name before the account is sent.
     */
    private int addNewExchangeAccount(ExchangeAccount exchangeAccount, AgentService agentService) throws RemoteException, IOException {
        LogUtil.debug("ExchangeManagerSAFE", "addNewExchangeAccount-begin");
        registerAccountWithAgent(exchangeAccount, agentService);
        exchangeAccount.title = TextUtils.isEmpty(exchangeAccount.title) ? MdmSettings.getInstance(this.appContext).tenantName : exchangeAccount.title;
        int i;
        LogUtil.debug("ExchangeManagerSAFE", "accountInDB.mExchangeType: " + exchangeAccount.exchangeType);
        // Example: an exchangeType equal to CERT.ordinal() sends the client certificate. Any type
        // other than NORMAL or CERT yields -1, which gives status 1 and the failure toast.
        long createAccount = exchangeAccount.exchangeType == ExchangeAccount.AuthMode.NORMAL.ordinal() ? ExchangeAccountHelper.createAccount(agentService, exchangeAccount) : exchangeAccount.exchangeType == ExchangeAccount.AuthMode.CERT.ordinal() ? ExchangeAccountHelper.createAccountWithCert(agentService, exchangeAccount) : -1L;
        if (createAccount < 0) {
            i = 1;
            showToast(this.appContext.getString(R.string.email_configuration_failed_please_try_again));
        } else {
            i = 32;
        }
        LogUtil.debug("ExchangeManagerSAFE", "addNewExchangeAccount-end status: " + i);
        return i;
    }

    /**
     * True when at least one stored row has the same payload display name and target 1.
     * applyAccount configures only such accounts.
     */
    private boolean isAccountConfigured(ExchangeAccount exchangeAccount) {
        List<ExchangeAccount> queryAccounts = queryAccounts("payloaddisplayname=? AND target=?", new String[]{exchangeAccount.payloadDisplayName, Integer.toString(1)});
        return queryAccounts.size() > 0;
    }

    /**
     * Accounts are handled in list order, one agent round trip each. A remote, interrupt or IO
     * exception ends the loop for the remaining accounts and propagates to startConfigureAgent.
     */
    private void configureAgent(List<ExchangeAccount> list) throws RemoteException, InterruptedException, IOException {
        LogUtil.debug("ExchangeManagerSAFE", "configureAgent-Begin");
        int size = list.size();
        LogUtil.debug("ExchangeManagerSAFE", "Total number of accounts to be configured: " + size);
        for (int i = 0; i < size; i++) {
            try {
                ExchangeAccount exchangeAccount = list.get(i);
                LogUtil.debug("ExchangeManagerSAFE", "index is: " + i);
                doConfigureAgent(exchangeAccount);
            } catch (IndexOutOfBoundsException e) {
                LogUtil.errorWithCause("ExchangeManagerSAFE", "mAccountArray.get()", e);
            }
        }
        LogUtil.debug("ExchangeManagerSAFE", "configureAgent-End");
    }

    /**
     * The agent's delete result is only logged. The one-second pause always follows, so an add
     * that doConfigureAgent makes next begins only after it.
     */
    private void deleteExchangeAccount(ExchangeAccount exchangeAccount, AgentService agentService) throws RemoteException, InterruptedException {
        LogUtil.debug("ExchangeManagerSAFE", "agentService.deleteExchangeAccount: " + agentService.deleteExchangeAccount(exchangeAccount.accountId));
        waitAfterDelete();
    }

    /**
     * Dispatches on the status that updateStatusWithDevice computes. Status 1 adds the account.
     * Status 2 deletes any existing device account, clears the id to -1 and adds again. Status 4
     * pushes changed settings. Status 8 removes the account from the device, or clears a pending
     * registration when it has no id, and deletes the stored row. Any other value is only stored.
     */
    private void doConfigureAgent(ExchangeAccount exchangeAccount) throws RemoteException, InterruptedException, IOException {
        LogUtil.debug("ExchangeManagerSAFE", "doConfigureAgent-Begin");
        AgentService agentService = this.agentServiceManager.getAgentService();
        if (agentService == null) {
            LogUtil.warn("ExchangeManagerSAFE", "agentService is null");
            return;
        }
        int updateStatusWithDevice = updateStatusWithDevice(exchangeAccount, agentService);
        if (updateStatusWithDevice != 1) {
            if (updateStatusWithDevice == 2) {
                if (exchangeAccount.accountId != -1) {
                    deleteExchangeAccount(exchangeAccount, agentService);
                    // Clears the device id before the add below, so the record no longer holds the
                    // deleted account's id.
                    exchangeAccount.accountId = -1L;
                }
                updateStatusWithDevice = addNewExchangeAccount(exchangeAccount, agentService);
            } else if (updateStatusWithDevice != 4) {
                if (updateStatusWithDevice == 8) {
                    if (-1 != exchangeAccount.accountId) {
                        deleteExchangeAccount(exchangeAccount, agentService);
                    } else {
                        registerAccountWithAgent(exchangeAccount, agentService);
                    }
                    deleteAccount(exchangeAccount);
                }
            } else {
                updateAccountSettings(exchangeAccount);
            }
        } else {
            updateStatusWithDevice = addNewExchangeAccount(exchangeAccount, agentService);
        }
        // Only a changed status is written back. Example: a stored status 4 that is computed again
        // as 4 causes no table write.
        if (updateStatusWithDevice != exchangeAccount.status) {
            exchangeAccount.status = updateStatusWithDevice;
            updateAccount(exchangeAccount);
        }
    }

    /**
     * Accepts exactly three identifiers: the EAS account payload, the client certificate and the
     * CA certificate. buildPayloadResults marks any other identifier as not recognized.
     */
    private boolean isExchangePayload(String identifier) {
        return StringUtils.equals(identifier, "com.telravio.mobile.exchange.eas.payload") || StringUtils.equals(identifier, "com.telravio.mobile.exchange.eas.safe.certificate") || StringUtils.equals(identifier, "com.telravio.mobile.exchange.eas.safe.cacert0");
    }

    /**
     * Only on Knox API level 6 or higher, asks the agent to drop a pending account with the same
     * email, user id, domain and server. On lower levels it does nothing.
     */
    private void registerAccountWithAgent(ExchangeAccount exchangeAccount, AgentService agentService) throws RemoteException {
        if (KnoxApiLevel.isApiLevelAtLeast6()) {
            agentService.removeExchangePendingAccount(exchangeAccount.email, exchangeAccount.userId, exchangeAccount.domain, exchangeAccount.server);
        }
    }

    /**
     * The email is compared case-insensitively with each IMAP/POP account's address. A null list or
     * a RemoteException counts as no match.
     */
    private boolean hasSameEmailAddressInImapPop(String emailAddress, AgentService agentService) {
        LogUtil.debug("ExchangeManagerSAFE", "sameEmailAddressInImapPop-begin emailAddress to be checked: " + emailAddress);
        boolean exists = false;
        try {
            app.knox.aidl.ExchangeAccountSAFE[] exchangeAccounts = agentService.getEmailAccountIds();
            if (exchangeAccounts != null) {
                int length = exchangeAccounts.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    } else if (ExchangeUtils.equalsIgnoreCaseSafe(emailAddress, exchangeAccounts[i].email)) {
                        exists = true;
                        break;
                    } else {
                        i++;
                    }
                }
            }
        } catch (RemoteException e) {
            LogUtil.error("ExchangeManagerSAFE", e.getMessage());
        }
        LogUtil.debug("ExchangeManagerSAFE", "sameEmailAddressInImapPop-end exist: " + exists);
        return exists;
    }

    /**
     * Posted to the main handler so the toast is built on the main looper even when called from a
     * worker thread.
     */
    private void showToast(final String message) {
        IdentityApplication.getMainHandler().post(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Toast.makeText(ExchangeManagerSafe.this.appContext, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Interrupt and remote failures also unbind the agent, an IO failure only shows the toast, and
     * a NullPointerException is only logged. The target 1 cache is reloaded in every case.
     */
    private void startConfigureAgent(List<ExchangeAccount> list) {
        LogUtil.debug("ExchangeManagerSAFE", "startConfigureAgent-Begin");
        try {
            configureAgent(list);
        } catch (InterruptedException e) {
            showToast(this.appContext.getString(R.string.email_configuration_failed_please_try_again));
            this.agentServiceManager.unbindAgent();
            LogUtil.error("ExchangeManagerSAFE", e.getMessage());
        } catch (RemoteException e2) {
            showToast(this.appContext.getString(R.string.email_configuration_failed_please_try_again));
            this.agentServiceManager.unbindAgent();
            LogUtil.error("ExchangeManagerSAFE", e2.getMessage());
        } catch (IOException e3) {
            showToast(this.appContext.getString(R.string.email_configuration_failed_please_try_again));
            LogUtil.error("ExchangeManagerSAFE", e3.getMessage());
        } catch (NullPointerException e4) {
            LogUtil.error("ExchangeManagerSAFE", e4.getMessage());
        }
        loadByTarget(1);
    }

    /**
     * Compares the stored record with the agent's current copy and sends only the fields that
     * differ. Three fields are sent without comparing: past days to sync always, the signature
     * whenever it is non-null, and the client certificate for CERT accounts whenever the file
     * yields bytes. Returns quietly when the agent or its copy of the account is missing.
     */
    private void updateAccountSettings(ExchangeAccount exchangeAccount) throws RemoteException, IOException {
        AgentService agentService = this.agentServiceManager.getAgentService();
        if (agentService == null) {
            LogUtil.debug("ExchangeManagerSAFE", "accountSAFE is null");
            return;
        }
        app.knox.aidl.ExchangeAccountSAFE exchangeAccount2 = agentService.getExchangeAccount(exchangeAccount.accountId);
        if (exchangeAccount2 == null) {
            return;
        }
        LogUtil.debug("ExchangeManagerSAFE", "accountSAFE: " + exchangeAccount2.toString());
        agentService.setPastDaysToSync(exchangeAccount.mailNumberOfPastDaysToSync, exchangeAccount.accountId);
        if (!exchangeAccount2.displayName.equals(exchangeAccount.payloadDisplayName)) {
            LogUtil.debug("ExchangeManagerSAFE", "setExchangeAccountName: " + agentService.setExchangeAccountName(exchangeAccount.payloadDisplayName, exchangeAccount.accountId));
        }
        if (exchangeAccount2.vibrateAlways != exchangeAccount.alwaysVibrateOnEmailNotification) {
            LogUtil.debug("ExchangeManagerSAFE", "agentService.setAlwaysVibrateOnEmailNotification: " + agentService.setAlwaysVibrateOnEmailNotification(exchangeAccount.alwaysVibrateOnEmailNotification, exchangeAccount.accountId));
        }
        if (exchangeAccount2.syncCalendar != exchangeAccount.syncCalendar || exchangeAccount2.syncContacts != exchangeAccount.syncContacts) {
            // Calendar and contacts are stored as ints and sent as true only when they equal 1.
            // Tasks and notes are passed back from the device copy, so they stay as they are.
            LogUtil.debug("ExchangeManagerSAFE", "agentService.setDataSyncs: " + agentService.setDataSyncs(exchangeAccount.syncCalendar == 1, exchangeAccount.syncContacts == 1, exchangeAccount2.syncTasks, exchangeAccount2.syncNotes, exchangeAccount.accountId));
        }
        if (exchangeAccount.signature != null) {
            LogUtil.debug("ExchangeManagerSAFE", "agentService.setSignature: " + agentService.setExchangeSignature(exchangeAccount.signature, exchangeAccount.accountId));
        }
        if (exchangeAccount2.useSsl != exchangeAccount.ssl) {
            LogUtil.debug("ExchangeManagerSAFE", "agentService.setSSL: " + agentService.setSSL(exchangeAccount.ssl, exchangeAccount.accountId));
        }
        if (exchangeAccount2.vibrateWhenSilent != exchangeAccount.silentVibrateOnEmailNotification) {
            LogUtil.debug("ExchangeManagerSAFE", "agentService.setSilentVibrateOnEmailNotification: " + agentService.setSilentVibrateOnNotification(exchangeAccount.silentVibrateOnEmailNotification, exchangeAccount.accountId));
        }
        if (exchangeAccount2.peakDays != exchangeAccount.peakDays || exchangeAccount2.peakStartMinute != exchangeAccount.peakStartMinute || exchangeAccount2.peakEndMinute != exchangeAccount.peakEndMinute) {
            LogUtil.debug("ExchangeManagerSAFE", "agentService.setSyncPeakTimings: " + agentService.setSyncPeakTimings(exchangeAccount.peakDays, exchangeAccount.peakStartMinute, exchangeAccount.peakEndMinute, exchangeAccount.accountId));
        }
        if (exchangeAccount2.peakSyncSchedule != exchangeAccount.peakSyncSchedule || exchangeAccount2.offPeakSyncSchedule != exchangeAccount.offPeakSyncSchedule || exchangeAccount2.roamingSyncSchedule != exchangeAccount.roamingSyncSchedule) {
            LogUtil.debug("ExchangeManagerSAFE", "agentService.setSyncSchedules: " + agentService.setSyncSchedules(exchangeAccount.peakSyncSchedule, exchangeAccount.offPeakSyncSchedule, exchangeAccount.roamingSyncSchedule, exchangeAccount.accountId));
        }
        // A mismatch in either direction leads to setDefaultExchangeAccount for this account.
        if (exchangeAccount2.isDefault != exchangeAccount.active) {
            LogUtil.debug("ExchangeManagerSAFE", "agentService.setDefaultExchangeAccount: " + agentService.setDefaultExchangeAccount(exchangeAccount.accountId));
        }
        // The certificate is re-read from clientCertPath on every update. A null read skips the
        // call.
        if (ExchangeAccount.AuthMode.CERT.ordinal() == exchangeAccount.exchangeType) {
            byte[] readFileBytes = FileUtility.readFileBytes(exchangeAccount.clientCertPath);
            if (readFileBytes != null) {
                agentService.setClientAuthCert(readFileBytes, exchangeAccount.clientCertPassword, exchangeAccount.accountId);
            }
        }
    }

    /**
     * Status 8 is returned unchanged without contacting the agent. Otherwise a matching IMAP/POP
     * email address gives 18. Failing that, ExchangeUtils computes the status from the agent's EAS
     * accounts. When that status is 4, the device id is copied into the record.
     */
    private int updateStatusWithDevice(ExchangeAccount exchangeAccount, AgentService agentService) throws RemoteException, IOException {
        LogUtil.debug("ExchangeManagerSAFE", "updateStatusWithDevice-begin");
        int i = exchangeAccount.status;
        if (8 != i) {
            if (hasSameEmailAddressInImapPop(exchangeAccount.email, agentService)) {
                i = 18;
            } else {
                i = ExchangeUtils.computeAccountStatus(exchangeAccount, agentService.getAllEasAccounts());
                if (4 == i) {
                    exchangeAccount.deviceId = agentService.getExchangeDeviceId();
                }
            }
            LogUtil.debug("ExchangeManagerSAFE", "updateStatusWithDevice-end statusNew: " + i + " accountInDB.mStatus: " + exchangeAccount.status);
        }
        return i;
    }

    /**
     * Sets status 8 on every target 1 account and runs each one through doConfigureAgent, which
     * removes it from the device and deletes its row.
     */
    @Override
    public void reset() {
        LogUtil.debug("ExchangeManagerSAFE", "removeAllAccount-Begin");
        List<ExchangeAccount> queryAccounts = queryAccounts("target=?", new String[]{Integer.toString(1)});
        int size = queryAccounts.size();
        LogUtil.debug("ExchangeManagerSAFE", "accountsInDB.size(): " + size);
        int i = 0;
        // stops at the first account that fails to be removed
        while (true) {
            if (i >= size) {
                break;
            }
            try {
                ExchangeAccount exchangeAccount = queryAccounts.get(i);
                // With status forced to 8, updateStatusWithDevice skips the agent lookup and
                // returns 8, so doConfigureAgent takes the removal branch.
                exchangeAccount.status = 8;
                doConfigureAgent(exchangeAccount);
                i++;
                continue;
            } catch (RemoteException e) {
                LogUtil.error("ExchangeManagerSAFE", e.getMessage());
            } catch (InterruptedException e2) {
                LogUtil.error("ExchangeManagerSAFE", e2.getMessage());
            } catch (IOException e3) {
                LogUtil.error("ExchangeManagerSAFE", e3.getMessage());
            }
            break;
        }
        // The cache is reloaded even when the loop stopped early.
        loadByTarget(1);
        LogUtil.debug("ExchangeManagerSAFE", "removeAllAccount-end");
    }

    /**
     * Returns false without queuing when isSupported is false. Otherwise the payload is dropped
     * from the pending removals and queued. Nothing reaches the agent until loadPolicies runs.
     */
    @Override
    public boolean apply(NSDictionary hashmapWrapper) {
        LogUtil.debug("ExchangeManagerSAFE", "savePolicy-begin");
        if (!isSupported()) {
            LogUtil.info("ExchangeManagerSAFE", "the safe entitlment is false");
            return false;
        }
        ExchangeUtils.deleteProfileFromRemovalArray(hashmapWrapper, this.removedPayloadIds);
        this.payloads.add(hashmapWrapper);
        LogUtil.debug("ExchangeManagerSAFE", "savePolicy-end");
        return true;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary hashmapWrapper) {
        return true;
    }

    /**
     * Returns null when the agent is not bound or the remote call fails. The RemoteException is
     * only printed.
     */
    @Override
    public String getEasId() {
        LogUtil.debug("ExchangeManagerSAFE", "getEASID-begin");
        AgentService agentService = this.agentServiceManager.getAgentService();
        if (agentService == null) {
            LogUtil.warn("ExchangeManagerSAFE", "agentService is null");
            return null;
        }
        String deviceId = null;
        try {
            deviceId = agentService.getExchangeDeviceId();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    /**
     * Loads every account except those with target 2. It forces status 8 on target 0 accounts so
     * that they are removed, then configures the whole list against the device.
     */
    @Override
    public void startExchange() {
        LogUtil.debug("ExchangeManagerSAFE", "reconfigeFailureExchangeProfiles-Begin");
        List<ExchangeAccount> queryAccounts = queryAccounts("target<>?", new String[]{Integer.toString(2)});
        for (ExchangeAccount exchangeAccount : queryAccounts) {
            LogUtil.debug("ExchangeManagerSAFE", "account.mTarget: " + exchangeAccount.target);
            if (exchangeAccount.target == 0) {
                exchangeAccount.status = 8;
            }
        }
        startConfigureAgent(queryAccounts);
        LogUtil.debug("ExchangeManagerSAFE", "reconfigeFailureExchangeProfiles-End");
    }

    /**
     * Runs only when the account's payload display name already has a target 1 row; otherwise
     * nothing is configured.
     */
    @Override
    public void applyAccount(ExchangeAccount exchangeAccount) {
        LogUtil.debug("ExchangeManagerSAFE", "startConfigureAgent we configure the account -begin");
        if (isAccountConfigured(exchangeAccount)) {
            ArrayList arrayList = new ArrayList();
            arrayList.add(exchangeAccount);
            startConfigureAgent(arrayList);
        }
        LogUtil.debug("ExchangeManagerSAFE", "startConfigureAgent we configure the account -end");
    }

    /**
     * Blocks the calling thread for 1000 ms. An interrupt propagates as InterruptedException,
     * which startConfigureAgent answers with a toast and an agent unbind.
     */
    protected void waitAfterDelete() throws InterruptedException {
        LogUtil.debug("ExchangeManagerSAFE", "delete Thread.sleep(1000-begin) ");
        Thread.sleep(1000L);
        LogUtil.debug("ExchangeManagerSAFE", "delete Thread.sleep(1000-end)");
    }

    /**
     * Builds one result object per plist entry, keyed by its identifier. The checks run in order:
     * a blank identifier or a non-dictionary is not valid, an unknown identifier is not
     * recognized, and a disallowed one is not supported. Each remaining entry is judged against
     * stored target 1 accounts whose status is not 8, then summarized.
     */
    @Override
    protected JSONObject buildPayloadResults(NSObject[] plistObjectArr) throws JSONException {
        JSONObject results = new JSONObject();
        for (NSObject plistObject : plistObjectArr) {
            String identifier = getIdentifier(plistObject);
            JSONObject payloadResult = createResultTemplate(identifier);
            if (StringUtils.isBlank(identifier) || !(plistObject instanceof NSDictionary)) {
                markNotValid(payloadResult);
            } else if (!isExchangePayload(identifier)) {
                markNotRecognized(payloadResult);
            } else if (!isAllowed(identifier)) {
                markNotSupported(payloadResult);
            } else {
                LogUtil.info("ExchangeManagerSAFE", "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                NSDictionary hashmapWrapper = (NSDictionary) plistObject;
                // Rows with status 8 are excluded, so accounts waiting for removal never count
                // toward a result.
                String[] selectionArgs = {String.valueOf(1), Integer.toString(8)};
                List<ExchangeAccount> accounts = DBAdapter.getInstance().getEntriesFromTable("exchangeaccount", "target=? AND status<>?", selectionArgs);
                // Account payload: Success when an account with the same name has status 4,
                // Pending for any other status, and NotValid when no name matches. Example: the
                // name "Mail" with a stored status 32 row gives Pending.
                if (StringUtils.equals("com.telravio.mobile.exchange.eas.payload", identifier)) {
                    ExchangeAccount exchangeAccount = null;
                    // A missing name key becomes the empty string, which matches only an account
                    // whose display name is also the empty string.
                    String payloadName = hashmapWrapper.objectForKey("name") != null ? ((NSString) hashmapWrapper.objectForKey("name")).toString() : "";
                    for (ExchangeAccount next : accounts) {
                        if (StringUtils.equals(payloadName, next.payloadDisplayName)) {
                            exchangeAccount = next;
                            break;
                        }
                    }
                    if (exchangeAccount != null) {
                        if (exchangeAccount.status == 4) {
                            payloadResult.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                        } else {
                            payloadResult.getJSONObject("Result").getJSONObject("Pending").put("name", new JSONObject());
                        }
                    } else {
                        payloadResult.getJSONObject("Result").getJSONObject("NotValid").put("name", new JSONObject());
                    }
                } else if (StringUtils.equals("com.telravio.mobile.exchange.eas.safe.certificate", identifier)) {
                    byte[] certBytes = null;
                    if (accounts.size() > 0) {
                        ExchangeAccount firstAccount = accounts.get(0);
                        try {
                            certBytes = FileUtility.readFileBytes(firstAccount.clientCertPath);
                        } catch (IOException e) {
                            LogUtil.errorException("ExchangeManagerSAFE", e);
                        }
                    }
                    if (certBytes != null) {
                        payloadResult.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                    } else {
                        payloadResult.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
                    }
                } else if (StringUtils.equals("com.telravio.mobile.exchange.eas.safe.cacert0", identifier)) {
                    byte[] rootCertBytes;
                    try {
                        rootCertBytes = FileUtility.readFileBytes("telravio_cert_root.cer");
                    } catch (IOException e2) {
                        LogUtil.errorException("ExchangeManagerSAFE", e2);
                        rootCertBytes = null;
                    }
                    if (rootCertBytes != null) {
                        payloadResult.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                    } else {
                        payloadResult.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
                    }
                } else {
                    LogUtil.error("ExchangeManagerSAFE", "the payload: " + identifier + " is not handled");
                }
                summarizeResult(payloadResult);
            }
            // JSONObject.put replaces an existing key, so a later entry with the same identifier
            // overwrites an earlier result.
            results.put(identifier, payloadResult);
        }
        return results;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject plistObject, String timestamp) throws JSONException {
        return evaluate(plistObject, timestamp);
    }

    @Override
    public void load(File file) {
        // The file argument is not used; the cache is refilled from target 1 rows.
        loadByTarget(1);
    }

    /**
     * Removals are marked before the queued payloads are upserted. Both queues are cleared before
     * startExchange pushes the changes to the agent.
     */
    @Override
    public void loadPolicies() {
        LogUtil.debug("ExchangeManagerSAFE", "loadPolicy-begin");
        int size = this.removedPayloadIds.size();
        LogUtil.debug("ExchangeManagerSAFE", "mAccountRemovalArray.size(): " + size);
        for (int i = 0; i < size; i++) {
            ExchangeAccount accountByPayloadName = getAccountByPayloadName(this.removedPayloadIds.get(i), 1);
            if (accountByPayloadName != null) {
                // Status 8 sends the account down the removal branch on the doConfigureAgent pass
                // that startExchange below starts.
                accountByPayloadName.status = 8;
                updateAccount(accountByPayloadName);
            }
        }
        this.removedPayloadIds.clear();
        LogUtil.debug("ExchangeManagerSAFE", "removeAccount-success");
        int payloadCount = this.payloads.size();
        LogUtil.debug("ExchangeManagerSAFE", "mPayloadArray.size(): " + payloadCount);
        for (int i2 = 0; i2 < payloadCount; i2++) {
            upsertAccount(this.payloads.get(i2));
        }
        this.payloads.clear();
        startExchange();
        LogUtil.debug("ExchangeManagerSAFE", "loadPolicy-end");
    }

    /**
     * When the agent is not ready, the removal is dropped rather than queued. Otherwise the id
     * without its first 38 characters is removed from the queued payloads and added to the
     * removals. payloadId must be at least 38 characters long, or substring throws.
     */
    @Override
    public void applyRemovals(String payloadId) {
        LogUtil.debug("ExchangeManagerSAFE", "resetPolicy payloadId: " + payloadId);
        if (this.agentServiceManager.isSafeAgentReady()) {
            String substring = payloadId.substring(38);
            ExchangeUtils.deleteProfileFromPayloadArray(substring, this.payloads);
            this.removedPayloadIds.add(substring);
        }
        LogUtil.debug("ExchangeManagerSAFE", "resetPolicy-end");
    }
}
