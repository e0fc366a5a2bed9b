/*
 * Pushes Knox data sync settings into a configuration type. loadConfig reads the allow list from
 * sub-profile 5207 and the deny list from 5208. apply reads the config that loadConfig stored, so
 * loadConfig must run first. Each entry is split into an app name and a property, and for each one
 * the policy sets both whether the setting may be changed and the sync value itself.
 */
package knox.datasync;

import app.knox.KnoxConfigCloningController;

import com.samsung.android.knox.container.KnoxConfigurationType;

import java.util.ArrayList;
import java.util.List;

import app.log.LogUtil;

import knox.provider.KnoxProviderUtils;
import knox.provider.SubProfileValue;
import knox.provider.BasePolicy;

public final class DataSyncPolicyV1 extends BasePolicy<KnoxConfigCloningController> {

    public DataSyncPolicyV1(KnoxConfigCloningController core) {
        super(core);
    }

    public void onPrepare() {

    }

    @Override
    public void loadConfig() {
        DataSyncConfig config = new DataSyncConfig();
        config.setAllowList(KnoxProviderUtils.getSubProfileValues(5207));
        config.setDenyList(KnoxProviderUtils.getSubProfileValues(5208));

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
            // split takes a regex, so the pipe is escaped; an entry "A|b|c" gives three parts and
            // only the first two are used.
            String[] appArray = policyEntry.subValue.split("\\|");
            // An entry with no pipe yields a single part and is skipped.
            if (appArray == null || appArray.length < 2) {
                continue;
            }

            String app_name = appArray[0];
            String isSyncable = appArray[1];

            LogUtil.debug(TAG, "appName: " + app_name + " property: " + isSyncable + " isAllow " + allowSync);
            List<String> appNames = new ArrayList<>();
            appNames.add(app_name);

            // allowSync serves both as the allow-change flag here and, converted to a string, as
            // the sync value below.
            ct.setAllowChangeDataSyncPolicy(appNames, isSyncable, allowSync);

            // Notifications take the inverted value
            if (app_name.equals("Notifications")) {
                // Example: for the deny list (allowSync false), Notifications is set to "true"
                // while other apps get "false".
                ct.setDataSyncPolicy(appNames, isSyncable, String.valueOf(!allowSync));
            } else {
                ct.setDataSyncPolicy(appNames, isSyncable, String.valueOf(allowSync));
            }
        }

    }
}
