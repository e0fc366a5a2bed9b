/*
 * Fills the inherited WifiAdminProfile from a WifiAdminConfig and submits it through
 * WifiPolicy.setWifiProfile, logging and returning that call's result. buildProfile replaces the
 * profile on every call, so nothing from an earlier config carries over. Subclasses extend the
 * build by calling super first and then adding fields.
 */
package wifi.config;

import android.text.TextUtils;

import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.net.wifi.WifiPolicy;

import app.knox.aidl.WifiAdminConfig;
import app.log.LogUtil;

class BasicWifiConfig extends WifiConfigStrategy {
    private static final String tag = "d";

    @Override
    public boolean applyConfig(WifiPolicy wifiPolicy, WifiAdminConfig wifiAdminConfig) {
        buildProfile(wifiAdminConfig);
        if (!wifiPolicy.setWifiProfile(this.profile)) {
            LogUtil.debug(tag, "applyConfig-setWifiProfile: false");
            return false;
        }
        LogUtil.debug(tag, "applyConfig-setWifiProfile: true");
        return true;
    }

    public void buildProfile(WifiAdminConfig wifiAdminConfig) {
        // The profile is rebuilt from scratch, so any field not assigned below keeps
        // WifiAdminProfile's own default.
        this.profile = new WifiAdminProfile();
        WifiAdminProfile wifiAdminProfile = this.profile;
        // SSID, identity, certificate, key and security fields are copied as they are, nulls
        // included.
        wifiAdminProfile.ssid = wifiAdminConfig.ssid;
        wifiAdminProfile.anonymousIdentity = wifiAdminConfig.anonymousIdentity;
        wifiAdminProfile.caCertificate = wifiAdminConfig.caCertificate;
        wifiAdminProfile.clientCertification = wifiAdminConfig.clientCertification;
        wifiAdminProfile.password = wifiAdminConfig.password;
        wifiAdminProfile.phase2 = wifiAdminConfig.phase2;
        wifiAdminProfile.psk = wifiAdminConfig.psk;
        wifiAdminProfile.security = wifiAdminConfig.security;
        wifiAdminProfile.userIdentity = wifiAdminConfig.userIdentity;
        wifiAdminProfile.wepKey1 = wifiAdminConfig.wepKey1;
        wifiAdminProfile.wepKey2 = wifiAdminConfig.wepKey2;
        wifiAdminProfile.wepKey3 = wifiAdminConfig.wepKey3;
        wifiAdminProfile.wepKey4 = wifiAdminConfig.wepKey4;
        wifiAdminProfile.wepKeyId = wifiAdminConfig.wepKeyId;
        // staticIp is copied only when staticIpEnabled is true; otherwise both keep the new
        // profile's defaults.
        if (wifiAdminConfig.staticIpEnabled) {
            this.profile.staticIpEnabled = true;
            this.profile.staticIp = wifiAdminConfig.staticIp;
        }
        // Gateway, DNS and mask are copied whenever they are non-empty, regardless of
        // staticIpEnabled, so an empty string never replaces the default.
        if (!TextUtils.isEmpty(wifiAdminConfig.staticGateway)) {
            this.profile.staticGateway = wifiAdminConfig.staticGateway;
        }
        if (!TextUtils.isEmpty(wifiAdminConfig.staticPrimaryDns)) {
            this.profile.staticPrimaryDns = wifiAdminConfig.staticPrimaryDns;
        }
        if (!TextUtils.isEmpty(wifiAdminConfig.staticSecondaryDns)) {
            this.profile.staticSecondaryDns = wifiAdminConfig.staticSecondaryDns;
        }
        if (!TextUtils.isEmpty(wifiAdminConfig.staticSubnetMask)) {
            this.profile.staticSubnetMask = wifiAdminConfig.staticSubnetMask;
        }
    }
}
