/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.vpn.GenericVpnPolicy): a plain device model for builds and tests, not the maker's code.
   Keeps the vendor VPN profiles (JSON, named by KNOX_VPN_PARAMETERS.profile_attribute.profileName) and the packages routed
   through each. Results: 0 success, -1 failure. */
package com.samsung.android.knox.net.vpn;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GenericVpnPolicy {
    static final int OK = 0, FAIL = -1;
    /** Marks "every package" of the owner or of a container. */
    private static final String ALL = "*";

    private final Map<String, String> profiles = new LinkedHashMap<>();
    private final Map<String, Boolean> active = new HashMap<>();
    private final Map<String, Set<String>> packages = new HashMap<>();
    private final Map<String, Object> settings = new HashMap<>();

    private static String nameOf(String json) {
        try {
            return new JSONObject(json).getJSONObject("KNOX_VPN_PARAMETERS").getJSONObject("profile_attribute").getString("profileName");
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    private Set<String> apps(int container, String profile) {
        return packages.computeIfAbsent(container + ":" + profile, k -> new LinkedHashSet<>());
    }

    public synchronized int createVpnProfile(String json) {
        String name = nameOf(json);
        if (name == null || profiles.containsKey(name)) return FAIL;
        profiles.put(name, json);
        return OK;
    }
    public synchronized String getVpnProfile(String name) { return profiles.get(name); }
    public synchronized int removeVpnProfile(String name) {
        if (profiles.remove(name) == null) return FAIL;
        active.remove(name);
        packages.keySet().removeIf(k -> k.endsWith(":" + name));
        return OK;
    }
    public synchronized int activateVpnProfile(String name, boolean enable) {
        if (!profiles.containsKey(name)) return FAIL;
        active.put(name, enable);
        return OK;
    }

    public synchronized int addPackagesToVpn(String[] list, String profile) { return add(0, list, profile); }
    public synchronized int addContainerPackagesToVpn(int container, String[] list, String profile) { return add(container, list, profile); }
    public synchronized int addAllPackagesToVpn(String profile) { return add(0, new String[]{ALL}, profile); }
    public synchronized int addAllContainerPackagesToVpn(int container, String profile) { return add(container, new String[]{ALL}, profile); }
    public synchronized int removePackagesFromVpn(String[] list, String profile) { return remove(0, list, profile); }
    public synchronized int removeContainerPackagesFromVpn(int container, String[] list, String profile) { return remove(container, list, profile); }
    public synchronized int removeAllPackagesFromVpn(String profile) { return remove(0, null, profile); }
    public synchronized int removeAllContainerPackagesFromVpn(int container, String profile) { return remove(container, null, profile); }
    public synchronized String[] getAllPackagesInVpnProfile(String profile) { return apps(0, profile).toArray(new String[0]); }
    public synchronized String[] getAllContainerPackagesInVpnProfile(int container, String profile) { return apps(container, profile).toArray(new String[0]); }

    private int add(int container, String[] list, String profile) {
        if (!profiles.containsKey(profile) || list == null) return FAIL;
        apps(container, profile).addAll(Arrays.asList(list));
        return OK;
    }
    private int remove(int container, String[] list, String profile) {
        if (!profiles.containsKey(profile)) return FAIL;
        if (list == null) apps(container, profile).clear(); else apps(container, profile).removeAll(Arrays.asList(list));
        return OK;
    }

    private synchronized boolean set(String profile, String key, Object value) {
        if (!profiles.containsKey(profile)) return false;
        settings.put(profile + ":" + key, value);
        return true;
    }
    public boolean setAutoRetryOnConnectionError(String profile, boolean enable) { return set(profile, "autoRetry", enable); }
    public boolean setCACertificate(String profile, byte[] cert) { return cert != null && set(profile, "caCert", cert.clone()); }
    public boolean setUserCertificate(String profile, byte[] cert, String password) { return cert != null && set(profile, "userCert", cert.clone()); }
    public boolean setServerCertValidationUserAcceptanceCriteria(String profile, boolean enable, List<Integer> condition, int frequency) {
        return set(profile, "serverCertValidation", enable) && set(profile, "serverCertCondition", new ArrayList<>(condition == null ? new ArrayList<>() : condition))
                && set(profile, "serverCertFrequency", frequency);
    }
    public int setVpnModeOfOperation(String profile, int mode) { return set(profile, "mode", mode) ? OK : FAIL; }
}
