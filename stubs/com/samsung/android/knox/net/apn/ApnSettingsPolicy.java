/* Stand-in for the Samsung Knox device SDK (com.samsung.android.knox.net.apn.ApnSettingsPolicy): a plain device model for builds and tests, not the maker's code.
   The device's APNs, kept for real; ids count from 1, -1 means failure. */
package com.samsung.android.knox.net.apn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ApnSettingsPolicy {
    private final Map<Long, ApnSettings> apns = new LinkedHashMap<>();
    private long nextId = 1;
    private long preferred = -1;

    public synchronized long createApnSettings(ApnSettings apn) {
        if (apn == null || apn.apn == null || apn.name == null) return -1;
        apn.id = nextId++;
        apns.put(apn.id, apn);
        return apn.id;
    }
    public synchronized boolean updateApnSettings(ApnSettings apn) {
        if (apn == null || !apns.containsKey(apn.id)) return false;
        apns.put(apn.id, apn);
        return true;
    }
    public synchronized boolean deleteApn(long id) {
        if (apns.remove(id) == null) return false;
        if (preferred == id) preferred = -1;
        return true;
    }
    public synchronized List<ApnSettings> getApnList() { return new ArrayList<>(apns.values()); }
    public synchronized ApnSettings getApnSettings(long id) { return apns.get(id); }
    public synchronized boolean setPreferredApn(long id) {
        if (!apns.containsKey(id)) return false;
        preferred = id;
        return true;
    }
    public synchronized ApnSettings getPreferredApnSettings() { return apns.get(preferred); }
}
