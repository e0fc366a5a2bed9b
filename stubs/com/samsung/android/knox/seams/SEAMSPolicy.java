/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.seams.SEAMSPolicy): a plain device model for builds and tests, not the maker's code.
   A device ships SELinux and AMS enforcing (mode 1); the AMS log level is kept. */
package com.samsung.android.knox.seams;

import android.content.Context;

public class SEAMSPolicy {
    private static final int ENFORCING = 1;
    private static final SEAMSPolicy INSTANCE = new SEAMSPolicy();
    private int amsLogLevel;

    public static SEAMSPolicy getInstance(Context context) { return INSTANCE; }
    public int getAMSMode() { return ENFORCING; }
    public int getSELinuxMode() { return ENFORCING; }
    public synchronized int setAMSLogLevel(int level) { amsLogLevel = level; return 0; }
}
