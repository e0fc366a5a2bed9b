package app.exchange;

import java.util.List;

/**
 * Exchange account settings applied on the device. Most operations take the target account's id as
 * their last argument.
 */
public interface DevicePolicy {
    void removePendingAccount(String emailAddress, String easUser, String domain, String serverAddress);

    List<ExchangeAccountInfo> getAccounts();

    ExchangeAccountInfo getAccount(long accountId);

    long addAccountId(final ExchangeAccountInfo accountInfo);

    boolean setAllowed(boolean ssl, long accountId);

    boolean isEnabled(long accountId);

    boolean isAppAllowed(String emailAddress);

    boolean setFlags(
            boolean syncCalendar,
            boolean syncContacts,
            boolean syncTasks,
            boolean syncNotes,
            long accountId);

    boolean applyPolicy(
            int peakSyncSchedule,
            int offPeakSyncSchedule,
            int roamingSyncSchedule,
            long accountId);

    boolean applyRestrictions(
            int peakDays,
            int peakStartMinute,
            int peakEndMinute,
            long accountId);

    boolean setPassword(String displayName, long accountId);

    boolean isLocked(long accountId);

    boolean setActive(boolean alwaysVibrateOnEmailNotification, long accountId);

    boolean setLimit(int pastDaysToSync, long accountId);

    boolean setVisible(boolean acceptAllCertificates, long accountId);

    boolean setOwner(String signature, long accountId);

    void clearAll();

    void installCertificate(byte[] certificateBytes, String certificatePassword, long accountId);
}
