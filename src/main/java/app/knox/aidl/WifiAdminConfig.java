/*
 * Carries a Wi-Fi network configuration across a Parcel, built either field by field or from a
 * WifiAdminProfile. fromWifiAdminProfile always copies the base network and 802.1x fields. It
 * copies the proxy and static-IP fields only when KnoxApiLevel reports level 17 or later, and
 * proxy credentials only from level 20, so on older levels those fields keep their Java defaults.
 * writeToParcel and the Parcel constructor share one field order, which differs from the
 * declaration order. toString masks the password, PSK, WEP keys and proxy password.
 */
package app.knox.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import app.knox5.KnoxApiLevel;
import app.log.LogUtil;

import com.samsung.android.knox.net.AuthConfig;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import java.util.List;

public class WifiAdminConfig implements Parcelable
{

    /**
     * 802.1x, Anonymous identity.
     */
    public String anonymousIdentity;

    /**
     * 802.1x, Path to the CA certificate.
     */
    public String caCertificate;

    /**
     * 802.1x, Path to the client certificate.
     */
    public String clientCertification;

    /**
     * 802.1x, Password.
     */
    public String password;

    /**
     * 802.1x, Name of the authentication method used in inner tunnel.
     */
    public String phase2;

    /**
     * 802.1x, Private key.
     */
    public String privateKey;

    /**
     * WPA PSK.
     */
    public String psk;

    /**
     * WIFI security type.
     */
    public String security;

    /**
     * Service set identifier.
     */
    public String ssid;

    /**
     * 802.1x, User name.
     */
    public String userIdentity;

    /**
     * WIFI first WEP key.
     */
    public String wepKey1;

    /**
     * WIFI second WEP key.
     */
    public String wepKey2;

    /**
     * WIFI third WEP key.
     */
    public String wepKey3;

    /**
     * WIFI fourth WEP key.
     */
    public String wepKey4;

    /**
     * WEP key index.
     */
    public int wepKeyId = -1;

    /**
     * If the IP address is static, specify the gateway.
     */
    public String staticGateway;

    /**
     * If the IP address is static, specify this IP.
     */
    public String staticIp;

    /**
     * Whether to set a static IP address.
     */
    public boolean staticIpEnabled;

    /**
     * If the IP address is static, specify the primary DNS.
     */
    public String staticPrimaryDns;

    /**
     * If the IP address is static, specify the secondary DNS.
     */
    public String staticSecondaryDns;

    /**
     * If the IP address is static, specify the subnet mask.
     */
    public String staticSubnetMask;

    /**
     * Type of proxy.
     */
    public int proxyState;

    /**
     * Host name of Proxy server.
     */
    public String proxyHostname;

    /**
     * Port number of Proxy server.
     */
    public int proxyPort;

    /**
     * Proxy auto-config URL.
     */
    public String proxyPacUrl;

    /**
     * Filled by fromWifiAdminProfile from the first AuthConfig in the profile's proxy list, at API
     * level 20 or later only; any further entries are ignored.
     */
    public String proxyUsername;
    /**
     * Comes from the same first AuthConfig entry as proxyUsername, under the same level check.
     */
    public String proxyPassword;

    /**
     * All fields start at their defaults: wepKeyId is -1, the proxy ints are 0, and strings are
     * null.
     */
    public WifiAdminConfig() {
    }

    /**
     * Returns null for a null profile. privateKey is not copied on this path and stays null.
     * Example: on a level-17 device with a proxy auth list, the proxy host and static IP fields
     * are copied, but proxyUsername and proxyPassword stay null because the credential block needs
     * level 20.
     */
    public static WifiAdminConfig fromWifiAdminProfile(WifiAdminProfile profile) {
        LogUtil.debug("WifiAdminProfileSAFE", "convertFrom from WifiAdminProfile to WifiAdminProfileSAFE-begin");
        if (profile == null) {
            LogUtil.debug("WifiAdminProfileSAFE", "WifiAdminProfile is null, return..");
            return null;
        }

        WifiAdminConfig config = new WifiAdminConfig();
        config.ssid = profile.ssid;
        config.security = profile.security;
        config.anonymousIdentity = profile.anonymousIdentity;
        config.caCertificate = profile.caCertificate;
        config.clientCertification = profile.clientCertification;
        config.password = profile.password;
        config.phase2 = profile.phase2;
        config.psk = profile.psk;
        config.userIdentity = profile.userIdentity;
        config.wepKey1 = profile.wepKey1;
        config.wepKey2 = profile.wepKey2;
        config.wepKey3 = profile.wepKey3;
        config.wepKey4 = profile.wepKey4;
        config.wepKeyId = profile.wepKeyId;
        // Below level 17 these ten fields keep their defaults: null strings, 0 for proxyState and
        // proxyPort, and false for staticIpEnabled.
        if (KnoxApiLevel.isApiLevelAtLeast17()) {
            config.proxyState = profile.proxyState;
            config.proxyHostname = profile.proxyHostname;
            config.proxyPort = profile.proxyPort;
            config.proxyPacUrl = profile.proxyPacUrl;
            config.staticGateway = profile.staticGateway;
            config.staticIp = profile.staticIp;
            config.staticIpEnabled = profile.staticIpEnabled;
            config.staticPrimaryDns = profile.staticPrimaryDns;
            config.staticSecondaryDns = profile.staticSecondaryDns;
            config.staticSubnetMask = profile.staticSubnetMask;
        }
        if (KnoxApiLevel.isApiLevelAtLeast20()) {
            List<AuthConfig> authlist = profile.proxyAuthConfigList;
            // A null or empty list, or a null first entry, leaves both credentials null.
            if (authlist != null && authlist.size() > 0) {
                AuthConfig auth = authlist.get(0);
                if (auth != null) {
                    config.proxyUsername = auth.getUsername();
                    config.proxyPassword = auth.getPassword();
                }
            }
        }
        LogUtil.debug("WifiAdminProfileSAFE", "convertFrom from WifiAdminProfile to WifiAdminProfileSAFE-end");
        return config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each masked field prints a fixed "*****" whether or not a value is set, so the text does not
     * show whether it is empty. The other fields, null ones included, print as they are.
     */
    @Override
    public String toString() {
        return "mAnonymousIdentity: " + anonymousIdentity
            + " mCACertificate: " + caCertificate
            + " mClientCertification: " + clientCertification
            + " mPassword: *****"
            + " mPhase2: " + phase2
            + " mPrivateKey: " + privateKey
            + " mPSK: *****"
            + " mSecurity: " + security
            + " mSSID: " + ssid
            + " mUserIdentity: " + userIdentity
            + " mWepKey1: *****"
            + " mWepKey2: *****"
            + " mWepKey3: *****"
            + " mWepKey4: *****"
            + " mWepKeyId: " + wepKeyId
            + " mStaticGateway: " + staticGateway
            + " mStaticIp: " + staticIp
            + " mStaticIpEnabled: " + staticIpEnabled
            + " mStaticPrimaryDns: " + staticPrimaryDns
            + " mStaticSecondaryDns: " + staticSecondaryDns
            + " mStaticSubnetMask: " + staticSubnetMask
            + " mProxyState: " + proxyState
            + " mProxyHostname: " + proxyHostname
            + " mProxyPort: " + proxyPort
            + " mProxyPacUrl: " + proxyPacUrl
            + " mProxyUsername: " + proxyUsername
            + " mProxyPassword: *****";
    }

    /**
     * The order here is the wire format. It is fourteen strings, then the WEP key index and proxy
     * state as ints, the proxy host name, the port as an int, the PAC URL, and the proxy user name
     * and password. Last come gateway and IP, the static-IP flag as a byte, and the three
     * remaining static strings. The Parcel constructor must read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(anonymousIdentity);
        dest.writeString(caCertificate);
        dest.writeString(clientCertification);
        dest.writeString(password);
        dest.writeString(phase2);
        dest.writeString(privateKey);
        dest.writeString(psk);
        dest.writeString(security);
        dest.writeString(ssid);
        dest.writeString(userIdentity);
        dest.writeString(wepKey1);
        dest.writeString(wepKey2);
        dest.writeString(wepKey3);
        dest.writeString(wepKey4);
        dest.writeInt(wepKeyId);
        dest.writeInt(proxyState);
        dest.writeString(proxyHostname);
        dest.writeInt(proxyPort);
        dest.writeString(proxyPacUrl);
        dest.writeString(proxyUsername);
        dest.writeString(proxyPassword);
        dest.writeString(staticGateway);
        dest.writeString(staticIp);
        // Written as 1 for true and 0 for false.
        dest.writeByte(staticIpEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(staticPrimaryDns);
        dest.writeString(staticSecondaryDns);
        dest.writeString(staticSubnetMask);
    }

    public static final Creator<WifiAdminConfig> CREATOR = new Creator<WifiAdminConfig>() {
        @Override
        public WifiAdminConfig createFromParcel(Parcel in) {
            return new WifiAdminConfig(in);
        }

        @Override
        public WifiAdminConfig[] newArray(int size) {
            return new WifiAdminConfig[size];
        }
    };

    /**
     * Mirrors writeToParcel field by field, and any nonzero flag byte counts as enabled. The
     * constructor is protected, so code outside the package and its subclasses gets parcel-built
     * instances through CREATOR.
     */
    protected WifiAdminConfig(Parcel in) {
        anonymousIdentity = in.readString();
        caCertificate = in.readString();
        clientCertification = in.readString();
        password = in.readString();
        phase2 = in.readString();
        privateKey = in.readString();
        psk = in.readString();
        security = in.readString();
        ssid = in.readString();
        userIdentity = in.readString();
        wepKey1 = in.readString();
        wepKey2 = in.readString();
        wepKey3 = in.readString();
        wepKey4 = in.readString();
        wepKeyId = in.readInt();
        proxyState = in.readInt();
        proxyHostname = in.readString();
        proxyPort = in.readInt();
        proxyPacUrl = in.readString();
        proxyUsername = in.readString();
        proxyPassword = in.readString();
        staticGateway = in.readString();
        staticIp = in.readString();
        staticIpEnabled = in.readByte() != 0;
        staticPrimaryDns = in.readString();
        staticSecondaryDns = in.readString();
        staticSubnetMask = in.readString();
    }
}
