/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.firewall.FirewallRule): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.Objects;

public class FirewallRule {
    public enum RuleType { ALLOW, DENY, REDIRECT, REDIRECT_EXCEPTION }
    public enum Status { ENABLED }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private AppIdentity application;
    private Firewall.Direction direction = Firewall.Direction.ALL;
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    private Firewall.Protocol protocol = Firewall.Protocol.ALL;
    private String ipAddress, portNumber, targetIpAddress, targetPortNumber;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) {
        this.ruleType = ruleType;
        this.addressType = addressType;
    }

    public RuleType getRuleType() { return ruleType; }
    public Firewall.AddressType getAddressType() { return addressType; }
    public AppIdentity getApplication() { return application; }
    public void setApplication(AppIdentity application) { this.application = application; }
    public Firewall.Direction getDirection() { return direction; }
    public void setDirection(Firewall.Direction direction) { this.direction = direction; }
    public Firewall.NetworkInterface getNetworkInterface() { return networkInterface; }
    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) { this.networkInterface = networkInterface; }
    public Firewall.PortLocation getPortLocation() { return portLocation; }
    public void setPortLocation(Firewall.PortLocation portLocation) { this.portLocation = portLocation; }
    public Firewall.Protocol getProtocol() { return protocol; }
    public void setProtocol(Firewall.Protocol protocol) { this.protocol = protocol; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getPortNumber() { return portNumber; }
    public void setPortNumber(String portNumber) { this.portNumber = portNumber; }
    public String getTargetIpAddress() { return targetIpAddress; }
    public void setTargetIpAddress(String targetIpAddress) { this.targetIpAddress = targetIpAddress; }
    public String getTargetPortNumber() { return targetPortNumber; }
    public void setTargetPortNumber(String targetPortNumber) { this.targetPortNumber = targetPortNumber; }

    /** The same rule: type, addresses, ports, app and the enums agree. */
    boolean sameAs(FirewallRule o) {
        return o != null && ruleType == o.ruleType && addressType == o.addressType && direction == o.direction
                && networkInterface == o.networkInterface && portLocation == o.portLocation && protocol == o.protocol
                && Objects.equals(ipAddress, o.ipAddress) && Objects.equals(portNumber, o.portNumber)
                && Objects.equals(targetIpAddress, o.targetIpAddress) && Objects.equals(targetPortNumber, o.targetPortNumber)
                && Objects.equals(application == null ? null : application.getPackageName(), o.application == null ? null : o.application.getPackageName());
    }
}
