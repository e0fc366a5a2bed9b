/*
 * Reads the premium VPN setting from stored profile attributes into the enabled flag, and ties its
 * applied state to KnoxProviderUtils flags.
 */
package app.vpn3;

import android.text.TextUtils;

import app.log.LogUtil;

import knox.provider.BaseConfig;
import knox.provider.KnoxProviderUtils;

import java.util.Map;

public class KnoxPremiumVpnPolicy extends BaseConfig {
    public boolean enabled;

    /**
     * enabled ends true only for policyvalue 1 with a present profiletype; example: value 1 with
     * profiletype missing or empty ends false. Non-numeric text in either makes Integer.parseInt
     * throw.
     */
    public KnoxPremiumVpnPolicy() {
        Map<String, String> attributes = KnoxProviderUtils.getProfileAttributes(825);
        String value = attributes.get("policyvalue");
        String valueType = attributes.get("profiletype");
        if (!TextUtils.isEmpty(value)) {
            this.enabled = Integer.parseInt(value) == 1;
        }

        int profileType = valueType != null && !valueType.isEmpty() ? Integer.parseInt(valueType) : -1;
        if (profileType == -1) {
            this.enabled = false;
        }

        LogUtil.debug("KnoxPremiumVPNPolicy", "init KnoxPremiumVPNPolicy:" + this.enabled);
    }

    @Override
    public boolean isApplied() {
        boolean result = !KnoxProviderUtils.isPremiumVpnPolicyChanged();
        LogUtil.debug("KnoxPremiumVPNPolicy", "isPolicyApplied:" + result);
        return result;
    }

    @Override
    public void setApplied(boolean enabled) {
        KnoxProviderUtils.setPremiumVpnPolicyChanged(!enabled);
        // Marking the policy applied also records the same outcome as the passcode policy result.
        KnoxProviderUtils.updatePasscodePolicyResult(enabled);
    }
}
