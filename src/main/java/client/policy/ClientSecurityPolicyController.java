/*
 * Handles client security policies in the com.telravio.client.security namespace, where neither
 * hook makes any device change. applyPolicy marks the three known keys Applied and only logs a
 * warning for other keys, leaving their result unchanged; deletePolicy only logs. Both hooks
 * return true whatever the key.
 */
package client.policy;

import org.apache.commons.lang3.StringUtils;

import app.log.LogUtil;
import app.policy2.Policy;

public class ClientSecurityPolicyController extends ClientPolicyController {
    /*
     * ClientPolicyController
     */
    @Override
    protected boolean applyPolicy(Policy policy) {
        String key = policy.getPolicyKey();
        LogUtil.debug("ClientSecurityPolicyController", "applyPolicy " + key);

        // StringUtils.equals accepts a null key, which then falls through to the warning branch.
        if(StringUtils.equals(key, "ForceFingerprintForMobileAuthenticator") ||
                StringUtils.equals(key, "ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin") ||
                StringUtils.equals(key, "EnableMideriaDerivedCredntialProvisioning")) {
            policy.setResult(Policy.PolicyResult.Applied);
        } else {
            // An unknown key keeps its prior result, so if that is NotApplied, every loadPolicies
            // call tries it again.
            LogUtil.warn("ClientSecurityPolicyController", "Unknown policy key:" + key);
        }

        return true;
    }

    @Override
    protected boolean deletePolicy(Policy policy) {
        String key = policy.getPolicyKey();
        LogUtil.debug("ClientSecurityPolicyController", "deletePolicy " + key);

        if(StringUtils.equals(key, "EnableMideriaDerivedCredntialProvisioning")) {
            LogUtil.info("ClientSecurityPolicyController", "Delete policy received:" + key);
        } else if(StringUtils.equals(key, "ForceFingerprintForMobileAuthenticator")||
                StringUtils.equals(key, "ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin")) {
            LogUtil.info("ClientSecurityPolicyController", "Delete policy received:" + key);
        } else {
            LogUtil.warn("ClientSecurityPolicyController", "Unknown policy key:" + key);
        }

        return true;
    }

    @Override
    String getPolicyNamespace() {
        return "com.telravio.client.security";
    }
}
