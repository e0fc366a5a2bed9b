/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.accounts.EmailAccountPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** The device's POP/IMAP accounts, kept for real; ids count from 1, -1 means failure. */
public class EmailAccountPolicy {
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private long nextId = 1;

    public synchronized long addNewAccount(EmailAccount in) {
        if (in == null || in.emailAddress == null || in.incomingServerAddress == null) {
            return -1;
        }
        Account a = new Account();
        a.id = nextId++;
        a.emailAddress = in.emailAddress;
        a.displayName = in.emailAddress;
        a.signature = in.signature;
        a.protocolVersion = in.incomingProtocol;
        a.hostAuthRecv = host(in.incomingProtocol, in.incomingServerAddress, in.incomingServerPort, in.incomingServerLogin,
                in.incomingServerPassword, in.incomingServerUseSSL, in.incomingServerUseTLS, in.incomingServerAcceptAllCertificates);
        a.hostAuthSend = host(in.outgoingProtocol, in.outgoingServerAddress, in.outgoingServerPort, in.outgoingServerLogin,
                in.outgoingServerPassword, in.outgoingServerUseSSL, in.outgoingServerUseTLS, in.outgoingServerAcceptAllCertificates);
        a.isDefault = accounts.isEmpty();
        accounts.put(a.id, a);
        return a.id;
    }

    private HostAuth host(String protocol, String address, int port, String login, String password, boolean ssl, boolean tls, boolean all) {
        HostAuth h = new HostAuth();
        h.id = nextId;
        h.protocol = protocol;
        h.address = address;
        h.port = port;
        h.login = login;
        h.password = password;
        h.useSSL = ssl;
        h.useTLS = tls;
        h.acceptAllCertificates = all;
        return h;
    }

    public synchronized boolean deleteAccount(long id) { return accounts.remove(id) != null; }
    public synchronized Account getAccountDetails(long id) { return accounts.get(id); }
    public synchronized Account[] getAllEmailAccounts() { return accounts.values().toArray(new Account[0]); }

    /** Finds the account by login or address, incoming server and protocol; -1 when none. */
    public synchronized long getAccountId(String login, String serverAddress, String protocol) {
        for (Account a : accounts.values()) {
            HostAuth h = a.hostAuthRecv;
            if ((Objects.equals(login, h.login) || Objects.equals(login, a.emailAddress))
                    && Objects.equals(serverAddress, h.address) && (protocol == null || protocol.equalsIgnoreCase(h.protocol))) {
                return a.id;
            }
        }
        return -1;
    }

    /** Nothing is pending on this device: an account is added at once. */
    public synchronized void removePendingAccount(String emailAddress, String login, String serverAddress) {
    }

    public void sendAccountsChangedBroadcast() {
        Context context = EnterpriseDeviceManager.getContext();
        if (context != null) {
            context.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        }
    }

    private interface Edit { void apply(Account a); }

    private synchronized boolean edit(long id, Edit e) {
        Account a = accounts.get(id);
        if (a == null) return false;
        e.apply(a);
        return true;
    }

    public boolean setAccountName(String name, long id) { return edit(id, a -> a.displayName = name); }
    public boolean setAlwaysVibrateOnEmailNotification(boolean v, long id) { return edit(id, a -> a.emailNotificationVibrateAlways = v); }
    public synchronized boolean setAsDefaultAccount(long id) {
        if (!accounts.containsKey(id)) return false;
        for (Account a : accounts.values()) a.isDefault = a.id == id;
        return true;
    }
    public boolean setInComingProtocol(String v, long id) { return edit(id, a -> a.hostAuthRecv.protocol = v); }
    public boolean setInComingServerAcceptAllCertificates(boolean v, long id) { return edit(id, a -> a.hostAuthRecv.acceptAllCertificates = v); }
    public long setInComingServerAddress(String v, long id) { return edit(id, a -> a.hostAuthRecv.address = v) ? id : -1; }
    public boolean setInComingServerPassword(String v, long id) { return edit(id, a -> a.hostAuthRecv.password = v); }
    public boolean setInComingServerPort(int v, long id) { return edit(id, a -> a.hostAuthRecv.port = v); }
    public boolean setInComingServerSSL(boolean v, long id) { return edit(id, a -> a.hostAuthRecv.useSSL = v); }
    public boolean setOutGoingServerAcceptAllCertificates(boolean v, long id) { return edit(id, a -> a.hostAuthSend.acceptAllCertificates = v); }
    public long setOutGoingServerAddress(String v, long id) { return edit(id, a -> a.hostAuthSend.address = v) ? id : -1; }
    public boolean setOutGoingServerPassword(String v, long id) { return edit(id, a -> a.hostAuthSend.password = v); }
    public boolean setOutGoingServerPort(int v, long id) { return edit(id, a -> a.hostAuthSend.port = v); }
    public boolean setOutGoingServerSSL(boolean v, long id) { return edit(id, a -> a.hostAuthSend.useSSL = v); }
    public boolean setSenderName(String v, long id) { return edit(id, a -> a.senderName = v); }
    public boolean setSignature(String v, long id) { return edit(id, a -> a.signature = v); }
}
