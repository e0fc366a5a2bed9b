package app.vpn3;

/**
 * One per-device-app VPN mapping row: the package, the VPN profile it is mapped to and the
 * row's policy_status (1 removed, 2 applied).
 */
public class WipeSetting {
    public final String packageName;
    public final String vpnName;
    public final int policyStatus;

    public WipeSetting(String packageName, String vpnName, int policyStatus) {
        this.packageName = packageName;
        this.vpnName = vpnName;
        this.policyStatus = policyStatus;
    }
}
