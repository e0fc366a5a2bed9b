package app.wifi.policy;

import app.wifi.WifiConfig;

import java.util.List;

/**
 * Definition of APIs for provisioning of SAFE Admin and Non-SAFE Admin
 */
public abstract interface WifiManagerApi {

    /** Android or SAFE general APIs **/
    public boolean setAllowWifiStateChange(boolean allow);

    /**
     * loadPolicies stores the boolean returned by these setters as the row's policyResult.
     */
    public boolean setAllowAutomaticConnection(boolean enable);

    public boolean setAllowWifiApSettingUserModification(boolean allow);

    public boolean setWifiSsidsToWhiteList(List<String> ssids);

    public boolean setWifiSsidsToBlackList(List<String> ssids);

    /**
     * loadPolicies uses the add variants. applyWifiPolicy uses the set variants when reverting.
     */
    public boolean addWifiSsidsToWhiteList(List<String> ssids);

    public boolean addWifiSsidsToBlackList(List<String> ssids);

    /**
     * loadPolicies calls this with true after each add.
     */
    public boolean activateWifiSsidRestriction(boolean activate);

    /**
     * psk is null when the profile has no Password.
     */
    public boolean addWifiNetwork(String SSID, String securityType, String psk);

    /** SAFE only APIs **/
    // BlockedNetworkSSID
    public boolean addBlockedNetworkSsid(String SSID);

    // AllowUserPolicyChanges
    public boolean setAllowUserPolicyChanges(boolean enabled);

    // PromptCredentialsEnabled
    public boolean setPromptCredentialsEnabled(boolean enabled);

    // MinimumRequiredSecurity
    public boolean setMinimumRequiredSecurity(int requiredSecurity);

    // TlsCertificateSecurityLevel
    public boolean setTlsCertificateSecurityLevel(int level);

    // PasswordHidden
    public boolean setPasswordHidden(boolean hidden);

    // AllowOpenWifiAp
    public boolean setAllowOpenWifiAp(boolean allowOpenWifi);

    // AllowUserProfiles
    public boolean setAllowUserProfiles(boolean hidden);

    // BlockedNetworkSSID
    public boolean checkSsidAllowed(String SSID);
    
    /** Samsung Non-SAFE only APIs **/
    public boolean addNetwork(WifiConfig config);

}
