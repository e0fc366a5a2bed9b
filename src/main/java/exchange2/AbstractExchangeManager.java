/*
 * Stores Exchange account policies in the exchangeaccount table, where a row is identified by its
 * payload display name together with its target. upsertAccount merges an incoming plist dictionary
 * with any stored row, keeping its status and account id, then writes it back. loadByTarget fills
 * the inherited cache. countCompliant must run over that cache before hasPolicies and
 * getCompliantCount report anything. Status values used here are 1, 4, 8, 16 and 32; 4 counts as
 * compliant and 8 is left out of counting.
 */
package exchange2;

import android.content.ContentValues;
import android.os.RemoteException;

import com.dd.plist.NSDictionary;

import java.util.List;

import app.database.DBAdapter;
import app.knox.aidl.AgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import exchange.ExchangeAccount;
import policy.AbstractPolicyController;

public abstract class AbstractExchangeManager extends AbstractPolicyController<List<ExchangeAccount>> {

    protected int nonCompliantPolicyCount;
    protected boolean policyExists;

    protected long deleteAccount(ExchangeAccount account) {
        LogUtil.debug("AbstractExchangeManager", "deleteAccount-Begin");
        // The target is turned into a string for the query argument. The return value is whatever
        // deleteRows reports for the matching rows.
        long ret = DBAdapter.getInstance().deleteRows("exchangeaccount",
                "payloaddisplayname=? AND target=?",
                new String[] { account.payloadDisplayName, account.target + "" });
        LogUtil.debug("AbstractExchangeManager", "dbAdapter.delete ret: " + ret
                + " account name: " + account.payloadDisplayName);
        return ret;
    }

    protected ExchangeAccount getAccountByPayloadName(
            String payloadDisplayName, int target) {
        LogUtil.debug("AbstractExchangeManager", "getAccountByPayloadName-Begin");
        LogUtil.debug("AbstractExchangeManager", "payloadDisplayName: "
                + payloadDisplayName);
        ExchangeAccount account = null;
        List<ExchangeAccount> accountList = DBAdapter.getInstance()
                .getEntriesFromTable("exchangeaccount",
                        "payloaddisplayname=? AND target=?",
                        new String[] { payloadDisplayName, target + "" });
        int size = accountList.size();
        LogUtil.debug("AbstractExchangeManager", "size: " + size);

        // Only the first match is returned, or null when no row has this name and target.
        if (size > 0) {
            account = accountList.get(0);
        }
        return account;
    }

    public List<ExchangeAccount> queryAccounts(String where, String[] args) {
        List<ExchangeAccount> accounts = DBAdapter.getInstance()
                .getEntriesFromTable("exchangeaccount", where, args);
        return accounts;
    }

    public void clearData() {
        LogUtil.debug("AbstractExchangeManager", "onExchangeClearData-Begin");
        DBAdapter dbAdapter = DBAdapter.getInstance();
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        cv.put("accountid", -1L);
        // A null where clause updates every row, putting all accounts back to status 1 with no
        // account id (-1).
        long ret = dbAdapter.updateRows("exchangeaccount", cv, null, null);
        LogUtil.debug("AbstractExchangeManager", "mDBAdapter.updateColumn ret:" + ret);
        LogUtil.debug("AbstractExchangeManager", "onExchangeClearData-End");
    }

    protected void loadByTarget(int target) {
        // Replaces the cache wholesale, so a later countCompliant sees only the accounts for this
        // target.
        this.cache = queryAccounts("target=?", new String[] { Integer.toString(target) });
    }

    protected long updateAccount(ExchangeAccount newAccount) {
        LogUtil.debug("AbstractExchangeManager", "updateAccount-Begin");
        DBAdapter dbAdapter = DBAdapter.getInstance();
        String where = "payloaddisplayname=? AND target=?";
        String[] whereArgs = new String[] { newAccount.payloadDisplayName,
                newAccount.target + "" };
        ContentValues cv = newAccount.toContentValues();
        // Writes the full row built from the account, matched by the same name and target pair.
        return dbAdapter.replaceExchangeAccount(cv, where, whereArgs);
    }

    public abstract String getEasId();

    public abstract void startExchange();

    @Override
    public void countCompliant() {
        LogUtil.info("AbstractExchangeManager", "checkExchangeAccountNonCompliance-" + "begin");
        policyExists = false;
        nonCompliantPolicyCount = 0;
        // The flags are reset first, so with an empty cache hasPolicies is false and the count is
        // 0. Example: statuses 8, 4 and 1 give policyExists true and a count of 1, since 8 is
        // skipped and 4 is compliant.
        if (this.cache.size() > 0) {
            for (ExchangeAccount ex : this.cache) {
                int status = ex.status;
                if (status == 8) {
                    continue;
                }
                policyExists = true;
                if (4 != status) {
                    nonCompliantPolicyCount++;
                }
            }
        }
        LogUtil.info("AbstractExchangeManager", "mDoesPolicyExist: " + policyExists + " mNonCompliantPolicyNumber: " + nonCompliantPolicyCount);
    }

    public abstract void applyAccount(ExchangeAccount account);

    @Override
    public boolean hasPolicies() {
        return policyExists;
    }

    @Override
    public int getCompliantCount() {
        // This is the non-compliant count from the last countCompliant call, and 0 before any
        // call.
        return nonCompliantPolicyCount;
    }

    protected void upsertAccount(NSDictionary dict) {
        DBAdapter dbAdapter = DBAdapter.getInstance();
        ExchangeAccount updatedExAccount = new ExchangeAccount(dict);
        List<ExchangeAccount> accountsInDB = dbAdapter.getEntriesFromTable(
                "exchangeaccount", "payloaddisplayname=? AND target=?",
                new String[] { updatedExAccount.payloadDisplayName,
                                     String.valueOf(updatedExAccount.target) });
        int count = accountsInDB.size();
        LogUtil.debug("AbstractExchangeManager", "accountsInDB.size(): " + count);
        if (count > 0) {
            ExchangeAccount accountInDB = accountsInDB.get(0);
            LogUtil.debug("AbstractExchangeManager", "accountInDB.mActive: " + accountInDB.active);
            // A stored target-1 row with no account id yet asks the agent service for its account
            // id and device id. On success the stored copy is set to status 4, which the next step
            // carries over. If the service is absent or the remote call fails, the row keeps its
            // values.
            if (accountInDB.target == 1
                    && accountInDB.accountId == -1) {
                try {
                    AgentService service = SamsungAgentManager.getInstance().getAgentService();
                    if (service != null) {
                        accountInDB.accountId = service.getAccountId(accountInDB.domain, accountInDB.userId, accountInDB.server);
                        accountInDB.deviceId = service.getExchangeDeviceId();
                        accountInDB.status = 4;
                    }
                    LogUtil.debug("AbstractExchangeManager", "accountInDB.mAccountID=" + accountInDB.accountId);
                }
                catch (RemoteException re) {
                    LogUtil.debugException("AbstractExchangeManager", re);
                }
            }

            // Carry the stored status over; status 32, or 8 for a row still marked removed,
            // starts again at 1
            if (accountInDB.status == 32 || accountInDB.status == 8) {
                updatedExAccount.status = 1;
            }
            else {
                updatedExAccount.status = accountInDB.status;
            }

            // An account id, whether found just now or earlier, is kept along with its correlation
            // id, so a fresh dictionary does not wipe them.
            if (accountInDB.accountId != -1) {
                updatedExAccount.correlationId = accountInDB.correlationId;
                updatedExAccount.accountId = accountInDB.accountId;
            }

            // exchange type changed, mark the account for update
            if (updatedExAccount.exchangeType != accountInDB.exchangeType) {
                updatedExAccount.status = 16;
                LogUtil.debug("AbstractExchangeManager", "statusChangeToUpdateWhenExchangeTypeChanged");
            }

            updateAccount(updatedExAccount);
        }
        else {
            // No stored row has this name and target, so the account built from the dictionary is
            // inserted as is.
            long insertRet = dbAdapter.insertRow("exchangeaccount", updatedExAccount.toContentValues());
            LogUtil.debug("AbstractExchangeManager", "dbAdapter.insert ret: " + insertRet + " account name: " + updatedExAccount.payloadDisplayName);
        }
    }

}
