/*
 * Passes the EmailAccountOperations setters, delete, pending-account removal and broadcast calls
 * straight to the email policy of a KnoxContainerController's container manager. The subclass must
 * supply getAccount, getAllAccounts, isEmailDuplicateWithEas and addNewAccount, which are the
 * calls EmailAccountSync uses to read and create accounts. Setters return the policy's result
 * unchanged.
 */
package app.email;

import app.knox.KnoxContainerController;

import com.samsung.android.knox.accounts.EmailAccountPolicy;
import com.samsung.android.knox.accounts.ExchangeAccountPolicy;

/**
 * Abstract because four interface methods are left unimplemented here; Knox2EmailAccountPolicy
 * fills them in.
 */
public abstract class EmailAccountPolicyWrapper implements EmailAccountOperations {
	private EmailAccountPolicy emailPolicy;
	private ExchangeAccountPolicy exchangePolicy;

	/**
	 * Holds the runtime subclass's simple name, so log lines written by Knox2EmailAccountPolicy
	 * carry that class name rather than the wrapper's.
	 */
	protected final String tag = getClass().getSimpleName();

	/**
	 * Both policies are fetched once here from the controller's container manager and reused by
	 * every delegating call.
	 */
	public EmailAccountPolicyWrapper(KnoxContainerController container) {
		emailPolicy = container.getContainerManager().getEmailAccountPolicy();
		exchangePolicy = container.getContainerManager().getExchangeAccountPolicy();
	}

	/**
	 * Makes no policy call and returns 0, which updatePolicy stores as the row's account id when
	 * the email address differs.
	 */
	@Override
	public long updateEmailAddress(String emailAddress, long accountId) {
		return 0;
	}
	
	@Override
	public boolean setIncomingUseSsl(boolean use, long id) {
		return emailPolicy.setInComingServerSSL(use, id);
	}
	
	/**
	 * The long result is the account id that updatePolicy adopts for the row, and it also sets
	 * isAccountChanged so apply saves it.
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
	 * Makes no policy call and reports false.
	 */
	@Override
	public boolean setSilentVibrateOnNotification(boolean enable, long id) {
		return false;
	}
	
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
	
	@Override
	public boolean setOutgoingUseSsl(boolean use, long id) {
		return emailPolicy.setOutGoingServerSSL(use, id);
	}
	
	@Override
	public void removePendingAccount(String emailAddress, String protocol, String serverHost) {
		emailPolicy.removePendingAccount(emailAddress, protocol, serverHost);
	}
	
	@Override
	public boolean setSenderName(String senderName, long id) {
		return emailPolicy.setSenderName(senderName, id);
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
