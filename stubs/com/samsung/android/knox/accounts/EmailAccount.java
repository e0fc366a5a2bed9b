/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.accounts.EmailAccount): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.accounts;

/** A POP/IMAP account as handed to EmailAccountPolicy.addNewAccount. */
public class EmailAccount {
    public String emailAddress;
    public String incomingProtocol;
    public boolean incomingServerAcceptAllCertificates;
    public String incomingServerAddress;
    public String incomingServerLogin;
    public String incomingServerPassword;
    public int incomingServerPort;
    public boolean incomingServerUseSSL;
    public boolean incomingServerUseTLS;
    public boolean isNotify;
    public String outgoingProtocol;
    public boolean outgoingServerAcceptAllCertificates;
    public String outgoingServerAddress;
    public String outgoingServerLogin;
    public String outgoingServerPassword;
    public int outgoingServerPort;
    public boolean outgoingServerUseSSL;
    public boolean outgoingServerUseTLS;
    public String signature;

    public EmailAccount() {
    }

    public EmailAccount(String emailAddress, String incomingProtocol, String incomingServerAddress, int incomingServerPort,
                        String incomingServerLogin, String incomingServerPassword, String outgoingProtocol,
                        String outgoingServerAddress, int outgoingServerPort, String outgoingServerLogin, String outgoingServerPassword) {
        this.emailAddress = emailAddress;
        this.incomingProtocol = incomingProtocol;
        this.incomingServerAddress = incomingServerAddress;
        this.incomingServerPort = incomingServerPort;
        this.incomingServerLogin = incomingServerLogin;
        this.incomingServerPassword = incomingServerPassword;
        this.outgoingProtocol = outgoingProtocol;
        this.outgoingServerAddress = outgoingServerAddress;
        this.outgoingServerPort = outgoingServerPort;
        this.outgoingServerLogin = outgoingServerLogin;
        this.outgoingServerPassword = outgoingServerPassword;
    }
}
