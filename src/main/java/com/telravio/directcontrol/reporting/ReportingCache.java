package com.telravio.directcontrol.reporting;

import android.text.TextUtils;

import com.telravio.directcontrol.reporting.ReportingManager.ReportEventType;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import app.log.LogUtil;
import app.prefs.PrefUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**This class is responsible of caching the reporting data. We cache the last reported values
 */
public class ReportingCache
{
    /**
     * A private instance of ReportingCache
     */
    private static ReportingCache instance;

    /**
     * Keys that are never filtered out of a report and that alone do not make a report worth sending
     */
    private static final String[] excludedKeys = new String[]{"DeviceID", "AfwDeviceId", "ReportingEvent"};

    /**
     * This is a list holding all kinds of reporting events which always need to send the corresponding reports
     */
    private static final List<ReportEventType> alwaysSendEvents =Arrays.asList(ReportEventType.AFW_INFO_ONLY,
            ReportEventType.ADMIN_APP_LOCK_ONLY, ReportEventType.DAILY_REPORTING, ReportEventType.ENROLLMENT,
            ReportEventType.COMPLIANCE_REPORT, ReportEventType.DEVICE_ACTIVITIES);
    /**
     * This is a list of keys which will not be cached into lastReport.
     */
    private static final List<String> nonCachedKeys = Collections.singletonList("Token");

    /**
     * Merged view of every key last sent, except nonCachedKeys. It is persisted as JSON in
     * pref_last_report_content.
     */
    private JSONObject lastReport;

    private ReportingCache()
    {
        lastReport = new JSONObject();
        // Load the cached report from the preferences if one was stored before.
        String reportContent = PrefUtils.getString("pref_last_report_content", "");
        if(!TextUtils.isEmpty(reportContent))
        {
            try
            {
                lastReport = new JSONObject(reportContent);
            }
            catch (JSONException e)
            {
                // On unreadable JSON the cache stays empty, so the next report of any type is
                // sent.
                LogUtil.errorWithCause("ReportingCache", "Failed to construct the mLastReport with exception", e);
            }
        }
    }

    /**
     * Get the instance of ReportingCache
     * @return instance of ReportingCache
     */
    public static synchronized ReportingCache getInstance()
    {
        if(instance == null)
            instance = new ReportingCache();
        return instance;
    }

    /**
     * Check whether the report key is in excludedKeys
     *
     * @param key the key for report
     * @return true if the key is in excludedKeys, false otherwise
     */
    private boolean isExcludedKey(String key) {
        for (String excludedKey : excludedKeys) {
            if (excludedKey.equals(key)) return true;
        }
        return false;
    }

    /** Remove the given key from reporting cache.
     * This method should be used with caution only when consistency of cached data is required. 
     * @param key Key to be removed
     * @return whether the value was successfully updated
     */
    public boolean removeEntry(String key) {
        lastReport.remove(key);
        try {
            // Passing lastReport itself puts its own entries back unchanged; the call serves to
            // persist the removal.
            ReportingCache.getInstance().updateLastReport(lastReport);
            return true;
        } catch (JSONException e) {
            LogUtil.errorException("ReportingCache", e);
            return false;
        }
    }
    /**
     * Return whether we can update the report with this payload,
     * at least one field in the payload must be different from previously stored value
     * unless it's in alwaysSendEvents
     *
     * @param payload the report to be evaluated
     * @param reportType the event type of the report
     * @return whether we can update the report with this payload
     */
    public boolean shouldSendReport(JSONObject payload, ReportEventType reportType)
    {
        if(lastReport.length() == 0) {
            // The cache is empty, always send the current report and cache it
            return true;
        }
        // These types skip filtering, so their payload is left whole.
        if(alwaysSendEvents.contains(reportType)) {
            return true;
        }
        // Mutates the caller's payload: unchanged entries are removed from it, leaving only what
        // differs from the last report.
        Iterator<String> keys = payload.keys();
        // Filter the result and remove all the entries which are same with last report
        while(keys.hasNext()) {
            String key = keys.next();
            if(isExcludedKey(key)) {
                continue;
            }
            // Keys never reported before are kept.
            if(!lastReport.has(key)) {
                continue;
            }
            try {
               // Values are compared as strings, so 5 and "5" count as equal.
               if(lastReport.get(key).toString().equals(payload.get(key).toString())) {
                   keys.remove();
               }
            } catch (JSONException e) {
                LogUtil.errorWithCause("ReportingCache", "Failed to filter the report", e);
            }
        }
        // Determine whether it needs to send report with remaining entries
        Iterator<String> iterate = payload.keys();
        // If only excluded keys remain, for example just DeviceID and ReportingEvent, nothing
        // changed and the report is not sent.
        while(iterate.hasNext()) {
            String key = iterate.next();
            if(!isExcludedKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check whether the lastReport object has the given key
     * @param key the key of the report entry
     * @return true if the entry with this key exists in lastReport, false otherwise
     */
    public boolean hasKey(String key) {
        return lastReport.has(key);
    }

    /**
     * Clear the instance field.
     */
    public void clearInstance() {
        // The next getInstance reloads from preferences. Callers already holding the old instance
        // keep using it.
        instance = null;
    }
    /**
     * Update the lastReport variable with the entries of given payload
     * and store it in the pref_last_report_content preference
     *
     * @param payload the payload which the client is going to upload to backend, also the payload to save.
     * @throws JSONException throw JSONException if put the item to JSONObject is not successful
     */
    public void updateLastReport(JSONObject payload) throws JSONException {
        Iterator<String> keys = payload.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // Token is never cached, so shouldSendReport never drops it as unchanged.
            if (!nonCachedKeys.contains(key)) {
                // Merges rather than replaces: keys absent from payload keep their earlier values.
                lastReport.put(key, payload.get(key));
            }
        }
        PrefUtils.setString("pref_last_report_content", lastReport.toString());
    }
}
