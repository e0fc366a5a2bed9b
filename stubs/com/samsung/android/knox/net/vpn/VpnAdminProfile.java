/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.vpn.VpnAdminProfile): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net.vpn;

import java.util.*;

public class VpnAdminProfile {
    public List<String> dnsServers;
    public boolean enablePPTPEncryption;
    public List<String> forwardRoutes;
    public String ipsecCaCertificate;
    public String ipsecIdentifier;
    public String ipsecPreSharedKey;
    public String ipsecUserCertificate;
    public String l2tpSecret;
    public String profileName;
    public List<String> searchDomains;
    public String serverName;
    public String userName;
    public String userPassword;
    public String vpnType;
}
