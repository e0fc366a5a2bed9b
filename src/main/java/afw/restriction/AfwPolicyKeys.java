/*
 * Static lookup tables for the work-profile restriction policies: integer policy keys, the cloud
 * payload field names that map to them, and string resource ids for their titles. A payload
 * identifier selects a name-to-key map through getPayloadPolicies. The restriction manager walks
 * that name-to-key map to turn a received dictionary into keyed policies.
 */
package afw.restriction;

import com.telravio.mdm.samsung.R;

import java.util.HashMap;
import java.util.Map;

public class AfwPolicyKeys {
    public static final int KEY_LIMIT_CROSS_PROFILE_COPY_PASTE = 2101;
    public static final int KEY_PERMIT_DATA_SHARING_FROM_WORK_TO_PERSONAL = 2102;
    public static final int KEY_PERMIT_SCREEN_CAPTURE = 2104;
    public static final int KEY_PERMIT_USB_DEBUGGING = 2105;
    public static final int KEY_PERMIT_UNKNOWN_SOURCES = 2106;
    /**
     * Unlike the other keys it has no cloud name and no title entry, so no payload field reaches
     * it through cloudKeyToPolicyKey.
     */
    public static final int KEY_REMOVE_CREDENTIALS_ON_DECOMMISION = 2103;

    static HashMap<String, Integer> cloudKeyToPolicyKey = new HashMap<>();

    static {
        cloudKeyToPolicyKey.put("LimitCrossProfileCopyPaste", KEY_LIMIT_CROSS_PROFILE_COPY_PASTE);
        cloudKeyToPolicyKey.put("PermitDataSharingFromWorkToPersonal", KEY_PERMIT_DATA_SHARING_FROM_WORK_TO_PERSONAL);
        cloudKeyToPolicyKey.put("PermitScreenCapture", KEY_PERMIT_SCREEN_CAPTURE);
        cloudKeyToPolicyKey.put("PermitUSBDebugging", KEY_PERMIT_USB_DEBUGGING);
        cloudKeyToPolicyKey.put("PermitUnknownSources", KEY_PERMIT_UNKNOWN_SOURCES);
    }

    static HashMap<Integer, Integer> policyKeyToTitle = new HashMap<>();

    static {
        policyKeyToTitle.put(KEY_LIMIT_CROSS_PROFILE_COPY_PASTE, R.string.afw_policy_restriction_copy_paste);
        policyKeyToTitle.put(KEY_PERMIT_DATA_SHARING_FROM_WORK_TO_PERSONAL, R.string.afw_policy_restriction_permit_sharing_from_work_to_personal);
        policyKeyToTitle.put(KEY_PERMIT_SCREEN_CAPTURE, R.string.afw_policy_restriction_permit_screen_capture);
        policyKeyToTitle.put(KEY_PERMIT_USB_DEBUGGING, R.string.afw_policy_restriction_permit_usb_debugging);
        policyKeyToTitle.put(KEY_PERMIT_UNKNOWN_SOURCES, R.string.afw_policy_restriction_permit_unknown_sources);
    }

    /**
     * Holds the same cloudKeyToPolicyKey instance rather than a copy, so both lookups stay in
     * step.
     */
    static Map<String, Map<String, Integer>> payloadToPolicies = new HashMap<>();
    static {
        payloadToPolicies.put("com.telravio.mobile.restrictions.androidforwork.payload", cloudKeyToPolicyKey);
    }

    public static HashMap<Integer, Integer> getPolicyKeyToTitle() {
        return policyKeyToTitle;
    }

    public static HashMap<String, Integer> getCloudKeyToPolicyKey() {
        return cloudKeyToPolicyKey;
    }

    /**
     * HashMap.get returns null for any payload identifier other than the one registered above.
     */
    public static Map<String, Integer> getPayloadPolicies(String payloadKey) {
        return payloadToPolicies.get(payloadKey);
    }

}
