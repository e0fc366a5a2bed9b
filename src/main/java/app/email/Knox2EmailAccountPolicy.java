/*
 * Sends the read, EAS duplicate-check and add calls through the email and exchange policies of the
 * Knox container manager for the controller's container id. Every other call goes to the inherited
 * policies from the controller's container manager. Each of these four calls catches any
 * Throwable, logs it and returns a fallback: null for getAccount and getAllAccounts, false for the
 * duplicate check, and -1 for addNewAccount. A SecurityException from them therefore never reaches
 * EmailAccountSync's catch blocks.
 */
package app.email;

import app.knox.KnoxConfigCloningController;

import app.log.LogUtil;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Knox2EmailAccountPolicy extends EmailAccountPolicyWrapper {
	private EmailAccountPolicy emailPolicy2;
	private ExchangeAccountPolicy exchangePolicy2;

	/**
	 * If a lookup throws, the error is logged and any field not yet set stays null. Later calls
	 * then throw a NullPointerException, which their own catch turns into the fallback value.
	 */
	public Knox2EmailAccountPolicy(KnoxConfigCloningController container) {
		super(container);
		try {
			emailPolicy2 = container.getEnterpriseKnoxManager().getKnoxContainerManager(container.getContainerId()).getEmailAccountPolicy();
			exchangePolicy2 = container.getEnterpriseKnoxManager().getKnoxContainerManager(container.getContainerId()).getExchangeAccountPolicy();
		} catch (Throwable e) {
			LogUtil.errorWithCause(tag, "EmailAccountPolicyKnox2Impl", e);
		}
	}
	
    /**
     * Null covers both a missing account and a failed call, so updatePolicy treats either as no
     * device account and returns false.
     */
    @Override
    public EmailAccountData getAccount(long accountId) {
        try {
            Account account = emailPolicy2.getAccountDetails(accountId);
            if (null != account) {
                return EmailAccountData.fromAccount(account);
            }
        } catch (Throwable e) {
            LogUtil.errorWithCause(tag, "getAccountDetails", e);
        }
        return null;
	}
	
    /**
     * A failed call returns null just like a null array. The SecurityException handler in
     * updateStatusWithDevice never sees it, and resolveStatusFromDevice moves any row not at 5 to
     * status 4.
     */
    @Override
    public List<EmailAccountData> getAllAccounts() {
        List<EmailAccountData> emailAccountList = null;
	    try {
            Account[] accounts = emailPolicy2.getAllEmailAccounts();
            if (null != accounts) {
                emailAccountList = new ArrayList<EmailAccountData>();
                for (Account account : accounts) {
                    emailAccountList.add(EmailAccountData.fromAccount(account));
                }
            }
        } catch (Throwable e) {
            LogUtil.errorWithCause(tag, "getAccountDetails", e);
        }

	    return emailAccountList;
    }
	
    /**
     * A failed lookup returns false, so the row goes on to the normal device account check instead
     * of becoming status 6.
     */
    @Override
    public boolean isEmailDuplicateWithEas(String email) {
        boolean isDupEmail = false;

        try {
            Account[] easAccounts = exchangePolicy2.getAllEASAccounts();
            if (null != easAccounts)
            {
                for(Account account: easAccounts) {
                    if (StringUtils.equalsIgnoreCase(email, account.emailAddress)) {
                        isDupEmail = true;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            LogUtil.errorWithCause(tag, "isEmailDuplicateWithDeviceEas", e);
        }

        return isDupEmail;
	}

    /**
     * Copies the same fields as DirectEmailAccountPolicy.addNewAccount. Any failure returns -1,
     * which makes addAccount give status 4 so the add is tried again on the next run.
     */
    @Override
    public long addNewAccount(EmailAccountData account) {
        try {
            EmailAccount t = new EmailAccount();
            t.emailAddress = account.emailAddress;
            t.incomingProtocol = account.incomingProtocol;
            t.incomingServerAddress = account.incomingServerAddress;
            t.incomingServerPort = account.incomingServerPort;
            t.incomingServerLogin = account.incomingServerLogin;
            t.incomingServerPassword = account.incomingServerPassword;
            t.outgoingProtocol = account.outgoingProtocol;
            t.outgoingServerAddress = account.outgoingServerAddress;
            t.outgoingServerPort = account.outgoingServerPort;
            t.outgoingServerLogin = account.outgoingServerLogin;
            t.outgoingServerPassword = account.outgoingServerPassword;
            t.signature = account.signature;
            t.outgoingServerUseSSL = account.outgoingUseSsl;
            t.outgoingServerUseTLS = account.outgoingUseTls;
            t.outgoingServerAcceptAllCertificates = account.outgoingAcceptAllCertificates;
            t.incomingServerUseSSL = account.incomingUseSsl;
            t.incomingServerUseTLS = account.incomingUseTls;
            t.incomingServerAcceptAllCertificates = account.incomingAcceptAllCertificates;
            t.isNotify = account.isNotify;

            return emailPolicy2.addNewAccount(t);
        } catch (Throwable e) {
            LogUtil.errorWithCause(tag, "addNewAccount", e);
            return -1L;
        }
	}
}
