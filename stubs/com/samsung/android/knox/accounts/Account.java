/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.accounts.Account): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.accounts;

public class Account {
    public String displayName;
    public String emailAddress;
    public boolean emailNotificationVibrateAlways;
    public int flags;
    public HostAuth hostAuthRecv;
    public HostAuth hostAuthSend;
    public long id;
    public boolean isDefault;
    public int newMessageCount;
    public int offPeakSyncSchedule;
    public int peakDays;
    public int peakEndMinute;
    public int peakStartMinute;
    public int peakSyncSchedule;
    public String protocolVersion;
    public String ringtoneUri;
    public int roamingSyncSchedule;
    public int securityFlags;
    public String securitySyncKey;
    public String senderName;
    public String signature;
    public boolean syncCalendar;
    public boolean syncContacts;
    public int syncInterval;
    public String syncKey;
    public int syncLookback;
    public boolean syncNotes;
    public boolean syncTasks;
}
