/*
 * Carries a VPN profile's strings, two flags and three string lists across a Parcel. writeToParcel
 * and readFromParcel walk the fields in the same fixed order: ten strings, one byte per boolean,
 * then for each list a count, followed by the list only when the count is positive. toString
 * renders the profile as text, and CREATOR builds instances from a parcel through the Parcel
 * constructor.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * VPN admin profile object contains information applied to the VPN client.
 */

public class VpnAdminProfileSAFE implements Parcelable {

    /**
     * Path to the CA certificate of this profile.
     */
    public String ipsecCaCertificate;

    /**
     * The name of user certificate alias of this profile.
     */
    public String clientCertificateName;

    /**
     * Path to the user certificate of this profile.
     */
    public String ipsecUserCertificate;

    /**
     * L2TP secret of this profile.
     */
    public String l2tpSecret;

    /**
     * The IPSec identifier of this profile.
     */
    public String ipsecIdentifier;

    /**
     * Name of this profile.
     */
    public String profileName;

    /**
     * Server address of this profile.
     */
    public String server;

    /**
     * User name of this profile.
     */
    public String userName;

    /**
     * PSK of this profile.
     */
    public String ipsecSecret;

    /**
     * Vpn type of this profile.
     */
    public String vpnType;

    /**
     * L2TP secret enable of this profile.
     */
    public boolean l2tpSecretEnabled;

    /**
     * PPTP encryption enable of this profile.
     */
    public boolean pptpEncryptionEnabled;

    /**
     * DNS servers of this profile.
     */
    public List<String> dnsServers;

    /**
     * Forwarding routes of this profile.
     */
    public List<String> forwardRoutes;

    /**
     * List of domain search strings of this profile.
     */
    public List<String> searchDomains;

    /**
     * Leaves every field at its Java default: strings and lists null, flags false.
     */
    public VpnAdminProfileSAFE() {
    }

    public VpnAdminProfileSAFE(Parcel in) {
        readFromParcel(in);
    }

    /**
     * The order of reads is the wire format and must stay in step with writeToParcel; reading one
     * field out of place shifts every later value.
     */
    private void readFromParcel(Parcel in) {
        LogUtil.debug("VpnAdminProfileSAFE", "readFromParcel-begin");
        ipsecCaCertificate = in.readString();
        clientCertificateName = in.readString();
        ipsecUserCertificate = in.readString();
        l2tpSecret = in.readString();
        ipsecIdentifier = in.readString();
        profileName = in.readString();
        server = in.readString();
        userName = in.readString();
        ipsecSecret = in.readString();
        vpnType = in.readString();
        // Only a byte equal to 1 reads as true; any other value gives false.
        l2tpSecretEnabled = (in.readByte() == 1);
        pptpEncryptionEnabled = (in.readByte() == 1);

        // The count only decides whether a list follows, because readStringList reads the list's
        // own length. A count of 0 leaves the field null, so an empty list that was sent arrives
        // as null.
        int dnsServersLen = in.readInt();
        if (dnsServersLen > 0) {
            dnsServers = new ArrayList<String>();
            in.readStringList(dnsServers);
        }

        int forwardRoutesLen = in.readInt();
        if (forwardRoutesLen > 0) {
            forwardRoutes = new ArrayList<String>();
            in.readStringList(forwardRoutes);
        }

        int searchDomainsLen = in.readInt();
        if (searchDomainsLen > 0) {
            searchDomains = new ArrayList<String>();
            in.readStringList(searchDomains);
        }
        LogUtil.debug("VpnAdminProfileSAFE", "readFromParcel-end");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each list prints as space-separated entries after its label, and a null list prints only the
     * label.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("mProfileName: ").append(profileName);
        sb.append(" mVpnType: ").append(vpnType);
        sb.append(" mUserName: ").append(userName);
        sb.append(" mServer: ").append(server);
        sb.append(" mPPTPEncryptionEnable: ").append(pptpEncryptionEnabled);
        sb.append(" mL2TPSecret: ").append(l2tpSecret);
        sb.append(" mAllowOnlySecureConnections: ");
        sb.append(" mClientCertificateName: ").append(clientCertificateName);
        sb.append(" mL2TPSecretEnable: ").append(l2tpSecretEnabled);
        sb.append(" mIPSecCaCertificate: ").append(ipsecCaCertificate);
        sb.append(" mIPSecUserCertificate: ").append(ipsecUserCertificate);
        sb.append(" mIPsecIdentifier: ").append(ipsecIdentifier);
        sb.append(" mDNSServers: ");
        if (dnsServers != null)
            for (String server : dnsServers)
                sb.append(server + " ");
        sb.append(" mForwardRoutes: ");
        if (forwardRoutes != null)
            for (String route : forwardRoutes)
                sb.append(route + " ");
        sb.append(" mSearchDomains: ");
        if (searchDomains != null)
            for (String search : searchDomains)
                sb.append(search + " ");
        return sb.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        LogUtil.debug("VpnAdminProfileSAFE", "writeToParcel-begin");
        dest.writeString(ipsecCaCertificate);
        dest.writeString(clientCertificateName);
        dest.writeString(ipsecUserCertificate);
        dest.writeString(l2tpSecret);
        dest.writeString(ipsecIdentifier);
        dest.writeString(profileName);
        dest.writeString(server);
        dest.writeString(userName);
        dest.writeString(ipsecSecret);
        dest.writeString(vpnType);
        // Each boolean travels as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (l2tpSecretEnabled ? 1 : 0));
        dest.writeByte((byte) (pptpEncryptionEnabled ? 1 : 0));

        // A null or empty list writes only a 0 count and no list. Example: dnsServers of ["a","b"]
        // writes 2 and then the two-entry list.
        if (dnsServers != null && dnsServers.size() > 0) {
            dest.writeInt(dnsServers.size());
            dest.writeStringList(dnsServers);
        } else {
            dest.writeInt(0);
        }

        if (forwardRoutes != null && forwardRoutes.size() > 0) {
            dest.writeInt(forwardRoutes.size());
            dest.writeStringList(forwardRoutes);
        } else {
            dest.writeInt(0);
        }

        if (searchDomains != null && searchDomains.size() > 0) {
            dest.writeInt(searchDomains.size());
            dest.writeStringList(searchDomains);
        } else {
            dest.writeInt(0);
        }
        LogUtil.debug("VpnAdminProfileSAFE", "writeToParcel-end");
    }

    public static final Creator<VpnAdminProfileSAFE> CREATOR = new Creator<VpnAdminProfileSAFE>() {
        @Override
        public VpnAdminProfileSAFE createFromParcel(Parcel in) {
            return new VpnAdminProfileSAFE(in);
        }

        @Override
        public VpnAdminProfileSAFE[] newArray(int size) {
            return new VpnAdminProfileSAFE[size];
        }
    };
}
