/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.wifi.WifiPolicy): a plain device model for builds and tests, not the maker's code.
   Keeps the Wi-Fi profiles by SSID, the SSID lists and the blocked networks. */
package com.samsung.android.knox.net.wifi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WifiPolicy {
    private final Map<String, WifiAdminProfile> profiles = new LinkedHashMap<>();
    private final List<String> blackList = new ArrayList<>();
    private final List<String> whiteList = new ArrayList<>();
    private final List<String> blockedNetworks = new ArrayList<>();
    private final Map<String, String> apSetting = new LinkedHashMap<>();
    private boolean ssidRestriction, openWifiAp = true, apSettingUserModification = true, userPolicyChanges = true,
            userProfiles = true, automaticConnection = true, passwordHidden, promptCredentials = true, stateChange = true;
    private int minimumSecurity;

    private static void addAll(List<String> to, List<String> items) {
        if (items != null) for (String s : items) if (!to.contains(s)) to.add(s);
    }

    public synchronized boolean setWifiProfile(WifiAdminProfile profile) {
        if (profile == null || profile.ssid == null) return false;
        profiles.put(profile.ssid, profile);
        return true;
    }
    public synchronized WifiAdminProfile getWifiProfile(String ssid) { return profiles.get(ssid); }
    public synchronized boolean removeNetworkConfiguration(String ssid) { return profiles.remove(ssid) != null; }
    public synchronized boolean addWifiSsidsToBlackList(List<String> ssids) { addAll(blackList, ssids); return ssids != null; }
    public synchronized boolean addWifiSsidsToWhiteList(List<String> ssids) { addAll(whiteList, ssids); return ssids != null; }
    public synchronized boolean removeWifiSsidsFromBlackList(List<String> ssids) { return ssids != null && blackList.removeAll(ssids); }
    public synchronized boolean removeWifiSsidsFromWhiteList(List<String> ssids) { return ssids != null && whiteList.removeAll(ssids); }
    public synchronized boolean activateWifiSsidRestriction(boolean activate) { ssidRestriction = activate; return true; }
    public synchronized boolean addBlockedNetwork(String ssid) { if (ssid == null) return false; if (!blockedNetworks.contains(ssid)) blockedNetworks.add(ssid); return true; }
    public synchronized boolean removeBlockedNetwork(String ssid) { return blockedNetworks.remove(ssid); }
    public synchronized boolean allowOpenWifiAp(boolean allow) { openWifiAp = allow; return true; }
    public synchronized boolean allowWifiApSettingUserModification(boolean allow) { apSettingUserModification = allow; return true; }
    public synchronized boolean setAllowUserPolicyChanges(boolean allow) { userPolicyChanges = allow; return true; }
    public synchronized boolean setAllowUserProfiles(boolean allow) { userProfiles = allow; return true; }
    public synchronized boolean setAutomaticConnectionToWifi(boolean enable) { automaticConnection = enable; return true; }
    public synchronized boolean setMinimumRequiredSecurity(int level) { minimumSecurity = level; return true; }
    public synchronized boolean setPasswordHidden(boolean hidden) { passwordHidden = hidden; return true; }
    public synchronized boolean setPromptCredentialsEnabled(boolean enable) { promptCredentials = enable; return true; }
    public synchronized boolean setWifiStateChangeAllowed(boolean allow) { stateChange = allow; return true; }
    /** The device's own hotspot: SSID, security type and password. */
    public synchronized boolean setWifiApSetting(String ssid, String security, String password) {
        if (ssid == null) return false;
        apSetting.put("ssid", ssid);
        apSetting.put("security", security);
        apSetting.put("password", password);
        return true;
    }
}
