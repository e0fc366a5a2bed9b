/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.restriction.AdvancedRestrictionPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.restriction;

import java.util.*;

public class AdvancedRestrictionPolicy {
    private final Map<String, Object> state = new HashMap<>();
    public boolean enableODETrustedBootVerification(boolean a0) { state.put("odetrustedbootverification", a0); return true; }
    public int getCCModeState() { return (Integer) state.getOrDefault("ccmode", 0); }
    public boolean isODETrustedBootVerificationEnabled() { return (Boolean) state.getOrDefault("odetrustedbootverification", false); }
    public boolean setCCMode(boolean a0) { state.put("ccmode", a0); return true; }
}
