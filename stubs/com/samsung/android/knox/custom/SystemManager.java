/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.custom.SystemManager): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.custom;

public class SystemManager {
    private boolean usbMassStorage;
    private boolean poweredOff;

    public boolean getUsbMassStorageState() { return usbMassStorage; }
    public int setUsbMassStorageState(boolean on) { usbMassStorage = on; return CustomDeviceManager.SUCCESS; }
    /** This stand-in device only records that it was told to power off. */
    public void powerOff() { poweredOff = true; }
}
