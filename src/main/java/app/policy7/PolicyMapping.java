/*
 * Holds one app's key-to-id table, optional id-to-status-key table and status group name, all read
 * by KeyedPolicyHandler.
 */
package app.policy7;

import java.util.Map;

public class PolicyMapping {
    Map<String, Integer> keyToIdMap;
    /**
     * May be null; applyPolicyValue then validates SimplePolicy values instead of reading stored
     * statuses.
     */
    Map<Integer, String>  idToValueMap;
    String configJson;

    public PolicyMapping(String configJson, Map<String, Integer> keyToIdMap,  Map<Integer, String> idToValueMap) {
        this.keyToIdMap = keyToIdMap;
        this.configJson = configJson;
        this.idToValueMap = idToValueMap;
    }

    public Map<Integer, String> getIdToValueMap() {
        return idToValueMap;
    }

    public Map<String, Integer> getKeyToIdMap() {
        return keyToIdMap;
    }

    public String getConfigJson() {
        return configJson;
    }
}
