/*
 * Checks the device's saved wifi networks against a requested profile and adds profiles through
 * WifiProfileManager, using the platform WifiManager. A lazily created singleton holds a static
 * WifiManager handle that its constructor fills in, so isWifiConfigured only runs once getInstance
 * has built the instance. Profiles describe their security as a bit mask. isSecurityTypeSupported
 * decides whether a mask can be handled. isWifiConfigured compares the mask with the key
 * management and EAP method of each saved network whose SSID matches. Apart from addNetwork, every
 * interface setter and checker returns false without calling the platform.
 */
package app.wifi.policy;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import app.log.LogUtil;
import app.wifi.WifiConfig;
import app.wifi.WifiProfileManager;

import com.telravio.directcontrol.IdentityApplication;

import java.util.List;

/**
 * Implements the WifiManager APIs for a normal Android device, Samsung (non SAFE) or other Android
 * (use resources common to Android and SAFE).
 * Security type bits: 0x2 NONE, 0x4 WEP, 0x8 PSK, 0x10 EAP-PEAP, 0x40 EAP-TLS, 0x80 EAP-TTLS.
 */
public final class WifiManagerNative implements  WifiManagerApi {

    private static final String TAG = "WifiManagerNative";

    private static WifiManagerNative sInstance;

    /**
     * Static, but written by the instance constructor, so it stays null until getInstance has run
     * once.
     */
    private static WifiManager sWifiManager;

    private WifiManagerNative() {
        Context appContext = IdentityApplication.getInstance().getApplicationContext();
        sWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    public static WifiManagerNative getInstance() {
        if (sInstance == null) {
            sInstance = new WifiManagerNative();
        }
        return sInstance;
    }

    /**
     * Returns true only when the saved network uses WPA-EAP key management and its EAP method has
     * its bit set in securityType: PEAP needs 0x10, TLS needs 0x40 and TTLS needs 0x80. Example:
     * the mask 0x50 against a TLS network gives 0x50 & 0x40 = 0x40, so true; the same mask against
     * a TTLS network gives 0, so false.
     */
    private boolean matchesEapSecurity(int securityType,
            WifiConfiguration config) {
        boolean result = false;
        boolean wpaEap = config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP);
        LogUtil.debug(TAG, "wpaEap: " + wpaEap);
        if (!wpaEap) {
            // no need to check anymore if the config is not EAP
            return false;
        }
        WifiEnterpriseConfig enterpriseConfig = config.enterpriseConfig;
        // Without an enterprise config there is no EAP method to compare, so the result stays
        // false.
        if (enterpriseConfig != null) {
            int eapMethod = enterpriseConfig.getEapMethod();
            LogUtil.debug(TAG, "eapMethod: " + eapMethod);
            switch (eapMethod) {
            case WifiEnterpriseConfig.Eap.PEAP:
                if ((securityType & 0x10) > 0) {
                    result = true;
                }
                break;

            case WifiEnterpriseConfig.Eap.TLS:
                if ((securityType & 0x40) > 0) {
                    result = true;
                }
                break;

            case WifiEnterpriseConfig.Eap.TTLS:
                if ((securityType & 0x80) > 0) {
                    result = true;
                }
                break;

            // Any other EAP method has no bit in the mask and leaves the result false.
            default:
                // do nothing
            }
        }
        return result;
    }

    /** SAFE or Non-SAFE, APIs **/
    @Override
    public boolean setAllowWifiStateChange(boolean allow) {
        // Like the other interface methods below except addNetwork, this returns false and changes
        // nothing on the device.
        return false;
    }

    @Override
    public boolean setAllowAutomaticConnection(boolean enable) {
        return false;
    }

    @Override
    public boolean setAllowWifiApSettingUserModification(boolean allow) {
        return false;
    }

    @Override
    public boolean setWifiSsidsToWhiteList(List<String> ssids) {
        return false;
    }

    @Override
    public boolean setWifiSsidsToBlackList(List<String> ssids) {
        return false;
    }

    @Override
    public boolean addWifiSsidsToWhiteList(List<String> ssids) {
        return false;
    }

    @Override
    public boolean addWifiSsidsToBlackList(List<String> ssids) {
        return false;
    }

    @Override
    public boolean activateWifiSsidRestriction(boolean activate) {
        return false;
    }

    @Override
    public boolean addWifiNetwork(String SSID, String securityType, String psk) {
        return false;
    }

    /** SAFE only APIs **/
    // BlockedNetworkSSID
    @Override
    public boolean addBlockedNetworkSsid(String SSID) {
        return false;
    }

    // AllowUserPolicyChanges
    @Override
    public boolean setAllowUserPolicyChanges(boolean enabled) {
        return false;
    }

    // PromptCredentialsEnabled
    @Override
    public boolean setPromptCredentialsEnabled(boolean enabled) {
        return false;
    }

    // MinimumRequiredSecurity
    @Override
    public boolean setMinimumRequiredSecurity(int requiredSecurity) {
        return false;
    }

    // TlsCertificateSecurityLevel
    @Override
    public boolean setTlsCertificateSecurityLevel(int level) {
        return false;
    }

    // PasswordHidden
    @Override
    public boolean setPasswordHidden(boolean hidden) {
        return false;
    }

    // AllowOpenWifiAp
    @Override
    public boolean setAllowOpenWifiAp(boolean allowOpenWifi) {
        return false;
    }

    // AllowUserProfiles
    @Override
    public boolean setAllowUserProfiles(boolean hidden) {
        return false;
    }

    // BlockedNetworkSSID
    @Override
    public boolean checkSsidAllowed(String SSID) {
        return false;
    }

    @Override
    public boolean addNetwork(WifiConfig config) {
        // Success is judged from config.errorOccurredInConfig after the call: zero gives true, any
        // other value gives false.
        WifiProfileManager.addNonSafeWifiProfile(config);
        return (config.errorOccurredInConfig == 0);
    }

    /**
     * Any mask containing NONE (0x2), WEP (0x4) or PSK (0x8) is supported outright. Only a pure
     * EAP mask is delegated: the PEAP bit asks isEnterpriseSupported, and otherwise the TLS or
     * TTLS bit asks isPersonalSupported. A mask with none of these bits, such as 0, gives false.
     */
    public boolean isSecurityTypeSupported(WifiConfig config) {
        boolean isSupported = false;
        int securityType = config.securityType;
        if (((securityType & 0x4) <= 0)
                && ((securityType & 0x8) <= 0)
                && ((securityType & 0x2) <= 0)) {
            // PEAP is checked first, so a mask of 0x50 (PEAP plus TLS) is decided by
            // isEnterpriseSupported alone.
            if ((securityType & 0x10) > 0) {
                isSupported = WifiManagerUtils.isEnterpriseSupported();
            } else if ((securityType & 0x40) > 0
                    || (securityType & 0x80) > 0) {
                isSupported = WifiManagerUtils.isPersonalSupported();
            }
        } else {
            isSupported = true;
        }
        LogUtil.debug(TAG, "isSupportedSecurityType:" + isSupported);
        return isSupported;
    }

    /**
     * Returns true when a saved network has the same SSID, as judged by
     * WifiProfileManager.isSameSsid, and a security setting that fits config.securityType. A null
     * config, no saved networks or a SecurityException gives false. The first network that fits
     * ends the search.
     */
    public boolean isWifiConfigured(WifiConfig config) {
        boolean result = false;
        LogUtil.debug(TAG, "isWifiConfigured-begin");
        if(config == null) {
            return false;
        }
        try {

            List<WifiConfiguration> configuredNetworks = sWifiManager.getConfiguredNetworks();

            // getConfiguredNetworks may return null, which is treated as an empty list.
            int num = (configuredNetworks == null) ? 0 : configuredNetworks.size();
            for (int i = 0; i < num; i++) {
                WifiConfiguration currentConfig = configuredNetworks.get(i);
                LogUtil.debug(TAG, "ssid=" + currentConfig.SSID);
                if (WifiProfileManager.isSameSsid(config.getSsid(), currentConfig.SSID)) {
                    boolean none = currentConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
                    boolean wpaPsk = currentConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK);
                    LogUtil.debug(TAG, "WifiConfiguration.KeyMgmt none:" + none + ", wpaPsk:" + wpaPsk
                            + ", ieee8021x:"
                            + currentConfig.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X));
                    int securityType = config.securityType;
                    // Bits are tried in the order NONE, WEP, PSK, EAP. NONE and WEP both accept a
                    // network whose key management includes NONE, so a WEP request also matches an
                    // open network with the same SSID.
                    if ((securityType & 0x2) > 0 && none) {
                        LogUtil.debug(TAG, "type = NONE");
                        result = true;
                        break;
                    } else if ((securityType & 0x4) > 0 && none) {
                        LogUtil.debug(TAG, "type = WEP");
                        result = true;
                        break;
                    } else if ((securityType & 0x8) > 0 && wpaPsk) {
                        LogUtil.debug(TAG, "type = PSK");
                        // A PSK network only counts when its preSharedKey is not null; otherwise
                        // the loop moves to the next saved network and skips the unsupported log.
                        if (currentConfig.preSharedKey != null) {
                            LogUtil.debug(TAG, "preSharedKey is not null");
                            result = true;
                            break;
                        }
                        continue;
                    } else if (matchesEapSecurity(securityType, currentConfig)) {
                        LogUtil.debug(TAG, "type is EAP-PEAP, EAP-TLS or EAP-TTLS");
                        result = true;
                        break;
                    }
                    // A same-SSID network whose security fits none of the bits is logged here, and
                    // the search goes on.
                    LogUtil.debug(TAG, "we don't support security: " + config.securityType);
                }

            }
        } catch (SecurityException e) {
            // The exception leaves result false, because every path that sets it true breaks out
            // of the loop at once.
            LogUtil.warn(TAG, "Problem configuring wifi networks: " + e.getMessage());
            e.printStackTrace();
        }
        LogUtil.debug(TAG, "isWifiConfigured-end. result=" + result);
        return result;
    }

}
