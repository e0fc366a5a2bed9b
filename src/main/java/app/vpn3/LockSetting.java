package app.vpn3;

/**
 * One per-app VPN mapping row: the package, the VPN profile it is mapped to and the
 * row's policy_status (1 removed, 2 applied).
 */
public class LockSetting {
    public final String packageName;
    public final String vpnName;
    public final int policyStatus;

    public LockSetting(String packageName, String vpnName, int policyStatus) {
        this.packageName = packageName;
        this.vpnName = vpnName;
        this.policyStatus = policyStatus;
    }
}
