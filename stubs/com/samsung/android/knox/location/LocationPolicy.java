/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.location.LocationPolicy): a plain device model for builds and tests, not the maker's code. */
package com.samsung.android.knox.location;

import java.util.*;

public class LocationPolicy {
    private final Map<String, Object> state = new HashMap<>();
    public boolean isGPSOn() { return (Boolean) state.getOrDefault("gpson", false); }
    public boolean isGPSStateChangeAllowed() { return (Boolean) state.getOrDefault("gpsstatechange", true); }
    public boolean setGPSStateChangeAllowed(boolean a0) { state.put("gpsstatechange", a0); return true; }
    public boolean startGPS(boolean a0) { if (!isGPSStateChangeAllowed()) return false; state.put("gpson", a0); return true; }
}
