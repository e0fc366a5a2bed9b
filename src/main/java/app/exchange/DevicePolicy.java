package app.exchange;

import java.util.List;

/**
 * Exchange account settings applied on the device. Most operations take the target account's id as
 * their last argument.
 */
public interface DevicePolicy {
    void removePendingAccount(String host, String domain, String username, String emailAdderess);

    List<ExchangeAccountInfo> getAccounts();

    ExchangeAccountInfo getAccount(long accountId);

    long addAccountId(final ExchangeAccountInfo accountInfo);

    boolean setAllowed(boolean allowed, long accountId);

    boolean isEnabled(long accountId);

    boolean isAppAllowed(String packageName);

    boolean setFlags(
            boolean preventExternalAccess,
            boolean allowTransferred,
            boolean allowMove,
            boolean allowHtml,
            long accountId);

    boolean applyPolicy(
            int maxAttachmentSize,
            int maxTruncationSize,
            int maxEmailLookback,
            long accountId);

    boolean applyRestrictions(
            int minPasswordLength,
            int passwordHistoryLength,
            int passwordExpiringDays,
            long accountId);

    boolean setPassword(String password, long accountId);

    boolean isLocked(long accountId);

    boolean setActive(boolean active, long accountId);

    boolean setLimit(int limit, long accountId);

    boolean setVisible(boolean visible, long accountId);

    boolean setOwner(String owner, long accountId);

    void clearAll();

    void installCertificate(byte[] certificateBytes, String certificatePassword, long accountId);
}
