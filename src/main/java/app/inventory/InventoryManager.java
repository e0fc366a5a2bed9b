package app.inventory;

/**
 * Inventory operations. DeviceInventoryController stores the boolean result of each setter as
 * policyResult, so false marks a policy as not applied.
 */
public interface InventoryManager {

    boolean isSmsCaptureEnabled();

    boolean isCallingCaptureEnabled();

    boolean setWifiStatisticEnabled(final boolean enabled);

    boolean isWifiStatisticEnabled();

    /**
     * isSdCardAvailable treats -1 as no space reported.
     */
    long getSdCardAvailableSpace();

    int getMissedCallsCount();

    int getSuccessCallsCount();

    long getBytesSentNetwork();

    long getBytesSentWifi();

    long getBytesReceivedNetwork();

    long getBytesReceivedWifi();

    boolean isDataCallLoggingEnabled();

    boolean setDataCallLoggingEnabled(final boolean enabled);

    boolean setDataUsageTimer(final int timer);

    boolean enableSmsCapture(final boolean enabled);

    boolean clearSmsLog();

    boolean enableCallingCapture(final boolean enabled);

    boolean clearCallingLog();

    boolean setDataCallStatisticsEnabled(final boolean enabled);

    boolean resetDataUsage();

    boolean resetDataCallLog(String phoneNumber);

    boolean resetCallsCount();
}
