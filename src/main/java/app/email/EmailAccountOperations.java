/*
 * Declares the account calls EmailAccountSync makes against a device email policy, each keyed by
 * account id. The long-returning address setters and updateEmailAddress return an account id that
 * the caller keeps in place of the old one, and a negative addNewAccount result counts as failure.
 * DirectEmailAccountPolicy implements every call directly; EmailAccountPolicyWrapper leaves the
 * read, duplicate-check and add calls to its subclass.
 */
package app.email;

import java.util.List;

public interface EmailAccountOperations {
    long updateEmailAddress(String emailAddress, long accountId);

    boolean setIncomingUseSsl(boolean use, long id);

    long setIncomingServerAddress(String address, long id);

    boolean setOutgoingServerPort(int port, long id);

    boolean setIncomingProtocol(String protocol, long id);

    boolean deleteAccount(long id);

    boolean setAccountName(String name, long id);

    EmailAccountData getAccount(long accountId);

    boolean setVibrateOnNotification(boolean enable, long id);

    boolean setAsDefaultAccount(long id);

    boolean setSilentVibrateOnNotification(boolean enable, long id);

    void notifyAccountsChanged();

    boolean setOutgoingAcceptAllCertificates(boolean accept, long id);

    boolean setSignature(String signature, long id);

    long setOutgoingServerAddress(String address, long id);

    List<EmailAccountData> getAllAccounts();

    boolean setOutgoingUseSsl(boolean use, long id);

    void removePendingAccount(String emailAddress, String protocol, String serverHost);

    boolean isEmailDuplicateWithEas(String email);

    boolean setSenderName(String senderName, long id);

    long addNewAccount(EmailAccountData account);

    boolean setIncomingServerPort(int port, long id);

    boolean setIncomingAcceptAllCertificates(boolean accept, long id);
}
