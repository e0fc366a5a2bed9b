package policy.handler;

import app.knox.SeLinuxManagerHolder;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;

import android.util.SparseArray;

/**
 * Maps integer handler types to cached Policy instances, building each one lazily on its first
 * request. Types 1 to 5 select the agent, managed-profile, work-profile, keystore-only and
 * keystore-container handlers. The same numbers select the status fields in ZsoConfig.
 */
public class PolicyFactory {
    private final static String TAG = "g";
    private static final SparseArray<Policy> policyCache = new SparseArray<>();

    public static Policy getPolicy(int type) {
        // Tested by key presence, so each type is built once, even when the result is a
        // NoOpPolicy. Dependencies such as the agent service are captured at that first call and
        // kept for the cache's lifetime.
        if (policyCache.indexOfKey(type) < 0) {
            switch (type) {
                case 1:
                    policyCache.put(type, AgentServicePolicy.create(SamsungAgentManager.getInstance().getAgentService()));
                    break;
                case 2:
                    policyCache.put(type, ManagedProfilePolicy.create(SeLinuxManagerHolder.getInstance()));
                    break;
                case 3:
                    policyCache.put(type, new AfwCertificatePolicy());
                    break;
                case 4:
                    policyCache.put(type, TimaKeyStoreOnlyPolicy.create(SeLinuxManagerHolder.getInstance()));
                    break;
                case 5:
                    policyCache.put(type, TimaKeyStoreContainerPolicy.create(SeLinuxManagerHolder.getInstance()));
                    break;
                default:
                    // Unknown types are cached too, so this error is logged only on the first
                    // request for each one.
                    LogUtil.error(TAG, "Unknown type: " + type);
                    policyCache.put(type, NoOpPolicy.create());
                    break;
            }
        }

        return policyCache.get(type);
    }
}
