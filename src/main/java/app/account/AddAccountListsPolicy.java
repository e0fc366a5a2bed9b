/*
 * Writes the configured account lists into the container's device account policy for every
 * supported account type and reports how many list entries took effect. One pass resets each
 * type's addition whitelist and fills it from the blacklist field. A second pass resets the
 * addition blacklist and fills it from the whitelist field.
 */
package app.account;

import app.knox.KnoxContainerController;

import app.log.LogUtil;

import android.util.Log;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

public final class AddAccountListsPolicy extends BasePolicy<KnoxContainerController> {

    public AddAccountListsPolicy(KnoxContainerController binder) {
        super(binder);
    }

    @Override
    public void apply() {
        AccountListsPolicy policy = (AccountListsPolicy) getConfig();

        List<String> whiteList = policy.whitelist;
        List<String> blackList = policy.blacklist;

        try {
            KnoxContainerManager manager = getController().getContainerManager();
            if (manager != null) {
                DeviceAccountPolicy accountPolicy = manager.getDeviceAccountPolicy();
                List<String> types = accountPolicy.getSupportedAccountTypes();
                if (types == null) {
                    // Treating a null type list as empty skips both loops, so the report still
                    // goes out with zero counts and an empty map.
                    types = Collections.emptyList();
                }

                int allCount = 0;
                int successCount = 0;
                // Each key is overwritten per type, so the map keeps only the outcome for the last
                // type handled.
                HashMap<String, Boolean> report = new HashMap<>();
                for (String type : types) {
                    boolean clearWhite = accountPolicy.clearAccountsFromAdditionWhiteList(type);
                    if (blackList != null && blackList.size() > 0) {
                        // Totals count list entries once per type: with two types and a
                        // three-entry list, allCount gains 6, and successCount gains 3 for each
                        // type whose clear and add both succeed.
                        allCount += blackList.size();
                        if (clearWhite) {
                            clearWhite = clearWhite && accountPolicy.addAccountsToAdditionWhiteList(type, blackList);
                            Log.d(tag, "add to addition whitelist with type: " + type + " result=" + clearWhite);
                        }
                        if (clearWhite) {
                            successCount += blackList.size();
                        }
                        report.put("knox_device_account_whitelist", clearWhite);
                    }
                    LogUtil.debug(tag, "clearAccountsFromAdditionWhiteList for the type: " + type);
                }

                for (String type : types) {
                    boolean clearBlack = accountPolicy.clearAccountsFromAdditionBlackList(type);
                    if (clearBlack) {
                        if (whiteList != null && whiteList.size() > 0) {
                            allCount += whiteList.size();
                            if (clearBlack) {
                                clearBlack = clearBlack && accountPolicy.addAccountsToAdditionBlackList(type, whiteList);
                                Log.d(tag, "add to addition blacklist with type: " + type + " result=" + clearBlack);
                            }
                            if (clearBlack) {
                                successCount += whiteList.size();
                            }
                            Log.d(tag, "add to addition blacklist with type: " + type + " result=" + clearBlack);
                        }
                    } else if (whiteList != null && whiteList.size() > 0) {
                        allCount += whiteList.size();
                    }
                    // Unlike the whitelist entry above, this one is written for every type, even
                    // when the whitelist field is empty.
                    report.put("knox_device_account_blacklist", clearBlack);
                }
                PolicyReporter.report("knox_device_account", allCount, successCount, report);
            }
        } catch (SecurityException e) {
            Log.w(tag, "SecurityException: " + e);
        }

        // These run even after a SecurityException or a null manager, when no report is sent, so
        // the config is marked applied in every case.
        KnoxProviderUtils.clearExpiredCommands();
        getConfig().setApplied(true);
    }

    @Override
    public void loadConfig() {
        setConfig(new AccountListsPolicy());
    }

}
