/*
 * Synchronises the container's device account policy with the configured lists, handling each
 * supported account type in a single pass. The addition blacklist is cleared and refilled from the
 * whitelist field, then the addition whitelist is cleared and refilled from the blacklist field.
 * Results are only logged; nothing is counted or reported.
 */
package app.account;

import app.knox.Knox1ContainerController;

import android.util.Log;

import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.List;

import knox.provider.BasePolicy;
import knox.provider.KnoxProviderUtils;

public final class SyncAccountListsPolicy extends BasePolicy<Knox1ContainerController> {

    public SyncAccountListsPolicy(Knox1ContainerController binder) {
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
                // A null type list skips all policy calls, but the config is still marked applied
                // below.
                if (types != null) {
                    Log.d(this.tag, "types is not null, continue");
                    for (String type : types) {
                        boolean clearBlack = accountPolicy.clearAccountsFromAdditionBlackList(type);
                        Log.d(this.tag, "clear blackList:" + clearBlack);
                        // The add runs only after a successful clear; with an empty list the type
                        // is just cleared, and the logged result is the clear's.
                        if (clearBlack) {
                            if (whiteList != null && whiteList.size() > 0) {
                                clearBlack = accountPolicy.addAccountsToAdditionBlackList(type, whiteList);
                                Log.d(this.tag, "add to addition blacklist with type: " + type + " result=" + clearBlack);
                            }
                        }
                        Log.d(this.tag, "handle addition blacklist with type: " + type + " result=" + clearBlack);

                        // Runs for each type whatever the blacklist step returned, so one failure
                        // does not stop the other list.
                        boolean clearWhite = accountPolicy.clearAccountsFromAdditionWhiteList(type);
                        Log.d(this.tag, "clear whiteList:" + clearWhite);
                        if (clearWhite) {
                            if (blackList != null && blackList.size() > 0) {
                                clearWhite = accountPolicy.addAccountsToAdditionWhiteList(type, blackList);
                                Log.d(this.tag, "add to addition whitelist with type: " + type + " result=" + clearWhite);
                            }
                        }
                        Log.d(this.tag, "handle addition whitelist with type: " + type + " result=" + clearWhite);

                    }
                }
            }
        } catch (SecurityException e) {
            Log.w(this.tag, "SecurityException: " + e);
        }

        // Reached after a caught SecurityException or a null manager too, so a failed sync still
        // ends with the config marked applied.
        KnoxProviderUtils.clearExpiredCommands();
        getConfig().setApplied(true);
    }

    @Override
    public void loadConfig() {
        setConfig(new AccountListsPolicy());
    }

}
