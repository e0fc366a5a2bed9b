/* Stand-in for the Samsung Knox device SDK (roaming policy of EnterpriseDeviceManager): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net;

public class RoamingPolicy {
    private boolean data = true, push = true, sync = true, voiceCalls = true;

    public void setRoamingData(boolean enable) { data = enable; }
    public void setRoamingPush(boolean enable) { push = enable; }
    public void setRoamingSync(boolean enable) { sync = enable; }
    public void setRoamingVoiceCalls(boolean enable) { voiceCalls = enable; }
    public boolean isRoamingDataEnabled() { return data; }
    public boolean isRoamingPushEnabled() { return push; }
    public boolean isRoamingSyncEnabled() { return sync; }
    public boolean isRoamingVoiceCallsEnabled() { return voiceCalls; }
}
