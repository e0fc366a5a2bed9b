/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.container.ContainerConfigurationPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.container;

import java.util.*;

public class ContainerConfigurationPolicy {
    private final Map<String, Object> state = new HashMap<>();
    @SuppressWarnings("unchecked") private List<String> list(String key) { return (List<String>) state.computeIfAbsent(key, x -> new ArrayList<String>()); }
    public boolean addPackageToExternalStorageWhiteList(String a0, android.content.pm.Signature[] a1) {  java.util.List<String> l = list("packageexternalstoragewhitelist"); if (!l.contains(a0)) l.add(a0);  return true; }
    public boolean addPackageToInstallWhiteList(String a0) {  java.util.List<String> l = list("packageinstallwhitelist"); if (!l.contains(a0)) l.add(a0);  return true; }
    public boolean clearPackagesFromExternalStorageWhiteList() { list("packageexternalstoragewhitelist").clear(); return true; }
    public boolean enableBluetooth(boolean a0, Object a1) { state.put("bluetooth", a0); return true; }
    public boolean enableExternalStorage(boolean a0) { state.put("externalstorage", a0); return true; }
    public boolean enableNFC(boolean a0, Object a1) { state.put("nfc", a0); return true; }
    public boolean enableUsbAccess(boolean a0, Object a1) { state.put("usbaccess", a0); return true; }
    public List<String> getPackagesFromExternalStorageWhiteList() { return new java.util.ArrayList<>(list("packageexternalstoragewhitelist")); }
    public List<String> getPackagesFromInstallWhiteList() { return new java.util.ArrayList<>(list("packageinstallwhitelist")); }
    public boolean isBluetoothEnabled() { return (Boolean) state.getOrDefault("bluetooth", true); }
    public boolean isContactsSharingEnabled() { return (Boolean) state.getOrDefault("contactssharing", true); }
    public boolean isExternalStorageEnabled() { return (Boolean) state.getOrDefault("externalstorage", true); }
    public boolean isNFCEnabled() { return (Boolean) state.getOrDefault("nfc", false); }
    public boolean isUsbAccessEnabled() { return (Boolean) state.getOrDefault("usbaccess", true); }
    public boolean isUseSecureKeypadEnabled() { return (Boolean) state.getOrDefault("usesecurekeypad", false); }
    public boolean removePackageFromExternalStorageWhiteList(String a0) { list("packageexternalstoragewhitelist").remove(a0); return true; }
    public boolean removePackageFromInstallWhiteList(String a0) { list("packageinstallwhitelist").remove(a0); return true; }
    public boolean resetContainerPassword() { state.put("passwordreset", true); return true; }
    public boolean setContactsSharingEnabled(boolean a0) { state.put("contactssharing", a0); return true; }
    public boolean setUseSecureKeypad(boolean a0) { state.put("usesecurekeypad", a0); return true; }
}
