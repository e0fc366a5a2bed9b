/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.custom.SettingsManager): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.custom;

import android.bluetooth.BluetoothAdapter;

public class SettingsManager {
    /** Turns the device's Bluetooth on or off; SUCCESS, or -1 when the device has no Bluetooth. */
    @SuppressWarnings("MissingPermission")
    public int setBluetoothState(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return -1;
        }
        boolean done = on ? adapter.enable() : adapter.disable();
        return done ? CustomDeviceManager.SUCCESS : -1;
    }
}
