/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.bluetooth.BluetoothPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.bluetooth;

import java.util.*;

public class BluetoothPolicy {
    private final Map<String, Object> state = new HashMap<>();
    @SuppressWarnings("unchecked") private List<String> list(String key) { return (List<String>) state.computeIfAbsent(key, x -> new ArrayList<String>()); }
    private static List<BluetoothControlInfo> controlInfo(List<String> entries) {
        List<BluetoothControlInfo> result = new ArrayList<>();
        if (!entries.isEmpty()) {
            BluetoothControlInfo info = new BluetoothControlInfo();
            android.content.Context context = com.samsung.android.knox.EnterpriseDeviceManager.getContext();
            info.adminPackageName = context != null ? context.getPackageName() : null;
            info.entries = new ArrayList<>(entries);
            result.add(info);
        }
        return result;
    }
    public boolean activateBluetoothDeviceRestriction(boolean a0) { state.put("bluetoothdevice", a0); return true; }
    public boolean activateBluetoothUUIDRestriction(boolean a0) { state.put("bluetoothuuid", a0); return true; }
    public boolean addBluetoothDevicesToBlackList(List<String> a0) {  java.util.List<String> l = list("bluetoothdeviceblacklist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addBluetoothDevicesToWhiteList(List<String> a0) {  java.util.List<String> l = list("bluetoothdevicewhitelist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addBluetoothUUIDsToBlackList(List<String> a0) {  java.util.List<String> l = list("bluetoothuuidblacklist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean addBluetoothUUIDsToWhiteList(List<String> a0) {  java.util.List<String> l = list("bluetoothuuidwhitelist"); for (String s : a0) if (!l.contains(s)) l.add(s);  return true; }
    public boolean allowCallerIDDisplay(boolean a0) { state.put("calleriddisplay", a0); return true; }
    public boolean allowOutgoingCalls(boolean a0) { state.put("outgoingcall", a0); return true; }
    public boolean clearBluetoothDevicesFromBlackList() { list("bluetoothdeviceblacklist").clear(); return true; }
    public boolean clearBluetoothDevicesFromWhiteList() { list("bluetoothdevicewhitelist").clear(); return true; }
    public boolean clearBluetoothUUIDsFromBlackList() { list("bluetoothuuidblacklist").clear(); return true; }
    public boolean clearBluetoothUUIDsFromWhiteList() { list("bluetoothuuidwhitelist").clear(); return true; }
    public boolean getAllowBluetoothDataTransfer() { return (Boolean) state.getOrDefault("bluetoothdatatransfer", true); }
    public List<BluetoothControlInfo> getBluetoothDevicesFromBlackLists() { return controlInfo(list("bluetoothdeviceblacklist")); }
    public List<BluetoothControlInfo> getBluetoothDevicesFromWhiteLists() { return controlInfo(list("bluetoothdevicewhitelist")); }
    /** Bluetooth traffic logged while logging is on: none passes through this stand-in device. */
    public List<String> getBluetoothLog() { return new ArrayList<>(list("bluetoothlog")); }
    public List<BluetoothControlInfo> getBluetoothUUIDsFromBlackLists() { return controlInfo(list("bluetoothuuidblacklist")); }
    public List<BluetoothControlInfo> getBluetoothUUIDsFromWhiteLists() { return controlInfo(list("bluetoothuuidwhitelist")); }
    public boolean isBluetoothDeviceRestrictionActive() { return (Boolean) state.getOrDefault("bluetoothdevice", false); }
    public boolean isBluetoothLogEnabled() { return (Boolean) state.getOrDefault("bluetoothlog", false); }
    public boolean isBluetoothUUIDRestrictionActive() { return (Boolean) state.getOrDefault("bluetoothuuid", false); }
    public boolean isCallerIDDisplayAllowed() { return (Boolean) state.getOrDefault("calleriddisplay", true); }
    public boolean isDesktopConnectivityEnabled() { return (Boolean) state.getOrDefault("desktopconnectivity", true); }
    public boolean isDiscoverableEnabled() { return (Boolean) state.getOrDefault("discoverable", true); }
    public boolean isLimitedDiscoverableEnabled() { return (Boolean) state.getOrDefault("limiteddiscoverable", true); }
    public boolean isOutgoingCallsAllowed() { return (Boolean) state.getOrDefault("outgoingcall", true); }
    public boolean isPairingEnabled() { return (Boolean) state.getOrDefault("pairing", true); }
    public boolean isProfileEnabled(int a0) { return (Boolean) state.getOrDefault("profile" + ":" + a0, true); }
    public boolean removeBluetoothDevicesFromBlackList(List<String> a0) { list("bluetoothdeviceblacklist").removeAll(a0); return true; }
    public boolean removeBluetoothDevicesFromWhiteList(List<String> a0) { list("bluetoothdevicewhitelist").removeAll(a0); return true; }
    public boolean removeBluetoothUUIDsFromBlackList(List<String> a0) { list("bluetoothuuidblacklist").removeAll(a0); return true; }
    public boolean removeBluetoothUUIDsFromWhiteList(List<String> a0) { list("bluetoothuuidwhitelist").removeAll(a0); return true; }
    public boolean setAllowBluetoothDataTransfer(boolean a0) { state.put("bluetoothdatatransfer", a0); return true; }
    public boolean setBluetoothLogEnabled(boolean a0) { state.put("bluetoothlog", a0); return true; }
    public boolean setDesktopConnectivityState(boolean a0) { state.put("desktopconnectivity", a0); return true; }
    public boolean setDiscoverableState(boolean a0) { state.put("discoverable", a0); return true; }
    public boolean setLimitedDiscoverableState(boolean a0) { state.put("limiteddiscoverable", a0); return true; }
    public boolean setPairingState(boolean a0) { state.put("pairing", a0); return true; }
    public boolean setProfileState(boolean a0, int a1) { state.put("profile" + ":" + a1, a0); return true; }
}
