package app.policy3;

import app.policy6.SamsungAgentManager;

/**
 * Returns the restriction settings implementation for the current device:
 * the SAFE one on SAFE devices, the native one otherwise.
 */
public final class RestrictionPolicyProvider {
    
    /**
     * Checks isSafeDevice on every call, so the choice follows the current device state. Both
     * branches return singletons.
     */
    public static RestrictionSettings getSettings(){
        RestrictionSettings settings = null;        
        if(SamsungAgentManager.getInstance().isSafeDevice()){
            settings = RestrictionPolicyManagerSafe.getInstance();
        }
        else{
            settings = DevicePolicyRestrictions.getInstance();
        }
        return settings;
    }
    
}
