package vpnmodel;

import java.util.List;

/**
 * The IPSec VPN settings that a Knox VPN profile row holds (see app.vpn3.VpnProfile).
 */
public class VpnProfileBase {
    public String name;
    public String type;
    public String host;
    public String userName;
    public String password;
    public String psk;
    public String groupName;
    public String backupVpnServer;
    public int authMethod;
    public int ikeVersion;
    public int ipsecIdType;
    public int p1mode;
    public int p1dhGroup;
    public int splitTunnelType;
    public int suiteBType;
    public boolean backupServerEnabled;
    public boolean deadPeerDetect;
    public boolean defaultTrouteEnabled;
    public boolean userAuthEnabled;
    public boolean mobikeEnabled;
    public boolean pfs;
    public List<String> forwardRoutes;
}
