/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.deviceinfo.SimChangeInfo): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.deviceinfo;

public class SimChangeInfo {
    public int changeOperation;
}
