/*
 * Keeps an insertion-ordered map of OTP accounts by uuid, mirrored in the otp_accounts table, plus
 * a separate current account whose endpoint type is 0. getAccounts returns an empty list until
 * loadAccounts or replaceAccounts has set the loaded flag. Writes go through addToDatabase, which
 * replaces any row with the same uuid, and the map changes only after that write succeeds. Most
 * methods synchronize on the manager, but getAccount and getCurrentAccount do not.
 */
package app.otp;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.DBAdapter;
import app.log.LogUtil;

public class OtpAccountManager {

    /**
     * One raw database row whose JSON text still holds encrypted secrets; the
     * OtpAccount(AccountData) constructor decrypts them.
     */
    public static class AccountData {
        /**
         * json string
         */
        public final String json;

        /**
         * qr code url
         */
        public final String qrCodeUrl;

        /**
         * label
         */
        public final String label;

        public AccountData(String label, String json, String qrCodeUrl) {
            this.label = label;
            this.json = json;
            this.qrCodeUrl = qrCodeUrl;
        }
    }

    private final String tag = "OtpAccountManager";

    /**
     * loadAccounts and replaceAccounts keep the endpoint-type-0 account out of this map and hold
     * it in currentAccount instead.
     */
    private LinkedHashMap<String, OtpAccount> accounts = new LinkedHashMap<>();
    private OtpAccount currentAccount;
    private boolean loaded;

    /**
     * CONFLICT_REPLACE overwrites a row with the same otp_uuid, so this serves as both insert and
     * update. An insert result of -1 becomes an OtpException.
     */
    private void addToDatabase(OtpAccount account) throws OtpException {
        long id = DBAdapter.getInstance().insertWithConflict("otp_accounts",
                account.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);

        if (id == -1) {
            throw new OtpException("failed to add account to database");
        }

    } // end of add otp account to database

    /**
     * Writes only when the uuid is new or the stored account reports hasChanged. Because
     * hasChanged is false whenever isSameAccount fails, an incoming account with the same uuid but
     * a different secret, digits or period is not written. A failed database write throws before
     * the map is touched.
     */
    public synchronized void addAccount(OtpAccount newData) throws OtpException {
        final OtpAccount oldData = accounts.get(newData.getUuid());// may be null
        boolean shouldAdd = false;

        if (oldData != null) {
            if (oldData.hasChanged(newData)) {
                shouldAdd = true;
            }
        } else {
            shouldAdd = true;
        }

        if (shouldAdd) {
            addToDatabase(newData);
            accounts.put(newData.getUuid(), newData);
        }
    }

    /**
     * Checks the current account first because loading keeps it out of the map. A null uuid
     * matches a current account whose uuid is null.
     */
    public OtpAccount getAccount(final String uuid) {
        if (currentAccount != null && StringUtils.equals(currentAccount.getUuid(), uuid))
            return currentAccount;
        return accounts.get(uuid);
    }

    public OtpAccount getCurrentAccount() {
        return currentAccount;
    }

    /**
     * Returns a copy, so callers can't change the map through it.
     */
    public synchronized List<OtpAccount> getAccounts() {
        if (loaded)
            return new ArrayList<>(accounts.values());
        return new ArrayList<>();
    }

    /**
     * Rebuilds the map from every stored row, and the last row with endpoint type 0 becomes
     * currentAccount. Rows whose JSON fails to parse, non-Totp types included, are logged and
     * skipped. currentAccount is not cleared first, so it keeps its old value when no row has type
     * 0.
     */
    public synchronized void loadAccounts() {
        List<AccountData> accountDatas = DBAdapter.getInstance().getOtpAccounts();

        accounts.clear();

        for (AccountData accountData : accountDatas) {
            try {
                OtpAccount account = new OtpAccount(accountData);
                // endpoint type 0 marks the CMA account
                if (account.getEndpointType() == 0) {
                    currentAccount = account;
                    continue;
                }
                accounts.put(account.getUuid(), account);
            } catch (JSONException e) {
                LogUtil.error(tag, "failed to get otp account from db");
            }
        }
        loaded = true;
    }

    /**
     * Removes uuids one at a time and throws at the first one missing from the map or the table;
     * uuids earlier in the list stay removed. Only map entries qualify, so the current account
     * alone can't be removed here.
     */
    public synchronized void removeAccounts(final ArrayList<String> uuids) throws
            OtpException, JSONException {
        if (uuids == null) {
            throw new OtpException("failed to remove account from DB");
        }

        for (final String uuid : uuids) {

            OtpAccount acc = accounts.get(uuid);
            if (acc == null) {
                throw new OtpException(
                        "trying to remove an account which doesn't exist. The uuid is: " + uuid);
            }

            String[] where = {uuid};
            int count = DBAdapter.getInstance().deleteRows("otp_accounts",
                    "otp_uuid=?", where);

            if (count == 0) {
                throw new OtpException(
                        "failed to remove account from DB and its uuid is: " + uuid);
            }

            accounts.remove(uuid);
        }
    }

    /**
     * Drops in-memory state only; the database rows remain for the next loadAccounts.
     */
    public synchronized void clear() {
        currentAccount = null;
        accounts.clear();
        loaded = false;
    }

    /**
     * A null or empty list leaves the map, current account and table untouched but still marks the
     * data loaded. Otherwise the table is emptied and refilled. Type-0 accounts go straight to the
     * database and become currentAccount, and the rest go through addAccount. An OtpException on
     * one account is logged without stopping the others.
     */
    public synchronized void replaceAccounts(final List<OtpAccount> arrayList) {
        if (arrayList != null && arrayList.size() > 0) {
            accounts.clear();
            currentAccount = null;
            DBAdapter.getInstance().deleteAll("otp_accounts");

            // add accounts into accounts
            for (final OtpAccount element : arrayList) {
                try {
                    if (element.getEndpointType() == 0) {
                        addToDatabase(element);
                        currentAccount = element;
                    } else {
                        addAccount(element);
                    }
                } catch (final OtpException e) {
                    LogUtil.errorException(tag, e);
                }
            }
        }
        loaded = true;
    }

    /**
     * Reads every row and writes it back through toJson, so each row is re-encoded and
     * re-encrypted in the current layout. The in-memory map is left unchanged.
     */
    public synchronized void upgradeAccounts() {
        LogUtil.info(tag, "upgrade account");

        List<AccountData> accountDatas = DBAdapter.getInstance().getOtpAccounts();
        for (AccountData accountData : accountDatas) {
            try {
                OtpAccount account = new OtpAccount(accountData);
                addToDatabase(account);
            } catch (OtpException e1) {
                LogUtil.error(tag, "upgrade", e1);
            } catch (JSONException e) {
                LogUtil.error(tag, "failed to get otp account from db");
            }
        }

        LogUtil.info(tag, "upgrade account END");
    }

    /**
     * Accepts only JSON that matches the account on all of these fields: issuer exactly, period
     * and digits exactly, and name, algorithm and type ignoring case. The uuid is then taken from
     * the JSON without any check, and the entry and row under a different former uuid are removed.
     */
    public void updateAccount(OtpAccount account, JSONObject acctJson)
            throws OtpException, JSONException {

        if (account == null || StringUtils.isBlank(account.getBase32Secret())) {
            throw new OtpException("cannot save the account");
        }

        String issuer = acctJson.getString("Issuer");
        if (!StringUtils.equals(issuer, account.getIssuer())) {
            throw new OtpException("cannot save the account");
        } else {
            account.setIssuer(issuer);
        }

        String acctname = acctJson.getString("AccountName");
        if (!StringUtils.equalsIgnoreCase(acctname, account.getAccountName())) {
            throw new OtpException("cannot save the account");
        } else {
            account.setAccountName(acctname);
        }

        int period = acctJson.getInt("Period");
        if (period != account.getPeriod()) {
            throw new OtpException("cannot save the account");
        } else {
            account.setPeriod(period);
        }

        int digits = acctJson.getInt("Digits");
        if (digits != account.getDigits()) {
            throw new OtpException("cannot save the account");
        } else {
            account.setDigits(digits);
        }

        String algorithm = acctJson.getString("Algorithm");
        if (!StringUtils.equalsIgnoreCase(algorithm, account.getAlgorithm())) {
            throw new OtpException("cannot save the account");
        } else {
            account.setAlgorithm(algorithm);
        }

        String type = acctJson.getString("Type");
        if (!StringUtils.equalsIgnoreCase(type, account.getType())) {
            throw new OtpException("unknown account");
        } else {
            account.setType(type);
        }

        // Kept so its entry and row can be removed once the account is saved under the new uuid.
        String oldUuid = account.getUuid();
        account.setUuid(acctJson.getString("Uuid"));

        // Holding the lock makes the save and the old-uuid cleanup one step with respect to the
        // other synchronized methods.
        synchronized (this) {
            if (accounts.get(account.getUuid()) == account) {
                // The same instance is already in the map, so a comparison would find no change.
                addToDatabase(account);
            } else {
                addAccount(account);
            }
            // Runs only after a successful save, so an OtpException from saving leaves the old
            // entry and row in place.
            if (StringUtils.isNotBlank(oldUuid) && !oldUuid.equals(account.getUuid())) {
                accounts.remove(oldUuid);
                String[] where = {oldUuid};
                DBAdapter.getInstance().deleteRows("otp_accounts", "otp_uuid=?", where);
            }
        }
    }
}
