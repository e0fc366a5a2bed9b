/*
 * Turns Wi-Fi policy payloads into cached WifiConfig profiles and brings the stored "wifi" rows
 * and the system network list in line with that cache. apply() and load() fill the cache, and
 * applyRemovals() marks cached entries for deletion. loadPolicies() then walks the cache once,
 * deleting marked profiles and installing or refreshing the rest, switching Wi-Fi on for the
 * duration if it was off. reset() removes every stored network from the system and empties the
 * table. countCompliant() and buildPayloadResults() report from the cache and the stored rows, so
 * they reflect only what a previous loadPolicies() wrote; most public entry points do nothing
 * unless the device is in AFW mode.
 */
package app.wifi;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import app.database.DBAdapter;
import app.knox.aidl.AgentService;
import app.log.LogUtil;
import policy.AbstractPolicyController;
import app.policy6.SamsungAgentManager;
import app.security.AfwUtils;
import app.util.FileUtility;
import app.wifi.policy.WifiManagerApi;
import app.wifi.policy.WifiManagerNative;
import app.wifi.policy.WifiManagerProvider;
import app.wifi.policy.WifiManagerUtils;
import app.wifi.policy.WifiPolicyManager;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the Wi-Fi profiles received as policy in cache and applies, removes and reports
 * them against the stored "wifi" rows and the system Wi-Fi configuration. Each stored row is keyed
 * by SSID ("name") and target; the logs call target 0 the Android target and target 1 the SAFE
 * target, and one SSID may have a row for each.
 */
public final class WifiProfileManager extends AbstractPolicyController<List<WifiConfig>>
{
    /**
     * Set by countCompliant() to whether the cache held any profile at that time, and read back by
     * hasPolicies(); it stays false until countCompliant() has run.
     */
    private boolean policyExists;
    /**
     * Number of cached profiles whose last configuration attempt failed but which the device could
     * still apply; recomputed from zero on each countCompliant() call and returned by
     * getCompliantCount().
     */
    private int nonCompliantCount;
    
    /**
     * The cache starts as an empty list rather than null, so countCompliant() and loadPolicies()
     * can run before load() has filled it.
     */
    public WifiProfileManager() {
        this.cache = new ArrayList<>();
    }
    
    /**
     * Installs a profile through the handler that WifiConfigHandlerFactory creates;
     * saveWifiProfilePayload() falls back to this when WifiManagerProvider returns no
     * WifiManagerApi, and in that case no errorOccurredInConfig value is set here.
     */
    public static void addNonSafeWifiProfile(final WifiConfig profile) {
        LogUtil.debug("WifiProfileManager", "addNonSafeWifiProfile-start");
        final WifiConfigHandler wifiConfigHandler = WifiConfigHandlerFactory.create();
        wifiConfigHandler.apply(profile);
        LogUtil.debug("WifiProfileManager", "addNonSafeWifiProfile-end");
    }
    
    //replace a cached wifi policy with a matching SSID by the new one
    private void addOrReplaceProfileInCache(final WifiConfig wifi) {
        // Matching is by SSID only, so a cached entry for the other target with the same SSID is
        // also replaced; apply() avoids this on SAFE devices by checking isSafeSsidCached() before
        // adding a target-0 profile.
        final Iterator<WifiConfig> iterator = this.cache.iterator();
        while (iterator.hasNext()) {
            if (StringUtils.equals(iterator.next().ssid, wifi.ssid)) {
                // Only the first entry with this SSID is removed, and the new profile is appended
                // at the end, so a replaced profile moves to the end of the list that
                // loadPolicies() later walks.
                iterator.remove();
                break;
            }
        }
        
        this.cache.add(wifi);
    }
    
    /**
     * Decides whether loadPolicies() must reconfigure an enterprise profile: it returns false only
     * when the first stored network with the same SSID matches the new profile and the system
     * already lists a network with that SSID. For example, a stored "Office" row that matches plus
     * a system entry "\"Office\"" gives false, and the profile is skipped.
     */
    private static boolean isConfigRequired(final WifiConfig wifiConfig, final WifiManager wifiManager) {
        final DBAdapter adapter = DBAdapter.getInstance();
        boolean isEqual = false;
        // only the first stored network with the same SSID is compared
        for (final WifiConfig tmpConfig : adapter.getTargetWifiNetworks()) {
            if (tmpConfig.getSsid().equals(wifiConfig.getSsid())) {
                isEqual = tmpConfig.matches(wifiConfig);
                break;
            }
        }
        
        LogUtil.info("WifiProfileManager", "checkIfConfigRequired isEqual: " + isEqual);
        
        // Defaults to true, so a missing stored row, a changed profile, a null system list or a
        // SecurityException all lead to reconfiguration.
        boolean bNeedConfig = true;
        if (isEqual) {
            try {
                final List<WifiConfiguration> currentWifiConfigList = wifiManager.getConfiguredNetworks();
                if (currentWifiConfigList != null) {
                    for (final WifiConfiguration tmpConfig2 : currentWifiConfigList) {
                        if (isSameSsid(tmpConfig2.SSID, wifiConfig.getSsid())) {
                            bNeedConfig = false;
                            break;
                        }
                    }
                }
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        
        LogUtil.info("WifiProfileManager", "checkIfConfigRequired " + bNeedConfig);
        return bNeedConfig;
    }
    
    /**
     * SAFE devices check the security type through WifiPolicyManager, other devices through
     * WifiManagerNative; the result feeds both the Pending/NotSupported split in the reports and
     * the non-compliance count.
     */
    public static boolean canApplyProfile(final WifiConfig config) {
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            return WifiPolicyManager.getInstance().isSupportedSecurityType(config);
        }
        return WifiManagerNative.getInstance().isSecurityTypeSupported(config);
    }
    
    /**
     * Turns Wi-Fi on and polls until getWifiState() reports 3, which is
     * WifiManager.WIFI_STATE_ENABLED, so that later calls that add or remove networks do not run
     * against a disabled radio.
     */
    static void enableWifiAndWait(final WifiManager wifiManager) {
        wifiManager.setWifiEnabled(true);
        int count = 0;
        while (wifiManager.getWifiState() != 3) {
            // Gives up after 100 polls of 200 ms, about 20 seconds; an interrupt is only logged
            // and the wait goes on.
            if (count++ < 100) {
                try {
                    Thread.sleep(200L);
                    LogUtil.debug("WifiProfileManager", "Waiting for wifi state to become enabled");
                }
                catch (InterruptedException e) {
                    LogUtil.error("WifiProfileManager", e.getMessage());
                    e.printStackTrace();
                }
            }
            else {
                break;
            }
        }
        if (count >= 100) {
            LogUtil.error("WifiProfileManager", "Could not enable wifi, there adding/removing wifi settings will fail");
        }
    }
    
    /**
     * Builds the report for a managed Wi-Fi profile: each payload gets a result template keyed by
     * its identifier in the returned object, so a later payload with the same identifier
     * overwrites an earlier one. A blank identifier or a non-dictionary payload is marked
     * NotValid, an unknown identifier NotRecognized, and a disallowed one NotSupported.
     */
    private JSONObject buildManagedWifiReport(final NSObject[] wfPayloads) throws JSONException {
        final JSONObject returnJsonObj = new JSONObject();
        JSONObject evaluateResultInPayload = null;
        // Shared across loop iterations so that the certificate payloads can read the certificate
        // file names of the network found by an earlier "com.telravio.mobile.wifi" payload.
        WifiConfig parsedConfig = null;
        for (final NSObject generalPayload : wfPayloads) {
            final String payloadType = this.getIdentifier(generalPayload);
            evaluateResultInPayload = this.createResultTemplate(payloadType);
            if (!StringUtils.isBlank(payloadType) && generalPayload instanceof NSDictionary) {
                if (!this.isWifiPayloadType(payloadType)) {
                    this.markNotRecognized(evaluateResultInPayload);
                }
                else {
                    if (!this.isAllowed(payloadType)) {
                        this.markNotSupported(evaluateResultInPayload);
                    }
                    else {
                        LogUtil.info("WifiProfileManager", "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                        if (StringUtils.equals(payloadType, "com.telravio.mobile.wifi")) {
                            final NSDictionary wfPayload = (NSDictionary)generalPayload;
                            String ssid = "";
                            if (wfPayload.objectForKey("SSID_STR") != null) {
                                ssid = ((NSString)wfPayload.objectForKey("SSID_STR")).toString();
                            }
                            // Managed reports only look at rows stored for target 0; the SAFE
                            // report does the same lookup with target 1.
                            final String[] args = { ssid, String.valueOf(0) };
                            final List<WifiConfig> wifiList = DBAdapter.getInstance().getWifiNetworks("name=? AND target=?", args);
                            if (wifiList.size() > 0) {
                                parsedConfig = wifiList.get(0);
                                // errorOccurredInConfig is written by saveWifiProfilePayload(): 0
                                // after a successful addNetwork gives Success, 1 gives Pending
                                // when the profile could still be applied and NotSupported
                                // otherwise; no stored row at all gives NotValid.
                                if (parsedConfig.errorOccurredInConfig == 0) {
                                    evaluateResultInPayload.getJSONObject("Result").getJSONObject("Success").put("SSID_STR", new JSONObject());
                                }
                                else if (canApplyProfile(parsedConfig)) {
                                    evaluateResultInPayload.getJSONObject("Result").getJSONObject("Pending").put("SSID_STR", new JSONObject());
                                }
                                else {
                                    evaluateResultInPayload.getJSONObject("Result").getJSONObject("NotSupported").put("SSID_STR", new JSONObject());
                                }
                            }
                            else {
                                evaluateResultInPayload.getJSONObject("Result").getJSONObject("NotValid").put("SSID_STR", new JSONObject());
                            }
                        }
                        else if (StringUtils.equals(payloadType, "com.telravio.mobile.wifi.cacert0")) {
                            byte[] certData = null;
                            if (parsedConfig != null) {
                                // parsedConfig is carried over from an earlier
                                // "com.telravio.mobile.wifi" payload in the same array, so a
                                // certificate payload only reports Success when that payload came
                                // first and matched a stored row; otherwise certData stays null
                                // and Failure is reported.
                                try {
                                    certData = FileUtility.readFileBytes(parsedConfig.userCertFileName);
                                }
                                catch (IOException e) {
                                    LogUtil.errorException("WifiProfileManager", e);
                                }
                            }
                            if (certData != null) {
                                evaluateResultInPayload.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                            }
                            else {
                                evaluateResultInPayload.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
                            }
                        }
                        else if (StringUtils.equals(payloadType, "com.telravio.mobile.wifi.certificate")) {
                            byte[] certData = null;
                            if (parsedConfig != null) {
                                try {
                                    certData = FileUtility.readFileBytes(parsedConfig.rootCertFileName);
                                }
                                catch (IOException e) {
                                    LogUtil.errorException("WifiProfileManager", e);
                                }
                            }
                            if (certData != null) {
                                evaluateResultInPayload.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                            }
                            else {
                                evaluateResultInPayload.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
                            }
                        }
                        else {
                            LogUtil.error("WifiProfileManager", "the payload: " + payloadType + " is not handled");
                        }
                    }
                    // Runs for both the NotSupported case and the handled cases, after the per-key
                    // results have been filled in, so the overall status reflects them.
                    this.summarizeResult(evaluateResultInPayload);
                }
            }
            else {
                this.markNotValid(evaluateResultInPayload);
            }
            // The payload result is stored even when it was marked NotValid, under whatever
            // identifier getIdentifier returned.
            returnJsonObj.put(payloadType, evaluateResultInPayload);
        }
        return returnJsonObj;
    }
    
    /**
     * Returns "" for null and removes one pair of surrounding double quotes, as system SSIDs carry
     * them: "\"Office\"" becomes "Office". A string must be longer than 2 characters to be
     * stripped, so "\"\"" and "a" come back unchanged.
     */
    static String stripQuotes(String s) {
        if (s == null) {
            s = "";
        }
        else if (s.length() > 2 && s.startsWith("\"") && s.endsWith("\"")) {
            s = s.substring(1, s.length() - 1);
        }
        return s;
    }
    
    /**
     * Builds the report for a SAFE Wi-Fi profile with the same per-payload rules as
     * buildManagedWifiReport(), but it recognizes the ".safe" identifiers, looks up rows stored
     * for target 1, and calls summarizeResult() only for allowed payloads.
     */
    private JSONObject buildSafeWifiReport(final NSObject[] wfPayloads) throws JSONException {
        final JSONObject returnJsonObj = new JSONObject();
        JSONObject evaluateResultInPayload = null;
        WifiConfig parsedConfig = null;
        for (final NSObject generalPayload : wfPayloads) {
            final String payloadType = this.getIdentifier(generalPayload);
            evaluateResultInPayload = this.createResultTemplate(payloadType);
            if (!StringUtils.isBlank(payloadType) && generalPayload instanceof NSDictionary) {
                if (!this.isWifiPayloadType(payloadType)) {
                    this.markNotRecognized(evaluateResultInPayload);
                }
                else if (!this.isAllowed(payloadType)) {
                    this.markNotSupported(evaluateResultInPayload);
                }
                else {
                    LogUtil.info("WifiProfileManager", "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                    if (StringUtils.equals(payloadType, "com.telravio.mobile.wifi.safe")) {
                        final NSDictionary wfPayload = (NSDictionary)generalPayload;
                        String ssid = "";
                        if (wfPayload.objectForKey("SSID_STR") != null) {
                            ssid = ((NSString)wfPayload.objectForKey("SSID_STR")).toString();
                        }
                        // Target 1 is the SAFE target, so only rows written for SAFE profiles can
                        // be reported here.
                        final String[] args = { ssid, String.valueOf(1) };
                        final List<WifiConfig> wifiList = DBAdapter.getInstance().getWifiNetworks("name=? AND target=?", args);
                        if (wifiList.size() > 0) {
                            parsedConfig = wifiList.get(0);
                            if (parsedConfig.errorOccurredInConfig == 0) {
                                evaluateResultInPayload.getJSONObject("Result").getJSONObject("Success").put("SSID_STR", new JSONObject());
                            }
                            else if (canApplyProfile(parsedConfig)) {
                                evaluateResultInPayload.getJSONObject("Result").getJSONObject("Pending").put("SSID_STR", new JSONObject());
                            }
                            else {
                                evaluateResultInPayload.getJSONObject("Result").getJSONObject("NotSupported").put("SSID_STR", new JSONObject());
                            }
                        }
                        else {
                            evaluateResultInPayload.getJSONObject("Result").getJSONObject("NotValid").put("SSID_STR", new JSONObject());
                        }
                    }
                    else if (StringUtils.equals(payloadType, "com.telravio.mobile.wifi.safe.cacert0")) {
                        byte[] certData = null;
                        // As in the managed report, parsedConfig comes from an earlier
                        // "com.telravio.mobile.wifi.safe" payload in the same array; with none
                        // before it, Failure is reported.
                        if (parsedConfig != null) {
                            try {
                                certData = FileUtility.readFileBytes(parsedConfig.userCertFileName);
                            }
                            catch (IOException e) {
                                LogUtil.errorException("WifiProfileManager", e);
                            }
                        }
                        if (certData != null) {
                            evaluateResultInPayload.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                        }
                        else {
                            evaluateResultInPayload.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
                        }
                    }
                    else if (StringUtils.equals(payloadType, "com.telravio.mobile.wifi.safe.certificate")) {
                        byte[] certData = null;
                        if (parsedConfig != null) {
                            try {
                                certData = FileUtility.readFileBytes(parsedConfig.rootCertFileName);
                            }
                            catch (IOException e) {
                                LogUtil.errorException("WifiProfileManager", e);
                                // Only this branch also sets a NotApplied status when the root
                                // certificate file cannot be read; Failure is still added below
                                // and summarizeResult() runs afterwards.
                                evaluateResultInPayload.put("Status", Status.NotApplied.name());
                            }
                        }
                        if (certData != null) {
                            evaluateResultInPayload.getJSONObject("Result").getJSONObject("Success").put("name", new JSONObject());
                        }
                        else {
                            evaluateResultInPayload.getJSONObject("Result").getJSONObject("Failure").put("name", new JSONObject());
                        }
                    }
                    else {
                        LogUtil.error("WifiProfileManager", "the payload: " + payloadType + " is not handled");
                    }
                    this.summarizeResult(evaluateResultInPayload);
                }
            }
            else {
                this.markNotValid(evaluateResultInPayload);
            }
            returnJsonObj.put(payloadType, evaluateResultInPayload);
        }
        return returnJsonObj;
    }
    
    /**
     * Keeps the certificate files on disk in step with a profile that has bit 0x40 set in its
     * security type, comparing against the row stored for the same SSID and target. This must run
     * before applyWifiProfile(), which deletes that row; after the deletion every certificate
     * would count as new.
     */
    private static void updateCertificateFiles(final WifiConfig newWifi) {
        final DBAdapter adapter = DBAdapter.getInstance();
        boolean bRootCertChanged = false;
        boolean bUserCertChanged = false;
        LogUtil.info("WifiProfileManager", "newWifi.mSecurityType " + newWifi.securityType);
        if ((newWifi.securityType & 0x40) > 0) {
            final String[] args = { newWifi.ssid, String.valueOf(newWifi.target) };
            final List<WifiConfig> wifiList = adapter.getWifiNetworks("name=? AND target=?", args);
            LogUtil.info("WifiProfileManager", "wifiList list size: " + wifiList.size());
            if (wifiList.size() > 0) {
                final AgentService aService = SamsungAgentManager.getInstance().getAgentService();
                final WifiConfig oldWifi = wifiList.get(0);
                // A changed root certificate removes the old file and the installed certificate
                // before the new data is written below.
                if (!newWifi.hasSameRootCert(oldWifi)) {
                    LogUtil.debug("WifiProfileManager", "root cert changed");
                    bRootCertChanged = true;
                    FileUtility.deleteFile(oldWifi.rootCertFileName);
                    FileUtility.removeCert(aService, oldWifi.rootCertInstallName, 0, 2);
                }
                else {
                    LogUtil.debug("WifiProfileManager", "root cert unchanged");
                }
                // The user certificate counts as changed when either its data or its password
                // differs, since both are needed to install it.
                if (TextUtils.equals(newWifi.clientCertPassword, oldWifi.clientCertPassword) && newWifi.hasSameUserCert(oldWifi)) {
                    LogUtil.debug("WifiProfileManager", "user cert unchanged");
                }
                else {
                    LogUtil.debug("WifiProfileManager", "user cert changed");
                    bUserCertChanged = true;
                    FileUtility.deleteFile(oldWifi.userCertFileName);
                    FileUtility.removeCert(aService, oldWifi.userCertFileName, 0, 2);
                    FileUtility.removeCert(aService, oldWifi.userCertFileName, 1, 2);
                }
            }
            else {
                // With no stored row there is nothing to compare, so both certificates are
                // written.
                bRootCertChanged = true;
                bUserCertChanged = true;
            }
            if (bRootCertChanged) {
                FileUtility.saveFile(newWifi.rootCertData, newWifi.rootCertFileName);
            }
            if (bUserCertChanged) {
                FileUtility.saveFile(newWifi.userCertData, newWifi.userCertFileName);
            }
        }
    }
    
    /**
     * True only when a cached profile with this SSID targets SAFE (target 1); apply() and
     * applyRemovals() use it so an Android-target profile or removal does not displace the SAFE
     * one.
     */
    private boolean isSafeSsidCached(final String ssid) {
        for (final WifiConfig oneWifi : this.cache) {
            if (StringUtils.equals(oneWifi.ssid, ssid) && 1 == oneWifi.target) {
                LogUtil.info("WifiProfileManager", "found the same safe ssid already added in the cache, ignore it : " + ssid);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Compares the connected SSID with the profile's SSID, counting a network as connected only
     * when the supplicant state is COMPLETED; a null WifiManager gives false.
     */
    public static boolean isActivatedWifiAP(final WifiManager wifim, final WifiConfig profile) {
        LogUtil.debug("WifiProfileManager", "isActivatedWifiAP-Begin");
        String activatedSsid = "";
        boolean ret = false;
        if (wifim != null) {
            final WifiInfo wifiInfo = wifim.getConnectionInfo();
            if (wifiInfo != null && SupplicantState.COMPLETED == wifiInfo.getSupplicantState()) {
                final String connectedSsid = wifiInfo.getSSID();
                // getSSID() returns the name in quotes, so it is stripped before the plain
                // comparison below.
                activatedSsid = stripQuotes(connectedSsid);
            }
            if (activatedSsid.equals(profile.getSsid())) {
                ret = true;
            }
        }
        LogUtil.debug("WifiProfileManager", "isActivatedWifiAP return " + ret);
        return ret;
    }
    
    /**
     * True when any of bits 0x10, 0x20, 0x40, 0x80 or 0x100 is set in securityType; for example
     * 0x41 gives true and 0x08 gives false. loadPolicies() only checks isConfigRequired() and
     * updates certificate files for these profiles.
     */
    public static boolean isEnterpriseSecurityType(final WifiConfig newWifi) {
        boolean bEnterprise = false;
        if ((newWifi.securityType & 0x40) > 0 || (newWifi.securityType & 0x80) > 0 || (newWifi.securityType & 0x10) > 0 || (newWifi.securityType & 0x20) > 0 || (newWifi.securityType & 0x100) > 0) {
            bEnterprise = true;
        }
        LogUtil.debug("WifiProfileManager", "isEnterpriseSecurityType:" + bEnterprise);
        return bEnterprise;
    }
    
    /**
     * Lists the six identifiers the two report builders know; an identifier outside this list is
     * marked NotRecognized.
     */
    private boolean isWifiPayloadType(final String payloadType) {
        return StringUtils.equals(payloadType, "com.telravio.mobile.wifi") || StringUtils.equals(payloadType, "com.telravio.mobile.wifi.cacert0") || StringUtils.equals(payloadType, "com.telravio.mobile.wifi.certificate") || StringUtils.equals(payloadType, "com.telravio.mobile.wifi.safe") || StringUtils.equals(payloadType, "com.telravio.mobile.wifi.safe.cacert0") || StringUtils.equals(payloadType, "com.telravio.mobile.wifi.safe.certificate");
    }
    
    /**
     * Both sides are stripped first, so a quoted system SSID such as "\"Office\"" equals the
     * policy SSID "Office".
     */
    public static boolean isSameSsid(final String aSsid, final String bSsid) {
        return StringUtils.equals(stripQuotes(aSsid), stripQuotes(bSsid));
    }
    
    /**
     * Checks for a stored row with the profile's SSID and target; a row for the same SSID under
     * the other target does not count.
     */
    static boolean existsInDatabase(final WifiConfig newWifi) {
        final DBAdapter adapter = DBAdapter.getInstance();
        final String[] args = { newWifi.ssid, Integer.toString(newWifi.target) };
        return adapter.getWifi("name=? AND target=?", args) != null;
    }
    
    private void markProfileRemovalInCache(final String ssid) {
        LogUtil.debug("WifiProfileManager", "markProfileRemovalInCache: " + ssid);
        for (final WifiConfig oneWifi : this.cache) {
            if (StringUtils.equals(oneWifi.ssid, ssid)) {
                // The enabled flag is used as the removal mark: loadPolicies() deletes the stored network for
                // any cached profile with enabled set and drops it from the cache. Only the first
                // profile with this SSID is marked, whatever its target.
                oneWifi.enabled = true;
                break;
            }
        }
    }
    
    /**
     * Deletes one stored profile and the system networks with its SSID, including the connected
     * one. When an Android-target row is removed while a SAFE row for the same SSID exists, only
     * the row is deleted, because the system network then belongs to the SAFE profile.
     */
    private static void removeOneWifi(final WifiConfig newWifi, final WifiManager manager) {
        LogUtil.debug("WifiProfileManager", "removeOneWifi 3 paramter-Begin");
        boolean removed = false;
        try {
            final DBAdapter adapter = DBAdapter.getInstance();
            final String[] args = { newWifi.ssid, Integer.toString(newWifi.target) };
            if (newWifi.target == 0) {
                final String[] args2 = { newWifi.ssid, String.valueOf(1) };
                if (adapter.getWifi("name=? AND target=?", args2) != null) {
                    adapter.deleteRows("wifi", "name=? AND target=?", args);
                    LogUtil.debug("WifiProfileManager", "and the same ssid:" + newWifi.ssid + " which is target to SAFE exists, so just remove it from database");
                    return;
                }
            }
            // The configured networks and the connected SSID are read before the row is deleted;
            // if either call throws SecurityException, the row is left in place.
            final List<WifiConfiguration> oldConfigurations = manager.getConfiguredNetworks();
            final WifiInfo winfo = manager.getConnectionInfo();
            String activeSSID = "";
            if (winfo != null && winfo.getSSID() != null) {
                activeSSID = stripQuotes(winfo.getSSID());
            }
            LogUtil.debug("WifiProfileManager", "Current active wifi is ::" + activeSSID);
            final int delete = adapter.deleteRows("wifi", "name=? AND target=?", args);
            LogUtil.debug("WifiProfileManager", "adapter.delete: " + delete);
            // System networks are removed only when a stored row was actually deleted, so a
            // profile with no row leaves the system list untouched.
            if (delete > 0) {
                removed = removeMatchingNetworks(newWifi, oldConfigurations, manager, true, activeSSID);
                if (removed && (newWifi.securityType & 0x40) > 0) {
                    removeWifiClientCertificateFile(newWifi);
                }
                LogUtil.debug("WifiProfileManager", "removeOneWifi: " + removed);
            }
        }
        catch (SecurityException e) {
            LogUtil.warn("WifiProfileManager", "Problems removing wifi policy: " + newWifi.ssid);
            e.printStackTrace();
        }
        // saveConfiguration() is called only after at least one network was removed, including
        // when a SecurityException came after removal succeeded.
        if (removed) {
            final boolean saveFailed = !manager.saveConfiguration();
            if (saveFailed) {
                LogUtil.warn("WifiProfileManager", "failure to save wifi configuration");
            }
            else {
                LogUtil.debug("WifiProfileManager", "Save wifi configuration");
            }
        }
        LogUtil.debug("WifiProfileManager", "removeOneWifi 3 paramter-End");
    }
    
    /**
     * Walks every configured system network and removes each whose SSID matches the profile after
     * quote stripping, so duplicate entries for one SSID are all removed. Returns true when at
     * least one removal succeeded; a null list, a null SSID entry or no match gives false.
     */
    static boolean removeMatchingNetworks(final WifiConfig newWifi, final List<WifiConfiguration> oldConfigurations, final WifiManager manager, final boolean deleteActive, final String activeSSID) {
        LogUtil.debug("WifiProfileManager", "removeOneWifi 5 para-begin ");
        boolean removed = false;
        if (oldConfigurations != null) {
            for (final WifiConfiguration tmpConfig : oldConfigurations) {
                if (tmpConfig.SSID != null) {
                    final boolean isSameWifi = isSameSsid(newWifi.getSsid(), tmpConfig.SSID);
                    if (isSameWifi) {
                        // The connected network is skipped unless deleteActive is set; reset() and
                        // removeOneWifi pass true, applyWifiProfile passes false.
                        if (!isSameSsid(newWifi.ssid, activeSSID) || deleteActive) {
                            LogUtil.debug("WifiProfileManager", "removing one wifi id : " + newWifi.ssid);
                            boolean netRemoved;
                            // On a SAFE device the result comes from
                            // WifiPolicyManager.isNetworkBlocked() rather than removeNetwork(),
                            // and client certificates for profiles with bit 0x40 are removed
                            // through WifiPolicyManager at the same point.
                            if (SamsungAgentManager.getInstance().isSafeDevice()) {
                                netRemoved = WifiPolicyManager.getInstance().isNetworkBlocked(newWifi.ssid);
                                if (netRemoved && (newWifi.securityType & 0x40) > 0) {
                                    removeWifiClientCertificate(newWifi);
                                }
                            }
                            else {
                                netRemoved = manager.removeNetwork(tmpConfig.networkId);
                            }
                            if (netRemoved) {
                                removed = true;
                            }
                            else {
                                LogUtil.warn("WifiProfileManager", "Removing wifi network failed");
                            }
                        }
                    }
                }
            }
        }
        LogUtil.debug("WifiProfileManager", "removeOneWifi 5 para-end");
        return removed;
    }
    
    /**
     * Delegates to WifiPolicyManager.removeCertificates() and returns its result; only called on
     * SAFE devices from removeMatchingNetworks().
     */
    private static boolean removeWifiClientCertificate(final WifiConfig newWifi) {
        LogUtil.debug("WifiProfileManager", "removeWifiClientCertificate-Begin");
        final boolean removed = WifiPolicyManager.getInstance().removeCertificates(newWifi);
        LogUtil.debug("WifiProfileManager", "removeClientCertificate: " + removed);
        LogUtil.debug("WifiProfileManager", "removeWifiClientCertificate-end");
        return removed;
    }
    
    /**
     * Delegates to WifiPolicyManager.removeWifiClientCertificateFile(); removeOneWifi() calls it
     * only after a system network was removed for a profile with bit 0x40.
     */
    private static boolean removeWifiClientCertificateFile(final WifiConfig newWifi) {
        LogUtil.debug("WifiProfileManager", "removeWifiClientCertificateFile-Begin");
        final boolean removed = WifiPolicyManager.getInstance().removeWifiClientCertificateFile(newWifi);
        LogUtil.debug("WifiProfileManager", "removeClientCertificate: " + removed);
        LogUtil.debug("WifiProfileManager", "removeWifiClientCertificateFile-end");
        return removed;
    }
    
    /**
     * Adds the profile to the system and then inserts its row, so the stored errorOccurredInConfig
     * tells the reports and countCompliant() whether the add worked.
     */
    private static void saveWifiProfilePayload(final WifiConfig wifiProfile) {
        LogUtil.debug("WifiProfileManager", "saveWifiProfilePayload-begin");
        final WifiManagerApi wm = WifiManagerProvider.getWifiManager();
        if (wm != null) {
            if (wm.addNetwork(wifiProfile)) {
                wifiProfile.errorOccurredInConfig = 0;
            }
            else {
                wifiProfile.errorOccurredInConfig = 1;
            }
        }
        else {
            addNonSafeWifiProfile(wifiProfile);
        }
        // The row is inserted whether or not the add succeeded; a failed add is recorded as
        // errorOccurredInConfig 1 rather than dropped.
        final long id = storeProfileInDb(wifiProfile);
        LogUtil.debug("WifiProfileManager", "storeInDB: " + id);
        LogUtil.debug("WifiProfileManager", "saveWifiProfilePayload-end");
    }
    
    /**
     * Inserts a new row and returns the id from insertRow(); callers delete any existing row for
     * the same SSID and target first.
     */
    private static long storeProfileInDb(final WifiConfig newWifi) {
        return DBAdapter.getInstance().insertRow("wifi", newWifi.toContentValues());
    }
    
    /**
     * Installs or refreshes one cached profile. An Android-target profile whose SSID also has a
     * SAFE row only replaces its own row. A profile whose last add succeeded and is still
     * configured is left alone. Otherwise the old row is deleted and either re-stored, when its
     * network is connected, or the profile is reinstalled through saveWifiProfilePayload().
     */
    private void applyWifiProfile(final WifiConfig newWifi, final WifiManager manager, final Context appContext) {
        LogUtil.debug("WifiProfileManager", "wifiProfileConfigurations 4 param-begin");
        final DBAdapter adapter = DBAdapter.getInstance();
        final String[] args = { newWifi.ssid, String.valueOf(newWifi.target) };
        LogUtil.debug("WifiProfileManager", "new wifi ssid: " + newWifi.ssid + " is target to: " + newWifi.target);
        if (newWifi.target == 0) {
            LogUtil.debug("WifiProfileManager", "The new wifi is target to android");
            final String[] args2 = { newWifi.ssid, Integer.toString(1) };
            if (adapter.getWifi("name=? AND target=?", args2) != null) {
                adapter.deleteRows("wifi", "name=? AND target=?", args);
                storeProfileInDb(newWifi);
                LogUtil.debug("WifiProfileManager", "and the same ssid which is target to SAFE exists, just save it to database and do nothing...");
                return;
            }
        }
        LogUtil.info("WifiProfileManager", "wifiProfile.errorInConfig: " + newWifi.errorOccurredInConfig);
        // Only a profile whose last add succeeded is checked against the system; one recorded with
        // errorOccurredInConfig 1 always goes on to be reapplied.
        final boolean isWifiConfigured = newWifi.errorOccurredInConfig == 0 && (SamsungAgentManager.getInstance().isSafeDevice() ? WifiPolicyManager.getInstance().isWifiConfigured(newWifi) : WifiManagerNative.getInstance().isWifiConfigured(newWifi));
        if (isWifiConfigured) {
            return;
        }
        adapter.deleteRows("wifi", "name=? AND target=?", args);
        // A connected network is not touched, to avoid dropping the connection; only its row is
        // rewritten, keeping the profile's errorOccurredInConfig.
        if (isActivatedWifiAP(manager, newWifi)) {
            LogUtil.debug("WifiProfileManager", "wifi profile " + newWifi.getSsid() + " store to DB since it's currently activated");
            storeProfileInDb(newWifi);
        }
        else {
            try {
                final List<WifiConfiguration> oldConfigurations = manager.getConfiguredNetworks();
                final WifiInfo winfo = manager.getConnectionInfo();
                if (winfo != null && winfo.getSSID() != null) {
                    // deleteActive is false, so other networks with this SSID are removed but the
                    // connected one is kept; without connection info or an SSID nothing is removed
                    // before the add.
                    removeMatchingNetworks(newWifi, oldConfigurations, manager, false, stripQuotes(winfo.getSSID()));
                }
            }
            catch (SecurityException e) {
                e.printStackTrace();
            }
            saveWifiProfilePayload(newWifi);
        }
        LogUtil.debug("WifiProfileManager", "wifiProfileConfigurations 4 param-end");
    }
    
    @Override
    public void reset() {
        // Set when any system network was removed, so saveConfiguration() is called only when
        // something changed.
        boolean toDisable = false;
        final Context appContext = IdentityApplication.getInstance().getApplicationContext();
        final WifiManager manager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        final boolean enabled = manager.isWifiEnabled();
        LogUtil.debug("WifiProfileManager", "Wifi state : " + enabled);
        try {
            final DBAdapter adapter = DBAdapter.getInstance();
            final List<WifiConfig> allPolicies = adapter.getAllWifiNetworks();
            // An empty table returns before Wi-Fi is switched on, so the Wi-Fi state is left as it
            // was.
            if (allPolicies.size() == 0) {
                return;
            }
            if (!enabled) {
                enableWifiAndWait(manager);
            }
            final List<WifiConfiguration> oldConfigurations = manager.getConfiguredNetworks();
            final WifiInfo winfo = manager.getConnectionInfo();
            String activeSSID = "";
            if (winfo != null) {
                // Without connection info activeSSID stays "", which does not affect removal here
                // because deleteActive is true.
                activeSSID = stripQuotes(winfo.getSSID());
            }
            for (final WifiConfig oneWifiPolicy : allPolicies) {
                if (removeMatchingNetworks(oneWifiPolicy, oldConfigurations, manager, true, activeSSID)) {
                    toDisable = true;
                }
            }
            // All rows are deleted after the loop even when some system removals failed; if a
            // SecurityException is thrown first, the rows stay.
            adapter.deleteAll("wifi");
        }
        catch (SecurityException e) {
            LogUtil.warn("WifiProfileManager", "Problems removing all wifi policies");
            e.printStackTrace();
        }
        if (toDisable && !manager.saveConfiguration()) {
            LogUtil.warn("WifiProfileManager", "failure to save wifi configuration");
        }
        // Wi-Fi is switched back off only when it was off on entry, restoring the user's state
        // after enableWifiAndWait().
        if (!enabled) {
            LogUtil.debug("WifiProfileManager", " wifi state: " + enabled);
            manager.setWifiEnabled(false);
            LogUtil.debug("WifiProfileManager", "Disable wifi");
        }
    }
    
    @Override
    public void applyRemovals(final String identifier) {
        LogUtil.debug("WifiProfileManager", "resetPolicy-Begin: " + identifier);
        String ssid = null;
        boolean isSafe = false;
        if (identifier.startsWith("com.telravio.mobile.wifi.safe.")) {
            // 30 is the length of "com.telravio.mobile.wifi.safe.", so
            // "com.telravio.mobile.wifi.safe.Office" gives "Office". This prefix must be tested
            // before the shorter one, which it also starts with.
            ssid = identifier.substring(30);
            isSafe = true;
        }
        else if (identifier.startsWith("com.telravio.mobile.wifi.")) {
            // 25 is the length of "com.telravio.mobile.wifi.", so
            // "com.telravio.mobile.wifi.Office" gives "Office".
            ssid = identifier.substring(25);
        }
        else {
            LogUtil.warn("WifiProfileManager", "unknown identifier for the wifi being removed: " + identifier);
        }
        LogUtil.debug("WifiProfileManager", "ssid=" + ssid);
        // On a non-SAFE device a SAFE identifier is ignored, as apply() never caches SAFE profiles
        // there. On a SAFE device an Android identifier marks nothing when a SAFE profile with the
        // same SSID is cached, so the SAFE profile is not removed through it.
        if (isSafe) {
            if (SamsungAgentManager.getInstance().isSafeDevice()) {
                this.markProfileRemovalInCache(ssid);
            }
        }
        else if (SamsungAgentManager.getInstance().isSafeDevice()) {
            if (!this.isSafeSsidCached(ssid)) {
                this.markProfileRemovalInCache(ssid);
            }
        }
        else {
            this.markProfileRemovalInCache(ssid);
        }
        LogUtil.debug("WifiProfileManager", "resetPolicy-end");
    }
    
    @Override
    protected boolean checkPrecondition(final NSDictionary payload) {
        return true;
    }
    
    @Override
    public boolean apply(final NSDictionary wfPayload) {
        if (!AfwUtils.isAfwMode(this.context) && !AfwUtils.isAfwEnabled()) {
            LogUtil.info("WifiProfileManager", "savePolicy: Not allowed because of Device is not in AFW mode");
            return true;
        }
        try {
            // The WifiConfig constructor throws IllegalArgumentException for a payload it cannot
            // parse, which makes this method return false.
            final WifiConfig newWifi = new WifiConfig(wfPayload);
            if (SamsungAgentManager.getInstance().isSafeDevice()) {
                // On a SAFE device an Android-target profile is cached only when no SAFE profile
                // with the same SSID is cached, while a SAFE profile always replaces any same-SSID
                // entry.
                if (newWifi.target == 0) {
                    if (!this.isSafeSsidCached(newWifi.getSsid())) {
                        this.addOrReplaceProfileInCache(newWifi);
                    }
                }
                else {
                    this.addOrReplaceProfileInCache(newWifi);
                }
            }
            else if (newWifi.target == 0) {
                LogUtil.info("WifiProfileManager", "add a common wifi in generic device: " + newWifi.ssid);
                this.addOrReplaceProfileInCache(newWifi);
            }
            return true;
        }
        catch (IllegalArgumentException e) {
            LogUtil.errorException("WifiProfileManager", e);
            return false;
        }
    }
    
    @Override
    protected JSONObject buildPayloadResults(final NSObject[] wfPayloads) throws JSONException {
        JSONObject result = null;
        if (!AfwUtils.isAfwMode(this.context) && !AfwUtils.isAfwEnabled()) {
            LogUtil.info("WifiProfileManager", "getPayloadsReport: Not allowed because of Device is not in AFW mode");
            return null;
        }
        // The report type is read from the first payload only, so wfPayloads must not be empty and
        // its first element must be a NSDictionary.
        final NSDictionary wfPayload = (NSDictionary)wfPayloads[0];
        String type = "";
        if (wfPayload.objectForKey("type") != null) {
            type = ((NSString)wfPayload.objectForKey("type")).toString();
        }
        if (StringUtils.equals(type, "com.telravio.wifi.managed")) {
            result = this.buildManagedWifiReport(wfPayloads);
        }
        else if (StringUtils.equals(type, "com.telravio.mobiledevice.wifi.safe")) {
            result = this.buildSafeWifiReport(wfPayloads);
        }
        else {
            LogUtil.warn("WifiProfileManager", "unknown wifi type");
        }
        return result;
    }
    
    @Override
    public JSONObject evaluatePolicy(final NSObject payload, final String type) throws JSONException {
        if (!AfwUtils.isAfwMode(this.context) && !AfwUtils.isAfwEnabled()) {
            LogUtil.info("WifiProfileManager", "getProfileToReport: Not allowed because of Device is not in AFW mode");
            return null;
        }
        return evaluate(payload, type);
    }
    
    @Override
    public boolean hasPolicies() {
        return this.policyExists;
    }
    
    @Override
    public int getCompliantCount() {
        return this.nonCompliantCount;
    }
    
    @Override
    public void countCompliant() {
        if (!AfwUtils.isAfwMode(this.context) && !AfwUtils.isAfwEnabled()) {
            LogUtil.info("WifiProfileManager", "checkPolicyCompliance: Not allowed because of Device is not in AFW mode");
            return;
        }
        LogUtil.info("WifiProfileManager", "checkWifiNonCompliance-begin");
        this.nonCompliantCount = 0;
        this.policyExists = false;
        if (this.cache.size() > 0) {
            this.policyExists = true;
            // With Wi-Fi off the count stays 0 even though policyExists is true, so a disabled
            // radio is never reported as non-compliant.
            if (WifiManagerUtils.isWifiEnabled()) {
                for (final WifiConfig oneWifi : this.cache) {
                    final boolean isApplied = canApplyProfile(oneWifi);
                    if (oneWifi.getErrorOccurredInConfig() == 1 && isApplied) {
                        ++this.nonCompliantCount;
                    }
                }
            }
        }
        LogUtil.info("WifiProfileManager", "mDoesPolicyExist" + this.policyExists + "mNonCompliantPolicyNumber: " + this.nonCompliantCount);
    }
    
    @Override
    public void loadPolicies() {
        // Outside AFW mode every stored Wi-Fi network is removed through reset().
        if (!AfwUtils.isAfwMode(this.context) && !AfwUtils.isAfwEnabled()) {
            LogUtil.info("WifiProfileManager", "loadPolicy: Not allowed because of Device is not in AFW mode");
            this.reset();
            return;
        }
        final Context appContext = IdentityApplication.getInstance();
        // An empty cache returns before Wi-Fi is switched on.
        if (this.cache.size() == 0) {
            LogUtil.debug("WifiProfileManager", "no wifi gp to handle,  return... ");
            return;
        }
        final WifiManager manager = (WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final boolean enabled = manager.isWifiEnabled();
        LogUtil.debug("WifiProfileManager", "Wifi state : " + enabled);
        if (!enabled) {
            // Wi-Fi is switched on temporarily so network adds and removals can take effect, and
            // switched back off at the end.
            enableWifiAndWait(manager);
        }
        final Iterator<WifiConfig> iterator = this.cache.iterator();
        LogUtil.info("WifiProfileManager", "cache size: " + this.cache.size());
        while (iterator.hasNext()) {
            final WifiConfig newWifi = iterator.next();
            if (newWifi.enabled) {
                final String[] args = { newWifi.ssid, String.valueOf(newWifi.target) };
                final List<WifiConfig> oldWifiList = this.database.getWifiNetworks("name=? AND target=?", args);
                // Removal goes through the stored row rather than the cached profile, so the
                // stored security type decides whether a client certificate file is removed; with
                // no stored row the profile is just dropped from the cache.
                if (oldWifiList.size() > 0) {
                    removeOneWifi(oldWifiList.get(0), manager);
                }
                // The iterator's remove() keeps the loop valid while the cache shrinks.
                iterator.remove();
            }
            else {
                if (isEnterpriseSecurityType(newWifi)) {
                    // An unchanged enterprise profile already present in the system is skipped,
                    // which also leaves its certificate files alone.
                    if (!isConfigRequired(newWifi, manager)) {
                        continue;
                    }
                    // Certificate files are written before applyWifiProfile() deletes the stored
                    // row they are compared with.
                    updateCertificateFiles(newWifi);
                }
                this.applyWifiProfile(newWifi, manager, appContext);
            }
        }
        if (!enabled) {
            LogUtil.debug("WifiProfileManager", " wifi state: " + enabled);
            manager.setWifiEnabled(false);
            LogUtil.debug("WifiProfileManager", "Disable wifi");
        }
        LogUtil.debug("WifiProfileManager", "loadPolicy-end");
    }
    
    @Override
    public void load(final File certStorage) {
        if (!AfwUtils.isAfwMode(this.context) && !AfwUtils.isAfwEnabled()) {
            LogUtil.info("WifiProfileManager", "initialize: Not allowed because of Device is not in AFW mode");
            return;
        }
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            this.cache = database.getTargetWifiNetworks();
        }
        else {
            this.cache = database.getAllWifiNetworks();
        }
    }
}
