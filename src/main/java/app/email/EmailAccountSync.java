/*
 * Reconciles email account rows held by the Knox provider with the accounts the device email
 * policy holds. loadConfig reads the rows into an EmailAccountListConfig. apply then takes an
 * EmailAccountOperations from the subclass's createPolicy and resolves each row's status against
 * the device. By that status it deletes and re-adds the account, updates it field by field,
 * deletes it along with its row, or adds it. Rows whose status or account id changed are written
 * back to the provider, and a SecurityException escaping an operation ends the run and is reported
 * as a failed apply.
 */
package app.email;

import app.knox.ContainerManagerBase;

import android.text.TextUtils;

import app.log.LogUtil;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class EmailAccountSync<T extends ContainerManagerBase> extends BasePolicy<T> {
	protected EmailAccountSync(T container) {
        super(container);
	}

	/**
	 * Clears any pending account with the same address, protocol and incoming host before adding.
	 * The add result then maps to a status: an id of 0 or more gives 5 with a success report and a
	 * broadcast. A negative id, such as the -1 from Knox2EmailAccountPolicy, gives 4, which apply
	 * adds again on its next run.
	 */
	private int addAccount(EmailAccountData account, EmailAccountOperations emailOps) {
		emailOps.removePendingAccount(account.emailAddress, account.incomingProtocol, account.incomingServerAddress);
		int status;
		if (emailOps.addNewAccount(account) >= 0) {
			PolicyReporter.report("knox_email_account", true);
			emailOps.notifyAccountsChanged();
			LogUtil.debug(tag, "Add new email account successful");
            status = 5;

		} else {
			LogUtil.debug(tag, "Add new email account failed");
            status = 4;
		}
		return status;
	}

	/**
	 * Waits one second after the delete whether or not it worked, and broadcasts the change only
	 * when the delete reported success.
	 */
	private boolean removeAccount(long id, EmailAccountOperations emailOps) {
		LogUtil.debug(tag, "remove account Id=" + id);
        boolean result = emailOps.deleteAccount(id);
		LogUtil.debug(tag, "Remove email account: " + result);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		    LogUtil.debug(tag, e.getMessage());
		}

		if (result) {
            emailOps.notifyAccountsChanged();
		}
		return result;
	}

    /**
     * An id of -1 means the row has no device account, so only the matching pending account is
     * removed. Otherwise the device account is deleted and the row's id reset to -1 whatever the
     * delete returned; that reset value is what gets saved when apply writes the row back.
     */
    private void deleteMarkedAccount(EmailAccountData mAccountData, EmailAccountOperations emailOps) {
	    long id = mAccountData.accountId;
        if (-1L != id) {
			boolean resultDelete = removeAccount(id, emailOps);	
			mAccountData.accountId = -1L;
			LogUtil.debug(tag, "the email has been deleted with result: " + resultDelete);
		} else {
            emailOps.removePendingAccount(mAccountData.emailAddress,
					mAccountData.incomingProtocol, mAccountData.incomingServerAddress);
        }
	}

	/**
	 * Pushes only the fields where the provider row differs from the device account with the row's
	 * id. Returns true only when an address change gave the row a new account id, so apply knows
	 * to save it.
	 */
	private boolean updatePolicy(EmailAccountData accountInDbData, EmailAccountOperations emailOps) {
        LogUtil.debug(tag, "updatePolicy--start");
		boolean isAccountChanged = false;
        EmailAccountData existentAccount = emailOps.getAccount(accountInDbData.accountId);

		if (null != existentAccount) {
			if (existentAccount.alwaysVibrate != accountInDbData.alwaysVibrate) {
				emailOps.setVibrateOnNotification(accountInDbData.alwaysVibrate, accountInDbData.accountId);
			}

			if (!existentAccount.isDefault && accountInDbData.isDefault) {
                emailOps.setAsDefaultAccount(accountInDbData.accountId);
			}

			// A null display name in the row leaves the device name as it is; the signature check
			// below follows the same rule.
			if (null != accountInDbData.displayName && !accountInDbData.displayName.equals(existentAccount.displayName)) {
                emailOps.setAccountName(accountInDbData.displayName, accountInDbData.accountId);
			}

			if (existentAccount.incomingAcceptAllCertificates != accountInDbData.incomingAcceptAllCertificates) {
                emailOps.setIncomingAcceptAllCertificates(accountInDbData.incomingAcceptAllCertificates, accountInDbData.accountId);
			}

			if (existentAccount.incomingServerPort != accountInDbData.incomingServerPort) {
                emailOps.setIncomingServerPort(accountInDbData.incomingServerPort, accountInDbData.accountId);
			}

			if (existentAccount.incomingUseSsl != accountInDbData.incomingUseSsl) {
                emailOps.setIncomingUseSsl(accountInDbData.incomingUseSsl, accountInDbData.accountId);
			}

			// The address setters and updateEmailAddress return an account id that replaces the
			// row's, so every setter after them targets the returned id. Moving a field setter
			// above them would send it to the previous id.
			if (!TextUtils.equals(accountInDbData.incomingServerAddress, existentAccount.incomingServerAddress)) {
                accountInDbData.accountId = emailOps.setIncomingServerAddress(accountInDbData.incomingServerAddress, accountInDbData.accountId);
				isAccountChanged = true;
				LogUtil.debug(tag, "Update incoming server address : " + accountInDbData.incomingServerAddress + ", new account id=" + accountInDbData.accountId);
			}

			// The protocol result is only logged and does not mark the account as changed.
			if (!TextUtils.equals(accountInDbData.incomingProtocol, existentAccount.incomingProtocol)) {
                boolean result = emailOps.setIncomingProtocol(accountInDbData.incomingProtocol, accountInDbData.accountId);
				LogUtil.debug(tag, "Update incoming protocol : " + accountInDbData.incomingProtocol + ", result=" + result);
			}

			if (existentAccount.outgoingAcceptAllCertificates != accountInDbData.outgoingAcceptAllCertificates) {
                emailOps.setOutgoingAcceptAllCertificates(accountInDbData.outgoingAcceptAllCertificates, accountInDbData.accountId);
			}
			
			if (existentAccount.outgoingServerPort != accountInDbData.outgoingServerPort) {
                emailOps.setOutgoingServerPort(accountInDbData.outgoingServerPort, accountInDbData.accountId);
			}
			
			if (existentAccount.outgoingUseSsl != accountInDbData.outgoingUseSsl) {
                emailOps.setOutgoingUseSsl(accountInDbData.outgoingUseSsl, accountInDbData.accountId);
			}
			
			if (!TextUtils.equals(accountInDbData.outgoingServerAddress, existentAccount.outgoingServerAddress)) {
				isAccountChanged = true;

                accountInDbData.accountId = emailOps.setOutgoingServerAddress(accountInDbData.outgoingServerAddress, accountInDbData.accountId);
				LogUtil.debug(tag, "Update outgoing server address : " + accountInDbData.outgoingServerAddress + ", new account id=" + accountInDbData.accountId);
			}

			if (!TextUtils.equals(accountInDbData.emailAddress, existentAccount.emailAddress)) {
                accountInDbData.accountId = emailOps.updateEmailAddress(accountInDbData.emailAddress, accountInDbData.accountId);
				LogUtil.debug(tag, "Update email address..., new Account Id : " + accountInDbData.accountId );
				isAccountChanged = true;
			}
			
			if (null != accountInDbData.signature 
					&& !StringUtils.equals(existentAccount.signature, accountInDbData.signature)) {
                emailOps.setSignature(accountInDbData.signature, accountInDbData.accountId);
				LogUtil.debug(tag, "actually setSignature" + accountInDbData.signature);
			}

            // Unlike the display name, the sender name is pushed when the device value is null or
            // differs, even when the row's own value is null.
            if (null == existentAccount.senderName
                    || !existentAccount.senderName.equals(accountInDbData.senderName)) {
                emailOps.setSenderName(accountInDbData.senderName, accountInDbData.accountId);
				LogUtil.debug(tag, "actually setSenderName" + accountInDbData.senderName);
            }
            if (existentAccount.silentVibrate != accountInDbData.silentVibrate) {
                emailOps.setSilentVibrateOnNotification(accountInDbData.silentVibrate, accountInDbData.accountId);
                LogUtil.debug(tag, "actually setSilentVibrateOnEmailNotification" + accountInDbData.silentVibrate);
            }
		} else {
			LogUtil.debug(tag, "account is null with the account id: " + accountInDbData.accountId);
			return false;
		}

        // Broadcasts once for every found account, even when no field differed.
        emailOps.notifyAccountsChanged();
        LogUtil.debug(tag, "updatePolicy--end needSaveToDB: " + isAccountChanged);
		return isAccountChanged;
    }

    /**
     * Matches the row to a device account by case-insensitive email address and copies that
     * account's id into the row. For a matched row outside statuses 0 and 2, the status becomes 1
     * when incoming login, outgoing login and outgoing protocol all match case-insensitively, else
     * 3.
     */
    private int resolveStatusFromDevice(EmailAccountData mAccountData, List<EmailAccountData> existentEmailAccountList) {
		int emailAccountStatus = mAccountData.status;

		boolean existInDevice = false;
		if (existentEmailAccountList != null) {
			for(EmailAccountData eachExitsingAccount: existentEmailAccountList) {
				LogUtil.debug(tag, "email in DB: " + mAccountData.emailAddress
						+ " email in the device: " + eachExitsingAccount.emailAddress);

                if (StringUtils.equalsIgnoreCase(eachExitsingAccount.emailAddress, mAccountData.emailAddress)) {
					existInDevice = true;
					mAccountData.accountId = eachExitsingAccount.accountId;
					// statuses 0 and 2 keep their value; others are compared with the device account
					if (2 != mAccountData.status
							&& 0 != mAccountData.status) {
						boolean isUserNameSame = StringUtils.equalsIgnoreCase(mAccountData.incomingServerLogin, eachExitsingAccount.incomingServerLogin);
						boolean isPassWordSame = StringUtils.equalsIgnoreCase(mAccountData.outgoingServerLogin, eachExitsingAccount.outgoingServerLogin);
						boolean isProtocalSame = StringUtils.equalsIgnoreCase(mAccountData.outgoingProtocol,eachExitsingAccount.outgoingProtocol);
						if (isUserNameSame && isPassWordSame && isProtocalSame) {
							emailAccountStatus = 1;
						} else {
							emailAccountStatus = 3;
						}
					}
					break;
				}
			}
		}

        // Example: a row at status 1 whose address is no longer on the device becomes 4, which
        // apply treats as an add; a row at 5 keeps 5 even with no match, and a null list counts as
        // no match.
        if (!existInDevice && 5 != emailAccountStatus) {
			emailAccountStatus = 4;
		}

		return emailAccountStatus;
    }

    /**
     * Status 2 is returned without any device lookup. A case-insensitive match with an EAS account
     * gives 6, which apply takes no action on. A SecurityException while listing accounts is
     * logged and leaves the stored status. One thrown by isEmailDuplicateWithEas is not caught
     * here and reaches apply's catch.
     */
    private int updateStatusWithDevice(EmailAccountData accountInDbData, EmailAccountOperations emailOps) {
        LogUtil.debug(tag, "updateStatusWithDevice-begin");
        int currentStatus = accountInDbData.status;
        if (2 != currentStatus) {
            if (emailOps.isEmailDuplicateWithEas(accountInDbData.emailAddress)) {
                currentStatus = 6;
            } else {
                try {
                    List<EmailAccountData> existentEmailAccountList = emailOps.getAllAccounts();
                    currentStatus = resolveStatusFromDevice(accountInDbData, existentEmailAccountList);
                } catch (SecurityException e) {
                    LogUtil.error(tag, "fail to get all email accounts with exception: " + e);
                }
            }
            LogUtil.debug(tag, "updateStatusWithDevice-end statusNew: " + currentStatus + " accountInDB.status: " + accountInDbData.status);
        }
        return currentStatus;
    }

    /**
     * Each row is handled by its resolved status: 0 deletes the device account and then adds it
     * anew, 1 updates it in place, 2 deletes it and removes the provider row, and 4 adds it. Any
     * other status, such as 3, 5 or 6, takes no action but is still saved if it differs from the
     * stored one.
     */
    @Override
    public void apply() {
        // The cast expects the EmailAccountListConfig that loadConfig sets, so loadConfig has to
        // run before apply.
        EmailAccountListConfig cloneConfig = (EmailAccountListConfig) getConfig();

        try {
            // One operations object is built per run and shared by every row.
            EmailAccountOperations emailOps = createPolicy();
			List<EmailAccountData> emailAccountList = cloneConfig.getAccounts();
			LogUtil.debug(tag, "profiles count:" + emailAccountList.size());

			for (EmailAccountData accountInDbData : emailAccountList) {
				LogUtil.debug(tag, "email status:" + accountInDbData.status);

                int currentStatus = updateStatusWithDevice(accountInDbData, emailOps);
				LogUtil.debug(tag, accountInDbData.toString());

				boolean isAccountChanged = false;
				int statusToUpdate = currentStatus;
				switch(currentStatus) {
					case 0:
                        deleteMarkedAccount(accountInDbData, emailOps);
                        statusToUpdate = addAccount(accountInDbData, emailOps);
						break;
					case 1:
                        isAccountChanged = updatePolicy(accountInDbData, emailOps);
						break;
					case 2:
                        deleteMarkedAccount(accountInDbData, emailOps);
                        // After this, statusToUpdate stays 2 and isAccountChanged stays false, so
                        // the deleted row is not written back below.
                        KnoxProviderUtils.deleteEmailAccount(accountInDbData.rowId);
						break;
					case 4:
                        // a previously failed add is tried again
                        statusToUpdate = addAccount(accountInDbData, emailOps);
                        break;
				}

				// Example: a row stored at 4 whose add succeeds gets 5 and is saved; a row at 1
				// whose update changes no address keeps 1 and is not saved.
				if ((statusToUpdate != accountInDbData.status) || isAccountChanged) {
					accountInDbData.status = statusToUpdate;
					cloneConfig.setApplied(true);
                    KnoxProviderUtils.updateEmailAccount(accountInDbData);
				} 														
			}
			// Marked applied on every run that finishes, even when no row changed.
			cloneConfig.setApplied(true);
		} catch (SecurityException e){
			// Reached on a SecurityException; the remaining rows and the final setApplied are
			// skipped, and the policy is reported as failed.
			LogUtil.warn(tag, "Failed to apply email account policy. \n" + e);
			PolicyReporter.report("knox_email_account", false);
		}
	}

	@Override
	public void loadConfig() {
        // Builds a new config from every provider row, replacing the previous one; apply then
        // changes these row objects' status and account id in place.
        List<EmailAccountData> accounts = KnoxProviderUtils.getEmailAccounts();
        EmailAccountListConfig cloneConfig = new EmailAccountListConfig(accounts);
		setConfig(cloneConfig);
	}

    /**
     * Supplies the operations for the subclass's container; apply calls it once at the start of
     * each run.
     */
    protected abstract EmailAccountOperations createPolicy();
}
