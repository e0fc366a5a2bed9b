/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.bluetooth.BluetoothControlInfo): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.bluetooth;

import com.samsung.android.knox.ControlInfo;

public class BluetoothControlInfo extends ControlInfo<String> {
}
