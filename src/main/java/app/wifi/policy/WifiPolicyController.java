/*
 * Turns wifi policy payloads into rows of policy table 11, keeps those rows in step with later
 * payloads, and pushes the stored values to the device through the WifiManagerApi from
 * WifiManagerProvider. apply hands each payload dictionary to saveWifiPolicy. That method builds
 * fresh rows with getWifiPolicies and matches them against stored rows by key. It calls
 * applyWifiPolicy for rows that are dropped or whose value changed, then rewrites the table.
 * loadPolicies reads the table, marks unsupported rows, calls the setter for each row not yet
 * applied and stores its result, which countCompliant then counts.
 */
package app.wifi.policy;

import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.util.SimplePolicy;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import policy.CachedPolicyController;

public final class WifiPolicyController extends CachedPolicyController {
    /**
     * Both fields are set only by countCompliant; until it runs, hasPolicies gives false and
     * getCompliantCount gives 0.
     */
    private boolean mDoesPolicyExist;
    private int mNonCompliantPolicyNumber;

    /**
     * Support for three keys is decided here. The open-AP and automatic-connection keys need
     * isApiLevelAtLeast6, and the TLS level key needs isApiLevelBelow17; every other key keeps its
     * stored flag. Any row left unsupported has its result forced to false, and both loadPolicies
     * and countCompliant then skip it.
     */
    private void checkPolicyForSupport(List<SimplePolicy> policyList) {
        LogUtil.debug("wifiPolicyController", "checkPolicyForSupport-begin");

        for (SimplePolicy entry : policyList) {
            switch (entry.policyKey) {
            case WifiManagerUtils.ALLOW_OPEN_WIFI_AP_KEY:
            case WifiManagerUtils.ALLOW_AUTOMATIC_CONNECTION_TO_WIFI_KEY:
                entry.policySupported = KnoxApiLevel.isApiLevelAtLeast6();
                break;
            case WifiManagerUtils.TLS_CERTIFICATE_SECURITY_LEVEL_KEY:
                entry.policySupported = KnoxApiLevel.isApiLevelBelow17();
                break;

            default:
                break;
            }
            if (!entry.policySupported) {
                entry.policyResult = false;
            }
        }

        LogUtil.debug("wifiPolicyController", "checkPolicyForSupport-end");
    }

    /**
     * Splits on commas with String.split, so "home,office" gives [home, office]. Surrounding
     * spaces are kept, trailing empty parts are dropped, and an empty string gives one empty
     * entry. An SSID that contains a comma comes back as two entries. The list is fixed-size, and
     * a null str throws NullPointerException.
     */
    private List<String> convertToStringArray(final String str) {
        LogUtil.debug("wifiPolicyController", "convertToStringArray--->Begin,  str=" + str);
        final String[] arr = str.split(",");
        LogUtil.debug("wifiPolicyController", "arr" + arr);

        final List<String> array = Arrays.asList(arr);
        LogUtil.debug("wifiPolicyController", "array" + array);
        LogUtil.debug("wifiPolicyController", "convertToStringArray--->End");
        return array;
    }

    /**
     * Merges one payload dictionary into the stored rows. Example: stored rows are 221="a" and
     * 224="true", and the payload has 221=["a","b"]. The 221 row matches, so its old value goes to
     * applyWifiPolicy and it takes "a,b" with result false. The 224 row has no match, so it is
     * removed and passed to applyWifiPolicy. The table is then rewritten with the single 221 row.
     */
    private void saveWifiPolicy(final NSDictionary policy) {
        final DBAdapter dbAdapter = DBAdapter.getInstance();
        // The list is changed in place below through iterator.remove and addAll, so getPolicyList
        // must return a modifiable list.
        List<SimplePolicy> previousList = dbAdapter.getPolicyList(11);
        final List<SimplePolicy> currentList = getWifiPolicies(policy);
        for (Iterator<SimplePolicy> iterator = previousList.iterator(); iterator.hasNext();) {
            SimplePolicy oldPolicy = iterator.next();
            // A match also removes the row from currentList, so after this loop currentList holds
            // only keys that were not stored before.
            boolean isSame = matchAndConsumePolicy(oldPolicy, currentList); 
            if (!isSame) {
                iterator.remove();
                applyWifiPolicy(oldPolicy);
            }
        }
        previousList.addAll(currentList);
        // Clearing the table before the insert replaces it with exactly the merged list.
        dbAdapter.deleteProfiles(11);
        dbAdapter.insertPolicies("profile", previousList);
    }

    /**
     * Builds a SimplePolicy object for every known wifi policy key in the payload.
     */
    private List<SimplePolicy> getWifiPolicies(final NSDictionary policy) {
        LogUtil.debug("wifiPolicyController", "getWifiPolicies-begin");
        List<SimplePolicy> policyList = new ArrayList<>();
        
        final Map<Integer, String> policyIdToKeyMap = WifiManagerUtils.getPolicyIdToKeyMap();
        StringBuilder value;

        value = new StringBuilder();
        // Iterates the id-to-name HashMap, whose order is unspecified, so row order does not
        // follow payload order. A key missing from the dictionary produces no row.
        for (Map.Entry<Integer, String> entry : policyIdToKeyMap.entrySet()) {
            if (policy.objectForKey(entry.getValue()) == null) {
                continue;
            }
            final NSObject payload = policy.objectForKey(entry.getValue());
            // The builder is reused across keys and cleared here; the WiFiAP branch swaps in a new
            // builder, which the next iteration clears the same way.
            value.setLength(0);
            switch (entry.getKey()) {
            case WifiManagerUtils.BLOCKED_NETWORK_SSID_KEY:
            case WifiManagerUtils.WIFI_SSIDS_TO_WHITE_LIST_KEY:
            case WifiManagerUtils.WIFI_SSIDS_TO_BLACK_LIST_KEY:
                if (null != payload) {
                    // List keys must hold an array of strings, or a ClassCastException leaves this
                    // method. Items are joined with commas, so ["home","office"] becomes
                    // "home,office", the form that convertToStringArray splits again.
                    final NSObject[] realPayload = ((NSArray) payload).getArray();
                    for (NSObject item : realPayload) {
                        if (value.length() > 0) {
                            value.append(",");
                        }
                        value.append(((NSString) item).toString());
                    }
                }
                break;
            case WifiManagerUtils.ALLOW_USER_PROFILES_KEY:
            case WifiManagerUtils.ALLOW_USER_POLICY_CHANGES_KEY:
            case WifiManagerUtils.PROMPT_CREDENTIALS_ENABLED_KEY:
            case WifiManagerUtils.MINIMUM_REQUIRED_SECURITY_KEY:
            case WifiManagerUtils.TLS_CERTIFICATE_SECURITY_LEVEL_KEY:
            case WifiManagerUtils.PASSWORD_HIDDEN_KEY:
            case WifiManagerUtils.ALLOW_WIFI_AP_SETTING_USER_MODIFICATION_KEY:
            case WifiManagerUtils.ALLOW_WIFI_STATE_CHANGE_KEY:
            case WifiManagerUtils.ALLOW_OPEN_WIFI_AP_KEY:
            case WifiManagerUtils.ALLOW_AUTOMATIC_CONNECTION_TO_WIFI_KEY:
                if (payload != null) {
                    // Scalars are stored as the object's toString text, which loadPolicies later
                    // parses with Boolean.valueOf or Integer.valueOf.
                    value.append(payload.toString());
                }
                break;
            case WifiManagerUtils.WIFI_AP_KEY:
                if (payload != null) {
                    final NSDictionary wifiPayload = ((NSDictionary) payload);
                    LogUtil.debug("wifiPolicyController", "payload.toJSONPropertyList()=" + PListUtils.toJSONPropertyList(wifiPayload));
                    // The dictionary is stored as JSON text so that loadPolicies can read SSID,
                    // SecurityType and Password with JSONObject.
                    value = new StringBuilder(PListUtils.toJSONPropertyList(wifiPayload));
                }
                break;
            default:
                break;
            }

            final SimplePolicy simplePolicyObject = new SimplePolicy(entry.getKey(), 11, value.toString(), false, true);
            policyList.add(simplePolicyObject);
            LogUtil.debug("wifiPolicyController", "simplePolicyObject: " + simplePolicyObject.toString());
        }

        LogUtil.debug("wifiPolicyController", "getWifiPolicies-end");
        return policyList;
    }

    /**
     * Runs for rows being dropped or replaced, called from saveWifiPolicy, matchAndConsumePolicy
     * and applyRemovals. List keys use the stored SSID list, while every scalar key passes a fixed
     * argument instead of its stored value. All setter results are discarded. Nothing happens when
     * the provider returns null or the row is unsupported.
     */
    private void applyWifiPolicy(final SimplePolicy policy) {
        final WifiManagerApi wifiManager = WifiManagerProvider.getWifiManager();
        if (wifiManager == null) {
            LogUtil.debug("wifiPolicyController", "wifiManager is null, probably it is a non-SAFE, return...");
            return;
        }

        if (!policy.policySupported) {
            return;
        }

        switch (policy.policyKey) {
        case WifiManagerUtils.BLOCKED_NETWORK_SSID_KEY: {
            final List<String> ssidList = convertToStringArray(policy.policyValue);
            for (String str : ssidList) {
                wifiManager.addBlockedNetworkSsid(str);
            }
        }
            break;
        case WifiManagerUtils.ALLOW_USER_POLICY_CHANGES_KEY:
            wifiManager.setAllowUserPolicyChanges(true);
            break;
        case WifiManagerUtils.WIFI_SSIDS_TO_WHITE_LIST_KEY: 
            wifiManager.setWifiSsidsToWhiteList(convertToStringArray(policy.policyValue));
            break;
        case WifiManagerUtils.WIFI_SSIDS_TO_BLACK_LIST_KEY:
            wifiManager.setWifiSsidsToBlackList(convertToStringArray(policy.policyValue));
            break;
        case WifiManagerUtils.PROMPT_CREDENTIALS_ENABLED_KEY:
            wifiManager.setPromptCredentialsEnabled(true);
            break;
        case WifiManagerUtils.PASSWORD_HIDDEN_KEY:
            // loadPolicies passes the stored value here instead of a fixed one.
            wifiManager.setPasswordHidden(false);
            break;
        case WifiManagerUtils.TLS_CERTIFICATE_SECURITY_LEVEL_KEY:
            wifiManager.setTlsCertificateSecurityLevel(0);
            break;
        case WifiManagerUtils.ALLOW_USER_PROFILES_KEY:
            wifiManager.setAllowUserProfiles(true);
            break;
        case WifiManagerUtils.ALLOW_WIFI_STATE_CHANGE_KEY:
            wifiManager.setAllowWifiStateChange(true);
            break;
        case WifiManagerUtils.ALLOW_AUTOMATIC_CONNECTION_TO_WIFI_KEY:
            wifiManager.setAllowAutomaticConnection(true);
            break;
        case WifiManagerUtils.ALLOW_OPEN_WIFI_AP_KEY:
            wifiManager.setAllowOpenWifiAp(true);
            break;
        case WifiManagerUtils.WIFI_AP_KEY:
            try {
                // Malformed JSON, or a missing SSID or SecurityType, throws JSONException, which
                // is only logged.
                final JSONObject wifiObj = new JSONObject(policy.policyValue);
                LogUtil.debug("wifiPolicyController", "JSONObject()" + wifiObj.length());
                // only reads the profile fields; the network itself is left in place
                wifiObj.getString("SSID");
                wifiObj.getString("SecurityType");
                wifiObj.optString("Password", null);
            } catch (JSONException e) {
                LogUtil.debug("wifiPolicyController", e.getMessage());
            }
            
            break;
        case WifiManagerUtils.MINIMUM_REQUIRED_SECURITY_KEY:
            wifiManager.setMinimumRequiredSecurity(0);
            break;
        case WifiManagerUtils.ALLOW_WIFI_AP_SETTING_USER_MODIFICATION_KEY:
            wifiManager.setAllowWifiApSettingUserModification(true);
            break;
        default:
            LogUtil.debug("wifiPolicyController", "policy not found, policy=" + policy.policyKey + ", value=" + policy.policyValue);
            break;
        }
    }
    
    
    /**
     * Finds the first row in list with the target's key. If the values differ when compared
     * ignoring case, the target first goes to applyWifiPolicy with its old value. It then takes
     * the new value and a false result, so loadPolicies applies it again. "True" against "true"
     * counts as equal and changes nothing. Returns true whenever the key was found.
     */
    private boolean matchAndConsumePolicy(SimplePolicy target, List<SimplePolicy> list) {
        for (Iterator<SimplePolicy> iterator = list.iterator(); iterator.hasNext();) {
            SimplePolicy item = iterator.next();
            if (item.policyKey == target.policyKey) {
                if (!item.policyValue.equalsIgnoreCase(target.policyValue)) {
                    applyWifiPolicy(target);
                    target.policyValue = item.policyValue;
                    target.policyResult = false;
                }
                // Removing through the list rather than the iterator only works because the method
                // returns at once, before the iterator advances.
                list.remove(item);
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        applyRemovals("com.telravio.mobile.wifi.safe");
    }

    /**
     * When isSafeDevice is true, each stored row marked supported goes through applyWifiPolicy
     * before the table is cleared. Otherwise nothing is applied and the rows stay stored.
     */
    @Override
    public void applyRemovals(String removalInfo) {
        LogUtil.debug("wifiPolicyController", "resetWifiSAFEPolicy-begin");
        if (SamsungAgentManager.getInstance().isSafeDevice()) {
            DBAdapter dbAdapter = DBAdapter.getInstance();
            List<SimplePolicy> previousList = dbAdapter.getPolicyList(11);
            for (Iterator<SimplePolicy> iterator = previousList.iterator(); iterator.hasNext();) {
                SimplePolicy oldPolicy = iterator.next();
                LogUtil.debug("wifiPolicyController", "object: " + oldPolicy.toString());
                if (oldPolicy.policySupported) {
                    applyWifiPolicy(oldPolicy);
                }
            }
            dbAdapter.deleteProfiles(11);
        }
        LogUtil.debug("wifiPolicyController", "resetWifiSAFEPolicy-end");
    }

    @Override
    public boolean apply(NSDictionary result) {
        if (!isSupported()) {
            LogUtil.info("wifiPolicyController", "the safe entitlment is false");
            return false;
        }
        
        LogUtil.debug("wifiPolicyController", "saveWifiPolicies-begin");
        final NSObject[] content = ((NSArray) result.objectForKey("content")).getArray();
        LogUtil.info("wifiPolicyController", "the content has number of values: " + content.length);
        for (NSObject value : content) {
            saveWifiPolicy((NSDictionary) value);
        }
        LogUtil.debug("wifiPolicyController", "saveWifiPolicies-end");
        return true;
    }
    
    @Override
    protected int getTableId() {
        return 11; 
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String payloadId) {
        // Returns the key-name-to-id map for the wifi payload id, and null for any other id.
        return WifiManagerUtils.PAYLOAD_KEYS.get(payloadId);
    }
    
    /**
     * Counts rows that are supported but whose last result was false. Example: rows with (result,
     * supported) of (false, true), (true, true) and (false, false) count as one. When isSafeDevice
     * is false, the fields stay at false and 0.
     */
    @Override
    public void countCompliant() {
        LogUtil.info("wifiPolicyController", "checkPolicyCompliance-begin");
        mDoesPolicyExist = false;
        boolean isSAFE = false;
        mNonCompliantPolicyNumber = 0;

        isSAFE = SamsungAgentManager.getInstance().isSafeDevice();
        if (isSAFE) {
            final DBAdapter dbAdapter = DBAdapter.getInstance();
            final List<SimplePolicy> policyList = dbAdapter.getPolicyList(11);
            if (policyList.size() > 0) {
                mDoesPolicyExist = true;
                for (SimplePolicy policy : policyList) {
                    if (!policy.policyResult && policy.policySupported) {
                        mNonCompliantPolicyNumber++;
                    }

                }
            }
        }
        LogUtil.info("wifiPolicyController", "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }

    @Override
    public boolean hasPolicies() {
        return mDoesPolicyExist;
    }

    /**
     * Returns the non-compliant count from the last countCompliant run.
     */
    @Override
    public int getCompliantCount() {
        return mNonCompliantPolicyNumber;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject content, String resultToSendBackToServer) throws JSONException {
        return evaluate(content, resultToSendBackToServer);
    }

    /**
     * Returns before touching the table when the provider gives no manager. Boolean.valueOf yields
     * true only for "true" in any case, so "yes" or "" becomes false. Integer.valueOf throws
     * NumberFormatException on non-numeric text; that exception is not caught, so it stops the
     * loop before the rows are written back.
     */
    @Override
    public void loadPolicies() {
        LogUtil.debug("wifiPolicyController", "loadWifiPolicies-begin");

        WifiManagerApi wifiManager = WifiManagerProvider.getWifiManager();
        if (wifiManager == null) {
            LogUtil.debug("wifiPolicyController", "wifiManager is null, probably it is a non-SAFE, return...");
            return;
        }

        final DBAdapter dbAdapter = DBAdapter.getInstance();
        final List<SimplePolicy> policyList = dbAdapter.getPolicyList(11);
        checkPolicyForSupport(policyList);
        for (SimplePolicy object : policyList) {
            LogUtil.debug("wifiPolicyController", "object: " + object.toString());
            // Rows already applied or unsupported are skipped, so a setter runs again only for
            // rows whose last result was false.
            if (object.policyResult || !object.policySupported) {
                continue;
            }
            switch (object.policyKey) {
            case WifiManagerUtils.BLOCKED_NETWORK_SSID_KEY: { 
                List<String> ssidList = convertToStringArray(object.policyValue);
                // The result starts true and is ANDed with checkSsidAllowed for each SSID, so one
                // false check makes the row false. An empty stored value still yields one check,
                // on the empty string.
                object.policyResult = true;
                for (String ssid : ssidList) {
                    Boolean result = wifiManager.checkSsidAllowed(ssid);
                    object.policyResult &= result;
                }
            }
                break;
            case WifiManagerUtils.ALLOW_USER_POLICY_CHANGES_KEY:
                object.policyResult = wifiManager.setAllowUserPolicyChanges(Boolean.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.WIFI_SSIDS_TO_WHITE_LIST_KEY:
                object.policyResult = wifiManager.addWifiSsidsToWhiteList(convertToStringArray(object.policyValue));
                // Only the add result decides policyResult; the activation result is just logged.
                boolean activateWifiSsidRestriction = wifiManager.activateWifiSsidRestriction(true);
                LogUtil.debug("wifiPolicyController", "activateWifiSsidRestriction: " + activateWifiSsidRestriction);
                break;
            case WifiManagerUtils.WIFI_SSIDS_TO_BLACK_LIST_KEY:
                object.policyResult = wifiManager.addWifiSsidsToBlackList(convertToStringArray(object.policyValue));
                LogUtil.debug("wifiPolicyController", "addWifiSsidsToBlackList: " + object.policyResult);
                boolean activateWifiSsidRestriction1 = wifiManager.activateWifiSsidRestriction(true);
                LogUtil.debug("wifiPolicyController", "activateWifiSsidRestriction: " + activateWifiSsidRestriction1);
                break;
            case WifiManagerUtils.PROMPT_CREDENTIALS_ENABLED_KEY:
                object.policyResult = wifiManager.setPromptCredentialsEnabled(Boolean.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.PASSWORD_HIDDEN_KEY:
                LogUtil.debug("wifiPolicyController", "setPasswordHidden=" + object.policyValue);
                // The stored value is passed as is, so a stored "true" calls setPasswordHidden(true).
                object.policyResult = wifiManager.setPasswordHidden(Boolean.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.ALLOW_AUTOMATIC_CONNECTION_TO_WIFI_KEY:
                object.policyResult = wifiManager.setAllowAutomaticConnection(Boolean.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.TLS_CERTIFICATE_SECURITY_LEVEL_KEY:
                object.policyResult = wifiManager.setTlsCertificateSecurityLevel(Integer.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.WIFI_AP_KEY:
                try {
                    final JSONObject wifiObj = new JSONObject(object.policyValue);
                    LogUtil.debug("wifiPolicyController", "JSONObject=" + wifiObj.length());
                    final String ssid = wifiObj.getString("SSID");
                    final String securityType = wifiObj.getString("SecurityType");
                    final String password = wifiObj.optString("Password", null);
                    if(ssid != null && securityType != null) {
                        object.policyResult = wifiManager.addWifiNetwork(ssid, securityType, password);
                    }
                } catch (JSONException e) {
                    LogUtil.debug("wifiPolicyController", e.getMessage());
                }
                
                break;
            case WifiManagerUtils.MINIMUM_REQUIRED_SECURITY_KEY:
                object.policyResult = wifiManager.setMinimumRequiredSecurity(Integer.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.ALLOW_WIFI_AP_SETTING_USER_MODIFICATION_KEY:
                object.policyResult = wifiManager.setAllowWifiApSettingUserModification(Boolean.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.ALLOW_USER_PROFILES_KEY:
                object.policyResult = wifiManager.setAllowUserProfiles(Boolean.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.ALLOW_WIFI_STATE_CHANGE_KEY:
                object.policyResult = wifiManager.setAllowWifiStateChange(Boolean.valueOf(object.policyValue));
                break;
            case WifiManagerUtils.ALLOW_OPEN_WIFI_AP_KEY:
                object.policyResult = wifiManager.setAllowOpenWifiAp(Boolean.valueOf(object.policyValue));
                break;
            default:
                LogUtil.debug("wifiPolicyController", "policy not found, policy=" + object.policyKey + ", value=" + object.policyValue);
                break;
            }
        }
        // Writes every row back, including the updated policyResult and policySupported values.
        dbAdapter.insertPolicies("profile", policyList);
        LogUtil.debug("wifiPolicyController", "loadWifiPolicies-begin");
    }
}
