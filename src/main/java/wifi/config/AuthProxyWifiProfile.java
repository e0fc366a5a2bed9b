/*
 * Extends the proxy profile with one proxy credential, added to proxyAuthConfigList only when both
 * the username and the password are non-empty.
 */
package wifi.config;

import android.text.TextUtils;

import com.samsung.android.knox.net.AuthConfig;

import app.knox.aidl.WifiAdminConfig;

class AuthProxyWifiProfile extends ProxyWifiProfile {
    @Override
    public void buildProfile(WifiAdminConfig wifiAdminConfig) {
        super.buildProfile(wifiAdminConfig);
        if (!TextUtils.isEmpty(wifiAdminConfig.proxyUsername) && !TextUtils.isEmpty(wifiAdminConfig.proxyPassword)) {
            this.profile.proxyAuthConfigList.add(new AuthConfig(wifiAdminConfig.proxyUsername, wifiAdminConfig.proxyPassword));
        }
    }
}
