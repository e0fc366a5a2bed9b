/*
 * Declares the account operations the Exchange handlers need: listing, fetching, adding, deleting
 * and de-duplicating accounts, and setting per-account options such as synced data types,
 * schedules, peak timings, SSL, certificates, signature and display name. It also declares a
 * broadcast that the account set changed.
 */
package app.exchange;

import java.util.List;

public interface DevicePolicy {
    void removePendingAccount(String emailAddress, String easUser, String domain, String serverAddress);

    List<ExchangeAccountInfo> getAccounts();

    ExchangeAccountInfo getAccount(long accountId);

    /**
     * The returned long id is what every per-account setter below takes as accountId.
     */
    long addNewAccount(final ExchangeAccountInfo accountInfo);

    boolean setSSL(boolean ssl, long accountId);

    boolean deleteAccount(long accountId);

    boolean isExchangeDuplicateWithEmail(String emailAddress);

    boolean setDataSyncs(
            boolean syncCalendar,
            boolean syncContacts,
            boolean syncTasks,
            boolean syncNotes,
            long accountId);

    boolean setSyncSchedules(
            int peakSyncSchedule,
            int offPeakSyncSchedule,
            int roamingSyncSchedule,
            long accountId);

    boolean setSyncPeakTimings(
            int peakDays,
            int peakStartMinute,
            int peakEndMinute,
            long accountId);

    boolean setAccountName(String displayName, long accountId);

    boolean setAsDefaultAccount(long accountId);

    boolean setAlwaysVibrateOnEmailNotification(boolean alwaysVibrateOnEmailNotification, long accountId);

    boolean setPastDaysToSync(int pastDaysToSync, long accountId);

    boolean setAcceptAllCertificates(boolean acceptAllCertificates, long accountId);

    boolean setSignature(String signature, long accountId);

    void sendAccountsChangedBroadcast();

    /**
     * Takes the certificate as raw bytes plus its password, and unlike the other per-account
     * setters it returns no success flag.
     */
    void setClientAuthCert(byte[] certificateBytes, String certificatePassword, long accountId);
}
