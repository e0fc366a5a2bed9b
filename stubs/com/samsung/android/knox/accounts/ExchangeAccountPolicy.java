/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.accounts.ExchangeAccountPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.accounts;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.samsung.android.knox.EnterpriseDeviceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** The device's Exchange ActiveSync accounts, kept for real; ids count from 1, -1 means failure. */
public class ExchangeAccountPolicy {
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, byte[]> clientCerts = new LinkedHashMap<>();
    private long nextId = 1;

    public synchronized long addNewAccount(ExchangeAccount in) {
        if (in == null || in.emailAddress == null || in.serverAddress == null) {
            return -1;
        }
        Account a = new Account();
        a.id = nextId++;
        a.emailAddress = in.emailAddress;
        a.displayName = in.displayName != null ? in.displayName : in.emailAddress;
        a.senderName = in.senderName;
        a.signature = in.signature;
        a.protocolVersion = in.protocolVersion;
        a.isDefault = in.isDefault || accounts.isEmpty();
        a.emailNotificationVibrateAlways = in.emailNotificationVibrateAlways;
        a.syncCalendar = in.syncCalendar != 0;
        a.syncContacts = in.syncContacts != 0;
        a.syncInterval = in.syncInterval;
        a.syncLookback = in.syncLookback;
        a.peakDays = in.peakDays;
        a.peakStartMinute = in.peakStartTime;
        a.peakEndMinute = in.peakEndTime;
        a.offPeakSyncSchedule = in.offPeak;
        a.roamingSyncSchedule = in.roamingSchedule;
        HostAuth h = new HostAuth();
        h.id = a.id;
        h.protocol = "eas";
        h.address = in.serverAddress;
        h.login = in.easUser;
        h.domain = in.easDomain;
        h.password = in.serverPassword;
        h.useSSL = in.useSSL;
        h.acceptAllCertificates = in.acceptAllCertificates;
        a.hostAuthRecv = h;
        a.hostAuthSend = h;
        accounts.put(a.id, a);
        if (in.certificateData != null) clientCerts.put(a.id, in.certificateData);
        return a.id;
    }

    public synchronized boolean deleteAccount(long id) { clientCerts.remove(id); return accounts.remove(id) != null; }
    public synchronized Account getAccountDetails(long id) { return accounts.get(id); }
    public synchronized Account[] getAllEASAccounts() { return accounts.values().toArray(new Account[0]); }

    /** Finds the account whose domain, user and server (or address) match; -1 when none. */
    public synchronized long getAccountId(String domain, String user, String server) {
        for (Account a : accounts.values()) {
            HostAuth h = a.hostAuthRecv;
            if (Objects.equals(domain, h.domain) && Objects.equals(user, h.login)
                    && (Objects.equals(server, h.address) || Objects.equals(server, a.emailAddress))) {
                return a.id;
            }
        }
        return -1;
    }

    public String getDeviceId() {
        Context context = EnterpriseDeviceManager.getContext();
        return context == null ? null : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Nothing is pending on this device: an account is added at once. */
    public void removePendingAccount(String domain, String user, String email, String server) {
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

    public boolean setAcceptAllCertificates(boolean v, long id) { return edit(id, a -> a.hostAuthRecv.acceptAllCertificates = v); }
    public boolean setAccountName(String v, long id) { return edit(id, a -> a.displayName = v); }
    public boolean setAlwaysVibrateOnEmailNotification(boolean v, long id) { return edit(id, a -> a.emailNotificationVibrateAlways = v); }
    public synchronized boolean setAsDefaultAccount(long id) {
        if (!accounts.containsKey(id)) return false;
        for (Account a : accounts.values()) a.isDefault = a.id == id;
        return true;
    }
    public synchronized void setClientAuthCert(byte[] data, String password, long id) { if (accounts.containsKey(id)) clientCerts.put(id, data); }
    public boolean setDataSyncs(boolean syncCalendar, boolean syncContacts, boolean syncTasks, boolean syncNotes, long id) {
        return edit(id, a -> { a.syncCalendar = syncCalendar; a.syncContacts = syncContacts; a.syncTasks = syncTasks; a.syncNotes = syncNotes; });
    }
    public boolean setPassword(String v, long id) { return edit(id, a -> a.hostAuthRecv.password = v); }
    public boolean setPastDaysToSync(int v, long id) { return edit(id, a -> a.syncLookback = v); }
    public boolean setSSL(boolean v, long id) { return edit(id, a -> a.hostAuthRecv.useSSL = v); }
    public boolean setSignature(String v, long id) { return edit(id, a -> a.signature = v); }
    public boolean setSyncPeakTimings(int peakDays, int peakStart, int peakEnd, long id) {
        return edit(id, a -> { a.peakDays = peakDays; a.peakStartMinute = peakStart; a.peakEndMinute = peakEnd; });
    }
    public boolean setSyncSchedules(int peak, int offPeak, int roaming, long id) {
        return edit(id, a -> { a.peakSyncSchedule = peak; a.offPeakSyncSchedule = offPeak; a.roamingSyncSchedule = roaming; });
    }
}
