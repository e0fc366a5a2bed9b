/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.restriction.AdvancedRestrictionPolicy): a plain device model for builds and tests, not the maker's code.
   CC mode state: 4 when on, 0 when off (this device supports CC mode, so never -1). */
package com.samsung.android.knox.restriction;

public class AdvancedRestrictionPolicy {
    private static final int CC_MODE_OFF = 0, CC_MODE_ON = 4;
    private boolean odeTrustedBootVerification;
    private boolean ccMode;

    public synchronized boolean enableODETrustedBootVerification(boolean enable) { odeTrustedBootVerification = enable; return true; }
    public synchronized boolean isODETrustedBootVerificationEnabled() { return odeTrustedBootVerification; }
    public synchronized boolean setCCMode(boolean enable) { ccMode = enable; return true; }
    public synchronized int getCCModeState() { return ccMode ? CC_MODE_ON : CC_MODE_OFF; }
}
