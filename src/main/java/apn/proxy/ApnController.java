/*
 * Keeps device APN entries in line with an APN policy payload through an ApnBridge, and stores the
 * applied list as one JSON array in the policy store. apply merges the ids of stored entries into
 * the incoming list by name, deletes stored entries the payload dropped, and holds the result in
 * pendingPolicy. loadPolicies then creates, updates or keeps each pending entry, records an
 * applied flag on it and saves the list, so apply must run before loadPolicies. Compliance
 * counting, result reports and default-APN retries all reread that stored array. Without a bridge,
 * apply returns false, and loadPolicies and device deletion do nothing.
 */
package apn.proxy;

import app.log.LogUtil;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.util.SimplePolicy;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import policy.AbstractPolicyController;

public final class ApnController extends AbstractPolicyController<LinkedHashMap<String, JSONObject>> {

    private static final String TAG = "ApnController";

    /**
     * Null on non-SAFE devices; apply, loadPolicies and deleteApns check it before any use.
     */
    private ApnBridge bridge;
    /**
     * Entries from the last apply with stored ids merged in; loadPolicies consumes them and then
     * clears this field.
     */
    private JSONArray pendingPolicy;
    /**
     * Maps each supported payload identifier to the item keys that buildPayloadResults accepts
     * inside it.
     */
    private Map<String, Set<String>> apnsByPayload = new HashMap<String, Set<String>>();
    /**
     * Number of stored entries whose applied check fails; countCompliant sets it and
     * getCompliantCount returns it.
     */
    private int unappliedCount;


    public ApnController() {
        // configure payloads in safe mode
        String safePayloadId = "com.telravio.mobile.enterpriseapnsetting.safe.payload";

        // track APN entries by payload
        Set<String> safeApns = new HashSet<String>();
        // The only item key recognized inside the safe payload; buildPayloadResults reports any
        // other key as NotRecognized.
        safeApns.add("APNSettings");
        apnsByPayload.put(safePayloadId, safeApns);

        bridge = ApnBridgeFactory.createBridge();
    }


    /**
     * Writes isApnApplied onto the entry. A default entry needs a real id and a default switch
     * that succeeded or was overridden by the user; any other entry needs only a real id. The &&
     * short-circuits, so no default switch is tried for id -1. Example: DefaultAPN true with id 12
     * and setDefaultApnId returning false gives false; the same id without DefaultAPN gives true.
     */
    private void markApplied(JSONObject entry, long apnId) throws JSONException {
        if (entry.optBoolean("DefaultAPN", false)) {
            entry.put("isApnApplied",
                    apnId != -1 && setDefaultApn(apnId));
        }
        else {
            entry.put("isApnApplied", apnId != -1);
        }
    }

    /**
     * A missing or non-numeric id reads as -1, the value this class treats as having no device
     * entry.
     */
    private static long readApnId(JSONObject entry) {
        return entry.optLong("id", -1);
    }

    /**
     * name and apn compare after trimming, and MCC and MNC compare exactly; if any of these four
     * is missing, getString throws and the result is false. The other keys use opt defaults, so a
     * key absent on both sides counts as equal. The id takes part too; it matches only because
     * apply copied the stored id into the pending entry. The isApnApplied flag is not compared.
     */
    private boolean isApnInfoSame(JSONObject source, JSONObject target) {
        try {
            boolean equal = source.getString("name").trim().equals(target.getString("name").trim())
                    && source.getString("apn").trim().equals(target.getString("apn").trim())
                    && source.getString("MCC").equals(target.getString("MCC"))
                    && source.getString("MNC").equals(target.getString("MNC"));

            // compare id and connection settings in source and target
            equal = equal
                    & (readApnId(source) == readApnId(target))
                    & source.optString("server").equals(target.optString("server"))
                    & source.optInt("port", -1) == target.optInt("port", -1)
                    & source.optString("proxy").equals(target.optString("proxy"))
                    & source.optString("mmsc").equals(target.optString("mmsc"))
                    & source.optString("mmsPort").equals(target.optString("mmsPort"))
                    & source.optString("mmsProxy").equals(target.optString("mmsProxy"))
                    & source.optInt("authType", -1) == target.optInt("authType", -1)
                    & source.optString("type").equals(target.optString("type"))
                    & source.optString("user").equals(target.optString("user"))
                    & source.optString("password").equals(target.optString("password"));
            // DefaultAPN is compared as well, so toggling only the default flag makes the entry
            // count as changed and triggers an update.
            return equal
                    & (source.optBoolean("DefaultAPN", false) == target.optBoolean("DefaultAPN", false));
        } catch (JSONException e) {
            LogUtil.error(TAG, "isAPNEqual: " + e);
            return false;
        }
    }

    /**
     * An explicit isApnApplied flag wins; an entry saved without one counts as applied when its id
     * is not -1.
     */
    public static boolean isApnApplied(JSONObject entry) {
        if (entry.has("isApnApplied")) {
            return entry.optBoolean("isApnApplied", false);
        }

        return readApnId(entry) != -1;
    }

    /**
     * False for a null name or for a name with no stored entry.
     */
    private boolean isNamedApnApplied(String name, LinkedHashMap<String, JSONObject> apnMap) {
        if (name != null) {
            JSONObject apn = apnMap.get(name);
            if (apn != null) {
                return isApnApplied(apn);
            }
        }
        return false;
    }

    /**
     * True only when the device reports a non-empty user default whose id matches none of the
     * stored policy entries. Example: with stored ids 5 and 7, a user default with id 9 gives true
     * and one with id 7 gives false. An empty report or JSON that fails to parse gives false.
     */
    private boolean isUserDefaultSet() {
        try {
            if (StringUtils.isNotEmpty(bridge.getUserDefaultApnJson())) {
                JSONObject defaultApn = new JSONObject(bridge.getUserDefaultApnJson());
                LinkedHashMap<String, JSONObject> prevApnMap = loadApnsFromDb();
                for (JSONObject prevAPN : prevApnMap.values()) {
                    if (readApnId(prevAPN) == readApnId(defaultApn)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (JSONException e) {
            LogUtil.errorWithCause(TAG, "isUserSetDefaultAPN", e);
        }
        return false;
    }

    /**
     * Entries with id -1 are skipped because there is no device entry to delete; each delete
     * result is only logged.
     */
    private void deleteApns(LinkedHashMap<String, JSONObject> apns) {
        if (bridge == null) {
            return;
        }

        for (String prevKey : apns.keySet()) {
            long apnId = readApnId(apns.get(prevKey));
            if (apnId != -1) {
                LogUtil.debug(TAG, "delete " + apnId + " success: "
                        + bridge.deleteApn(apnId));
            }
            else {
                LogUtil.debug(TAG, "previous apply status may be fail");
            }
        }
    }

    /**
     * Returns true without touching the device when a user default is set, so the entry is still
     * marked applied.
     */
    private boolean setDefaultApn(long id) {
        // check user overrides default APN
        if (isUserDefaultSet()) {
            LogUtil.debug(TAG, "setDefaultAPN: user has set DefaultAPN on device, ignore policy setting.");
            return true;
        }

        boolean apply = bridge.setDefaultApnId(id);

        LogUtil.debug(TAG, "setDefaultAPN: apnId[" + id + "], " + apply);
        return apply;
    }

    /**
     * Stores the whole array as one string under the 9001 and 31 pair that loadApnsFromDb reads
     * back.
     */
    private void saveApnArray(JSONArray apnArray) {
        SimplePolicy simplePolicy = new SimplePolicy(9001,
                31,
                apnArray.toString(),
                true,
                true);
        policyStore.insertPolicy("profile", simplePolicy);
    }

    @Override
    public void reset() {
        applyRemovals("com.telravio.mobile.enterpriseapnsetting.safe");
    }

    /**
     * The applicationId argument is not used, so every stored entry is removed. The stored list is
     * read before its profile rows are deleted, because its ids are needed to delete the device
     * entries.
     */
    @Override
    public void applyRemovals(String applicationId) {
        LinkedHashMap<String, JSONObject> prevApnMap = loadApnsFromDb();
        deleteApns(prevApnMap);
        LogUtil.debug(TAG, "removeApnSettings: " + policyStore.deleteProfiles(31));
    }

    @Override
    public boolean apply(NSDictionary payload) {
        // All three checks must pass before the payload content is read.
        if (payload == null || bridge == null || !isSupported()) {
            LogUtil.debug(TAG, "payLoad is null or it's a non-safe device or no safe license");
            return false;
        }

        // get all the apn settings from policy
        NSObject[] payloadArray = ((NSArray) payload.objectForKey("content")).getArray();
        // get the content of each apn setting

        if (payloadArray.length > 0) {
            // Only the first element of the content array is read; an empty array goes straight to
            // returning true.
            NSDictionary dataArray = (NSDictionary) payloadArray[0];

            NSObject currContent = dataArray.objectForKey("APNSettings");

            // Without APNSettings nothing is merged, and pendingPolicy keeps whatever value it
            // already had.
            if (currContent != null) {
                // load previously saved APN settings
                LinkedHashMap<String, JSONObject> prevApnMap = loadApnsFromDb();
                // Converts the plist APN list to JSON text so that each entry becomes a
                // JSONObject.
                String jsonContent = PListUtils.toJSONPropertyList(currContent);

                try {
                    // merge previous updated id into new policy
                    pendingPolicy = new JSONArray(jsonContent);
                    // Example: stored A with id 5 and B with id 7, and a new list of A and C. A
                    // gets id 5, B is deleted from the device, and C has no id, so loadPolicies
                    // creates it. A name repeated in the new list gets the id only the first time,
                    // because the stored entry is removed once matched.
                    for (int i=0; i< pendingPolicy.length(); i++) {
                        JSONObject apnSettings = pendingPolicy.getJSONObject(i);
                        String apnName = apnSettings.getString("name");
                        // update old items
                        if (prevApnMap.containsKey(apnName)) {
                            apnSettings.put("id", readApnId(prevApnMap.get(apnName)));
                            prevApnMap.remove(apnName);
                        }
                    }

                    // delete APN Settings which doesn't exist in current policy
                    deleteApns(prevApnMap);
                } catch (JSONException e) {
                    // On a parse error deleteApns is skipped, so dropped entries stay on the
                    // device, and apply still returns true.
                    LogUtil.error(TAG, "saveApnSettingPayLoad " + e);
                }
            }
        }

        // saved and applied later in loadPolicies
        return true;
    }

    /**
     * Keyed by name in stored order; a later entry with a duplicate name replaces the earlier one.
     * Never returns null: no stored value gives an empty map, and a parse error keeps the entries
     * read before it.
     */
    public LinkedHashMap<String, JSONObject> loadApnsFromDb() {
        LinkedHashMap<String, JSONObject> prevApnMap = new LinkedHashMap<String, JSONObject>();

        String dbApnSettings = policyStore.getPolicyValueMap(31)
                .get(9001);

        if (dbApnSettings != null) {
            try {
                JSONArray prevApnList = new JSONArray(dbApnSettings);
                int prevApnLength = prevApnList.length();
                for (int i=0; i< prevApnLength; i++) {
                    JSONObject prevApn = prevApnList.getJSONObject(i);
                    prevApnMap.put(prevApn.getString("name"), prevApn);
                }

            } catch (JSONException e) {
                LogUtil.error(TAG, "getApnFromDB " + e);
            }
        }
        return prevApnMap;
    }

    public void reapplyDefaultApn() {
        // The work is submitted to the shared TaskExecutor, so this method returns before any
        // retry happens.
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                LinkedHashMap<String, JSONObject> apnMap = loadApnsFromDb();
                JSONArray array = new JSONArray();
                for (JSONObject bean : apnMap.values()) {
                    // Only default entries not yet applied are retried, using their stored id; an
                    // id of -1 simply marks them not applied again.
                    if (bean.optBoolean("DefaultAPN", false) && (!isApnApplied(bean))) {
                        // get current apn id stored in db
                        long apnId = readApnId(bean);
                        try {
                            markApplied(bean, apnId);
                        } catch (JSONException e) {
                            LogUtil.error(TAG, "reapplyDefaultAPN: " + e);
                        }
                    }
                    // Every entry is written back whether it changed or not, so the save happens
                    // whenever the store holds any entry.
                    array.put(bean);
                }

                if (array.length() > 0) {
                    LogUtil.debug(TAG, "reapplyDefaultAPN => Update db and UI");
                    saveApnArray(array);
                }
            }
        });
    }

    @Override
    public void countCompliant() {
        // loadApnsFromDb never returns null, so this check always passes and the count is always
        // reset.
        cache = loadApnsFromDb();
        if (cache != null) {
            unappliedCount = 0;

            for (String name : cache.keySet()) {
                if (!isApnApplied(cache.get(name))) {
                    unappliedCount++;
                }
            }
        }
    }

    @Override
    protected boolean checkPrecondition(NSDictionary policy) {
        // No extra condition is required before evaluation.
        return true;
    }

    @Override
    public boolean hasPolicies() {
        // True once load or countCompliant has cached at least one stored entry.
        return cache != null && cache.size() > 0;
    }

    @Override
    public int getCompliantCount() {
        // Returns the count of unapplied entries from the last countCompliant, not a count of
        // applied ones.
        return unappliedCount;
    }

    @Override
    protected JSONObject buildPayloadResults(NSObject[] payloads) throws JSONException {
        JSONObject payloadResults = new JSONObject();

        for (NSObject payload : payloads) {

            // get Payload ID from policy
            String payloadId = getIdentifier(payload);
            // track item results
            JSONObject record =  createResultTemplate(payloadId);

            // check preconditions
            if (!StringUtils.isBlank(payloadId)
                    && payload instanceof NSDictionary) {
                Set<String> payloadApns = apnsByPayload.get(payloadId);

                // check if supported payload
                if (payloadApns != null && payloadApns.size() > 0) {
                    // A disallowed payload is marked as a whole, and its items are not examined.
                    if (!isAllowed(payloadId)) {
                        markNotSupported(record);
                    }
                    else {
                        NSDictionary payloadWrapper = (NSDictionary) payload;
                        // check policy items
                        removeReservedKeys(payloadWrapper.keySet());

                        for (String itemId : payloadWrapper.keySet()) {
                            // check if policy item is recognized
                            if (payloadApns.contains(itemId)) {
                                if (StringUtils.equals(itemId, "APNSettings")) {
                                    NSObject apnsItem = payloadWrapper.objectForKey("APNSettings");
                                    if (apnsItem != null && apnsItem instanceof NSArray) {
                                        LinkedHashMap<String, JSONObject> apnMap = loadApnsFromDb();
                                        NSObject[] itemInfos = ((NSArray) apnsItem).getArray();
                                        // An empty store or an empty item list makes the item
                                        // NotValid rather than Failure.
                                        if (apnMap == null || apnMap.size() <= 0 || itemInfos == null || itemInfos.length <= 0) {
                                            record.getJSONObject("Result").getJSONObject("NotValid")
                                                    .put(itemId, new JSONObject());
                                        }
                                        else {

                                            // check the policy items
                                            boolean itemSuccess = true;
                                            for (NSObject item : itemInfos) {

                                                // Non-dictionary items are skipped and do not affect
                                                // the outcome. Example: items A and B, where B is
                                                // stored with id -1 and no flag, give Failure.
                                                if (item instanceof NSDictionary) {
                                                    NSDictionary apnItem = (NSDictionary) item;
                                                    NSObject apnNameItem = apnItem.objectForKey("name");
                                                    String apnName = apnNameItem != null ? apnNameItem.toString() : null;
                                                    itemSuccess &= isNamedApnApplied(apnName, apnMap);
                                                }
                                            }

                                            if (itemSuccess) {
                                                record.getJSONObject("Result").getJSONObject("Success")
                                                        .put(itemId, new JSONObject());
                                            }
                                            else {
                                                record.getJSONObject("Result").getJSONObject("Failure")
                                                        .put(itemId, new JSONObject());
                                            }
                                        }
                                    }
                                    else {
                                        record.getJSONObject("Result").getJSONObject("NotValid")
                                                .put(itemId, new JSONObject());
                                    }
                                }
                            }
                            else {
                                record.getJSONObject("Result").getJSONObject("NotRecognized")
                                        .put(itemId, new JSONObject());
                            }

                            // summarize item results
                            summarizeResult(record);
                        }
                    }
                }
                else {
                    markNotRecognized(record);
                }
            }
            else {
                markNotValid(record);
            }

            // Records are keyed by identifier, so when two payloads share one identifier only the
            // later record is kept.
            payloadResults.put(payloadId, record);
        }
        return payloadResults;
    }

    @Override
    public JSONObject evaluatePolicy(NSObject policyContent, String policyId) throws JSONException {
        return evaluate(policyContent, policyId);
    }

    @Override
    public void load(File policyFile) {
        // delegate to local storage
        cache = loadApnsFromDb();
    }

    @Override
    public void loadPolicies() {
        if (bridge == null) {
            LogUtil.debug(TAG, "Skip as it's non-SAFE device");
            return;
        }

        // get apn settings list
        if (pendingPolicy != null && pendingPolicy.length() > 0) {
            // Read again here so that each pending entry is compared with what was last saved.
            LinkedHashMap<String, JSONObject> prevApnMap = loadApnsFromDb();

            JSONArray apnSettingsList = new JSONArray();
            // handle update/create APN settings
            try {
                int apnLen = pendingPolicy.length();
                for (int i = 0; i < apnLen; i++) {
                    JSONObject apn = pendingPolicy.getJSONObject(i);
                    String name = apn.getString("name");

                    if (prevApnMap.containsKey(name)) {
                        // An unchanged entry is saved as received, so it keeps the merged id but
                        // not the stored isApnApplied flag, and its applied status then follows
                        // the id alone. An entry whose earlier creation failed carries id -1 and
                        // is not created again while it stays unchanged.
                        if (isApnInfoSame(prevApnMap.get(name), apn)) {
                            LogUtil.debug(TAG, "No change in the policy:" + readApnId(apn));
                            apnSettingsList.put(apn);
                            continue;
                        }

                        // update APN Settings
                        LogUtil.debug(TAG, "sync apn name: " + name + "  success "
                                + bridge.updateApnJson(apn.toString()));
                        // mark APN applied status
                        markApplied(apn, readApnId(apn));
                        // The update result is only logged; the applied flag comes from
                        // markApplied with the merged id.
                        apnSettingsList.put(apn);
                        continue;
                    }
                    // create APN setting which is new from previous one
                    long apnId = bridge.createApnJson(apn.toString());
                    // A failed create leaves the entry with no id and no flag, so it counts as not
                    // applied, but it is still saved.
                    if (apnId != -1) {
                        apn.put("id", apnId);
                        markApplied(apn, apnId);
                    }

                    LogUtil.debug(TAG, "create apn name: " + name + " " + apnId);
                    apnSettingsList.put(apn);
                }
            } catch (JSONException e) {
                // A parse error stops the loop; entries handled before it are still saved, and the
                // rest are lost when pendingPolicy is cleared.
                LogUtil.error(TAG, "loadApnSettings: " + e);
            }


            // An empty result leaves the stored list untouched.
            if (apnSettingsList.length() > 0) {
                LogUtil.debug(TAG, "Update db and UI");
                saveApnArray(apnSettingsList);
            }

            // Cleared so that a repeat call does nothing until apply supplies a new list.
            pendingPolicy = null;
        } else {
            LogUtil.debug(TAG, "No policy received, loading APN settings not required");
        }
    }
}
