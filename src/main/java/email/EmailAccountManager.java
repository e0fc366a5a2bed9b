/*
 * Keeps email accounts delivered by profiles in a local database table and mirrors them onto the
 * device through the agent service. apply stores incoming profile dictionaries and applyRemovals
 * queues profile names for removal. loadPolicies then marks the queued removals as deleted, writes
 * the stored profiles to the database, clears both collections and runs handleEmailAccountConfig.
 * That loop reconciles each stored account: updateStatusWithDevice derives a status from the
 * device, and configureEmailAccount creates, deletes or syncs the device account and saves any
 * status change. countCompliant recomputes the flags read by hasPolicies and getCompliantCount,
 * and buildPayloadResults reports each payload from the stored status.
 */
package email;

import android.os.RemoteException;
import android.widget.Toast;

import app.knox.aidl.AgentService;
import app.knox.aidl.ExchangeAccountSAFE;

import app.broadcast.LocalBroadcaster;

import com.telravio.directcontrol.IdentityApplication;
import com.telravio.mdm.samsung.R;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import app.database.DBAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.knox5.KnoxApiLevel;

import app.log.LogUtil;

import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import policy.AbstractPolicyController;

/**
 * Email Account Manager handles all configuration and removal of Email Accounts
 */
public final class EmailAccountManager extends AbstractPolicyController {
    private static final String TAG = "EmailAccountManager";
    /**
     * The only payload identifier buildPayloadResults accepts; any other identifier is marked not
     * recognized.
     */
    private static final String SAFE_IMAP_PACKAGE_IDENTITY = "com.telravio.mobile.email.imap.safe";
    /**
     * Profiles stored by apply, keyed by their id with the first 36 characters removed. A second
     * apply with the same key replaces the earlier dictionary. loadPolicies consumes the map and
     * clears it.
     */
    private HashMap<String, NSDictionary> profilesByKey = new HashMap<>();
    /**
     * Names queued by applyRemovals, already trimmed the same way as the keys of profilesByKey so
     * the two can be matched. loadPolicies consumes this list and clears it before it handles new
     * profiles.
     */
    private List<String> profilesToRemove = new ArrayList<>();
    /**
     * Set only by countCompliant, which first resets it to false; read by hasPolicies.
     */
    private boolean policyExists;
    /**
     * Recomputed from zero on each countCompliant call and returned by getCompliantCount.
     */
    private int nonCompliantCount;

    private LocalBroadcaster contextHelper = LocalBroadcaster.getInstance(IdentityApplication.getInstance().getApplicationContext());

    private DBAdapter emailDatabase = DBAdapter.getInstance();

    /**
     * StringUtils.equals gives an exact comparison and returns false for a null identity instead
     * of throwing.
     */
    private boolean isSafeImapPackage(String identity) {
        return StringUtils.equals(identity, SAFE_IMAP_PACKAGE_IDENTITY);
    }
    /**
     * Brings the account on the device in line with the stored account and saves any change
     * of its status.
     */
    public void configureEmailAccount(EmailAccount emailAccount) {
        LogUtil.debug(TAG, "configureEmailAccount-->begin");

        // The service may be null. In that case updateStatusWithDevice returns the stored status
        // unchanged, and createEmailAccount returns 4 without touching the device.
        AgentService service = SamsungAgentManager.getInstance().getAgentService();
        boolean isModified = false;

        // Only statuses 0, 1, 2 and 4 trigger device work below. Any other value, such as 5 or 6,
        // falls through the switch and is only saved if it differs from the stored status.
        int statusNew = updateStatusWithDevice(emailAccount, service);

        LogUtil.debug(TAG,"configureEmailAccount");
        switch (statusNew) {
            // account is configured, push changed settings to the device
            case 1:
                // isModified becomes true only when a setter hands back a new device account id,
                // so the new id gets saved even though the status did not change.
                isModified = syncAccountSettingsWithGp(emailAccount);
                break;
            // account is marked as deleted
            case 2:
                // if GP accountid is not -1, has created email account on device, delete it.
                if (emailAccount.accountId != -1) {
                    // deleteEmailAccount also pauses one second after the delete call before this
                    // method continues.
                    boolean result = deleteEmailAccount(emailAccount.accountId);
                    LogUtil.debug(TAG, "the email has been deleted with result: " + result);
                } else {
                    // An id of -1 means no device account was ever recorded, so only a pending
                    // entry matching the address, protocol and incoming server is cleared.
                    removePendingAccount(emailAccount);
                }
                // The row is deleted whether or not the device delete succeeded. When the stored
                // status was already 2, statusNew equals it, so the update step at the end does
                // not write the deleted row back.
                deleteEmailAccountFromDatabase(emailAccount);
                break;
            // account has to be created on the device again
            case 0:

                // Any existing device account is removed first. Resetting the id to -1 means a
                // failed create does not leave the old id behind when the row is saved.
                if (emailAccount.accountId != -1) {
                    deleteEmailAccount(emailAccount.accountId);
                    emailAccount.accountId = -1;
                }else {
                    removePendingAccount(emailAccount);
                }

                // createEmailAccount returns 5 on success and 4 on failure, and that value becomes
                // the new stored status.
                statusNew = createEmailAccount(emailAccount);
                break;
            // an earlier creation failed, try again
            case 4:
                // Status 4 is also what a failed create returns, so an account keeps being retried
                // on every pass until a create succeeds.
                statusNew = createEmailAccount(emailAccount);
                break;
        }
        // status changed, need to store the accID and status
        if ((statusNew != emailAccount.status) || isModified) {
            emailAccount.status = statusNew;
            updateEmailAccountToDatabase(emailAccount);
        }
    }

    /**
     * Whether an email account policy exists
     */
   @Override
   public boolean hasPolicies() {
       return this.policyExists;
   }

    /**
     * Loops through all Email Accounts in the Email Account Database and configures
     * each one using method configureEmailAccount
     */
    public synchronized void handleEmailAccountConfig() {

        LogUtil.debug(TAG, "handleEmailAccountConfig-->begin");

        // Rows with status 2 are included, so accounts marked deleted by reset or
        // handleRemoveProfileList reach the delete branch here.
        List<EmailAccount> emails = loadAccounts();
        for (EmailAccount email : emails) {
            configureEmailAccount(email);
        }
        LogUtil.debug(TAG, "handleEmailAccountConfig-->end");
    }

    /**
     * Gets all profile EmailAccount records from the Email Account Database
     */
    private List<EmailAccount> loadAccounts() {
        // Target 1 marks profile accounts (see loadPolicies). Unlike findAccount there is no
        // status filter, so deleted rows are returned as well.
        String where = "target=?";
        String[] args = {String.valueOf(1)};

        List<EmailAccount> emailsList = emailDatabase.getKnoxEmails(where, args);

        return emailsList;
    }

    /**
     * Marks the email accounts of removed profiles as deleted in the Email Account Database
     */
    private void handleRemoveProfileList() {
        LogUtil.debug(TAG,"handleRemoveProfileList-->begin");
        // The iterator comes from a non-null list, so the null test never stops the loop; every
        // queued name is visited.
        Iterator<String> iter = profilesToRemove.iterator();
        while (iter != null && iter.hasNext()) {
            String emailDisplayName = iter.next();
            // findAccount ignores rows already at status 2, so a name that was removed twice is
            // only marked once.
            EmailAccount emailAccount = findAccount(emailDisplayName);
            if(emailAccount != null) {
                // Only the database is changed here; the device account is removed later, when
                // handleEmailAccountConfig reaches the delete branch of configureEmailAccount.
                emailAccount.status = 2;
                updateEmailAccountToDatabase(emailAccount);
                LogUtil.debug(TAG, "delete :  " + emailAccount.displayName);
            }else {

                // A name with no stored row may still be waiting in profilesByKey from an apply in
                // the same cycle. Dropping it there keeps loadPolicies from adding the account at
                // all.
                boolean existInInstallList = removePendingProfile(emailDisplayName);

                LogUtil.debug(TAG, "existInInstallList=" + existInInstallList);
            }
        }

        LogUtil.debug(TAG,"handleRemoveProfileList-->end");
   }

    /**
     * Drops a profile that was saved but not handled yet
     */
    private boolean removePendingProfile(String name) {
        // Returns true only when a profile was stored under exactly this trimmed name.
        return profilesByKey.remove(name) != null;
    }

    /**
     * Works out the status of the email account from the accounts on the device
     */
    private int updateStatusWithDevice(EmailAccount emailAccount, AgentService service) {
        LogUtil.debug(TAG,"updateStatusWithDevice-begin");

        // The stored status is the starting point and is returned unchanged whenever the device
        // cannot be queried.
        int statusNew = emailAccount.status;
        if (null == service) {
            return statusNew;
        }
        // Accounts at status 2 keep it, so configureEmailAccount deletes them without asking the
        // device.
        if (2 != statusNew) {
            // email duplicate with the one in device, not from a profile
            if (isEmailDuplicate(emailAccount.emailAddress, service)) {
                // Status 6 is set when the address matches an existing EAS account on the device.
                // configureEmailAccount performs no device action for 6 and only saves the new
                // status.
                statusNew = 6;
            } else {

                try {
                    // If the remote call throws, statusNew keeps the stored value.
                    statusNew = EmailDeviceChecker.getStatus(emailAccount, service.getEmailAccountIds());
                } catch (RemoteException e) {
                    LogUtil.error(TAG, "fail to get all email accounts with exception: " +e);
                }
            }
            LogUtil.debug(TAG, "updateStatusWithDevice-end " + "statusNew: " + statusNew +
                            " accountInDB.status: " + emailAccount.status);
        }
        return statusNew;
    }

    private boolean isEmailDuplicate(String emailDisplayName, AgentService service) {
        // Stays false when the remote call throws, so a failed query is treated as no duplicate.
        boolean isDup = false;
            try {
                isDup = EmailDeviceChecker.isDuplicate(emailDisplayName, service.getAllEasAccounts());
            } catch (RemoteException e) {
                LogUtil.error(TAG, "isEmailDuplicateWithDeviceExchange has thrown an example: " + e);
            }

        return isDup;
    }

    /**
     * Creates an Email Account
     */
    private int createEmailAccount(EmailAccount emailAccount) {
        LogUtil.debug(TAG, "createEmailAccount-->begin");
        // Starting at 4 means a missing service or a thrown remote call both yield the failure
        // status.
        int retStatus = 4;
        AgentService service = SamsungAgentManager.getInstance().getAgentService();
        if (null != service) {
            long result = -1;
            try {
                MdmSettings settings = MdmSettings.getInstance(IdentityApplication.getInstance().getApplicationContext());
                // if previously we marked pending it, we need to try to remove it now in order
                // to ourselves add it
                removePendingAccount(emailAccount);
                if (!StringUtils.isEmpty(settings.tenantName)) {
                    // This chained assignment replaces both passwords on the passed object with
                    // the tenant name, and only when that name is non-empty. The replaced values
                    // are then used in the add call below.
                    emailAccount.outGoingServerPassword = emailAccount.inComingServerPassword = settings.tenantName;
                }
                // A result of 0 or more counts as success. The returned value is not stored on the
                // account here.
                result = service.addNewEmailAccount(emailAccount.emailAddress, emailAccount.inComingProtocol,
                        emailAccount.inComingServerAddress, emailAccount.inComingServerPort,
                        emailAccount.inComingServerLogin, emailAccount.inComingServerPassword,
                        emailAccount.outGoingProtocol, emailAccount.outGoingServerAddress,
                        emailAccount.outGoingServerPort, emailAccount.outGoingServerLogin,
                        emailAccount.outGoingServerPassword, emailAccount.outGoingServerUseSSL,
                        emailAccount.outGoingServerUseTLS, emailAccount.outGoingServerAcceptAllCertificates,
                        emailAccount.inComingServerUseSSL, emailAccount.inComingServerUseTLS,
                        emailAccount.inComingServerAcceptAllCertificates, emailAccount.signature,
                        emailAccount.isNotify);
            } catch (RemoteException e) {
                LogUtil.warn(TAG, e.getMessage());
            }
            // A RemoteException leaves result at -1, so it also leads to the toast and status 4.
            if (result >= 0) {
                retStatus = 5;
            }else {
                //creation failed for some reason, review our configuration
                showToast(R.string.email_configuration_failed_please_try_again);
                retStatus = 4;
            }
        }
        LogUtil.debug(TAG,"createEmailAccount-->end, status="+retStatus);
        return retStatus;
    }

    private void removePendingAccount(EmailAccount emailAccount) {
        // Failures are only logged and nothing is returned, so callers continue whether or not a
        // pending entry was removed.
        AgentService service = SamsungAgentManager.getInstance().getAgentService();
        if (null != service) {
            try {
                // On Knox API levels below 6 this method does nothing.
                if (KnoxApiLevel.isApiLevelAtLeast6()) {
                    boolean result = service.removePendingAccount(emailAccount.emailAddress,
                            emailAccount.inComingProtocol, emailAccount.inComingServerAddress);
                    LogUtil.debug(TAG, "removePendingAccount--->result:" + result);
                }
            } catch (RemoteException e) {
                LogUtil.error(TAG, e.getMessage());
            }
        }
    }

   private void showToast(final int id) {
       // switch to the UI thread to display the message
       IdentityApplication.getMainHandler().post(new Runnable() {
           @Override
           public void run() {
               Toast.makeText(IdentityApplication.getInstance().getApplicationContext(), id, Toast.LENGTH_LONG).show();
           }
       });
   }

    /**
     * Pushes the stored settings that differ from the account on the device to the device
     * @return whether the account id on the device changed and the account must be saved
     */
    private boolean syncAccountSettingsWithGp(EmailAccount emailAccount) {
        LogUtil.debug(TAG, "syncAccountSettingsWithGP-->begin");
        AgentService service = SamsungAgentManager.getInstance().getAgentService();
        boolean needSaveToDb = false;
        if (null != service) {
            try {
                LogUtil.debug(TAG, "accId syncAccountSettingsWithGP");
                // Every setter below uses emailAccount.accountId, which address setters may
                // replace partway through. Later calls therefore target the new id.
                ExchangeAccountSAFE deviceAccount = service.getEmailAccountDetails(emailAccount.accountId);
                if (deviceAccount == null) {
                    LogUtil.debug(TAG, "emailAccount is not exist...");
                    // If the device has no account for this id, nothing is pushed and false is
                    // returned, so no save is triggered.
                    return false;
                }
                // Each value is pushed only when the device value differs from the stored one, so
                // an account already in line causes no setter calls.
                if (deviceAccount.vibrateAlways != emailAccount.alwaysVibrate) {
                    LogUtil.debug(TAG, "setEmailAlwaysVibrateOnEmailNotification, result: "
                            + service.setEmailAlwaysVibrateOnEmailNotification(emailAccount.alwaysVibrate,
                            emailAccount.accountId));
                }
                // An account can only be promoted to default here; a device default is never
                // cleared.
                if (!deviceAccount.isDefault && emailAccount.isDefault) {
                    LogUtil.debug(TAG, "setAsDefaultAccount, result: "
                            + service.setAsDefaultAccount(emailAccount.accountId));
                }
                // A null stored display name leaves the device name as it is.
                if (emailAccount.displayName != null && !emailAccount.displayName.equals(deviceAccount.displayName)) {
                    LogUtil.debug(TAG, "setAsDefaultAccount, result: "
                            + service.setAccountName(emailAccount.displayName, emailAccount.accountId));
                }
                ExchangeAccountSAFE.ExchangeServer inComing = deviceAccount.incomingServer;
                if (inComing != null) {
                    if (inComing.acceptAllCertificates != emailAccount.inComingServerAcceptAllCertificates) {
                        LogUtil.debug(TAG, "setInComingServerAcceptAllCertificates, result: "
                                + service.setInComingServerAcceptAllCertificates(
                                emailAccount.inComingServerAcceptAllCertificates, emailAccount.accountId));
                    }
                    if (inComing.port != emailAccount.inComingServerPort) {
                        LogUtil.debug(TAG, "setInComingServerAcceptAllCertificates, result: "
                                + service.setInComingServerPort(emailAccount.inComingServerPort,
                                emailAccount.accountId));
                    }
                    if (inComing.useSsl != emailAccount.inComingServerUseSSL) {
                        LogUtil.debug(TAG, "setInComingServerAcceptAllCertificates, result: "
                                + service.setInComingServerSSL(emailAccount.inComingServerUseSSL,
                                emailAccount.accountId));
                    }
                    if (emailAccount.inComingProtocol != null
                            && !emailAccount.inComingProtocol.equals(inComing.protocol)) {
                        boolean result = service.setInComingProtocol(emailAccount.inComingProtocol,
                                emailAccount.accountId);
                        LogUtil.debug(TAG, "setInComingProtocol : " + emailAccount.inComingProtocol
                                + ", result=" + result);
                    }
                    // Changing the incoming address may return a new account id; -1 means the id
                    // is kept. A new id sets needSaveToDb so configureEmailAccount saves it.
                    if (emailAccount.inComingServerAddress != null
                            && !emailAccount.inComingServerAddress.equals(inComing.address)) {
                        long newAccountId = service.setInComingServerAddress(emailAccount.inComingServerAddress,
                                emailAccount.accountId);
                        LogUtil.debug(TAG, "setInComingServerAddress");
                        if (newAccountId != -1) {
                            emailAccount.accountId = newAccountId;
                            needSaveToDb = true;
                        }
                    }
                } else {
                    // With no incoming server on the device, the certificate, port, SSL and
                    // address values are pushed without comparing. The protocol is not pushed in
                    // this branch.
                    LogUtil.debug(TAG, "setInComingServerAcceptAllCertificates, result: "
                            + service.setInComingServerAcceptAllCertificates(
                            emailAccount.inComingServerAcceptAllCertificates, emailAccount.accountId));
                    LogUtil.debug(TAG, "setInComingServerPort, result: "
                            + service.setInComingServerPort(emailAccount.inComingServerPort, emailAccount.accountId));
                    LogUtil.debug(TAG, "setInComingServerSSL, result: "
                            + service.setInComingServerSSL(emailAccount.inComingServerUseSSL, emailAccount.accountId));
                    // Unlike the branch above, the address is sent even when the stored address is
                    // null.
                    long newAccountId = service.setInComingServerAddress(emailAccount.inComingServerAddress,
                            emailAccount.accountId);
                    LogUtil.debug(TAG, "setInComingServerAddress ");
                    if (newAccountId != -1) {
                        emailAccount.accountId = newAccountId;
                        needSaveToDb = true;
                    }
                }
                ExchangeAccountSAFE.ExchangeServer outGoing = deviceAccount.outgoingServer;
                if (outGoing != null) {
                    if (outGoing.acceptAllCertificates != emailAccount.outGoingServerAcceptAllCertificates) {
                        LogUtil.debug(TAG, "setOutGoingServerAcceptAllCertificates, result: "
                                + service.setOutGoingServerAcceptAllCertificates(
                                emailAccount.outGoingServerAcceptAllCertificates, emailAccount.accountId));
                    }
                    if (outGoing.port != emailAccount.outGoingServerPort) {
                        LogUtil.debug(TAG, "setOutGoingServerPort, result: "
                                + service.setOutGoingServerPort(emailAccount.outGoingServerPort,
                                emailAccount.accountId));
                    }
                    if (outGoing.useSsl != emailAccount.outGoingServerUseSSL) {
                        LogUtil.debug(TAG, "setOutGoingServerSSL, result: "
                                + service.setOutGoingServerSSL(emailAccount.outGoingServerUseSSL,
                                emailAccount.accountId));
                    }
                    if (emailAccount.outGoingServerAddress != null
                            && !emailAccount.outGoingServerAddress.equals(outGoing.address)) {
                        long newAccountId = service.setOutGoingServerAddress(emailAccount.outGoingServerAddress,
                                emailAccount.accountId);
                        LogUtil.debug(TAG, "syncAccountSettingsWithGP setOutGoingServerAddress");
                        if (newAccountId != -1) {
                            emailAccount.accountId = newAccountId;
                            needSaveToDb = true;
                        }
                    }
                } else {
                    // The same unconditional push is done for the outgoing server when the device
                    // reports none.
                    LogUtil.debug(TAG, "setOutGoingServerAcceptAllCertificates, result: "
                            + service.setOutGoingServerAcceptAllCertificates(
                            emailAccount.outGoingServerAcceptAllCertificates, emailAccount.accountId));
                    LogUtil.debug(TAG, "setOutGoingServerPort, result: "
                            + service.setOutGoingServerPort(emailAccount.outGoingServerPort, emailAccount.accountId));
                    LogUtil.debug(TAG, "setOutGoingServerSSL, result: "
                            + service.setOutGoingServerSSL(emailAccount.outGoingServerUseSSL, emailAccount.accountId));
                    long newAccountId = service.setOutGoingServerAddress(emailAccount.outGoingServerAddress,
                            emailAccount.accountId);
                    LogUtil.debug(TAG, "syncAccountSettingsWithGP setOutGoingServerAddress ");
                    if (newAccountId != -1) {
                        emailAccount.accountId = newAccountId;
                        needSaveToDb = true;
                    }
                }
                if (emailAccount.signature != null && !emailAccount.signature.equals(deviceAccount.signature)) {
                    boolean result = service.setEmailSignature(emailAccount.signature, emailAccount.accountId);
                    LogUtil.debug(TAG, "actually setEmailSignature " + emailAccount.signature + ", result=" + result);
                }
                if (emailAccount.senderName != null && !emailAccount.senderName.equals(deviceAccount.senderName)) {
                    boolean result = service.setEmailSenderName(emailAccount.senderName, emailAccount.accountId);
                    LogUtil.debug(TAG, "actually setEmailSenderName " + emailAccount.senderName + ", result=" + result);
                }
                if (deviceAccount.vibrateWhenSilent != emailAccount.silentVibrate) {
                    boolean result = service.setEmailSilentVibrateOnNotification(emailAccount.silentVibrate,
                            emailAccount.accountId);
                    LogUtil.debug(TAG, "actually setEmailSilentVibrateOnEmailNotification "
                            + emailAccount.silentVibrate + ", result=" + result);
                }
                // The email address is compared last. Its setter can also return a new account id,
                // which is kept in the same way as for the server addresses.
                if (emailAccount.emailAddress != null
                        && !emailAccount.emailAddress.equals(deviceAccount.email)) {
                    long newAccountId = service.setEmailAccountAddress(emailAccount.emailAddress, emailAccount.accountId);
                    LogUtil.debug(TAG, "setEmailAccountAddress--> " + emailAccount.emailAddress);
                    if (newAccountId != -1) {
                        emailAccount.accountId = newAccountId;
                        needSaveToDb = true;
                    }
                }
                // The broadcast is sent once after all the setters. If a remote call throws
                // earlier it is skipped, but settings already pushed stay on the device and
                // needSaveToDb keeps any id change made so far.
                service.sendAccountsChangedBroadcast();
            } catch (RemoteException e) {
                LogUtil.warnException(TAG, e);
            }
        }
        LogUtil.debug(TAG, "syncAccountSettingsWithGP-->end. needSaveToDB: " + needSaveToDb);
        return needSaveToDb;
    }

    /**
     * Deletes an email account from the device
     */
    private boolean deleteEmailAccount(long accId) {
        LogUtil.debug(TAG,"deleteEmailAccount--->begin");
        // Stays false when there is no service or the remote call throws.
        boolean result = false;
        AgentService service = SamsungAgentManager.getInstance().getAgentService();
        if (null != service) {
            try {
                result = service.deleteEmailAccount(accId);
                // The one-second pause runs only after a successful remote call and delays the
                // caller's next step, such as the re-create in configureEmailAccount.
                Thread.sleep(1000);
            } catch (RemoteException e) {
                LogUtil.warnException(TAG, e);
            } catch (InterruptedException e) {
                // An interrupt during the pause is only logged; the delete result is still
                // returned.
                LogUtil.debugException(TAG, e);
            }
        }
        LogUtil.debug(TAG,"deleteEmailAccount--->end, "+" result=" + result);
        return result;
    }

    /**
     * Updates an email account in the Email Account Database
     */
    public void updateEmailAccountToDatabase(EmailAccount emailAccount) {
        LogUtil.debug(TAG, "updateEmailAccountToDB-->begin");

        String where = "_id=?";
        // Rows are matched by rowId alone, so the account's rowId must already point at its stored
        // row.
        String[] args = {String.valueOf(emailAccount.rowId)};
        long ret = emailDatabase.updateTable("knox_email", emailAccount.toContentValues(), where, args);

        LogUtil.debug(TAG, "updateEmailAccountToDB-->end, "+" ret="+ret);
    }

    /**
     * Deletes an email account from the Email Account Database
     */
    private void deleteEmailAccountFromDatabase(EmailAccount emailAccount) {
        LogUtil.debug(TAG, "deleteEmailAccountFromDB-->begin");

        // The row is removed by rowId alone; all other fields are ignored.
        String []args = {String.valueOf(emailAccount.rowId)};
        long ret = emailDatabase.deleteRows("knox_email", "_id=?", args);
        LogUtil.debug(TAG, "deleteEmailAccountFromDB-->end, "+" ret="+ret);
    }

    /**
     * Adds an email account to the Email Account Database
     */
    private void addAccountToDatabase(EmailAccount emailAccount) {
        LogUtil.debug(TAG,"addAccountToDB--->begin");
        // Matching is by display name among profile rows that are not marked deleted.
        EmailAccount accountInDB = findAccount(emailAccount.displayName);
        if (accountInDB != null) {
            if (isSameAccount(accountInDB, emailAccount)) {
                accountInDB.status = 2;
                // The old row is marked deleted and a new row is inserted, so the next
                // configuration pass removes the old account and creates the new one.
                updateEmailAccountToDatabase(accountInDB);
                LogUtil.debug(TAG,"mark account to delete.");
                long ret = emailDatabase.insertRow("knox_email", emailAccount.toContentValues());
                LogUtil.debug(TAG,"ret="+ret);
            } else {
                // The new profile data overwrites the existing row but keeps its row id and device
                // account id, so the next pass works on the same device account.
                emailAccount.rowId = accountInDB.rowId;
                emailAccount.accountId = accountInDB.accountId;
                // an account left pending on the device gets created again
                if(accountInDB.status == 5) {
                    emailAccount.status = 4;
                }
                else {
                    emailAccount.status = accountInDB.status;
                }
                updateEmailAccountToDatabase(emailAccount);
            }
        } else {
            // A profile with no matching row is inserted with whatever status the new object
            // carries.
            long ret = emailDatabase.insertRow("knox_email", emailAccount.toContentValues());
            LogUtil.debug(TAG,"ret="+ret);
        }
        LogUtil.debug(TAG,"addAccountToDB--->end");
    }

    private boolean isSameAccount(EmailAccount accInDB, EmailAccount accountNew) {
        // the fields are compared, but the accounts are never reported as the same
        if (accInDB.inComingServerLogin.equalsIgnoreCase(accountNew.inComingServerLogin) &&
                accInDB.outGoingServerLogin.equalsIgnoreCase(accountNew.outGoingServerLogin)) {
            accInDB.outGoingProtocol.equalsIgnoreCase(accountNew.outGoingProtocol);
        }
        return false;
    }

    /**
     * Gets an email account from the Email Account Database
     */
    private EmailAccount findAccount(String displayName) {
        // Deleted rows (status 2) and non-profile rows are excluded. If several rows share the
        // name, the first one returned is used.
        String where = "name=? AND target=? AND status!=?";
        String[] args = {displayName,String.valueOf(1),
                String.valueOf(2)};
        List<EmailAccount> accList = emailDatabase.getKnoxEmails(where, args);
        // An empty result gives null, which callers treat as "not stored yet".
        if (accList.size() <= 0) {
            return null;
        } else {
            return accList.get(0);
        }
    }

    /**
     * Marks every stored profile account as deleted and applies the change
     */
    @Override
    public void reset() {
        LogUtil.debug(TAG, "resetAll-->begin");
        // Every profile row is loaded, including those already at status 2.
        List<EmailAccount> accList = loadAccounts();
        for (EmailAccount emailAccount : accList) {
            // Marking each row 2 before the loop runs sends every account down the delete branch,
            // which deletes the device account and the row.
            emailAccount.status = 2;
            updateEmailAccountToDatabase(emailAccount);
        }
        // delete all the email account.
        handleEmailAccountConfig();

        LogUtil.debug(TAG, "resetAll-->end");
    }

    /**
     * Queues the email account of a removed profile for removal
     */
    @Override
    public void applyRemovals(String profileDisplayName) {
        LogUtil.debug(TAG, "storeEmailAccountForRemove-->begin");
        // The first 36 characters are dropped to match the keys used by apply. For example, a
        // 40-character name keeps its last 4 characters, and a name shorter than 36 characters
        // becomes an empty string.
        profileDisplayName = StringUtils.substring(profileDisplayName,36);
        profilesToRemove.add(profileDisplayName);
        LogUtil.debug(TAG, "storeEmailAccountForRemove-->end");
    }

    /**
     * Stores the Email Profile until the profiles are handled
     */
    @Override
    public boolean apply(NSDictionary object) {
        // When isSupported is false, the profile is not stored and false is returned.
        if(!isSupported()) {
            LogUtil.info(TAG,"the safe entitlment is false");
            return false;
        }
        LogUtil.debug(TAG, "saveEmailProfile-->begin");
        String displayName = ((NSString) object.objectForKey("id")).toString();
        // The same 36-character trim is used as in applyRemovals, so a removal can find and drop
        // this entry through removePendingProfile.
        String name = StringUtils.substring(displayName,36);
        profilesByKey.put(name, object);
        LogUtil.debug(TAG, "saveEmailProfile-->end");
        return true;
    }

    /**
     * Handles the creation of an Email Account and adds it to the DB if necessary
     */
    @Override
    public void loadPolicies() {
        LogUtil.debug(TAG,"handleEmailAccountProfilesConfig-->begin");

        // Removals run before additions, so a profile removed and sent again in the same cycle is
        // first marked deleted and then inserted as a new row.
        handleRemoveProfileList();
        profilesToRemove.clear();

        Set keySet =profilesByKey.keySet();
        Iterator iterator= keySet.iterator();
        while(iterator!=null&&iterator.hasNext()){
            String key = (String)iterator.next();
            NSDictionary profile = profilesByKey.get(key);
            // Only the first entry of the "content" array is used; any further entries are
            // ignored.
            NSArray evaluatePortion = (NSArray) profile.objectForKey("content");
            NSObject[] array= evaluatePortion.getArray();
            // An empty content array adds nothing for that profile.
            if (array.length > 0) {
                NSDictionary temp = (NSDictionary) array[0];
                EmailAccount emailAccount = new EmailAccount(temp);
                // mark the account as coming from a profile
                emailAccount.target = 1;
                addAccountToDatabase(emailAccount);
            }
        }

        // Clearing the map means each stored profile is written to the database only once.
        profilesByKey.clear();
        // create or delete the email account base on status.
        handleEmailAccountConfig();
        LogUtil.debug(TAG, "handleEmailAccountProfilesConfig-->end");
    }

    @Override
    public void countCompliant() {
        LogUtil.debug(TAG, "checkPolicyCompliance-->begin");

        // Both values are reset first, so a device that is not a SAFE device reports no policy and
        // zero.
        this.policyExists = false;
        this.nonCompliantCount = 0;
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            // Rows marked deleted are left out, so accounts waiting for removal neither create a
            // policy nor count.
            List<EmailAccount> accList = DBAdapter.getInstance().getKnoxEmails("target=? AND status!=?",
                    new String[]{String.valueOf(1),
                            String.valueOf(2)});

            int size = accList.size();
            if (size > 0) {
                this.policyExists = true;
                for (EmailAccount account : accList) {
                    // Any status other than 1 counts. For example, rows with statuses 1, 5 and 4
                    // give policyExists true and a count of 2.
                    if (1 != account.status) {
                        this.nonCompliantCount++;
                    }
                }
            }
        }
        LogUtil.debug(TAG, "mDoesPolicyExist: " + this.policyExists +
                " mNonCompliantPolicyNumber: " + this.nonCompliantCount);
    }

    @Override
    protected boolean checkPrecondition(NSDictionary payload) {
        // Every payload passes the precondition check.
        return true;
    }

    @Override
    public int getCompliantCount() {
        // Returns the non-compliant count computed by the last countCompliant call.
        return this.nonCompliantCount;
    }

    @Override
    protected JSONObject buildPayloadResults(NSObject payloads[]) throws JSONException {
        // reformat the policy arrays into dictionaries based on policy types
        JSONObject result = new JSONObject();

        for (NSObject payload: payloads) {
            String identity = this.getIdentifier(payload);
            JSONObject item = this.createResultTemplate(identity);
            // A blank identifier or a payload that is not a dictionary is marked not valid without
            // a database lookup.
            if (StringUtils.isBlank(identity) || !(payload instanceof NSDictionary)) {
                this.markNotValid(item);
            } else {
                if(!isSafeImapPackage(identity)) {
                    this.markNotRecognized(item);
                }
                else if(!this.isAllowed(identity)) {
                    this.markNotSupported(item);
                }
                else {

                    LogUtil.info(TAG,"the policy keys inside the payload can be parsed, should be PartiallyApplied first");

                    NSDictionary param = (NSDictionary) payload;
                    // A missing "name" key gives an empty string, which is then used as the lookup
                    // name.
                    String emailName = param.objectForKey("name") != null
                            ? ((NSString) param.objectForKey("name")).toString() : "";
                    String where = "name=? AND target=? AND status!=?";
                    String[] args = {emailName, String.valueOf(1),
                            String.valueOf(2)};
                    try {
                        List<EmailAccount> accList = DBAdapter.getInstance().getKnoxEmails(where, args);
                        if (accList.size() > 0) {
                            // Only the first stored row is read: 1 reports Success, 5 reports
                            // Pending, and any other status reports Failure. If no row is found,
                            // the result is NotValid.
                            int status = accList.get(0).status;
                            if (1 == status) {
                                item.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                            } else if (5 == status) {
                                item.getJSONObject("Result").getJSONObject("Pending").put("name", new JSONObject());
                            } else {
                                item.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
                            }
                        } else {
                            item.getJSONObject("Result").getJSONObject("NotValid").put("name", new JSONObject());
                        }
                    } catch (JSONException e) {
                        LogUtil.errorException(TAG, e);
                    }
                    // summarizeResult runs after the per-key marker is set, so the summary
                    // reflects it.
                    this.summarizeResult(item);
                }
            }

            // Each payload's result is stored under its identifier, so a later payload with the
            // same identifier replaces the earlier one.
            result.put(identity, item);
        }

        return result;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject payload, String timestamp) throws JSONException {
        // Evaluation is handed to the inherited evaluate method with the same payload and
        // timestamp.
        return evaluate(payload, timestamp);
    }
}
