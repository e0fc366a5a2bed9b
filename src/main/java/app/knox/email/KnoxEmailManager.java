/*
 * Tracks Knox IMAP email accounts in the knox_email table and reports their state as JSON results.
 * saveProfile and addAccount replace an account's row, keeping its id and status when it was in
 * state 1 or 3. applyRemovals marks a row with status 2, and updateAccountStatus writes a status
 * supplied by the caller. buildItemJson reads the same rows to classify a payload as success,
 * pending, failed, not supported or not valid. Every query selects rows by name together with
 * target 2, and syncKnoxPolicy raises a preference flag and asks the Knox agent service to sync.
 */
package app.knox.email;

import android.content.ContentValues;
import android.os.RemoteException;

import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.util.List;

import app.database.DBAdapter;
import app.email.EmailAccountData;
import app.knox.aidl.KnoxAgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.policy7.JsonPolicy;
import app.prefs.PrefUtils;
import email.EmailAccount;
import policy.AbstractPolicyController.FailureCode;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class KnoxEmailManager extends JsonPolicy {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static KnoxEmailManager instance;
    private KnoxEmailManager() {
    }
    public static KnoxEmailManager getInstance() {
        if (instance == null) {
            instance = new KnoxEmailManager();
        }
        return instance;
    }

    private List<EmailAccount> queryAccountsByName(String accountName) {
        // Target 2 limits matches to this manager's rows. A name with several rows returns them
        // all, and the callers use the first.
        final String[] whereArgs = new String[]{accountName, String.valueOf(2)};
        final String whereClause = "name=? AND target=?";
        return database.getKnoxEmails(whereClause, whereArgs);
    }

    /**
     * Builds the report for the Knox email payload from the state of the stored account.
     */
    @Override
    public JSONObject buildItemJson(String profileName, NSDictionary profileDictionary) throws JSONException {
        FailureCode error = null;

        // Any other profile name is reported as NotRecognized without touching the database.
        if (!StringUtils.equals(profileName, "com.telravio.mobile.email.imap.knox")) {
            error = FailureCode.NotRecognized;
        } else {
            String email = PListUtils.getString(profileDictionary, "name");

            // A blank or missing name gives NotValid.
            if (StringUtils.isBlank(email)) {
                // Try to report error back
                error = FailureCode.NotValid;
            } else {
                List<EmailAccount> existingAccounts = queryAccountsByName(email);
                EmailAccount existingAccount = existingAccounts.isEmpty() ? null : existingAccounts.get(0);
                if (existingAccount == null) {
                    error =FailureCode.NotSupported;
                } else {
                    // The order matters: status 5 or an unsaved container ownership gives Pending
                    // even where the next check would give Failed. For example, status 1 with
                    // ownership saved is a success, status 2 (set by markAccountDeleted) is Failed
                    // and status 5 is Pending.
                    if (existingAccount.status == 5 || !isKnoxContainerOwnedSaved()) {
                        error = FailureCode.Pending;
                    } else if (existingAccount.status != 1) {
                        error = FailureCode.Failed;
                    }
                }
            }

        }

        // Each outcome puts an empty object under the literal key "name" inside its category, not
        // under the email address.
        JSONObject response = createResultTemplate(profileName);
        JSONObject result = response.getJSONObject("Result");
        if (null == error) {
            JSONObject success = result.getJSONObject("Success");
            // Here you can insert any extra information you want send back to service
            JSONObject successDetails = new JSONObject();
            success.put("name", successDetails);
        } else if (error == FailureCode.Failed) {
            JSONObject failed = result.getJSONObject("Failure");
            JSONObject failureDetails = new JSONObject();
            failed.put("name", failureDetails);
        } else if (error == FailureCode.Pending) {
            JSONObject failed = result.getJSONObject("Pending");
            JSONObject details = new JSONObject();
            failed.put("name", details);
        } else if (error == FailureCode.NotRecognized) {
            JSONObject notRecognized = result.getJSONObject("NotRecognized");
            JSONObject failureDetails = new JSONObject();
            notRecognized.put("name", failureDetails);
        } else if (error == FailureCode.NotSupported) {
            JSONObject notSupported = result.getJSONObject("NotSupported");
            JSONObject failureDetails = new JSONObject();
            notSupported.put("name", failureDetails);
        } else if (error == FailureCode.NotValid) {
            JSONObject notValid = result.getJSONObject("NotValid");
            JSONObject failureDetails = new JSONObject();
            notValid.put("name", failureDetails);
        } else {
            LogUtil.error("KnoxEmailManager", "unknown failurecode: " + error.name());
        }

        return response;
    }

    /** Stores the account of one payload under its "name". */
    @Override
    public void saveProfile(NSDictionary payload) {
        // The payload's "name" value is both the account key and the lookup for any existing row.
        addAccount(PListUtils.getString(payload, "name"), payload);
    }

    public void addAccount(String profileName, NSDictionary profileDictionary) {
        List<EmailAccount> existingAccounts = queryAccountsByName(profileName);
        EmailAccount existingAccount = existingAccounts.size() > 0 ? existingAccounts.get(0) : null;
        // The new row is built from the payload, and only the id and status can come from the old
        // row.
        EmailAccount account = new EmailAccount(profileDictionary);

        // Update control id and internal status
        if (null != existingAccount) {
            // Rows in status 1 or 3 pass their accountId and status to the replacement. In other
            // states, such as 2 or 5, whatever the new EmailAccount holds stands.
            if (existingAccount.status == 1 ||
                existingAccount.status == 3) {
                account.accountId = existingAccount.accountId;
                account.status = existingAccount.status;
            }
            // Deleting by name removes every row with that name and target 2, so duplicates
            // collapse into the single row inserted next.
            deleteAccount(existingAccount.name);
        }

        long insertCount = database.insertRow("knox_email", account.toContentValues());
        LogUtil.debug("KnoxEmailManager", "New email account added: " + insertCount);
    }

    public void deleteAccount(String accountName) {
        final String whereArgs[] = new String[]{accountName, String.valueOf(2)};
        long deleted = database.deleteRows("knox_email", "name=? AND target=?", whereArgs);
        LogUtil.debug("KnoxEmailManager", "Delete email account: " + deleted);
    }

    /** A removed profile's account (named after the key's prefix) is marked deleted for the container's sync. */
    @Override
    public void applyRemovals(String policyKey) {
        // removeStart leaves the key unchanged when it lacks the prefix. For example, the prefix
        // followed by "work" marks the account "work".
        markAccountDeleted(StringUtils.removeStart(policyKey, "com.telravio.mobile.email.imap.knox."));
    }

    public void markAccountDeleted(String accountName) {
        final String whereArgs[] = new String[]{accountName, String.valueOf(2)};
        final ContentValues values = new ContentValues();
        // The row is kept with status 2 rather than removed, so buildItemJson later reports it as
        // Failed.
        values.put("status", 2);

        long deleted = database.updateRows("knox_email", values, "name=? AND target=?", whereArgs);
        LogUtil.debug("KnoxEmailManager", "Mark email account as deleted: " + deleted);
    }

    public void syncKnoxPolicy() {
        boolean  result = false;
        KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
        if(knoxAgentService != null){
            try {
                // The flag is set before the remote call, so it stays true even when the call
                // throws. result stays false when there is no service or on a RemoteException.
                PrefUtils.setBoolean("KNOX_EMAILACCOUNT_POLICY_CHANGED", true);
                result = knoxAgentService.syncKnoxPolicy(105);
            } catch (RemoteException e) {
                LogUtil.debug("KnoxEmailManager", "syncKnoxPolicy=" + e);
            }
        }
        LogUtil.debug("KnoxEmailManager", "result=" + result);
    }
    public void updateAccountStatus(EmailAccountData account) {
        // Matches on the account's displayName and updates through DBAdapter's singleton instead
        // of the inherited database field.
        String whereClause = "name=?"
                + " AND " + "target=?";
        String[] whereArgs = new String[]{account.displayName, String.valueOf(2)};

        ContentValues values = new ContentValues();
        values.put("status", account.status);

        DBAdapter.getInstance().updateTable("knox_email", values, whereClause, whereArgs);
    }
}
