package app.syncdata;

import java.util.ArrayList;
import java.util.List;

import knox.provider.KnoxProviderUtils;
import knox.provider.SubProfileValue;

/**
 * The Knox container's data-sync policy as stored: the allow (5207) and deny (5208) "appName|property"
 * entries that knox.datasync.DataSyncPolicyV1/V2 apply.
 */
public class SyncDataPolicy {
    private static SyncDataPolicy instance;

    public static synchronized SyncDataPolicy getInstance() {
        if (instance == null) {
            instance = new SyncDataPolicy();
        }
        return instance;
    }

    public List<SubProfileValue> getEntries() {
        List<SubProfileValue> entries = new ArrayList<>();
        List<SubProfileValue> allow = KnoxProviderUtils.getSubProfileValues(5207);
        List<SubProfileValue> deny = KnoxProviderUtils.getSubProfileValues(5208);
        if (allow != null) entries.addAll(allow);
        if (deny != null) entries.addAll(deny);
        return entries;
    }
}
