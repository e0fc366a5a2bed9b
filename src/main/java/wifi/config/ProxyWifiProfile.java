/*
 * Builds on the basic profile by adding proxy settings, and submits it with setWifiProfile without
 * the logging the basic version does.
 */
package wifi.config;

import android.text.TextUtils;

import com.samsung.android.knox.net.wifi.WifiPolicy;

import app.knox.aidl.WifiAdminConfig;

class ProxyWifiProfile extends BasicWifiConfig {
    @Override
    public boolean applyConfig(WifiPolicy wifiPolicy, WifiAdminConfig wifiAdminConfig) {
        buildProfile(wifiAdminConfig);
        return wifiPolicy.setWifiProfile(this.profile);
    }

    @Override
    public void buildProfile(final WifiAdminConfig wifiAdminConfig) {
        super.buildProfile(wifiAdminConfig);
        // proxyState and proxyPort are copied as they are, while the hostname and the PAC URL are
        // copied only when non-empty.
        this.profile.proxyState = wifiAdminConfig.proxyState;
        if (!TextUtils.isEmpty(wifiAdminConfig.proxyHostname)) {
            this.profile.proxyHostname = wifiAdminConfig.proxyHostname;
        }
        this.profile.proxyPort = wifiAdminConfig.proxyPort;
        if (!TextUtils.isEmpty(wifiAdminConfig.proxyPacUrl)) {
            this.profile.proxyPacUrl = wifiAdminConfig.proxyPacUrl;
        }
        if (!TextUtils.isEmpty(wifiAdminConfig.staticGateway)) {
            this.profile.staticGateway = wifiAdminConfig.staticGateway;
        }
        // Unlike the basic build, staticIp is taken whenever it is non-empty, even when
        // staticIpEnabled is false.
        if (!TextUtils.isEmpty(wifiAdminConfig.staticIp)) {
            this.profile.staticIp = wifiAdminConfig.staticIp;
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
        // The flag is assigned last, straight from the config, so the profile's enabled state
        // always matches the config, whatever staticIp holds.
        this.profile.staticIpEnabled = wifiAdminConfig.staticIpEnabled;
    }
}
