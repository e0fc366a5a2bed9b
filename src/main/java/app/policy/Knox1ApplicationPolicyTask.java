/*
 * Applies an AppListConfig to a Knox container: app disable and enable state, the install
 * whitelist, home shortcuts, and the data and cache clear white and black lists. apply() is the
 * entry point. It gets the container's ApplicationPolicy, counts the requested additions and logs
 * the received and current lists. It then runs each apply helper in turn and sums how many
 * additions succeeded. In every list an entry with status 1 asks for removal and any other status
 * asks for addition, and only additions are counted and written to the shared audit map, which
 * goes to PolicyReporter with the totals.
 */
package app.policy;

import knox.provider.BasePolicy;
import app.knox.Knox1ContainerController;

import app.log.LogUtil;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

/**
 * Bound to a Knox1ContainerController, whose container manager supplies both the ApplicationPolicy
 * from apply and the ContainerConfigurationPolicy used for install whitelist removals.
 */
public final class Knox1ApplicationPolicyTask extends BasePolicy<Knox1ContainerController> {

    public Knox1ApplicationPolicyTask(Knox1ContainerController containerController) {
        super(containerController);
    }

    /**
     * Deletes the home shortcut for status-1 entries. For every other entry it deletes and then
     * adds the shortcut, so each add starts from no shortcut for that package. Returns how many
     * adds reported success; deletions are neither counted nor audited, and a null or empty list
     * gives 0.
     */
    private int applyHomeShortcuts(ApplicationPolicy applicationPolicy,
                                    List<AppPolicyEntry> receivedHomeShortcutApps,
                                    HashMap<String, Boolean> auditLog) {
        int homeShortcutCount = 0;
        if (receivedHomeShortcutApps != null && receivedHomeShortcutApps.size() > 0) {
            boolean result;
            for (AppPolicyEntry app : receivedHomeShortcutApps) {
                if (app.status == 1) {
                    result = applicationPolicy.deleteHomeShortcut(app.packageName, null);
                    LogUtil.debug(TAG, "deleteHomeShortcut:" + app.packageName + ", result=" + result);
                } else  {
                    // The result of this delete is ignored; only the add below decides success,
                    // the audit value and the count.
                    applicationPolicy.deleteHomeShortcut(app.packageName, null);
                    result = applicationPolicy.addHomeShortcut(app.packageName, null);
                    LogUtil.debug(TAG, "addHomeShortcut " + app.packageName + ", result=" + result);
                    if (auditLog != null) {
                        // Audit keys are the fixed prefix with the package name appended directly,
                        // with no separator between them.
                        auditLog.put("knox_application_add_home_shortcut" + app.packageName, result);
                    }
                    if (result) {
                        homeShortcutCount++;
                    }
                }
            }
        }
        return homeShortcutCount;
    }

    /**
     * Strips status-1 entries from both received lists, removing those packages from the device
     * lists as it goes, then adds all remaining packages with one call per list. A successful call
     * adds the whole list size: with 3 whitelist packages and a true result the count grows by 3,
     * while a false result adds 0 and audits all 3 as false.
     */
    private int applyCacheClearLists(ApplicationPolicy applicationPolicy,
                                     List<AppPolicyEntry> receivedCacheWhitelistApps,
                                     List<AppPolicyEntry> receivedCacheBlacklistApps,
                                     HashMap<String, Boolean> auditLog) {
        int cacheAppCount = 0;

        // These must run before getPackageNames, because they delete status-1 entries from the
        // passed lists; otherwise packages asked to be removed would be added back below.
        removeFromClearCacheWhiteList(applicationPolicy, receivedCacheWhitelistApps);
        removeFromClearCacheBlackList(applicationPolicy, receivedCacheBlacklistApps);

        List<String> cacheClearWhiteList = getPackageNames(receivedCacheWhitelistApps);
        List<String> cacheClearBlacklist = getPackageNames(receivedCacheBlacklistApps);
        boolean result;
        int whiteListSize = cacheClearWhiteList.size();
        int blackListSize = cacheClearBlacklist.size();
        LogUtil.debug(TAG, "whiteListSize:" + whiteListSize + ", blackListSize=" + blackListSize);

        if (whiteListSize > 0) {
            /* Adds all the packages in the list to the apps which can be cleared. */
            result = applicationPolicy.addPackagesToClearCacheWhiteList(cacheClearWhiteList);
            LogUtil.debug(TAG, "addPackagesToClearCacheWhiteList: " + result);
            if (result) {
                cacheAppCount += whiteListSize;
            }

            if (auditLog != null) {
                for (String packageName : cacheClearWhiteList) {
                    auditLog.put("knox_application_cache_clearable_whitelist" + packageName, result);
                }
            }
        }


        // The black list is applied whatever the whitelist call returned; the two results are
        // counted and audited independently.
        if (blackListSize > 0) {
            /* Adds all the packages in the list to the predefined black list. */
            result = applicationPolicy.addPackagesToClearCacheBlackList(cacheClearBlacklist);
            LogUtil.debug(TAG, "addPackagesToClearCacheBlackList: " + result);
            if (result) {
                cacheAppCount += blackListSize;
            }

            if (auditLog != null) {
                for (String packageName : cacheClearBlacklist) {
                    auditLog.put("knox_application_cache_clearable_blacklist" + packageName, result);
                }
            }
        }

        return cacheAppCount;
    }

    /**
     * Same steps as applyCacheClearLists, for the data clear lists: removals first, then one bulk
     * add per list, counted by list size when the call succeeds.
     */
    private int applyDataClearLists(ApplicationPolicy applicationPolicy,
                                     List<AppPolicyEntry> receivedDataWhitelistApps,
                                     List<AppPolicyEntry> receivedDataBlacklistApps,
                                     HashMap<String, Boolean> auditLog) {
        int dataAppCount = 0;

        // Order matters here too, since these helpers mutate the lists that getPackageNames reads
        // next.
        removeFromClearDataWhiteList(applicationPolicy, receivedDataWhitelistApps);
        removeFromClearDataBlackList(applicationPolicy, receivedDataBlacklistApps);

        List<String> dataClearWhitelist = getPackageNames(receivedDataWhitelistApps);
        List<String> dataClearBlacklist = getPackageNames(receivedDataBlacklistApps);
        boolean result;

        int whiteListSize = dataClearWhitelist.size();
        int blackListSize = dataClearBlacklist.size();
        LogUtil.debug(TAG, "whiteListSize:" + whiteListSize + ", blackListSize=" + blackListSize);

        if (whiteListSize > 0) {
            result = applicationPolicy.addPackagesToClearDataWhiteList(dataClearWhitelist);
            LogUtil.debug(TAG, "addPackagesToClearDataWhiteList: " + result);
            if (result) {
                dataAppCount += whiteListSize;
            }

            if (auditLog != null) {
                for (String packageName : dataClearWhitelist) {
                    auditLog.put("knox_application_data_clearable_whitelist" + packageName, result);
                }
            }
        }

        if (blackListSize > 0) {
            result = applicationPolicy.addPackagesToClearDataBlackList(dataClearBlacklist);
            LogUtil.debug(TAG, "addPackagesToClearDataBlackList: " + result);
            if (result) {
                dataAppCount += blackListSize;
            }

            if (auditLog != null) {
                for (String packageName : dataClearBlacklist) {
                    auditLog.put("knox_application_data_clearable_blacklist" + packageName, result);
                }
            }

        }
        return dataAppCount;
    }

    /**
     * Status 1 enables the package and any other status disables it. Only disables are audited and
     * counted, which matches countAdditions counting entries whose status is not 1.
     */
    private int applyAppEnableState(ApplicationPolicy applicationPolicy,
                                    List<AppPolicyEntry> receivedEnabledApps,
                                    HashMap<String, Boolean> auditLog) {
        int enabledAppCount = 0;

        if (receivedEnabledApps != null && receivedEnabledApps.size() > 0) {
            boolean result;
            for (AppPolicyEntry app : receivedEnabledApps) {
                if (app.status == 1) {
                    result = applicationPolicy.setEnableApplication(app.packageName);
                    LogUtil.debug(TAG, "setEnableApplication:" + app.packageName + ", result=" + result);
                } else  {
                    result = applicationPolicy.setDisableApplication(app.packageName);
                    LogUtil.debug(TAG, "Disable application " + app.packageName + ", result=" + result);
                    if (auditLog != null) {
                        auditLog.put("knox_application_disabled" + app.packageName, result);
                    }
                    if (result) {
                        enabledAppCount++;
                    }
                }
            }
        }
        return enabledAppCount;
    }

    /**
     * Removals go through the container's ContainerConfigurationPolicy, while additions go through
     * ApplicationPolicy.addPackageToWhiteList with the entry's type. The count covers only
     * additions whose int result is 0.
     */
    private int applyInstallWhiteList(ApplicationPolicy applicationPolicy,
                                 List<AppPolicyEntry> receivedInstallWhitelistedApps,
                                 HashMap<String, Boolean> auditLog) {
        LogUtil.debug(TAG, "KnoxApplicationPolicyManager.getPackagesFromInstallWhiteList:");
        // apply has already returned when the container manager is null, so this lookup runs only
        // with a container present.
        ContainerConfigurationPolicy policy = getController().getContainerManager().getContainerConfigurationPolicy();
        int installWhiteListCount = 0;
        if (receivedInstallWhitelistedApps != null && receivedInstallWhitelistedApps.size() > 0) {
            boolean result;
            for (AppPolicyEntry app : receivedInstallWhitelistedApps) {
                if (app.status == 1) {
                    result = policy.removePackageFromInstallWhiteList(app.packageName);
                    LogUtil.debug(TAG, "removePackageFromInstallWhiteList:" + app.packageName + ", result=" + result);
                } else  {
                    int addResult = applicationPolicy.addPackageToWhiteList(app.type,
                            new AppIdentity(app.packageName, null));
                    /* Zero means the package was added. */
                    result = addResult == 0;
                    LogUtil.debug(TAG, "addPackageToInstallWhiteList " + app.packageName + ", result=" + addResult);

                    if (auditLog != null) {
                        auditLog.put("knox_application_install_app_whitelist" + app.packageName, result);
                    }
                    if (result) {
                        installWhiteListCount++;
                    }
                }
            }
        }
        return installWhiteListCount;
    }

    /**
     * A null input yields an empty list, so the callers' size checks skip the bulk add calls.
     */
    private List<String> getPackageNames(List<AppPolicyEntry> entries) {
        List<String> packages = new ArrayList<>();
        if (entries == null) {
            return packages;
        }
        for (AppPolicyEntry entry : entries) {
            packages.add(entry.packageName);
        }
        return packages;
    }

    /**
     * Counts entries whose status is not 1, the additions that the apply helpers count on success;
     * statuses 1, 0 and 2 give 2. Null gives 0.
     */
    private int countAdditions(List<AppPolicyEntry> entries) {
        int count = 0;
        if (entries != null) {
            for (AppPolicyEntry entry : entries) {
                if (entry.status != 1) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Writes the label, then one line per entry as type-packageName-status; a null list logs only
     * the label.
     */
    private void logEntries(String label, List<AppPolicyEntry> entries) {
        LogUtil.debug(TAG, label);
        if (entries == null) {
            return;
        }
        for (AppPolicyEntry entry : entries) {
            LogUtil.debug(TAG, entry.type + "-" + entry.packageName + "-" + entry.status);
        }
    }

    /**
     * Tolerates null so the results of the current-list getters can be passed straight in.
     */
    private void logStrings(String label, List<String> strings) {
        LogUtil.debug(TAG, label);
        if (strings == null) {
            return;
        }
        for (String string : strings) {
            LogUtil.debug(TAG, string);
        }
    }

    /**
     * Sends each status-1 entry's package to the device in its own single-element call and then
     * drops the entry from the received list. The entry is dropped whatever the call returns, so a
     * failed removal shows only in the log and is not retried.
     */
    private void removeFromClearDataBlackList(ApplicationPolicy applicationPolicy,
                                              List<AppPolicyEntry> receivedDataBlacklistApps) {
        if (receivedDataBlacklistApps != null && receivedDataBlacklistApps.size() > 0) {
            boolean result;
            List<String> list = new ArrayList<>();
            Iterator<AppPolicyEntry> appIterator = receivedDataBlacklistApps.iterator();
            while (appIterator.hasNext()) {
                AppPolicyEntry app = appIterator.next();
                if (app.status == 1) {
                    // The one list is reused for every call, so it is cleared first to hold only
                    // the current package.
                    list.clear();
                    list.add(app.packageName);
                    result = applicationPolicy.removePackagesFromClearDataBlackList(list);
                    LogUtil.debug(TAG, "removePackagesFromClearDataBlackList:" + app.packageName + ", result=" + result);
                    /* Remove deleted entry */
                    appIterator.remove();
                }
            }
        }
    }

    /**
     * Same pattern as removeFromClearDataBlackList, applied to the cache clear black list.
     */
    private void removeFromClearCacheBlackList(ApplicationPolicy applicationPolicy,
                                               List<AppPolicyEntry> receivedCacheBlacklistApps) {
        if (receivedCacheBlacklistApps != null && receivedCacheBlacklistApps.size() > 0) {
            boolean result;
            List<String> list = new ArrayList<>();
            Iterator<AppPolicyEntry> appIterator = receivedCacheBlacklistApps.iterator();
            while (appIterator.hasNext()) {
                AppPolicyEntry app = appIterator.next();
                if (app.status == 1) {
                    list.clear();
                    list.add(app.packageName);
                    result = applicationPolicy.removePackagesFromClearCacheBlackList(list);
                    LogUtil.debug(TAG, "removePackagesFromClearCacheBlackList:" + app.packageName + ", result=" + result);
                    /* Remove deleted entry */
                    appIterator.remove();
                }
            }
        }
    }

    /**
     * Same pattern as removeFromClearDataBlackList, applied to the cache clear whitelist.
     */
    private void removeFromClearCacheWhiteList(ApplicationPolicy applicationPolicy,
                                               List<AppPolicyEntry> receivedCacheWhitelistApps) {
        if (receivedCacheWhitelistApps != null && receivedCacheWhitelistApps.size() > 0) {
            boolean result;
            List<String> list = new ArrayList<>();
            Iterator<AppPolicyEntry> appIterator = receivedCacheWhitelistApps.iterator();
            while (appIterator.hasNext()) {
                AppPolicyEntry app = appIterator.next();
                if (app.status == 1) {
                    list.clear();
                    list.add(app.packageName);
                    result = applicationPolicy.removePackagesFromClearCacheWhiteList(list);
                    LogUtil.debug(TAG, "removePackagesFromClearCacheWhiteList:" + app.packageName + ", result=" + result);
                    /* Remove deleted entry */
                    appIterator.remove();
                }
            }
        }
    }

    /**
     * Same pattern as removeFromClearDataBlackList, applied to the data clear whitelist.
     */
    private void removeFromClearDataWhiteList(ApplicationPolicy applicationPolicy,
                                              List<AppPolicyEntry> receivedDataWhitelistApps) {
        if (receivedDataWhitelistApps != null && receivedDataWhitelistApps.size() > 0) {
            boolean result;
            List<String> list = new ArrayList<>();
            Iterator<AppPolicyEntry> appIterator = receivedDataWhitelistApps.iterator();
            while (appIterator.hasNext()) {
                AppPolicyEntry app = appIterator.next();
                if (app.status == 1) {
                    list.clear();
                    list.add(app.packageName);
                    result = applicationPolicy.removePackagesFromClearDataWhiteList(list);
                    LogUtil.debug(TAG, "removePackagesFromClearDataWhiteList:" + app.packageName + ", result=" + result);
                    /* Remove deleted entry */
                    appIterator.remove();
                }
            }
        }
    }

    /**
     * apply casts getConfig to AppListConfig, so it relies on the config set here.
     */
    @Override
    public void loadConfig() {
        setConfig(new AppListConfig());
    }

    /**
     * Synchronized on the instance, so two apply runs on the same task cannot interleave their
     * removals and additions.
     */
    @Override
    public synchronized void apply() {

        // The cast fails if the stored config is not an AppListConfig.
        AppListConfig config = (AppListConfig) getConfig();
        try {

            KnoxContainerManager containerManager = getController().getContainerManager();
            if (containerManager == null) {
                LogUtil.warn(TAG, "No container present to apply application policy");
                PolicyReporter.report("knox_application", false);
                return;
            }
            ApplicationPolicy applicationPolicy = containerManager.getApplicationPolicy();

            // Shared by all helpers; each addition records its prefixed package key mapped to the
            // call's result.
            HashMap<String, Boolean> auditLog = new HashMap<>();
            List<AppPolicyEntry> receivedEnabledApps = config.getDisabledApps();

            List<AppPolicyEntry> receivedInstallWhitelistedApps = config.getInstallWhitelistApps();
            List<AppPolicyEntry> receivedHomeShortcutApps = config.getHomeShortcutApps();

            List<AppPolicyEntry> receivedDataWhitelistApps = config.getDataClearableWhitelistApps();
            List<AppPolicyEntry> receivedDataBlacklistApps = config.getDataClearableBlacklistApps();

            List<AppPolicyEntry> receivedCacheWhitelistApps = config.getCacheClearableWhitelistApps();
            List<AppPolicyEntry> receivedCacheBlacklistApps = config.getCacheClearableBlacklistApps();

            // Computed from the full lists before any helper runs and reported next to
            // appliedCount. For example, two disable entries plus three data whitelist additions
            // give 5; if the data whitelist call then fails, appliedCount is 2.
            int totalCount = countAdditions(receivedEnabledApps) +
                    countAdditions(receivedInstallWhitelistedApps) +
                    countAdditions(receivedHomeShortcutApps) +
                    countAdditions(receivedDataWhitelistApps) +
                    countAdditions(receivedDataBlacklistApps) +
                    countAdditions(receivedCacheWhitelistApps) +
                    countAdditions(receivedCacheBlacklistApps);

            // Logged before the clear-list helpers strip status-1 entries, so these lines still
            // show the removal requests.
            logEntries("receivedInstallAppWhitelistApps:", receivedInstallWhitelistedApps);
            logEntries("receivedKnoxAddHomeShortcutApps:", receivedHomeShortcutApps);
            logEntries("receivedDataClearableWhitelistApps:", receivedDataWhitelistApps);
            logEntries("receivedDataClearableBlacklistApps:", receivedDataBlacklistApps);
            logEntries("receivedCacheClearableWhitelistApps:", receivedCacheWhitelistApps);
            logEntries("receivedCacheClearableBlacklistApps:", receivedCacheBlacklistApps);

            /* Log the current clear lists. */
            logStrings("getPackagesFromClearCacheBlackList:",
                    applicationPolicy.getPackagesFromClearCacheBlackList());
            logStrings("getPackagesFromClearCacheWhiteList:",
                    applicationPolicy.getPackagesFromClearCacheWhiteList());
            logStrings("getPackagesFromClearDataBlackList:",
                    applicationPolicy.getPackagesFromClearDataBlackList());
            logStrings("getPackagesFromClearDataWhiteList:",
                    applicationPolicy.getPackagesFromClearDataWhiteList());


            /* Apply disable state. */
            int appliedCount = applyAppEnableState(applicationPolicy, receivedEnabledApps, auditLog);

            /* Apply installation whitelist. */
            appliedCount += applyInstallWhiteList(applicationPolicy, receivedInstallWhitelistedApps,
                    auditLog);

            /* Apply shortcuts to applications. */
            appliedCount += applyHomeShortcuts(applicationPolicy, receivedHomeShortcutApps, auditLog);

            /* Apply application data clear lists. */
            appliedCount += applyDataClearLists(applicationPolicy, receivedDataWhitelistApps,
                    receivedDataBlacklistApps, auditLog);

            /* Apply application cache clear lists. */
            appliedCount += applyCacheClearLists(applicationPolicy, receivedCacheWhitelistApps,
                    receivedCacheBlacklistApps, auditLog);

            // Called with 1, the same status that marks removal entries in the lists handled
            // above.
            KnoxProviderUtils.deleteAppsByPolicyStatus(1);
            // Reached only if no SecurityException was thrown above; other exception types are not
            // caught here and leave applied unset.
            config.setApplied(true);

            PolicyReporter.report("knox_application",
                    totalCount, appliedCount, auditLog);

        } catch (SecurityException e) {
            // A SecurityException from any policy call ends the run here. Later helpers are
            // skipped, changes already made stay on the device, and only a plain failure is
            // reported.
            LogUtil.warn(TAG, "Failed to apply application policy. \n" +
                            e);
            PolicyReporter.report("knox_application", false);

        }
    }
}
