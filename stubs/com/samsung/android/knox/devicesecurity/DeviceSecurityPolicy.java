/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

public class DeviceSecurityPolicy {
    private boolean requireDeviceEncryption, requireStorageCardEncryption;
    private boolean internalEncrypted, externalEncrypted;
    private int wipeCount;

    public boolean getRequireDeviceEncryption(ComponentName admin) { return requireDeviceEncryption; }
    public boolean getRequireStorageCardEncryption(ComponentName admin) { return requireStorageCardEncryption; }
    public void setRequireDeviceEncryption(ComponentName admin, boolean require) { requireDeviceEncryption = require; }
    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) { requireStorageCardEncryption = require; }
    public boolean isExternalStorageEncrypted() { return externalEncrypted; }
    public boolean isInternalStorageEncrypted() { return internalEncrypted; }
    public void setExternalStorageEncryption(boolean encrypt) { externalEncrypted = encrypt; }
    public void setInternalStorageEncryption(boolean encrypt) { internalEncrypted = encrypt; }
    /** This stand-in device records the wipe; its policies stay as they were. */
    public boolean wipeDevice(int flags) { wipeCount++; return true; }
}
