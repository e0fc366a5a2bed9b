/*
 * Container-controller variant of the data sync policy. loadConfig first reads profile policy 29
 * and fetches the allow list (7001) and the deny list (7002) only when their keys appear there,
 * leaving the other lists null. apply splits each entry into an app name and a property and sets
 * only the sync value. Unlike DataSyncPolicyV1, it never calls setAllowChangeDataSyncPolicy.
 */
package knox.datasync;

import app.knox.KnoxContainerController;

import com.samsung.android.knox.container.KnoxConfigurationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.log.LogUtil;

import knox.provider.KnoxProviderUtils;
import knox.provider.SubProfileValue;
import knox.provider.BasePolicy;

public final class DataSyncPolicyV2 extends BasePolicy<KnoxContainerController> {

    public DataSyncPolicyV2(KnoxContainerController core) {
        super(core);
    }

    public void onPrepare() {

    }

    @Override
    public void loadConfig() {
        Map<Integer, String> policyInfo = KnoxProviderUtils.getProfilePolicyValues(29);

        DataSyncConfig config = new DataSyncConfig();
        // An empty map stores a config with both lists null, which apply then treats as nothing to
        // do.
        if (policyInfo.isEmpty()) {
            setConfig(config);
            return;
        }

        // Example: a map holding only 7002 leaves the allow list null, so apply writes only the
        // deny entries.
        if (policyInfo.containsKey(7001)) {
            config.setAllowList(KnoxProviderUtils.getSubProfileValues(7001));
        }
        if (policyInfo.containsKey(7002)) {
            config.setDenyList(KnoxProviderUtils.getSubProfileValues(7002));
        }

        setConfig(config);
    }

    public void apply(KnoxConfigurationType ct) {
        DataSyncConfig config = (DataSyncConfig) getConfig();

        applyDataSync(ct, config.getAllowList(), true);
        applyDataSync(ct, config.getDenyList(), false);
    }

    private void applyDataSync(KnoxConfigurationType ct, List<SubProfileValue> policyEntryList, boolean allowSync) {
        if (policyEntryList == null) {
            LogUtil.debug(TAG, "applyAllowDataSync allowSync " + allowSync + " is Null");
            return;
        }

        // Each entry is "appName|property"
        for (SubProfileValue policyEntry : policyEntryList) {
            // An entry "A|b" gives app A with property b; an entry without a pipe fails the length
            // check and is skipped.
            String[] appArray = policyEntry.subValue.split("\\|");
            if (appArray == null || appArray.length < 2) {
                continue;
            }

            String app_name = appArray[0];
            String isSyncable = appArray[1];

            LogUtil.debug(TAG, "appName: " + app_name + " property: " + isSyncable + " isAllow " + allowSync);
            List<String> appNames = new ArrayList<>();
            appNames.add(app_name);

            // Notifications take the inverted value
            if (app_name.equals("Notifications")) {
                // With allowSync true, Notifications receives "false" and every other app receives
                // "true".
                ct.setDataSyncPolicy(appNames, isSyncable, String.valueOf(!allowSync));
            } else {
                ct.setDataSyncPolicy(appNames, isSyncable, String.valueOf(allowSync));
            }
        }

    }
}
