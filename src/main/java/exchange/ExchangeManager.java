/*
 * Keeps the email accounts managed by an external mail agent app in line with received policies.
 * apply and applyRemovals only queue work. loadPolicies writes the queue to the exchangeaccount
 * table, settles which account is active and calls startConfigureAgent. startConfigureAgent binds
 * to the agent's AIDL service, registers this client if needed and replays accountsToConfigure
 * through configureAccount. configureAccount sends XML commands and moves each row's status
 * between 1, 2, 4 and 8. Install, uninstall, data-clear, account-created and registration
 * callbacks feed into the same path, and refreshAccounts reloads the cache that countCompliant
 * scores.
 */
package exchange;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Toast;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.mdm.samsung.R;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import aidl.AgentResult;
import aidl.AgentService;
import aidl.ExchangeRegistrationResult;
import app.database.DBAdapter;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.policy6.BuildInfo;
import app.policy6.PolicyComplianceChecker;
import app.policy6.SamsungAgentManager;
import policy.AbstractPolicyController;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Policy controller whose cache holds the target-0 rows of the exchangeaccount table. The queues,
 * the bound service and the compliance counters are plain instance state shared by every method;
 * only the bind handshake is synchronized.
 */
public final class ExchangeManager extends AbstractPolicyController<List<ExchangeAccount>> {

    private static final String TAG = "ExchangeManager";
    
    private Context appContext;
    
    private DBAdapter dbAdapter;

    /**
     * Handshake flag guarded by lock. bindAgentService sets it just before bindService, and either
     * connection callback clears it, or it is cleared after one timed wait.
     */
    private boolean stopped;

    /**
     * Monitor shared by bindAgentService and both connection callbacks; a callback's notify wakes
     * the thread blocked in bindAgentService.
     */
    private Object lock;

    /** The min touchdown version code supported. */
    private static final long minVersionCode;
    
    /**
     * Policies queued by apply; applyRemovals can strip entries by display name, and loadPolicies
     * drains and clears the list.
     */
    private ArrayList<NSDictionary> pendingPolicies;
    
    /**
     * Display names queued by applyRemovals; apply can drop a name again, and loadPolicies turns
     * each remaining name into a status-8 row before loading new policies.
     */
    private ArrayList<String> removedAccountNames;

    /**
     * Accounts waiting for configureAgent. Several methods append to it (addAccountProfile,
     * loadPolicyAccount, reconcileActiveAccounts, removeAccount, reset), synchAgent replaces it
     * outright, and it is cleared after a full configureAgent pass.
     */
    private ArrayList<ExchangeAccount> accountsToConfigure;
    
    /**
     * Null whenever no binding is live. Several methods treat null as "skip agent work", but
     * isSameTdAccount, sendConfigureCommand and updatePolicies call it directly and depend on
     * configureAccount's null check having run first.
     */
    private AgentService agentService;
    
    /**
     * Written only by countCompliant; true when any cached account has a status other than 8.
     */
    private boolean doesPolicyExist;
    
    /**
     * Written only by countCompliant: the number of cached accounts whose status is neither 8 nor
     * 4.
     */
    private int nonCompliantPolicyNumber;
    
    static {
        // Evaluated once when the class loads, so later changes in device management do not alter
        // the threshold.
        minVersionCode = loadMinVersionCode();
    }
    
    /**
     * Both callbacks wake bindAgentService; the disconnect callback also nulls agentService so
     * that later null checks treat the agent as unbound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.info(TAG, "onServiceConnected-Begin, mStop: " + stopped);
            // asInterface turns the raw binder into a proxy whose calls can throw RemoteException.
            agentService = AgentService.Stub.asInterface(service);
            synchronized (lock) {
                // If this runs before bindAgentService reaches its wait, the cleared flag makes
                // the while check skip the wait entirely, so an early callback is not lost.
                stopped = false;
                lock.notify();
            }
            LogUtil.info(TAG, "onServiceConnected-End");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.info(TAG, "onServiceDisconnected-Begin, name: " + name.toString() + ", mStop: "
                    + stopped);
            // Nulling here makes a waiting bindAgentService throw ExchangeException instead of
            // returning with a dead proxy.
            agentService = null;
            synchronized (lock) {
                stopped = false;
                lock.notify();
            }
            LogUtil.info(TAG, "onServiceDisconnected-End");
        }
    };

    
    /**
     * Takes the application context and the DBAdapter singleton; the cache stays empty until load
     * or refreshAccounts reads the database.
     */
    public ExchangeManager() {

        LogUtil.debug(TAG, "ExchangeManager-Begin");

        lock = new Object();
        appContext = IdentityApplication.getInstance();
        dbAdapter = DBAdapter.getInstance();
        pendingPolicies = new ArrayList<NSDictionary>();
        removedAccountNames = new ArrayList<String>();
        accountsToConfigure = new ArrayList<ExchangeAccount>();
        agentService = null;
        this.cache = new ArrayList<ExchangeAccount>();
        LogUtil.debug(TAG, "ExchangeManager-End");
    }

    /**
     * A fresh agent install reruns the whole configure path, so accounts already in the database
     * get pushed to the new agent.
     */
    public void onAgentInstalled() {
        LogUtil.debug(TAG, "agentInstalled-Begin");
        startConfigureAgent();
        LogUtil.debug(TAG, "agentInstalled-End");
    }
    
    public void onAgentUninstalled() {
        LogUtil.debug(TAG, "agentUninstalled-Begin");
        // The service is gone, so the binding is dropped first; with agentService null, no later
        // configure step sends commands to it.
        unbindAgent();

        /*
         * accounts marked for removal (status 8) are deleted, all other
         * accounts are set back to status 1.
         */
        List<ExchangeAccount> accountsInDb = dbAdapter.getEntriesFromTable("exchangeaccount", null, null);
        for (int i=0; i<accountsInDb.size(); i++) {
            ExchangeAccount accountInDB = accountsInDb.get(i);
            LogUtil.debug(TAG, "payloaddisplayname: " + accountInDB.payloadDisplayName + "status: "
                    + accountInDB.status);
            if (8 == accountInDB.status) {
                long ret = dbAdapter.deleteRows("exchangeaccount",
                        "payloaddisplayname=?",
                        new String[] {accountInDB.payloadDisplayName });
                LogUtil.debug(TAG, "mDBAdapter.delete ret: " + ret + " account name: "
                        + accountInDB.payloadDisplayName);
            } else {
                accountInDB.status = 1;
                // updateAccount only matches rows with target 0, so a status reset on a row with
                // another target is not persisted.
                updateAccount(accountInDB);
            }
        }
        // Called after every row has been deleted or reset, so the notification is removed
        // whatever status each account had.
        PolicyComplianceChecker.removeUserNotification();
        LogUtil.debug(TAG, "agentUninstalled-End");
    }

    /**
     * Unlike an uninstall, no rows are deleted: a null where clause sets status 1 on every row of
     * every target, and the accounts are then configured again on the next run.
     */
    public void onExchangeClearData() {

        LogUtil.debug(TAG, "onExchangeClearData-Begin");

        unbindAgent();

        // reset the status of all accounts in DB
        ContentValues cv = new ContentValues();
        cv.put("status", Integer.valueOf(1));
        long ret = dbAdapter.updateRows("exchangeaccount", cv, null, null);
        LogUtil.debug(TAG, "mDBAdapter.updateColumn ret:" + ret);

        LogUtil.debug(TAG, "onExchangeClearData-End");
    }

    /**
     * Handles two extra formats. A "result" key whose value is null means failure, and any
     * non-null value means success; without that key, only MGMT_QCONFIG_STATUS equal to 2 triggers
     * a sync, and other values are ignored.
     */
    public void onAccountCreated(Intent intent) {
        LogUtil.debug(TAG, "accountCreated-Begin");

        BaseBundle bundle = intent.getExtras();

        if (bundle.containsKey("result")) {
            String result = bundle.getString("result");
            if (result == null) { // failed
                // wipeTouchdown sends the wipe only while still bound; otherwise only the toast is
                // shown.
                wipeTouchdown();
                showToast(appContext.getString(R.string.email_configuration_failed_please_try_again));
            } else { // success
                synchAgent();
            }
        } else if (bundle.containsKey("MGMT_QCONFIG_STATUS")) {
            int status = bundle.getInt("MGMT_QCONFIG_STATUS");
            if (2 == status) {
                synchAgent();
            }
        }
        LogUtil.debug(TAG, "accountCreated-End");
    }

    /**
     * Overwrites every column from toContentValues on rows matching the display name with target
     * 0, and returns the affected-row count, which is 0 when no such row exists.
     */
    private long updateAccount(ExchangeAccount accountInDB) {

        ContentValues cv = accountInDB.toContentValues();

        String[] clause = {accountInDB.payloadDisplayName,
                Integer.toString(0)
                };
        long ret = dbAdapter.updateRows("exchangeaccount", cv, "payloaddisplayname=? AND target=?", clause);

        LogUtil.debug(TAG, "mDBAdapter.updateColumnByDisplayName ret: " + ret + " account name: "
                + accountInDB.payloadDisplayName);

        return ret;
    }

    /**
     * Both branches return the same constant; the managed-device branch only adds a log line.
     */
    private static int loadMinVersionCode() {
        if (BuildInfo.isDeviceManaged()) {
            LogUtil.debug(TAG, "Contoso brand is not supported by TD.");
        } 

        return 800400082;
    }

    /**
     * Probes four candidate package names in a fixed order and stops at the first one installed.
     * That package counts only if its versionCode is at least minVersionCode. For example, if the
     * first candidate is installed at 800400081, the result is null even when a later candidate is
     * installed with a newer version.
     */
    public String getAgentPackageName() {

        LogUtil.debug(TAG, "checkAgentInstallation-Begin");

        PackageInfo pack = null;

        try {
            pack = appContext.getPackageManager().getPackageInfo("com.nitrodesk.droid20.nitroid", 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, e.getMessage());
        }

        if (null == pack) {
            try {
                pack = appContext.getPackageManager().getPackageInfo("com.nitrodesk.nd3lm.nitroid", 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.error(TAG, e.getMessage());
            }
        }

        if (null == pack) {
            try {
                pack = appContext.getPackageManager().getPackageInfo("com.nitrodesk.mi.nitroid", 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.error(TAG, e.getMessage());
            }
        }

        if (null == pack) {
            try {
                pack = appContext.getPackageManager().getPackageInfo("com.nitrodesk.honey.nitroid", 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.error(TAG, e.getMessage());
            }
        }

        if ((null != pack)) {

            LogUtil.debug(TAG,
                    "installed touchdown version code is: " + pack.versionCode);
            LogUtil.debug(TAG, "checkAgentInstallation-End");
            // versionCode is an int widened to long for the comparison with minVersionCode.
            if (pack.versionCode >= minVersionCode) {
                return pack.packageName;
            } else {
                LogUtil.warn(TAG,
                        "installed touchdown version code is less than required min version "
                                + minVersionCode);
            }
        }

        return null;
    }

    /**
     * Only an account already stored with target 0 can be queued. Status 2 sends it down
     * configureAccount's case 2, which pushes the configuration unless the agent already holds a
     * matching account. The cache is refreshed in both branches.
     */
    public void addAccountProfile(ExchangeAccount account) {

        if (accountExistsInDb(account)) {
            account.status = 2;
            accountsToConfigure.add(account);
            startConfigureAgent();
        } else {
            showToast(appContext.getString(R.string.exchange_profile_not_found));
        }
        refreshAccounts();
    }

    private boolean accountExistsInDb(ExchangeAccount account) {

        String[] clause = {account.payloadDisplayName,
                Integer.toString(0)
                 };
        List<ExchangeAccount> accounts = dbAdapter.getEntriesFromTable("exchangeaccount",
                "payloaddisplayname=? AND target=?", clause);

        int accountNum = accounts.size();
        return accountNum > 0;
    }

    /**
     * Merges one received policy into the database. An existing row with the same name and target
     * 0 keeps its stored status, so re-sending a policy for a row at status 4 re-checks it under
     * case 4 instead of restarting it.
     */
    private void loadPolicyAccount(NSDictionary policy) {
        ExchangeAccount account = new ExchangeAccount(policy);

        String[] clause = {account.payloadDisplayName,
                Integer.toString(0)
                };
        List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable("exchangeaccount",
                "payloaddisplayname=? AND target=?", clause);

        int accountNum = accountsInDB.size();
        LogUtil.debug(TAG, "accountsInDB.size(): " + accountNum);
        if (accountNum > 0) {
            // there is account of the same profile in db
            ExchangeAccount accountInDB = accountsInDB.get(0);
            account.status = accountInDB.status;
            LogUtil.debug(TAG, "accountInDB.mActive: " + accountInDB.active);
            if (accountInDB.active) {
                // if the same profile in db is active, the newly received one
                // must be active as well
                account.active = accountInDB.active;
                account.accountId = accountInDB.accountId;
            }
            updateAccount(account);
            // Only active accounts are queued here; an inactive one waits until
            // reconcileActiveAccounts activates it.
            if (account.active) {
                accountsToConfigure.add(account);
            }
        } else {
            // the same account is not in the DB, insert it
            if (StringUtils.isNotBlank(account.payloadDisplayName)) {
                // Newly inserted rows are not queued; reconcileActiveAccounts can activate and
                // queue one later in the same loadPolicies run.
                long ret = dbAdapter.insertRow("exchangeaccount", account.toContentValues());
                LogUtil.debug(TAG, "mDBAdapter.insert ret: " + ret + " account name: "
                        + account.payloadDisplayName);
            }
        }
    }

    /**
     * Gets the exchange accounts matching the selection, either on or off.
     */
    public List<ExchangeAccount> queryAccounts(String selection, String[] selectionArgs) {
        // Returns rows of any target unless the selection restricts it; refreshAccounts passes
        // target 0.
        return DBAdapter.getInstance().getEntriesFromTable("exchangeaccount", selection, selectionArgs);
    }

    /**
     * Central configure step, reached from installs, policy loads, syncs, resets and registration
     * results. It always ends by refreshing the cache, so countCompliant sees the statuses this
     * run wrote.
     */
    public void startConfigureAgent() {

        LogUtil.debug(TAG, "startConfigureAgent-Begin");

        String agentPackageName = getAgentPackageName();

        if (null == agentPackageName) {
            /*
             * touchdown is not installed or its version is lower
             */
            LogUtil.debug(TAG, "touchdown is not installed or the version "
                    + "is less than min required version");
            /*
             * remove all those accounts that need to be deleted because their
             * accounts can not be removed from touchdown.
             */

            String[] clause = {
                    Integer.toString(8),
                    Integer.toString(0)
                    };
            // With no usable agent, nothing can remove these accounts from it, so rows with status
            // 8 and target 0 are deleted directly.
            List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable("exchangeaccount",
                    "status=? AND target=?", clause);

            for (int i=0; i<accountsInDB.size(); i++) {
                ExchangeAccount accountInDB = accountsInDB.get(i);
                long ret = dbAdapter.deleteRows("exchangeaccount",
                        "payloaddisplayname=? AND target=?",
                        new String[] { accountInDB.payloadDisplayName, Integer.toString(0)});
                LogUtil.debug(TAG, "mDBAdapter.delete: " + ret);
            }
        } else {
            try {
                String[] clause = {
                        Integer.toString(8),
                        Integer.toString(0)
                        };
                // Binding is attempted only if at least one target-0 row is not marked 8. When
                // every row is marked 8 and nothing is bound yet, registerAgent returns false and
                // the queue is not processed on this run.
                List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable("exchangeaccount",
                        "status!=? AND target=?", clause);
                int accountNum = accountsInDB.size();

                if (accountNum > 0) {
                    bindAgentService(agentPackageName);
                }
                
                // registerAgent returns false both when still unbound and when registration has
                // only just been requested; handleRegistrationResult reruns this method when
                // status 1 comes back.
                if (registerAgent()) {
                    configureAgent();
                }
                else {
                    LogUtil.debug(TAG, "Registering.., return");
                }
            } catch (ExchangeException e) {
                LogUtil.error(TAG, e.getMessage());
                showToast(appContext.getString(R.string.email_configuration_failed_please_try_again));
                unbindAgent();
            } catch (InterruptedException e) {
                showToast(appContext.getString(R.string.email_configuration_failed_please_try_again));
                unbindAgent();
                LogUtil.error(TAG, e.getMessage());
            } catch (RemoteException e) {
                showToast(appContext.getString(R.string.email_configuration_failed_please_try_again));
                unbindAgent();
                LogUtil.error(TAG, e.getMessage());
            }
        }
        refreshAccounts();
        LogUtil.debug(TAG, "startConfigureAgent-End");
    }

    @Override
    public void applyRemovals(String policyKey) {
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            return;
        }
        String payloadDisplayName = policyKey.substring(43);
        // Drops any queued policy with the same name, so a removal that arrives after its apply
        // wins.
        ExchangeUtils.deleteProfileFromPayloadArray(payloadDisplayName, pendingPolicies);
        removedAccountNames.add(payloadDisplayName);
    }

    /**
     * Saving only queues the policy; nothing is written until loadPolicies runs.
     */
    @Override
    public boolean apply(NSDictionary policy) {
        // Returns true unconditionally; the database and the agent are touched only later, in
        // loadPolicies.
        LogUtil.debug(TAG, "savePolicy-Begin target: touchdown");
        LogUtil.debug(TAG, policy.allKeys().toString());
        /*
         * If duplicate policies are in the removedAccountNames array and the
         * pendingPolicies, we should put delete rows before the save operation
         * here.
         */
        ExchangeUtils.deleteProfileFromRemovalArray(policy, removedAccountNames);
        pendingPolicies.add(policy);
        LogUtil.debug(TAG, "storeExchangeAccount-End");

        return true;
    }

    /**
     * Status 1 restarts the full configure path, which now finds the client registered; any other
     * status drops the binding.
     */
    public void handleRegistrationResult(ExchangeRegistrationResult registerRequest) {
    
        LogUtil.debug(TAG, "handleRegistrationResult-Begin");
    
        LogUtil.debug(TAG,
                "RegisterRequest: " + registerRequest.toString());
    
        if (registerRequest.registrationStatus == 1) {
            startConfigureAgent();
        } else {
            unbindAgent();
        }
    
        LogUtil.debug(TAG, "handleRegistrationResult-End");
    }

    public void synchAgent() {

        LogUtil.debug(TAG, "synchAgent-Begin");

        // The three arguments fill the placeholders in order, active, status and target; SQL binds
        // AND tighter than OR.
        String[] clause = {"1",
                Integer.toString(8),
                Integer.toString(0)
                };
        List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable("exchangeaccount",
                "active=? OR status=? AND target=?", clause);

        // The queue is replaced rather than appended to, so entries queued earlier are dropped
        // unless the query returns them again.
        accountsToConfigure = (ArrayList<ExchangeAccount>) accountsInDB;

        for (ExchangeAccount account : accountsToConfigure) {
            LogUtil.debug(TAG, "account.mTarget: " + account.target);
            // Rows with target 1 are marked 8 in memory, so configureAccount deletes them and, if
            // active, wipes the agent account.
            if (1 == account.target) {
                account.status = 8;
            }
        }

        startConfigureAgent();
        LogUtil.debug(TAG, "synchAgent-End");
    }

    /**
     * Must not run on the main thread: connection callbacks are delivered there, so waiting on the
     * main thread would hold them back until the timeout. It returns at once if a proxy already
     * exists.
     */
    private void bindAgentService(String agentPackName) throws InterruptedException,
            ExchangeException {
        LogUtil.debug(TAG, "bindAgentService-Begin");

        LogUtil.debug(TAG, "agentPackName: " + agentPackName);
        boolean ret = false;

        if (null != agentService) {
            LogUtil.debug(TAG, "mAgentService is not null, return");
            return;
        }

        Intent it = new Intent("Telravio");
        LogUtil.debug(TAG, "AGENT_CLIENT: Telravio");
        it.setComponent(new ComponentName(agentPackName, "com.mdm.android.aidl.MDMAgentService"));
        LogUtil.debug(TAG, "AGENT_SERVICE: com.mdm.android.aidl.MDMAgentService");
        // Set before bindService so that a callback arriving quickly can clear it before the wait
        // starts.
        stopped = true;
        ret = appContext.bindService(it, serviceConnection, Context.BIND_AUTO_CREATE);
        LogUtil.debug(TAG, "mContext.bindService: " + ret);
        
        if (ret) {
            // wait for the service connection, at most once for 3 seconds
            synchronized (lock) {
                try {
                    while (stopped) {
                        // After one wait, whether it was notified or timed out, stopped is forced
                        // false and the loop ends. If no callback arrives within 3000 ms,
                        // agentService is still null and the check below throws.
                        lock.wait(3000L);
                        stopped = false;
                    }
                } catch (InterruptedException e) {
                    throw e;
                }
            }
        }
        
        // Covers a refused bindService, a timeout and a disconnect during the wait.
        if (null == agentService) {
            throw new ExchangeException("Biding TD service failed");
        }
        LogUtil.debug(TAG, "bindAgentService-End");
    }

    /**
     * Returns true only when the agent already answers the policies command; otherwise it sends a
     * registration request and returns false so that configuration waits for the registration
     * result.
     */
    private boolean registerAgent() throws ExchangeException, RemoteException {
        LogUtil.debug(TAG, "registerAgent-Begin");
        boolean registered;

        if (null == agentService) {
            LogUtil.debug(TAG, "mAgentService is null, return");
            return false;
        }

        registered = isAgentRegistered();

        LogUtil.debug(TAG, "registered=" + registered);

        if (!registered) {
            ExchangeRegistrationResult registrationRequest = new ExchangeRegistrationResult();
            // Looked up again rather than passed in; if no candidate qualifies by now,
            // agentPackage is null.
            registrationRequest.agentPackage = getAgentPackageName();
            registrationRequest.agentServiceClass = "com.mdm.android.aidl.MDMAgentService";
            registrationRequest.clientPackage = appContext.getPackageName();
            registrationRequest.clientServiceClass = "com.telravio.directcontrol.exchange.ExchangeService";
            registrationRequest.registrationStatus = 0;
            registrationRequest.clientName = "TELRAVIO";

            AgentResult result = agentService.registerClient(registrationRequest);
            // A nonzero code aborts with the agent's data as the message; startConfigureAgent
            // catches it and unbinds.
            if (result.getCode() != 0) {
                throw new ExchangeException(result.getData());
            }
            LogUtil.debug(TAG, "registering... return");
            return false;
        } else {
            LogUtil.debug(TAG, "registered!!!");
        }
        
        return true;
    }

    private void configureAgent() throws ExchangeException, RemoteException {
        LogUtil.debug(TAG, "configureAgent-Begin");
        
        // The size is read once before the loop; configureAccount does not add to the queue.
        int size = accountsToConfigure.size();
        
        LogUtil.debug(TAG,
                "Total number of accounts to be configured: " + size);

        for (int i=0; i<size; i++) {
            try {
                configureAccount(accountsToConfigure.get(i));
            } catch (IndexOutOfBoundsException e) {
                LogUtil.errorWithCause(TAG, "mAccountArray.get()", e);
            }
        }
        // Reached only after every account was processed. An ExchangeException or RemoteException
        // from configureAccount skips the clear, leaving the queue for the next run.
        accountsToConfigure.clear();
        LogUtil.debug(TAG, "configureAgent-End");
    }

    /**
     * remove all the account profile from arrays and DB
     */
    @Override
    public void reset() {
        // Marks every target-0 account 8 in memory and runs the configure path, so bound agents
        // get the rows deleted and active accounts wiped.
        LogUtil.debug(TAG, "resetAll-Begin");

        String[] clause = {Integer.toString(0)};
        List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable("exchangeaccount",
                "target=?", clause);

        int accountNum = accountsInDB.size();
        LogUtil.debug(TAG, "accountsInDB.size(): " + accountNum);
        if (accountNum > 0) {
            for (int i=0; i<accountNum; i++) {
                ExchangeAccount accountInDB = accountsInDB.get(i);
                accountInDB.status = 8;
                accountsToConfigure.add(accountInDB);
            }
            startConfigureAgent();
        }

        // Cleared even when startConfigureAgent did not reach configureAgent, so these removals
        // are not replayed by a later unrelated run.
        accountsToConfigure.clear();

        LogUtil.debug(TAG, "resetAll-End");
    }

    /**
     * Per-account state machine. Status 8 rows are deleted from the database even without a
     * binding, while agent commands need a live proxy and an active account. Status 1 or 2 moves
     * to 4 once the agent holds the same account and accepts its policies, 4 falls back to 1 when
     * the account disappears, and 8 wipes the agent.
     */
    private void configureAccount(ExchangeAccount accountInDB)
            throws ExchangeException, RemoteException {

        LogUtil.debug(TAG, "doConfigureAgent-Begin");

        LogUtil.debug(TAG, "accountInDB payloaddisplayname: " + accountInDB.payloadDisplayName);

        int status = accountInDB.status;
        LogUtil.debug(TAG, "accountInDB status is " + status);

        // first, handle the deleted accounts
        if (8 == status) {
            LogUtil.debug(TAG, "delete the account");
            long ret = dbAdapter.deleteRows("exchangeaccount",
                    "payloaddisplayname=?",
                    new String[] { accountInDB.payloadDisplayName });
            LogUtil.debug(TAG, "mDBAdapter.delete ret: " + ret + " account name: "
                    + accountInDB.payloadDisplayName);
        }

        if (null == agentService) {
            LogUtil.debug(TAG, "mAgentService is null");
            return;
        }

        // Inactive accounts get no agent command, although a status-8 row has already been deleted
        // above.
        if (accountInDB.active) {
            switch (status) {
                case 1:
                    // Example: a row at status 1 whose account the agent holds and whose policies
                    // it accepts becomes 4, stores the agent's deviceId and triggers an EAS-ID
                    // report.
                    if (isSameTdAccount(accountInDB) && updatePolicies(accountInDB)) {
                        accountInDB.status = 4;
                        updateAccount(accountInDB);

                        reportEasId();
                    }
                    break;

                case 2:
                    // sendConfigureCommand does not change the status on this path.
                    if (!isSameTdAccount(accountInDB)) {
                        // before configure the touchdown, check if the td has the 
                        // same account as in DB.
                        sendConfigureCommand(accountInDB);
                    } else {
                        // if the same account found, set policies and set status
                        // to 4.
                        if (updatePolicies(accountInDB)) {
                            accountInDB.status = 4;
                            updateAccount(accountInDB);
                        }
                    }
                    break;

                // Status 4 is kept only while the agent still holds the same account; otherwise it
                // goes back to 1, which countCompliant counts as non-compliant.
                case 4:
                    if (isSameTdAccount(accountInDB)) {
                        // account exists in touchdown, set policies
                        updatePolicies(accountInDB);
                    } else {
                        // account not found in touchdown, set status back to 1
                        accountInDB.status = 1;
                        updateAccount(accountInDB);
                    }
                    break;

                case 8:
                    // The row was already deleted above; the wipe also unbinds, so later accounts
                    // in the same configureAgent pass return at the null check.
                    wipeTouchdown();
                    break;

                default:
                    // Status values outside 1, 2, 4 and 8, such as 0, are only logged.
                    LogUtil.error(TAG, "We should not be here");
                    break;
            }
        }
    }

    /**
     * Sends the wipe only while bound, then unbinds whatever the result code. A RemoteException
     * leaves the binding as it was.
     */
    private void wipeTouchdown() {

        LogUtil.debug(TAG, "wipeTD-Begin");

        String wipeXML = ExchangeConfigXml.buildWipeCommand();
        LogUtil.debug(TAG, "XMLUtils.getWipeXML(): " + wipeXML);

        if (null != agentService) {
            try {
                AgentResult res = agentService.doCommand(wipeXML);
                if (res.getCode() != 0) {
                    LogUtil.warn(TAG, "mAgentService.doCommand failed: " + res.getCode());
                }
                unbindAgent();
            } catch (RemoteException e) {
                LogUtil.errorException(TAG, e);
            }
        }

        LogUtil.debug(TAG, "wipeTD-End");
    }

    /**
     * Requires a bound proxy. It fetches the agent's current configuration, parses it into an
     * account and compares it with the stored row. On a match it copies the agent's deviceId into
     * the row so that a following updateAccount persists it for getEasId.
     */
    private boolean isSameTdAccount(ExchangeAccount accountInDB)
            throws ExchangeException, RemoteException {
        LogUtil.debug(TAG, "isSameTDAccount-Begin");
        String getTDClientProfile = ExchangeConfigXml.getPoliciesCommand();
        AgentResult res = agentService.doCommand(getTDClientProfile);
        
        if (res.getCode() != 0) {
            LogUtil.warn(TAG, "mAgentService.doCommand failed: " + res.getCode());
            throw new ExchangeException(res.getData());
        } else {
            // compare td account with the one in DB
            String xmlString = res.getData();
            LogUtil.debug(TAG, xmlString);
            ExchangeAccount td_account = ExchangeConfigXml.parseConfiguration(xmlString);

            LogUtil.debug(TAG, "isSameTDAccount-end");
            boolean isSame = accountInDB.isSameAccount(td_account);
            if (isSame) {
                accountInDB.deviceId = td_account.deviceId;
            }
            return isSame;
        }
    }

    /**
     * Uses the same policies command as isSameTdAccount and treats code 0 as registered; a
     * RemoteException yields false, which makes registerAgent send a registration request.
     */
    private boolean isAgentRegistered() {
        boolean registered = false;
        try {
            String getRegistrationRequest = ExchangeConfigXml.getPoliciesCommand();
            AgentResult res = agentService.doCommand(getRegistrationRequest);
            int code = res.getCode();
            if (code == 0) {
                registered = true;
            }
        } catch (RemoteException e) {
            LogUtil.errorException(TAG, e);
        }
        return registered;
    }

    private void sendConfigureCommand(ExchangeAccount accountInDB) throws ExchangeException, RemoteException {
        // Normalizes the device id: dashes are removed, then only the last 32 characters are kept.
        // Example: a 36-character id with four dashes becomes 32 characters and is kept whole; a
        // 40-character id without dashes keeps its last 32.
        String deviceUDID = ComponentHolder.getComponent().getDeviceInfo().getDeviceId();

        if (deviceUDID.indexOf("-") > -1) {
            deviceUDID = deviceUDID.replace("-", "");
        }

        String devideId;
        if (deviceUDID.length() > 32) {
            devideId = StringUtils.right(deviceUDID, 32);
        } else {
            devideId = deviceUDID;
        }

        String setProfileXML = ExchangeConfigXml.buildConfigureCommand(accountInDB, devideId);
        LogUtil.debug(TAG, "XMLUtils.getConfigXML: " + setProfileXML);

        AgentResult res = agentService.doCommand(setProfileXML);
        if (res.getCode() != 0) {
            LogUtil.error(TAG, "mAgentService.doCommand. " + res.getCode());
            throw new ExchangeException(res.getData());
        }
    }

    /**
     * Returns false on RemoteException or a nonzero result code.
     */
    private boolean updatePolicies(ExchangeAccount account) {

        // Pushes the account's user configuration and returns true only for result code 0; it
        // never throws, so callers branch on the boolean alone.
        String setProfileXML = ExchangeConfigXml.buildSetUserConfigurationCommand(account);
        LogUtil.debug(TAG, "XMLUtils.setPoliciesXML: " + setProfileXML);

        boolean ret = true;

        AgentResult res;

        try {
            res = agentService.doCommand(setProfileXML);
            LogUtil.debug(TAG, "updateTDClientProfileSetting: " + res.getCode());
            if (res.getCode() != 0) {
                ret = false;
            }
        } catch (RemoteException e) {
            LogUtil.error(TAG, "updateTDClientProfileSetting: " + e);
            ret = false;
        }

        return ret;
    }

    private void showToast(final String message) {

        // Posted to the main handler so the toast is shown on the UI thread, since callers such as
        // startConfigureAgent may run on a background thread.
        IdentityApplication.getMainHandler().post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(appContext, message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * unbindService throws when no binding exists; the broad catch turns that into a log line, so
     * repeated calls only log. agentService is nulled either way, so the next bind starts fresh.
     */
    private void unbindAgent() {

        LogUtil.debug(TAG, "unbindAgent-Begin");
        try {
            appContext.unbindService(serviceConnection);
        } catch (Exception e) {
            LogUtil.error(TAG, "mContext.unbindService " + e);
        }
        agentService = null;

        LogUtil.debug(TAG, "unbindAgent-End");
    }

    /**
     * get existing exchange accounts either on/off.
     */
    public void refreshAccounts() {
        // Replaces the cache with all target-0 rows, whatever their status or active flag.
        this.cache = queryAccounts("target=?", 
                new String[]{Integer.toString(0)});
    }

    /**
     * Makes sure exactly one account that is not marked for removal is active:
     * activates the first one if none is active, otherwise deactivates all
     * active accounts except the first one.
     */
    private boolean reconcileActiveAccounts() {

        // Returns false only when there are no target-0 rows. Example: rows A (active, status 8),
        // B (inactive, 1) and C (inactive, 2) leave no eligible active row, so B is activated,
        // saved and queued. If A, B and C were all active and not 8, B and C would be deactivated
        // and A kept.
        String[] clause = {
                Integer.toString(0)
                };
        List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable("exchangeaccount",
                        "target=?", clause);

        int totalNum = accountsInDB.size();
        LogUtil.debug(TAG, "We have toally number of accounts in DB: " + totalNum);
        if (totalNum == 0) {
            LogUtil.debug(TAG, "no account in DB, return");
            return false;
        } else {
            List<ExchangeAccount> activeAccountsInDB = new ArrayList<ExchangeAccount>();
            ExchangeAccount accountInDB;
            for (int i = 0; i < totalNum; i++) {
                accountInDB = accountsInDB.get(i);
                if (accountInDB.active && 8 != accountInDB.status) {
                    activeAccountsInDB.add(accountInDB);
                }
            }

            int activeNum = activeAccountsInDB.size();
            LogUtil.debug(TAG, "We have toally number of active accounts in DB: "
                    + activeNum);
            if (activeNum == 0) {
                for (int i = 0; i < totalNum; i++) {
                    accountInDB = accountsInDB.get(i);
                    if (8 != accountInDB.status) {
                        accountInDB.active = true;
                        updateAccount(accountInDB);
                        // Queued so the newly activated account is configured in the same
                        // loadPolicies run; deactivated accounts are saved but not queued.
                        accountsToConfigure.add(accountInDB);
                        // we need only to activate the first account. 
                        break;
                    }
                }
            } else if (activeNum > 1) {
                // we need to deactive the rest of active accounts in data base 
                // except the first one.
                for (int i = 1; i < activeNum; i++) {
                    accountInDB = activeAccountsInDB.get(i);
                    accountInDB.active = false;
                    updateAccount(accountInDB);
                }
            }
        }
        return true;
    }

    /**
     * Persists status 8 on every target-0 row with this name and queues each row, so
     * configureAccount deletes it and wipes the agent if it is active; an unknown name does
     * nothing.
     */
    private void removeAccount(String accountName) {
        LogUtil.debug(TAG, "removeAccount-Begin");
        LogUtil.debug(TAG, "payloadDisplayName: " + accountName);
        int i = 0;
        int totalNum = 0;
        String[] clause = {
                accountName,
                Integer.toString(0)
                };
        List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable("exchangeaccount",
                "payloaddisplayname=? AND target=?", clause);

        totalNum = accountsInDB.size();
        LogUtil.debug(TAG, "Total accounts in DB is:" + totalNum);
        if (totalNum == 0) {
            LogUtil.debug(TAG, "no local account, return");
            return;
        }
        while (i < totalNum) {
            ExchangeAccount accountInDB = accountsInDB.get(i);
            accountInDB.status = 8;
            updateAccount(accountInDB);
            accountsToConfigure.add(accountInDB);
            i++;
        }
        LogUtil.debug(TAG, "removeAccount-End");
    }
    
    private void reportEasId() {
        ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.EASID_ONLY);
    }
    
    /**
     * Returns the deviceId of the first row that is active, at status 4 and target 0, or null when
     * none matches; the row order comes from the database query.
     */
    public String getEasId() {
        LogUtil.debug(TAG, "getEASID-begin");

        String[] clause = {"1",
                Integer.toString(4),
                Integer.toString(0)
                };
        List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable("exchangeaccount",
                "active=? AND status=? AND target=?", clause);

        String easId = null;
        Iterator<ExchangeAccount> iter = accountsInDB.iterator();
        if(iter.hasNext()) {
            easId = iter.next().deviceId;
        }

        LogUtil.debug(TAG, "getEASID-end");

        return easId;
    }
    
    /**
     * Inner class, so each instance holds its ExchangeManager; the constructor logs the message as
     * soon as the exception is created.
     */
    class ExchangeException extends Exception {

        public ExchangeException(String string) {
            super(string);
            LogUtil.debug(TAG, "ExchangeException " + string);
        }
    }

    /**
     * Reflects the last countCompliant run, not the database directly.
     */
    @Override
    public boolean hasPolicies() {
        return doesPolicyExist;
    }

    /**
     * Returns the non-compliant count from the last countCompliant run: cached accounts that are
     * neither 8 nor 4.
     */
    @Override
    public int getCompliantCount() {
        return nonCompliantPolicyNumber;
    }

    @Override
    public void countCompliant() {

        // Both results are reset and then recomputed from the cache alone. Example: cached
        // statuses 4, 1 and 8 give doesPolicyExist true and a count of 1, because 8 is skipped and
        // only the 1 counts against compliance.
        LogUtil.info(TAG, "checkExchangeAccountNonCompliance-begin");

        doesPolicyExist = false;
        nonCompliantPolicyNumber = 0;
        if (this.cache.size() > 0) {
            int status;
            for (ExchangeAccount account : this.cache) {

                status = account.status;

                if (8 != status) {
                    doesPolicyExist = true;
                    if (4 != status) {
                        nonCompliantPolicyNumber++;
                    }
                }
            }
        }
        
        LogUtil.info(TAG, "mDoesPolicyExist: " + doesPolicyExist
                + " mNonCompliantPolicyNumber: " + nonCompliantPolicyNumber);
    }

    @Override
    protected JSONObject buildPayloadResults(NSObject[] registeredPolicies) throws JSONException {
        return null;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary policy) {
        return true;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject payload, String timestamp) {
        return null;
    }

    /**
     * The file argument is ignored; the state is reloaded from the database instead.
     */
    @Override
    public void load(File policyPrefFile) {
        this.refreshAccounts();
    }
    
    /**
     * Removals run before the new policies so a name that was both removed and re-sent is already
     * marked 8 when its new copy is loaded. apply drops such names from the removal list when
     * they arrive in that order.
     */
    @Override
    public void loadPolicies() {
        // Order matters. Removals are persisted first, then each queued policy is merged into the
        // database, then active accounts are settled, and only then does configuration start, so
        // the queue that configureAgent replays includes all three steps.
        LogUtil.debug(TAG, "loadPolicy-Begin");
        
        for (int i=0; i<removedAccountNames.size(); i++) {
            removeAccount(removedAccountNames.get(i));
        }
        removedAccountNames.clear();
        LogUtil.debug(TAG, "removeAccount-success");

        int size = pendingPolicies.size();
        NSDictionary policy;
        for (int i = 0; i < size; i++) {
            policy = pendingPolicies.get(i);
            loadPolicyAccount(policy);
        }
        pendingPolicies.clear();

        // Runs after the inserts so that newly stored accounts can be chosen as the active one.
        reconcileActiveAccounts();

        startConfigureAgent();
        LogUtil.debug(TAG, "loadPolicy-End");
    }
}
