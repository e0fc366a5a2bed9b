/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.vpn.VpnPolicy): a plain device model for builds and tests, not the maker's code.
   Keeps the device's VPN profiles by name; a setter on a missing profile fails. */
package com.samsung.android.knox.net.vpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VpnPolicy {
    private final Map<String, VpnAdminProfile> profiles = new LinkedHashMap<>();
    private boolean onlySecureConnections;

    private interface Edit { void apply(VpnAdminProfile p); }

    private synchronized boolean edit(String name, Edit e) {
        VpnAdminProfile p = profiles.get(name);
        if (p == null) return false;
        e.apply(p);
        return true;
    }

    private static List<String> copy(List<String> l) { return l == null ? new ArrayList<>() : new ArrayList<>(l); }

    public synchronized boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null || profile.serverName == null || profiles.containsKey(profile.profileName)) {
            return false;
        }
        profiles.put(profile.profileName, profile);
        return true;
    }
    public synchronized void deleteProfile(String name) { profiles.remove(name); }
    public synchronized String[] getVpnList() { return profiles.keySet().toArray(new String[0]); }
    public synchronized boolean isAdminProfile(String name) { return profiles.containsKey(name); }
    public synchronized String getState(String name) { return profiles.containsKey(name) ? "disconnected" : null; }
    public synchronized String getType(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.vpnType; }

    public boolean allowOnlySecureConnections(boolean allow) { onlySecureConnections = allow; return true; }
    public boolean isOnlySecureConnectionsAllowed() { return onlySecureConnections; }

    public synchronized List<String> getDnsDomains(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : copy(p.searchDomains); }
    public synchronized List<String> getDnsServers(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : copy(p.dnsServers); }
    public synchronized List<String> getForwardRoutes(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : copy(p.forwardRoutes); }
    public synchronized String getIPSecCaCertificate(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.ipsecCaCertificate; }
    public synchronized String getIPSecPreSharedKey(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.ipsecPreSharedKey; }
    public synchronized String getIPSecUserCertificate(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.ipsecUserCertificate; }
    public synchronized String getIpSecIdentifier(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.ipsecIdentifier; }
    public synchronized String getL2TPSecret(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.l2tpSecret; }
    public synchronized String getServerName(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.serverName; }
    public synchronized String getUserName(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.userName; }
    public synchronized String getUserPassword(String name) { VpnAdminProfile p = profiles.get(name); return p == null ? null : p.userPassword; }
    public synchronized boolean isPPTPEncryptionEnabled(String name) { VpnAdminProfile p = profiles.get(name); return p != null && p.enablePPTPEncryption; }

    public boolean setDnsDomains(String name, List<String> v) { return edit(name, p -> p.searchDomains = copy(v)); }
    public boolean setDnsServers(String name, List<String> v) { return edit(name, p -> p.dnsServers = copy(v)); }
    public boolean setForwardRoutes(String name, List<String> v) { return edit(name, p -> p.forwardRoutes = copy(v)); }
    public boolean setIPSecCaCertificate(String name, String v) { return edit(name, p -> p.ipsecCaCertificate = v); }
    public boolean setIPSecPreSharedKey(String name, String v) { return edit(name, p -> p.ipsecPreSharedKey = v); }
    public boolean setIPSecUserCertificate(String name, String v) { return edit(name, p -> p.ipsecUserCertificate = v); }
    public boolean setIpSecIdentifier(String name, String v) { return edit(name, p -> p.ipsecIdentifier = v); }
    public boolean setL2TPSecret(String name, boolean enable, String secret) { return edit(name, p -> p.l2tpSecret = enable ? secret : null); }
    public boolean setPPTPEncryptionEnabled(String name, boolean v) { return edit(name, p -> p.enablePPTPEncryption = v); }
    public boolean setUserName(String name, String v) { return edit(name, p -> p.userName = v); }
    public boolean setUserPassword(String name, String v) { return edit(name, p -> p.userPassword = v); }
    public boolean setServerName(String name, String v) { return edit(name, p -> p.serverName = v); }
    public synchronized void setProfileName(String name, String newName) {
        VpnAdminProfile p = profiles.get(name);
        if (p != null && newName != null && !profiles.containsKey(newName)) {
            profiles.remove(name);
            p.profileName = newName;
            profiles.put(newName, p);
        }
    }
}
