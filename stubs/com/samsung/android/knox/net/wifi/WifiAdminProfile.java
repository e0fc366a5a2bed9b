/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.wifi.WifiAdminProfile): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net.wifi;

import java.util.*;
import com.samsung.android.knox.net.AuthConfig;

public class WifiAdminProfile {
    public String anonymousIdentity;
    public String caCertificate;
    public String clientCertification;
    public String password;
    public String phase2;
    public List<AuthConfig> proxyAuthConfigList = new java.util.ArrayList<>();
    public String proxyHostname;
    public String proxyPacUrl;
    public int proxyPort;
    public int proxyState;
    public String psk;
    public String security;
    public String ssid;
    public String staticGateway;
    public String staticIp;
    public boolean staticIpEnabled;
    public String staticPrimaryDns;
    public String staticSecondaryDns;
    public String staticSubnetMask;
    public String userIdentity;
    public String wepKey1;
    public String wepKey2;
    public String wepKey3;
    public String wepKey4;
    public int wepKeyId;
}
