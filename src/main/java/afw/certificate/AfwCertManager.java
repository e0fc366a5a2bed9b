/*
 * Handles the single-certificate payload type. apply passes each dictionary in the payload's
 * content array to the inherited saveCert, which installs and stores it. applyRemovals turns a
 * policy type into a certificate name, then uninstalls and deletes the matching rows.
 * buildPayloadResults reports each payload from the stored status of the first row with its
 * certificateFileName. loadPolicies retries any stored certificate that is not yet applied.
 */
package afw.certificate;

import afw.AfwManager.ProfileStatus;

import app.log.LogUtil;
import app.security.AfwUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for certificate policy
 */
public class AfwCertManager extends AfwCertPolicyController
{
    
    /**
     * Requires an exact match of the whole identifier; no prefix matching is done.
     */
    private boolean isAfwCertPayload(String identifier) {
        return StringUtils.equals(identifier, "com.telravio.mobile.certificate.androidforwork.payload");
    }
    
    @Override
    public void refresh() {
        //do nothing
    }
    
    /**
     * Remove a policy from the device.
     * 
     * @param policyType
     *            the policy type
     */
    @Override
    public void applyRemovals(String policyType) {
        // Outside work-profile mode nothing is removed and the stored rows stay.
        boolean isAfwMode = AfwUtils.isAfwMode(IdentityApplication.getInstance());
        LogUtil.debug("AfwCertManager", "Afw cert removal:" + policyType + " isInAfwMode: " + isAfwMode);
        if (isAfwMode) {
            // Strips the prefix to get the cert name, e.g.
            // "com.telravio.mobile.certificate.androidforwork.vpn.pem" gives "vpn.pem". A null
            // policyType yields null, which findCertsByName treats as matching every stored row.
            List<AfwCert> certs = findCertsByName(StringUtils.substring(policyType, "com.telravio.mobile.certificate.androidforwork.".length()));
            if (certs != null && certs.size() > 0) {
                // Each row is uninstalled and then deleted. For non-CA certificates uninstallCert
                // only logs, but the row is still deleted.
                for (AfwCert cert : certs) {
                    cert = uninstallCert(cert);
                    deleteCert(cert);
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
        
        // When the profile is not configured, nothing is parsed or stored and the caller gets
        // false.
        if (!afwProfileManager.isConfigured()) {
            LogUtil.info("AfwCertManager", "the payload is not saved as the afw profile is not created or entitlement is false");
            return false;
        }
        // content must be an array of dictionaries. The null flag passed to saveCert means each
        // entry's own IsCaCert value decides how it is installed.
        NSArray certificateArray = (NSArray)plistNode.objectForKey("content");
        for (NSObject plistObject : certificateArray.getArray()) {
            saveCert((NSDictionary) plistObject, null);
        }
        LogUtil.debug("AfwCertManager", "handleCert-end");
        return true;
    }
    
    @Override
    protected boolean checkPrecondition(NSDictionary payload) {
        return AfwUtils.isAfwMode(context);
    }
    
    @Override
    protected JSONObject buildPayloadResults(NSObject[] payloads) throws JSONException {
        JSONObject results = new JSONObject();

        for (NSObject obj : payloads) {
            String identifier = getIdentifier(obj);
            JSONObject data = createResultTemplate(identifier);

            // Checks run in a fixed order: a blank identifier or non-dictionary gives NotValid,
            // another identifier gives NotRecognized, an allowed one is inspected, and anything
            // else is NotSupported.
            if (StringUtils.isBlank(identifier) || !(obj instanceof NSDictionary)) {
                markNotValid(data);
            } else if (!isAfwCertPayload(identifier)) {
                markNotRecognized(data);
            } else if (isAllowed(identifier)) {
                LogUtil.info("AfwCertManager", "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                NSDictionary cert = (NSDictionary) obj;
                // A payload without certificateFileName is looked up under the empty name, which
                // is also the name AfwCert stores when that key is missing.
                String certificateFileName = "";
                if (cert.objectForKey("certificateFileName")!=null){
                    certificateFileName = ((NSString)cert.objectForKey("certificateFileName")).toString();
                }
                List<AfwCert> certs = findCertsByName(certificateFileName);
                // Only the first matching row counts. APPLIED gives Success; PENDING or ERROR
                // gives Failure; no row at all gives NotValid.
                if(certs.size() > 0) {
                    try {
                        if(certs.get(0).status == ProfileStatus.APPLIED) {
                            data.getJSONObject("Result").getJSONObject("Success").put("certificateFileName", new JSONObject());
                        } else {
                            data.getJSONObject("Result").getJSONObject("Failure").put("certificateFileName", new JSONObject());
                        }
                    } catch (JSONException e) {
                        LogUtil.errorException("AfwCertManager", e);
                    }
                } else {
                    // This put sits outside the try, so a JSONException here leaves the method
                    // through its throws clause instead of being logged.
                    data.getJSONObject("Result").getJSONObject("NotValid").put("certificateFileName", new JSONObject());
                }
                summarizeResult(data);
            } else {
                markNotSupported(data);
            }

            results.put(identifier, data);
        }

        return results;
    }
    
    @Override
    public JSONObject evaluatePolicy(NSObject container,String payloadId) throws JSONException {
       return evaluate(container, payloadId);
    }
    
    @Override
    public void loadPolicies() {
        // Retries certificates that are still not applied, for example a key pair left PENDING
        // because no screen lock was set when it arrived.
        reApplyPendingCertPolicy();
    }
    
}
