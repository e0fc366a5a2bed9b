/*
 * Handles the user-certificate payload, whose entries hold a CaCerts array and a UserCert
 * dictionary. apply saves each CA certificate with the CA path forced and the user certificate
 * with the key-pair path forced. The overridden saveCert records each name, and the name set is
 * then written to preferences. applyRemovals reloads that set and removes only stored certificates
 * whose names are in it. buildPayloadResults and fillResult report each payload key from the
 * stored status of the certificates it names.
 */
package afw.certificate;

import afw.AfwManager.ProfileStatus;

import android.content.Context;

import app.prefs.PrefUtils;
import app.security.AfwUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import app.log.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AfwUserCertPolicyController extends AfwCertPolicyController
{
    /**
     * Maps a payload identifier to the keys its entries may contain; the constructor registers a
     * single identifier with CaCerts and UserCert.
     */
    private Map<String, Set<String>> userCertGroups;
    /**
     * Names saved by the most recent apply; persisted under pref_afw_usercert_names so removal
     * still works after the object is recreated.
     */
    private Set<String> userCertNames;
    
    public AfwUserCertPolicyController() {
        userCertNames = new HashSet<String>();
        userCertGroups = new HashMap<String, Set<String>>();
        Set<String> tmpSet = new HashSet<String>();
        tmpSet.add("CaCerts");
        tmpSet.add("UserCert");
        userCertGroups.put("com.telravio.mobile.usercert.androidforwork", tmpSet);
    }
    
    /**
     * judge if all parsed certs in plistObjects have been applied.
     * @param plistObjects certs to be judged
     * @return true if all certs have been applied
     * */
    private boolean allCertsApplied(NSObject... plistObjects) {
        // Returns false for a non-dictionary or for an entry without certificateFileName.
        // Otherwise an entry fails only if a stored row with its name is not APPLIED, so a name
        // with no stored row counts as applied.
        List<AfwCert> certs = findCertsByName(null);
        for (NSObject obj : plistObjects) {
            if (!(obj instanceof NSDictionary)) {
                return false;
            }
            String certName = PListUtils.getString((NSDictionary)obj, "certificateFileName");
            if (certName == null) {
                return false;
            }
            for (AfwCert cert : certs) {
                if (StringUtils.equals(cert.certName, certName) && cert.status != ProfileStatus.APPLIED) {
                    return false;
                }
            }
        }
        return true;
    }
    
    private Set<String> getUserCertTypes(String identifier) {
        // Returns null for any identifier other than the registered one.
        return userCertGroups.get(identifier);
    }

    private boolean isUserCertPayload(String identifier) {
        return StringUtils.equals(identifier, "com.telravio.mobile.usercert.androidforwork");
    }
    
    private void loadUserCertNames() {
        // Replaces the in-memory set with the stored one, or an empty set if nothing is stored.
        userCertNames = PrefUtils.getStringSet("pref_afw_usercert_names", new HashSet<String>());
    }
    
    private void saveUserCertNames() {
        PrefUtils.setStringSet("pref_afw_usercert_names", userCertNames);
    }
    
    @Override
    public void refresh() {
    }
    
    /**
     * Remove a policy from the device.
     * 
     * @param policyType
     *            the policy type
     */
    @Override
    public void applyRemovals(String policyType) {
        Context context = IdentityApplication.getInstance();
        boolean isAfwMode = AfwUtils.isAfwMode(context);
        LogUtil.debug("AfwUserCertPolicyController", "Afw cert removal:" + policyType + " isInAfwMode: " + isAfwMode);
        if (isAfwMode) {
            // The set is reloaded because it may be empty in a new instance. The policyType
            // argument is not used; every name from the last apply is removed.
            loadUserCertNames();
            List<AfwCert> certs = findCertsByName(null);
            if (certs != null && certs.size() > 0) {
                for (AfwCert cert : certs) {
                    if(userCertNames.contains(cert.certName)) {
                        cert = uninstallCert(cert);
                        deleteCert(cert);
                    }
                }
            }
        }
    }
    
    /**
     * Apply the policy.
     * 
     * @param plistNode
     *            the plist node contains the policy settings.
     */
    @Override
    public boolean apply(NSDictionary plistNode) {
        if (!afwProfileManager.isConfigured()) {
            LogUtil.debug("AfwUserCertPolicyController", "the payload is not saved as the afw profile is not created or entitlement is false");
            return false;
        }
        // Cleared so the set holds only this payload's names. Certificates from earlier applies
        // are then no longer listed and a later applyRemovals leaves them alone.
        userCertNames.clear();
        NSArray certificateArray = (NSArray) plistNode.objectForKey("content");
        NSObject[] contentItems = certificateArray.getArray();
        int contentCount = contentItems.length;
        for (int index = 0; index < contentCount; ++index) {
            NSObject plistObject = contentItems[index];
            NSObject certificates = ((NSDictionary) plistObject).objectForKey("CaCerts");
            if (certificates != null) {
                NSObject[] caCertItems = ((NSArray) certificates).getArray();
                int caCertCount = caCertItems.length;
                for (int caIndex = 0; caIndex < caCertCount; ++caIndex) {
                    NSObject cert = caCertItems[caIndex];
                    // TRUE forces the CA install path whatever IsCaCert says in the entry.
                    saveCert((NSDictionary) cert, Boolean.TRUE);
                }
            } else {
                LogUtil.warn("AfwUserCertPolicyController", "No CaCerts key found.");
            }
            NSObject certificate = ((NSDictionary) plistObject).objectForKey("UserCert");
            // FALSE forces the key-pair path, including the alias fallback in the base saveCert.
            if (certificate != null) saveCert((NSDictionary) certificate, Boolean.FALSE);
            else LogUtil.warn("AfwUserCertPolicyController", "No UserCert key found.");
        }
        // Written only after the whole loop, so an exception part way through leaves the stored
        // names unchanged.
        saveUserCertNames();
        LogUtil.debug("AfwUserCertPolicyController", "savePolicy-end");
        return true;
    }
    
    @Override
    protected AfwCert saveCert(NSDictionary nsDictionary, Boolean isCACertificate) {
        AfwCert newCert = super.saveCert(nsDictionary, isCACertificate);
        // The name is recorded whatever the install outcome, so pending or failed certificates are
        // still removed by applyRemovals.
        userCertNames.add(newCert.certName);
        return newCert;
    }
    
    @Override
    protected boolean checkPrecondition(NSDictionary payload) {
        return AfwUtils.isAfwMode(context);
    }
    
    private void fillResult(NSDictionary container, Set<String> policyKeys, JSONObject result) throws JSONException {
        // Each key goes into one bucket of the Result object. A key outside the allowed set is
        // NotSupported. UserCert must be a dictionary and CaCerts must be an array, or the key is
        // NotValid. Otherwise the key is Success or Failure depending on allCertsApplied.
        for (String keys : container.keySet()) {
            String successKey;
            if (!policyKeys.contains(keys)) {
                successKey = "NotSupported";
            } else if (StringUtils.equals(keys, "UserCert")) {
                NSObject userCert = container.objectForKey(keys);
                if (userCert == null || !(userCert instanceof NSDictionary)) {
                    successKey = "NotValid";
                } else {
                    successKey = "Success";
                    if (!allCertsApplied(userCert)) {
                        // cert not success
                        successKey = "Failure";
                    }
                }
            } else if (StringUtils.equals(keys, "CaCerts")) {
                NSObject[] allCerts = PListUtils.getArray(container, keys);
                if (allCerts == null) {
                    successKey = "NotValid";
                } else {
                    successKey = "Success";
                    if (!allCertsApplied(allCerts)) {
                        // cert not success
                        successKey = "Failure";
                    }
                }
            } else {
                successKey = "NotRecognized";
            }
            result.getJSONObject(successKey).put(keys, new JSONObject());
        }
    }
    
    @Override
    protected JSONObject buildPayloadResults(NSObject[] payloads) throws JSONException {
        JSONObject results = new JSONObject();

        for (NSObject obj : payloads) {
            String identifier = getIdentifier(obj);

            NSDictionary container = null;

            if (obj instanceof NSDictionary) {
                container = (NSDictionary) obj;
                // Reserved keys are stripped through the container's key set before the emptiness
                // check below.
                this.removeReservedKeys(container.keySet());
            }

            Set<String> policyKeys = getUserCertTypes(identifier);

            JSONObject data = createResultTemplate(identifier);

            // Checks run in order: a blank identifier, missing or empty container gives NotValid,
            // another identifier gives NotRecognized, and no registered keys gives NotSupported.
            if (StringUtils.isBlank(identifier) || container == null || container.isEmpty()) {
                markNotValid(data);
            } else if (!isUserCertPayload(identifier)) {
                markNotRecognized(data);
            } else if (policyKeys == null || policyKeys.isEmpty()) {
                markNotSupported(data);
            } else {
                JSONObject result = data.getJSONObject("Result");
                fillResult(container, policyKeys, result);
                summarizeResult(data);
            }

            results.put(identifier, data);
        }

        return results;
    }
    
    @Override
    public JSONObject evaluatePolicy(NSObject container, String payloadId) throws JSONException {
        return evaluate(container, payloadId);
    }

    @Override
    public void loadPolicies() {
        // Retries stored certificates that are not yet applied, for example a user key pair left
        // PENDING until a screen lock exists.
        reApplyPendingCertPolicy();
    }
}
