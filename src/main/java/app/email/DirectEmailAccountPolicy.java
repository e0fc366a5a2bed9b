/*
 * Implements EmailAccountOperations for a Knox1ContainerController. Most calls go straight to the
 * email policy taken from the controller's container manager, and the EAS duplicate check goes to
 * that manager's exchange policy. Setters return the policy's own result, and the long-returning
 * address setters pass back the policy's account id, which EmailAccountSync stores as the row's
 * new id.
 */
package app.email;

import app.knox.Knox1ContainerController;

import com.samsung.android.knox.accounts.Account;
import com.samsung.android.knox.accounts.EmailAccount;
import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Same delegation as EmailAccountPolicyWrapper, but for a Knox1ContainerController, and it
 * implements the read and add calls itself. Nothing is caught, so a SecurityException reaches the
 * catch blocks in EmailAccountSync.
 */
public class DirectEmailAccountPolicy implements EmailAccountOperations {
	/**
	 * Both policies are fetched once in the constructor; emailPolicy serves every call except
	 * isEmailDuplicateWithEas, which is the only user of exchangePolicy.
	 */
	private EmailAccountPolicy emailPolicy;
	private ExchangeAccountPolicy exchangePolicy;

	/**
	 * Lookups happen here, so the container manager must be reachable when the object is built
	 * rather than on first use.
	 */
	public DirectEmailAccountPolicy(Knox1ContainerController container) {
		emailPolicy = container.getContainerManager().getEmailAccountPolicy();
		exchangePolicy = container.getContainerManager().getExchangeAccountPolicy();
	}

	/**
	 * Makes no policy call and returns 0; updatePolicy stores this return as the row's account id
	 * when the email address differs.
	 */
	@Override
	public long updateEmailAddress(String emailAddress, long accountId) {
		return 0;
	}
	
	/**
	 * Returns null when the policy has no account with this id; updatePolicy treats that as a
	 * missing device account and returns false without pushing any field.
	 */
	@Override
	public EmailAccountData getAccount(long accountId) {
	    Account account = emailPolicy.getAccountDetails(accountId);
        if (null != account) {
            return EmailAccountData.fromAccount(account);
        } else {
            return null;
        }
	}
	
	@Override
	public boolean setIncomingUseSsl(boolean use, long id) {
		return emailPolicy.setInComingServerSSL(use, id);
	}
	
	/**
	 * The returned long is an account id, and updatePolicy replaces the row's id with it, so later
	 * setters in the same update target this value.
	 */
	@Override
	public long setIncomingServerAddress(String address, long id) {
		return emailPolicy.setInComingServerAddress(address, id);
	}
	
	@Override
	public boolean setOutgoingServerPort(int port, long id) {
		return emailPolicy.setOutGoingServerPort(port, id);
	}
	
	@Override
	public boolean setIncomingProtocol(String protocol, long id) {
		return emailPolicy.setInComingProtocol(protocol, id);
	}
	
	@Override
	public boolean deleteAccount(long id) {
		return emailPolicy.deleteAccount(id);
	}
	
	@Override
	public boolean setAccountName(String name, long id) {
		return emailPolicy.setAccountName(name, id);
	}
	
	@Override
	public boolean setVibrateOnNotification(boolean enable, long id) {
		return emailPolicy.setAlwaysVibrateOnEmailNotification(enable, id);
	}
	
	@Override
	public boolean setAsDefaultAccount(long id) {
		return emailPolicy.setAsDefaultAccount(id);
	}
	
	/**
	 * Makes no policy call and reports false, so a silent-vibrate difference found by updatePolicy
	 * is logged but never reaches the device.
	 */
	@Override
	public boolean setSilentVibrateOnNotification(boolean enable, long id) {
		return false;
	}
	
	/**
	 * EmailAccountSync calls this after a successful add, after a delete that reported success,
	 * and once at the end of each update of a found account.
	 */
	@Override
	public void notifyAccountsChanged() {
		emailPolicy.sendAccountsChangedBroadcast();
	}
	
	@Override
	public boolean setOutgoingAcceptAllCertificates(boolean accept, long id) {
		return emailPolicy.setOutGoingServerAcceptAllCertificates(accept, id);
	}
	
	@Override
	public boolean setSignature(String signature, long id) {
		return emailPolicy.setSignature(signature, id);
	}
	
	@Override
	public long setOutgoingServerAddress(String address, long id) {
		return emailPolicy.setOutGoingServerAddress(address, id);
	}
	
	/**
	 * A null array from the policy yields null, not an empty list; resolveStatusFromDevice then
	 * finds no match, and any row not at status 5 becomes 4.
	 */
	@Override
	public List<EmailAccountData> getAllAccounts() {
	    List<EmailAccountData> emailAccountList = null;
        Account[] accounts = emailPolicy.getAllEmailAccounts();
        if (null != accounts) {
            emailAccountList = new ArrayList<EmailAccountData>();
            for (Account account : accounts) {
                emailAccountList.add(EmailAccountData.fromAccount(account));
            }
        }
        return emailAccountList;
	}
	
	@Override
	public boolean setOutgoingUseSsl(boolean use, long id) {
		return emailPolicy.setOutGoingServerSSL(use, id);
	}
	
	@Override
	public void removePendingAccount(String emailAddress, String protocol, String serverHost) {
		emailPolicy.removePendingAccount(emailAddress, protocol, serverHost);		
	}
	
	@Override
	public boolean isEmailDuplicateWithEas(String email) {
	    boolean isDupEmail = false;
        Account[] easAccounts = exchangePolicy.getAllEASAccounts();
        if (null != easAccounts) {
            for (Account account : easAccounts) {
                if (StringUtils.equalsIgnoreCase(email, account.emailAddress)) {
                    isDupEmail = true;
                    break;
                }
            }
        }
        return isDupEmail;
	}
	
	@Override
	public boolean setSenderName(String senderName, long id) {
		return emailPolicy.setSenderName(senderName, id);
	}
	
	/**
	 * Copies the server, login, password, signature, SSL, TLS, certificate and notify fields only;
	 * display name, sender name, vibrate and default settings are not set here and are pushed by
	 * updatePolicy once a later run resolves the row to status 1.
	 */
	@Override
	public long addNewAccount(EmailAccountData account) {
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

        // The returned id is checked by addAccount: 0 or more counts as success and gives status
        // 5, a negative value gives status 4.
        return emailPolicy.addNewAccount(t);
	}
	
	@Override
	public boolean setIncomingServerPort(int port, long id) {
		return emailPolicy.setInComingServerPort(port, id);
	}
	
	@Override
	public boolean setIncomingAcceptAllCertificates(boolean accept, long id) {
		return emailPolicy.setInComingServerAcceptAllCertificates(accept, id);
	}
}
