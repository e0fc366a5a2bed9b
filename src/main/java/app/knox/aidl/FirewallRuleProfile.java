/*
 * Holds the settings of one firewall rule as plain fields, so they can be built from JSON, copied
 * from or turned into a FirewallRule, and sent across a Parcel. The string setters map enum names
 * through EnumUtils.getEnum. When a name does not match, most of them fall back to ALL or
 * ALL_NETWORKS, but rule type and address type become null. The rule type decides which extra
 * fields count: ALLOW and DENY use port location and direction, and REDIRECT uses the target
 * address and port. Parcel writing and reading must keep the same eleven-field order.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.security.InvalidParameterException;

import org.apache.commons.lang3.EnumUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FirewallRuleProfile implements Parcelable
{
    /**
     * Has no fallback: setRuleType stores null for a name it does not recognize.
     */
    private FirewallRule.RuleType ruleType;
    private Firewall.AddressType addressType;
    /**
     * Wildcard defaults. The JSON constructor overwrites IP, port and package, and the
     * FirewallRule constructor overwrites these and more.
     */
    private String ipAddress = "*";
    private String portNumber = "*";
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    private String packageName = "*";
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private Firewall.Direction direction = Firewall.Direction.ALL;
    private Firewall.Protocol protocol = Firewall.Protocol.ALL;
    /**
     * Used only by REDIRECT rules. It stays null for other types unless a setter or the parcel
     * fills it.
     */
    private String targetIpAddress;
    private String targetPortNumber;

    /**
     * Starts from the field defaults with IPv4 addressing; callers fill in the rest through the
     * chained setters.
     */
    public FirewallRuleProfile(FirewallRule.RuleType ruleType) {
        this.ruleType = ruleType;
        this.addressType = Firewall.AddressType.IPV4;
    }

    /**
     * getString throws JSONException when PackageName, IP or Port is missing, while optString
     * gives an empty string for the optional keys. An empty name matches no enum constant, so the
     * setter falls back to its default. Direction and protocol are never read here and keep ALL.
     * Example: {"PackageName":"*","IP":"x","Port":"80"} with DENY gives port location ALL on all
     * networks.
     */
    public FirewallRuleProfile(FirewallRule.RuleType ruleType, JSONObject jsonRule) throws JSONException
    {
        this.ruleType = ruleType;
        this.addressType = Firewall.AddressType.IPV4;

        // parse common entities
        setPackageName(jsonRule.getString("PackageName"));
        setIpAddress(jsonRule.getString("IP"));
        setPortNumber(jsonRule.getString("Port"));
        setNetworkInterface(jsonRule.optString("NetworkInterface"));

        // specific for port based rules
        switch (ruleType) {
            case ALLOW:
            case DENY:
                setPortLocation(jsonRule.optString("PortLocation"));
                break;
            // A missing TargetIP or TargetPort is stored as an empty string, not as null.
            case REDIRECT:
                setTargetIpAddress(jsonRule.optString("TargetIP"));
                setTargetPortNumber(jsonRule.optString("TargetPort"));
                break;
        }
    }

    /**
     * Copies the fields the rule exposes for its type, with the package name taken from the rule's
     * AppIdentity. For REDIRECT, direction and port location keep their ALL defaults. For ALLOW or
     * DENY, the target fields stay null.
     */
    public FirewallRuleProfile(FirewallRule firewallRule)
    {
        this.ruleType = firewallRule.getRuleType();
        this.addressType = firewallRule.getAddressType();
        this.ipAddress = firewallRule.getIpAddress();
        this.portNumber = firewallRule.getPortNumber();
        this.packageName = firewallRule.getApplication().getPackageName();
        this.networkInterface = firewallRule.getNetworkInterface();
        this.protocol = firewallRule.getProtocol();

        // specific for port based rules
        switch (ruleType) {
            case ALLOW:
            case DENY:
                this.direction = firewallRule.getDirection();
                this.portLocation = firewallRule.getPortLocation();
                break;
            case REDIRECT:
                this.targetIpAddress = firewallRule.getTargetIpAddress();
                this.targetPortNumber = firewallRule.getTargetPortNumber();
                break;
        }
    }

    /**
     * Builds a new FirewallRule from the current fields, passing the package name as an
     * AppIdentity with a null second argument. Only the extras of the current rule type are set,
     * so target values held on an ALLOW profile are not carried over.
     */
    public FirewallRule toFirewallRule() throws InvalidParameterException
    {
        FirewallRule firewallRule = new FirewallRule(ruleType, addressType);
        firewallRule.setIpAddress(ipAddress);
        firewallRule.setPortNumber(portNumber);
        firewallRule.setApplication(new AppIdentity(packageName, null));
        firewallRule.setNetworkInterface(networkInterface);
        firewallRule.setProtocol(protocol);

        // specific for port based rules
        switch (ruleType)
        {
            case ALLOW:
            case DENY:
                firewallRule.setPortLocation(portLocation);
                firewallRule.setDirection(direction);
                break;
            case REDIRECT:
                firewallRule.setTargetIpAddress(targetIpAddress);
                firewallRule.setTargetPortNumber(targetPortNumber);
                break;
        }
        return firewallRule;
    }

    /**
     * EnumUtils.getEnum returns null for a null or unmatched name, and this setter keeps that
     * null. The match is case-sensitive: "allow" does not match ALLOW, so ruleType becomes null.
     */
    public FirewallRuleProfile setRuleType(String ruleType) {
        this.ruleType = EnumUtils.getEnum(FirewallRule.RuleType.class, ruleType);
        return this;
    }

    /**
     * Keeps null for an unmatched name, the same way setRuleType does.
     */
    public FirewallRuleProfile setAddressType(String addressType) {
        this.addressType = EnumUtils.getEnum(Firewall.AddressType.class, addressType);
        return this;
    }

    public FirewallRuleProfile setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    public FirewallRuleProfile setPortNumber(String portNumber) {
        this.portNumber = portNumber;
        return this;
    }

    /**
     * Unknown, empty or null names fall back to ALL, so a profile read from a parcel never holds a
     * null port location.
     */
    public FirewallRuleProfile setPortLocation(String portLocation) {
        Firewall.PortLocation location = EnumUtils.getEnum(Firewall.PortLocation.class, portLocation);
        this.portLocation = (location != null) ? location : Firewall.PortLocation.ALL;
        return this;
    }

    public FirewallRuleProfile setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    /**
     * Falls back to ALL_NETWORKS for any name that matches no constant.
     */
    public FirewallRuleProfile setNetworkInterface(String networkInterface) {
        Firewall.NetworkInterface iface = EnumUtils.getEnum(Firewall.NetworkInterface.class, networkInterface);
        this.networkInterface = (iface != null) ? iface : Firewall.NetworkInterface.ALL_NETWORKS;
        return this;
    }

    public FirewallRuleProfile setDirection(String direction) {
        Firewall.Direction dir = EnumUtils.getEnum(Firewall.Direction.class, direction);
        this.direction = (dir != null) ? dir : Firewall.Direction.ALL;
        return this;
    }

    public FirewallRuleProfile setProtocol(String protocol) {
        Firewall.Protocol proto = EnumUtils.getEnum(Firewall.Protocol.class, protocol);
        this.protocol = (proto != null) ? proto : Firewall.Protocol.ALL;
        return this;
    }

    public FirewallRuleProfile setTargetIpAddress(String targetIpAddress) {
        this.targetIpAddress = targetIpAddress;
        return this;
    }

    public FirewallRuleProfile setTargetPortNumber(String targetPortAddress) {
        this.targetPortNumber = targetPortAddress;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getPortNumber() {
        return portNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Enums are sent by constant name and may be null. The Parcel constructor reads the same
     * eleven strings in the same order, so adding or moving a field needs the same change in both
     * places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ruleType == null ? null : ruleType.name());
        dest.writeString(addressType == null ? null : addressType.name());
        dest.writeString(ipAddress);
        dest.writeString(portNumber);
        dest.writeString(portLocation == null ? null : portLocation.name());
        dest.writeString(packageName);
        dest.writeString(networkInterface == null ? null : networkInterface.name());
        dest.writeString(direction == null ? null : direction.name());
        dest.writeString(protocol == null ? null : protocol.name());
        dest.writeString(targetIpAddress);
        dest.writeString(targetPortNumber);
    }

    /**
     * Rebuilds the profile through the string setters. A null name written for port location,
     * interface, direction or protocol comes back as that setter's default, while a null rule or
     * address type stays null. Example: a profile whose portLocation is null reads back as
     * PortLocation.ALL, so the copy is not equal to the original.
     */
    public FirewallRuleProfile(Parcel in) {
        setRuleType(in.readString());
        setAddressType(in.readString());
        setIpAddress(in.readString());
        setPortNumber(in.readString());
        setPortLocation(in.readString());
        setPackageName(in.readString());
        setNetworkInterface(in.readString());
        setDirection(in.readString());
        setProtocol(in.readString());
        setTargetIpAddress(in.readString());
        setTargetPortNumber(in.readString());
    }

    public static final Creator<FirewallRuleProfile> CREATOR = new Creator<FirewallRuleProfile>()
    {
        @Override
        public FirewallRuleProfile createFromParcel(Parcel in) { return new FirewallRuleProfile(in);  }

        @Override
        public FirewallRuleProfile[] newArray(int size) {
            return new FirewallRuleProfile[size];
        }
    };

    /**
     * Compares all eleven fields: enums by identity, strings by value, with two nulls counting as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FirewallRuleProfile that = (FirewallRuleProfile) o;

        if (this.ruleType != that.ruleType) {
            return false;
        }
        if (this.addressType != that.addressType) {
            return false;
        }
        if (this.ipAddress != null ? !this.ipAddress.equals(that.ipAddress) : that.ipAddress != null) {
            return false;
        }
        if (this.portNumber != null ? !this.portNumber.equals(that.portNumber) : that.portNumber != null) {
            return false;
        }
        if (this.portLocation != that.portLocation) {
            return false;
        }
        if (this.packageName != null ? !this.packageName.equals(that.packageName) : that.packageName != null) {
            return false;
        }
        if (this.networkInterface != that.networkInterface) {
            return false;
        }
        if (this.direction != that.direction) {
            return false;
        }
        if (this.protocol != that.protocol) {
            return false;
        }
        if (this.targetIpAddress != null ? !this.targetIpAddress.equals(that.targetIpAddress) : that.targetIpAddress != null) {
            return false;
        }
        return this.targetPortNumber != null ? this.targetPortNumber.equals(that.targetPortNumber) : that.targetPortNumber == null;
    }

    /**
     * Combines the same eleven fields as equals using the usual multiplier of 31, with a null
     * adding 0, so equal profiles always get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = ruleType != null ? ruleType.hashCode() : 0;
        result = 31 * result + (addressType != null ? addressType.hashCode() : 0);
        result = 31 * result + (ipAddress != null ? ipAddress.hashCode() : 0);
        result = 31 * result + (portNumber != null ? portNumber.hashCode() : 0);
        result = 31 * result + (portLocation != null ? portLocation.hashCode() : 0);
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (networkInterface != null ? networkInterface.hashCode() : 0);
        result = 31 * result + (direction != null ? direction.hashCode() : 0);
        result = 31 * result + (protocol != null ? protocol.hashCode() : 0);
        result = 31 * result + (targetIpAddress != null ? targetIpAddress.hashCode() : 0);
        result = 31 * result + (targetPortNumber != null ? targetPortNumber.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "FirewallRuleSAFE{" +
                "ruleType=" + ruleType +
                ", addressType=" + addressType +
                ", IpAddress='" + ipAddress + '\'' +
                ", portNumber='" + portNumber + '\'' +
                ", portLocation=" + portLocation +
                ", packageName='" + packageName + '\'' +
                ", networkInterface=" + networkInterface +
                ", direction=" + direction +
                ", protocol=" + protocol +
                ", targetIpAddress='" + targetIpAddress + '\'' +
                ", targetPortAddress='" + targetPortNumber + '\'' +
                '}';
    }
}
