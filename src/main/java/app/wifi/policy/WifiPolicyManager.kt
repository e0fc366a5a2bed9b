/*
 * Applies Wi-Fi policy through a remote agent service that it takes from SamsungAgentManager: SSID
 * allow and block lists, security and connection rules, network profiles and their certificates.
 * Most public methods follow one path: read the agent service from the shared policy manager,
 * return false (or null) when it is absent, forward a single call, and turn a RemoteException into
 * a logged false. addNetwork first installs certificates through FileUtility and then sends a
 * built profile. isWifiConfigured reads a stored profile back and compares it field by field with
 * a WifiConfig. The single instance is created lazily by getInstance.
 */
package app.wifi.policy

import android.os.RemoteException
import app.knox.aidl.AgentService
import app.knox.aidl.WifiAdminConfig
import app.log.LogUtil
import app.policy6.SamsungAgentManager
import app.util.FileUtility
import app.wifi.WifiConfig
import org.apache.commons.lang3.StringUtils

/**
 * Only getInstance can create an instance, because the constructor is private. policyManager is
 * fixed once in init, but every method reads policyManager.agentService again on each call instead
 * of keeping it.
 */
class WifiPolicyManager private constructor() : WifiManagerApi {
    /**
     * Assigned in init from SamsungAgentManager.getInstance() and never reassigned afterwards.
     */
    private val policyManager: SamsungAgentManager

    /**
     * Installs the root certificate, then the client certificate, for one WifiConfig. With a null
     * agentService it returns false and attempts no install. When the root install fails it
     * returns false and does not touch the client certificate. Otherwise it returns the client
     * install result. If the root install succeeds and the client install fails, the root
     * certificate stays installed.
     */
    private fun installCertificate(agentService: AgentService?, wifiObject: WifiConfig): Boolean {
        var isCertInstallable: Boolean
        LogUtil.debug("WifiPolicyManagerSAFE", "installCertificate-begin")
        if (agentService == null) {
            return false
        }
        var isRootCertInstalled = FileUtility.installCertificate(
            agentService,
            0,
            wifiObject.rootCertInstallName,
            wifiObject.rootCertFileName,
            null,
            2
        )
        LogUtil.debug("WifiPolicyManagerSAFE", "FileUltility.installCertificate - Root: $isRootCertInstalled")
        // The client certificate is only installed once the root certificate is in place
        if (isRootCertInstalled) {
            isCertInstallable = FileUtility.installCertificate(
                agentService,
                1,
                wifiObject.userCertInstallName,
                wifiObject.userCertFileName,
                wifiObject.clientCertPassword,
                2
            )
            LogUtil.debug("WifiPolicyManagerSAFE", "FileUltility.installCertificate - client: $isCertInstallable")
        } else {
            // isRootCertInstalled is false on this branch, so the method returns false.
            isCertInstallable = isRootCertInstalled
        }
        return isCertInstallable
    }

    /**
     * Returns true when both arguments are null or equal. When first is null and second is not,
     * the Elvis operator gives false.
     */
    private fun objectsEqual(first: Any?, second: Any?): Boolean {
        if (first == second) {
            return true
        }
        return first?.equals(second) ?: false
    }

    /**
     * Passes the list to the agent's removeWifiSsidsFromWhiteList and returns that call's answer.
     * Like the other forwarding methods, it returns false both when the service is missing and
     * when a RemoteException occurs, so a caller cannot tell a failed call from a refused one.
     */
    override fun setWifiSsidsToWhiteList(ssids: List<String>): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "removeWifiSsidsFromWhiteList-begin ssids: $ssids")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        // Only RemoteException is caught, so any other exception thrown by the agent call reaches
        // the caller.
        try {
            isSuccess = agentService.removeWifiSsidsFromWhiteList(ssids)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "removeWifiSsidsFromWhiteList-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Forwards enable unchanged to the agent's setPromptCredentialsEnabled and returns its result,
     * or false on a missing service or RemoteException.
     */
    override fun setPromptCredentialsEnabled(enable: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "setPromptCredentialsEnabled-begin enable: $enable")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setPromptCredentialsEnabled(enable)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setPromptCredentialsEnabled-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Sends the ssid to the agent's removeBlockedNetwork and returns that result.
     */
    override fun addBlockedNetworkSsid(ssid: String): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "removeBlockedNetwork-begin ssid: $ssid")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.removeBlockedNetwork(ssid)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "removeBlockedNetwork-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Forwards activate to the agent's activateWifiSsidRestriction and returns the agent's answer.
     */
    override fun activateWifiSsidRestriction(activate: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "activateWifiSsidRestriction-begin activate: $activate")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.activateWifiSsidRestriction(activate)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "activateWifiSsidRestriction-end result: $isSuccess")
        return isSuccess
    }

    /**
     * secType is passed through without any range or flag check here, so any int reaches the
     * agent.
     */
    override fun setMinimumRequiredSecurity(secType: Int): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "setMinimumRequiredSecurity-begin secType: $secType")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setMinimumRequiredSecurity(secType)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setMinimumRequiredSecurity-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Forwards allow to the agent's allowOpenWifiAp and returns its result.
     */
    override fun setAllowOpenWifiAp(allow: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "allowOpenWifiAp-begin allow: $allow")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.allowOpenWifiAp(allow)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "allowOpenWifiAp-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Passes the list to the agent's removeWifiSsidsFromBlackList and returns that call's answer.
     */
    override fun setWifiSsidsToBlackList(ssids: List<String>): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "removeWifiSsidsFromBlackList-begin ssids: $ssids")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.removeWifiSsidsFromBlackList(ssids)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "removeWifiSsidsFromBlackList-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Passes the list to the agent's addWifiSsidsToWhiteList. An empty list is forwarded as is.
     */
    override fun addWifiSsidsToWhiteList(ssids: List<String>): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "addWifiSsidsToWhiteList-begin ssids: $ssids")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.addWifiSsidsToWhiteList(ssids)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "addWifiSsidsToWhiteList-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Adds a network profile in three ordered steps: install certificates when bit 64 is set,
     * check isValid, then build the profile and send it with addWifiProfile.
     */
    override fun addNetwork(wifiConfigObj: WifiConfig): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "addWifiProfile-begin")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        // EAP-TLS profiles need their certificates installed first
        if (wifiConfigObj.securityType and 64 > 0) {
            // For example, securityType 72 has bit 64 set (72 and 64 = 64), so certificates are
            // installed. securityType 16 gives 0 and skips this step. A failed install ends the
            // call before isValid is checked.
            if (!installCertificate(agentService, wifiConfigObj)) {
                return false
            }
        }
        try {
            // isValid is checked only after any certificate install. A config that fails here
            // therefore returns false, and its certificates may already be installed.
            if (!wifiConfigObj.isValid) {
                return false
            }
            // An IllegalArgumentException from anywhere in this try block is logged and leads to
            // false, as a RemoteException does.
            val wifiAdminProfileSAFE = wifiConfigObj.buildReusableWifiInfo()
            LogUtil.debug("WifiPolicyManagerSAFE", "wifiAdminProfileSAFE.mSecurity: " + wifiAdminProfileSAFE.security)
            isSuccess = agentService.addWifiProfile(wifiAdminProfileSAFE)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        } catch (e2: IllegalArgumentException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e2.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "addWifiProfile-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Forwards enable to the agent's setAutomaticWifiConnection and returns its result.
     */
    override fun setAllowAutomaticConnection(enable: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "setAutomaticConnectionToWifi-begin enable: $enable")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setAutomaticWifiConnection(enable)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setAutomaticConnectionToWifi-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Returns true when any of bits 2, 4, 8, 16, 64 or 128 is set in securityType, and does not
     * require the agent service. These are the bits that isWifiConfigured pairs with the Open,
     * WEP, PSK, PEAP, EAP-TLS and TTLS strings. For example, 32 gives false and 72 (64 plus 8)
     * gives true.
     */
    fun isSupportedSecurityType(wifiObject: WifiConfig): Boolean {
        val isSupported =
            wifiObject.securityType and 16 > 0 || wifiObject.securityType and 64 > 0 || wifiObject.securityType and 128 > 0 || wifiObject.securityType and 4 > 0 || wifiObject.securityType and 8 > 0 || wifiObject.securityType and 2 > 0
        LogUtil.debug("WifiPolicyManagerSAFE", "isSupportedSecurityType:$isSupported")
        return isSupported
    }

    /**
     * Sends the ssid to the agent's addBlockedNetwork and returns that result.
     */
    override fun checkSsidAllowed(ssid: String): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "addBlockedNetwork-begin ssid: $ssid")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.addBlockedNetwork(ssid)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "addBlockedNetwork-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Returns null when the service is missing or a RemoteException is caught. Otherwise it
     * returns whatever the agent gives for the ssid, which may itself be null.
     */
    fun getWifiProfile(ssid: String): WifiAdminConfig? {
        var result: WifiAdminConfig? = null
        LogUtil.debug("WifiPolicyManagerSAFE", "getWifiProfile-begin ssid: $ssid")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return null
        }
        try {
            result = agentService.getWifiProfile(ssid)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "getWifiProfile-end result: $result")
        return result
    }

    /**
     * Checks whether the agent's stored profile for wifiObject.ssid matches wifiObject. The stored
     * security string must pair with a bit set in securityType, and for the EAP types certain
     * fields must also match.
     */
    fun isWifiConfigured(wifiObject: WifiConfig?): Boolean {
        // Starts as true, so the Open, WEP and PSK branches, which only log, report a match. Every
        // failing path sets it to false.
        var isWifiExist = true
        LogUtil.debug("WifiPolicyManagerSAFE", "isWifiConfigured-begin")
        if (wifiObject == null) {
            LogUtil.debug("WifiPolicyManagerSAFE", "wifi == null, isWifiConfigured-end")
            return false
        }
        // A missing service or a RemoteException inside getWifiProfile also gives null here, and
        // such cases land in the final else as not configured.
        val wifiAdminProfileSAFE = getWifiProfile(wifiObject.ssid)
        if (wifiAdminProfileSAFE != null) {
            // The branches are tried in order, and the first bit-and-string pair that matches
            // wins. For example, securityType 10 (2 plus 8) with stored "WPA/WPA2 PSK" fails the
            // Open and WEP tests, matches the PSK test, and returns true.
            if (wifiObject.securityType and 2 > 0 && wifiAdminProfileSAFE.security == "Open") {
                LogUtil.debug("WifiPolicyManagerSAFE", "type = NONE")
            } else if (wifiObject.securityType and 4 > 0 && wifiAdminProfileSAFE.security == "WEP") {
                LogUtil.debug("WifiPolicyManagerSAFE", "type = WEP")
            } else if (wifiObject.securityType and 8 > 0 && wifiAdminProfileSAFE.security == "WPA/WPA2 PSK") {
                LogUtil.debug("WifiPolicyManagerSAFE", "type = PSK")
            } else if (wifiObject.securityType and 64 > 0 && wifiAdminProfileSAFE.security == "802.1x EAP-TLS") {
                LogUtil.debug("WifiPolicyManagerSAFE", "type = EAP-TLS")
                val agentService = policyManager.agentService
                // Both the client certificate (argument 1) and the root certificate (argument 0)
                // must already exist on the agent before any field is compared.
                val isClientCertExist = FileUtility.isCertExist(agentService, 1, wifiObject.userCertInstallName, 2)
                val isRootCertExist = FileUtility.isCertExist(agentService, 0, wifiObject.rootCertInstallName, 2)
                if (isClientCertExist && isRootCertExist) {
                    // The stored profile must name the same user, the root certificate as its CA,
                    // and the user certificate as both its client certificate and its private key.
                    // Any difference gives false.
                    if (!objectsEqual(wifiAdminProfileSAFE.userIdentity, wifiObject.username) || !objectsEqual(
                            wifiAdminProfileSAFE.caCertificate,
                            wifiObject.rootCertInstallName
                        ) || !objectsEqual(wifiAdminProfileSAFE.clientCertification, wifiObject.userCertInstallName) || !objectsEqual(
                            wifiAdminProfileSAFE.privateKey,
                            wifiObject.userCertInstallName
                        )
                    ) {
                        isWifiExist = false
                    }
                } else {
                    isWifiExist = false
                }
            } else if (wifiObject.securityType and 16 > 0 && wifiAdminProfileSAFE.security == "802.1x EAP-PEAP" || wifiObject.securityType and 128 > 0 && wifiAdminProfileSAFE.security == "802.1x EAP-TTLS") {
                LogUtil.debug("WifiPolicyManagerSAFE", "type = " + wifiAdminProfileSAFE.security)
                // A missing anonymousIdentity or phase2 is turned into "" before comparing.
                // StringUtils.equals(null, "") is false, so without this step a stored profile
                // with no value would never match an empty outerIdentity or innerAuthentication.
                // The change is made only on the returned profile object.
                if (wifiAdminProfileSAFE.anonymousIdentity == null) {
                    wifiAdminProfileSAFE.anonymousIdentity = ""
                }
                if (wifiAdminProfileSAFE.phase2 == null) {
                    wifiAdminProfileSAFE.phase2 = ""
                }
                // The username and outer identity must match exactly, while phase2 is compared
                // with innerAuthentication ignoring case.
                if (!StringUtils.equals(wifiAdminProfileSAFE.userIdentity, wifiObject.username) || !StringUtils.equals(
                        wifiAdminProfileSAFE.anonymousIdentity,
                        wifiObject.outerIdentity
                    ) || !StringUtils.equalsIgnoreCase(
                        wifiAdminProfileSAFE.phase2,
                        wifiObject.innerAuthentication
                    )
                ) {
                    isWifiExist = false
                }
            } else {
                // Reached when the stored security string is none of those above, or when its
                // matching bit is not set in wifiObject.securityType.
                LogUtil.debug("WifiPolicyManagerSAFE", "we don't support security: " + wifiAdminProfileSAFE.security)
                isWifiExist = false
            }
        } else {
            // No stored profile was returned for this ssid.
            isWifiExist = false
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "isWifiConfigured-end. result:$isWifiExist")
        return isWifiExist
    }

    /**
     * Forwards passHidden to the agent's setPasswordHidden and returns its result.
     */
    override fun setPasswordHidden(passHidden: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "setPasswordHidden-begin passHidden: $passHidden")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setPasswordHidden(passHidden)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setPasswordHidden-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Forwards allow to the agent's setWifiStateChangeAllowed and returns the agent's answer.
     */
    override fun setAllowWifiStateChange(allow: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "setWifiStateChangeAllowed-begin allow: $allow")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setWifiStateChangeAllowed(allow)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setWifiStateChangeAllowed-end result: $isSuccess")
        return isSuccess
    }

    fun isNetworkBlocked(ssid: String): Boolean {
        try {
            // Returns true only when the service exists and removes the ssid's configuration. A
            // null service, a false answer, a RemoteException or an IllegalArgumentException all
            // give false.
            policyManager.agentService?.let { if (it.removeNetworkConfiguration(ssid)) return true } ?: return false
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        } catch (e2: IllegalArgumentException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e2.message)
        }
        return false
    }

    /**
     * Removes the root certificate under argument 0 and the user certificate under both 0 and 1.
     * All three removals are always attempted, and true is returned only when each of them succeeds.
     */
    fun removeCertificates(wifiObject: WifiConfig): Boolean {
        var isRemoved = false
        val agentService = policyManager.agentService
        // A null service leaves isRemoved false, and no removal is attempted.
        if (agentService != null) {
            val isRootRemoved = FileUtility.removeCert(agentService, wifiObject.rootCertInstallName, 0, 2)
            val isUserRemoved = FileUtility.removeCert(agentService, wifiObject.userCertInstallName, 0, 2)
            val isClientRemoved = FileUtility.removeCert(agentService, wifiObject.userCertInstallName, 1, 2)
            isRemoved = isRootRemoved && isUserRemoved && isClientRemoved
        }
        return isRemoved
    }

    /**
     * Deletes the client certificate file first, then the root certificate file. Only the root
     * deletion result is returned; the client result is just logged. For example, a failed client
     * delete with a successful root delete returns true.
     */
    fun removeWifiClientCertificateFile(wifiObject: WifiConfig): Boolean {
        LogUtil.debug("WifiPolicyManagerSAFE", "removeWifiClientCertificateFile-Begin")
        val isClientCertDeleted = FileUtility.deleteFile(wifiObject.userCertFileName)
        LogUtil.debug("WifiPolicyManagerSAFE", "FileUltility.deleteFile: " + wifiObject.userCertFileName + " " + isClientCertDeleted)
        val isRootCertDeleted = FileUtility.deleteFile(wifiObject.rootCertFileName)
        LogUtil.debug("WifiPolicyManagerSAFE", "FileUltility.deleteFile: " + wifiObject.rootCertFileName + " " + isRootCertDeleted)
        LogUtil.debug("WifiPolicyManagerSAFE", "removeWifiClientCertificateFile-end")
        return isRootCertDeleted
    }

    /**
     * level is passed through unchecked to the agent's setTlsCertificateSecurityLevel.
     */
    override fun setTlsCertificateSecurityLevel(level: Int): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "setTlsCertificateSecurityLevel-begin level: $level")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setTlsCertificateSecurityLevel(level)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setTlsCertificateSecurityLevel-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Forwards enable to the agent's setAllowUserProfiles and returns its result.
     */
    override fun setAllowUserProfiles(enable: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "setAllowUserProfiles-begin enable: $enable")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setAllowUserProfiles(enable)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setAllowUserProfiles-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Passes ssid, securityType and the nullable password to the agent's setWifiApSetting without
     * checking them here.
     */
    override fun addWifiNetwork(ssid: String, securityType: String, password: String?): Boolean {
        var isSuccess = false
        LogUtil.debug(
            "WifiPolicyManagerSAFE",
            "setWifiApSetting-begin ssid: $ssid securityType: $securityType"
        )
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setWifiApSetting(ssid, securityType, password)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setWifiApSetting-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Passes the list to the agent's addWifiSsidsToBlackList and returns that call's answer.
     */
    override fun addWifiSsidsToBlackList(ssids: List<String>): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "addWifiSsidsToBlackList-begin ssids: $ssids")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.addWifiSsidsToBlackList(ssids)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "addWifiSsidsToBlackList-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Forwards allow to the agent's setAllowWifiApSettingUserModification and returns its result.
     */
    override fun setAllowWifiApSettingUserModification(allow: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug(
            "WifiPolicyManagerSAFE",
            "allowWifiApSettingUserModification-begin allow: $allow"
        )
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setAllowWifiApSettingUserModification(allow)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "allowWifiApSettingUserModification-end result: $isSuccess")
        return isSuccess
    }

    /**
     * Forwards enable to the agent's setAllowUserPolicyChanges and returns its result.
     */
    override fun setAllowUserPolicyChanges(enable: Boolean): Boolean {
        var isSuccess = false
        LogUtil.debug("WifiPolicyManagerSAFE", "setAllowUserPolicyChanges-begin enable: $enable")
        val agentService = policyManager.agentService
        if (agentService == null) {
            return false
        }
        try {
            isSuccess = agentService.setAllowUserPolicyChanges(enable)
        } catch (e: RemoteException) {
            LogUtil.debug("WifiPolicyManagerSAFE", e.message)
        }
        LogUtil.debug("WifiPolicyManagerSAFE", "setAllowUserPolicyChanges-end result: $isSuccess")
        return isSuccess
    }

    companion object {
        /**
         * Stays null until the first getInstance call. After that, every call returns the same
         * object.
         */
        private var sharedInstance: WifiPolicyManager? = null

        // Lazily creates the shared instance
        @JvmStatic
        fun getInstance(): WifiPolicyManager? {
                // The check and the assignment are not guarded by any lock in this code.
                if (sharedInstance == null) {
                    sharedInstance = WifiPolicyManager()
                }
                return sharedInstance
            }
    }

    init {
        // SamsungAgentManager.getInstance() is read once per instance, so the policy manager is
        // fixed after construction.
        policyManager = SamsungAgentManager.getInstance()
    }
}
