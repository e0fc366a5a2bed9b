/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.billing.EnterpriseBillingPolicy): a plain device model for builds and tests, not the maker's code.
   Enterprise billing profiles by name, the apps bound to each and whether each is active. */
package com.samsung.android.knox.net.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnterpriseBillingPolicy {
    private final Map<String, EnterpriseBillingProfile> profiles = new LinkedHashMap<>();
    private final Map<String, String> boundApps = new HashMap<>();
    private final Set<String> active = new HashSet<>();

    public synchronized boolean createProfile(EnterpriseBillingProfile profile) {
        if (profile == null || profile.getProfileName() == null || profiles.containsKey(profile.getProfileName())) return false;
        profiles.put(profile.getProfileName(), profile);
        return true;
    }
    public synchronized boolean updateProfile(EnterpriseBillingProfile profile) {
        if (profile == null || !profiles.containsKey(profile.getProfileName())) return false;
        profiles.put(profile.getProfileName(), profile);
        return true;
    }
    public synchronized boolean removeProfile(String name) {
        if (profiles.remove(name) == null) return false;
        active.remove(name);
        boundApps.values().removeIf(name::equals);
        return true;
    }
    public synchronized List<String> getAvailableProfiles() { return new ArrayList<>(profiles.keySet()); }
    /** The profile is named by a String; the device ignores anything else. */
    public synchronized boolean activateProfile(Object profile, boolean enable) {
        String name = profile instanceof EnterpriseBillingProfile ? ((EnterpriseBillingProfile) profile).getProfileName() : String.valueOf(profile);
        if (!profiles.containsKey(name)) return false;
        if (enable) active.add(name); else active.remove(name);
        return true;
    }
    public synchronized boolean isProfileActive(String name) { return active.contains(name); }
    public synchronized boolean bindAppsToProfile(String name, List<String> packages) {
        if (!profiles.containsKey(name) || packages == null) return false;
        for (String p : packages) boundApps.put(p, name);
        return true;
    }
    public synchronized boolean unbindAppsFromProfile(String name, List<String> packages) {
        if (packages == null) return false;
        for (String p : packages) boundApps.remove(p, name);
        return true;
    }
    public synchronized EnterpriseBillingProfile getBoundedProfile(String packageName) {
        String name = boundApps.get(packageName);
        return name == null ? null : profiles.get(name);
    }
}
