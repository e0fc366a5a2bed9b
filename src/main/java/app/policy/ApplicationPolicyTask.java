/*
 * Applies an app-list configuration to the device's container through its application,
 * configuration and RCP policy objects, and can also enforce the enabled state of a single package
 * on demand. apply() reads each list from the config, counts the entries that ask for an addition,
 * and passes each list to a matching helper. Entries with status 1 are undone, and the remove
 * helpers delete them from the list they were given, so later steps only see entries to add. Each
 * helper returns a success count and records per-package results in a shared map. That count and
 * map are reported together with the expected total.
 */
package app.policy;

import knox.provider.BasePolicy;
import app.knox.KnoxContainerController;
import app.knox5.SamsungAgent;
import app.log.LogUtil;
import knox.provider.KnoxProviderUtils;
import knox.provider.PolicyReporter;

import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.RCPPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Works on the KnoxContainerController supplied at construction and on an AppListConfig loaded by
 * loadConfig(); apply() and updateAppState() both read that config through getConfig().
 */
public final class ApplicationPolicyTask extends BasePolicy<KnoxContainerController>
{

	public ApplicationPolicyTask(KnoxContainerController controller)
	{
		super(controller);
	}

	/**
	 * Logs the message, then each string on its own line; a null list logs only the message.
	 */
	private void logEntries(String message, List<String> entries)
	{
		LogUtil.debug(TAG, message);

		if (entries == null)
		{
			return;
		}

		for (String entry : entries)
		{
			LogUtil.debug(TAG, entry);
		}
	}

	/**
	 * Undoes blacklisted package names for status-1 entries and drops those entries from the given
	 * list, leaving only entries to add for extractPackageNames. A null or empty list does
	 * nothing.
	 */
	private void removePackageNamesFromBlackList(ApplicationPolicy applicationPolicy, List<AppPolicyEntry> blackList)
	{
		if (blackList != null && blackList.size() > 0)
		{
			Iterator<AppPolicyEntry> it = blackList.iterator();
			while (it.hasNext())
			{
				AppPolicyEntry entry = it.next();
				// Status 1 marks an entry to be undone throughout this class; any other value
				// means apply it.
				if (entry.status == 1)
				{
					boolean result = applicationPolicy.removeAppPackageNameFromBlackList(entry.packageName);
					LogUtil.debug(TAG, "removeAppPackageNameFromBlackList:" + entry.packageName + ", result=" + result);
					// Removal goes through the iterator so the list can shrink while it is walked;
					// calling blackList.remove here would throw ConcurrentModificationException.
					it.remove();
				}
			}
		}
	}

	/**
	 * Same pass as the blacklist version, but against the package-name whitelist.
	 */
	private void removePackageNamesFromWhiteList(ApplicationPolicy applicationPolicy, List<AppPolicyEntry> whiteList)
	{
		if (whiteList != null && whiteList.size() > 0)
		{
			Iterator<AppPolicyEntry> it = whiteList.iterator();
			while (it.hasNext())
			{
				AppPolicyEntry entry = it.next();
				if (entry.status == 1)
				{
					boolean result = applicationPolicy.removeAppPackageNameFromWhiteList(entry.packageName);
					LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList:" + entry.packageName + ", result=" + result);
					it.remove();
				}
			}
		}
	}

	/**
	 * Same remove-and-drop pass for the signature blacklist; the value passed to the policy is the
	 * entry's packageName field.
	 */
	private void removeSignaturesFromBlackList(ApplicationPolicy applicationPolicy, List<AppPolicyEntry> blackList)
	{
		if (blackList != null && blackList.size() > 0)
		{
			Iterator<AppPolicyEntry> it = blackList.iterator();
			while (it.hasNext())
			{
				AppPolicyEntry entry = it.next();
				if (entry.status == 1)
				{
					boolean result = applicationPolicy.removeAppSignatureFromBlackList(entry.packageName);
					LogUtil.debug(TAG, "removeAppSignatureFromBlackList:" + entry.packageName + ", result=" + result);
					it.remove();
				}
			}
		}
	}

	/**
	 * Same remove-and-drop pass for the signature whitelist, again passing the entry's packageName
	 * field.
	 */
	private void removeSignaturesFromWhiteList(ApplicationPolicy applicationPolicy, List<AppPolicyEntry> whiteList)
	{
		if (whiteList != null && whiteList.size() > 0)
		{
			Iterator<AppPolicyEntry> it = whiteList.iterator();
			while (it.hasNext())
			{
				AppPolicyEntry entry = it.next();
				if (entry.status == 1)
				{
					boolean result = applicationPolicy.removeAppSignatureFromWhiteList(entry.packageName);
					LogUtil.debug(TAG, "removeAppSignatureFromWhiteList:" + entry.packageName + ", result=" + result);
					it.remove();
				}
			}
		}
	}

	/**
	 * The clear-cache policy takes a list of packages, so one reusable one-element list is cleared
	 * and refilled for each status-1 entry, giving one policy call and one logged result per
	 * package.
	 */
	private void removeClearCacheBlackListEntries(ApplicationPolicy applicationPolicy, List<AppPolicyEntry> blackList)
	{
		if (blackList != null && blackList.size() > 0)
		{
			List<String> removeAppList = new ArrayList<String>();
			Iterator<AppPolicyEntry> it = blackList.iterator();
			while (it.hasNext())
			{
				AppPolicyEntry entry = it.next();
				if (entry.status == 1)
				{
					// Clearing first keeps the earlier package out of this call; without it the
					// second call would send two names.
					removeAppList.clear();
					removeAppList.add(entry.packageName);
					boolean result = applicationPolicy.removePackagesFromClearCacheBlackList(removeAppList);
					LogUtil.debug(TAG, "removePackagesFromClearCacheBlackList:" + entry.packageName + ", result=" + result);
					it.remove();
				}
			}
		}
	}

	/**
	 * Mirror of the blacklist pass for the clear-cache whitelist.
	 */
	private void removeClearCacheWhiteListEntries(ApplicationPolicy applicationPolicy, List<AppPolicyEntry> whiteList)
	{
		if (whiteList != null && whiteList.size() > 0)
		{
			List<String> removeAppList = new ArrayList<String>();
			Iterator<AppPolicyEntry> it = whiteList.iterator();
			while (it.hasNext())
			{
				AppPolicyEntry entry = it.next();
				if (entry.status == 1)
				{
					removeAppList.clear();
					removeAppList.add(entry.packageName);
					boolean result = applicationPolicy.removePackagesFromClearCacheWhiteList(removeAppList);
					LogUtil.debug(TAG, "removePackagesFromClearCacheWhiteList:" + entry.packageName + ", result=" + result);
					it.remove();
				}
			}
		}
	}

	/**
	 * Same one-element-list removal pass, for the clear-data blacklist.
	 */
	private void removeClearDataBlackListEntries(ApplicationPolicy applicationPolicy, List<AppPolicyEntry> blackList)
	{
		if (blackList != null && blackList.size() > 0)
		{
			List<String> removeAppList = new ArrayList<String>();
			Iterator<AppPolicyEntry> it = blackList.iterator();
			while (it.hasNext())
			{
				AppPolicyEntry entry = it.next();
				if (entry.status == 1)
				{
					removeAppList.clear();
					removeAppList.add(entry.packageName);
					boolean result = applicationPolicy.removePackagesFromClearDataBlackList(removeAppList);
					LogUtil.debug(TAG, "removePackagesFromClearDataBlackList:" + entry.packageName + ", result=" + result);
					it.remove();
				}
			}
		}
	}

	/**
	 * Same one-element-list removal pass, for the clear-data whitelist.
	 */
	private void removeClearDataWhiteListEntries(ApplicationPolicy applicationPolicy, List<AppPolicyEntry> whiteList)
	{
		if (whiteList != null && whiteList.size() > 0)
		{
			List<String> removeAppList = new ArrayList<String>();
			Iterator<AppPolicyEntry> it = whiteList.iterator();
			while (it.hasNext())
			{
				AppPolicyEntry entry = it.next();
				if (entry.status == 1)
				{
					removeAppList.clear();
					removeAppList.add(entry.packageName);
					boolean result = applicationPolicy.removePackagesFromClearDataWhiteList(removeAppList);
					LogUtil.debug(TAG, "removePackagesFromClearDataWhiteList:" + entry.packageName + ", result=" + result);
					it.remove();
				}
			}
		}
	}

	/**
	 * Adds every package from KnoxProviderUtils.getGlobalPackageNames() to the package-name
	 * whitelist. Results are only logged, not counted or recorded in the audit map.
	 */
	private void addGlobalAppsToWhiteList(ApplicationPolicy applicationPolicy)
	{
		List<String> globalApps = KnoxProviderUtils.getGlobalPackageNames();
		if ((globalApps != null) && (globalApps.size() > 0))
		{
			for (String entry : globalApps)
			{
				boolean result = applicationPolicy.addAppPackageNameToWhiteList(entry);
				LogUtil.debug(TAG, "addAppPackageNameToWhiteList for global app: "
						+ entry + ",result=" + result);
			}
		}
	}

	/**
	 * Blacklists this app's own package name, taken from the running application; the result is
	 * logged only and is not part of the success count.
	 */
	private void addOwnPackageToBlackList(ApplicationPolicy applicationPolicy)
	{
		String packageName = SamsungAgent.requireApplication().getPackageName();

		boolean result = applicationPolicy.addAppPackageNameToBlackList(packageName);
		LogUtil.debug(TAG, "addAppPackageNameToBlackList:" + packageName + ", result=" + result);
	}

	/**
	 * Returns how many entries ended with uninstallation disabled. Status-1 entries re-enable
	 * uninstallation and are not counted.
	 */
	private int disallowAppUninstall(ApplicationPolicy applicationPolicy,
									 List<AppPolicyEntry> disallowApps, HashMap<String, Boolean> policyMap)
	{
		int numSuccess = 0;

		if (disallowApps != null && disallowApps.size() > 0)
		{
			// The uninstallation mode is set to 1 only when it differs, so repeated runs skip that
			// call.
			if (applicationPolicy.getApplicationUninstallationMode() != 1)
			{
				boolean result = applicationPolicy.setApplicationUninstallationMode(1);
				LogUtil.debug(TAG, "Application uninstall mode set to allowed: " + result);
			}

			for (AppPolicyEntry entry : disallowApps)
			{
				if (entry.status == 1)
				{
					LogUtil.debug(TAG, "app " + entry.packageName +
							" is removed");
					applicationPolicy.setApplicationUninstallationEnabled(entry.packageName);
				} else
				{
					/* disable its uninstallation */
					applicationPolicy.setApplicationUninstallationDisabled(entry.packageName);
					// Success is judged by reading the state back rather than by a return value,
					// so a package whose uninstallation still reports enabled counts as a failure.
					boolean result = !applicationPolicy.getApplicationUninstallationEnabled(entry.packageName);
					LogUtil.debug(TAG, "Disallow uninstall app: " +
							entry.packageName + " result " + result);

					if (policyMap != null)
					{
						// Keys are a fixed prefix joined directly to the package name, so each
						// package gets its own audit entry.
						policyMap.put("knox_application_app_uninstall_disallowed" + entry.packageName, result);
					}
					if (result)
					{
						numSuccess++;
					}
				}
			}
		}

		return numSuccess;
	}

	/**
	 * Status-1 entries only delete the home shortcut. Every other entry is re-added and counted
	 * when addHomeShortcut returns true.
	 */
	private int applyHomeShortcuts(final ApplicationPolicy applicationPolicy,
								   final List<AppPolicyEntry> addHomeShortcutApps, HashMap<String, Boolean> auditLog)
	{
		int numSuccess = 0;

		if (addHomeShortcutApps != null && addHomeShortcutApps.size() > 0)
		{
			for (AppPolicyEntry entry : addHomeShortcutApps)
			{
				if (entry.status == 1)
				{
					final boolean RESULT_REMOVE_SHORTCUT =
							applicationPolicy.deleteHomeShortcut(entry.packageName, null);
					LogUtil.debug(TAG, "deleteHomeShortcut:" + entry.packageName + ", result=" + RESULT_REMOVE_SHORTCUT);
				} else
				{
					// Delete any existing shortcut before adding it again; the result is ignored.
					applicationPolicy.deleteHomeShortcut(entry.packageName, null);

					boolean result = applicationPolicy.addHomeShortcut(entry.packageName, null);
					LogUtil.debug(TAG, "addHomeShortcut " + entry.packageName + ", result=" + result);

					if (auditLog != null)
					{
						auditLog.put("knox_application_add_home_shortcut" + entry.packageName, result);
					}
					if (result)
					{
						numSuccess++;
					}
				}
			}
		}

		return numSuccess;
	}

	/**
	 * Updates the four install lists in a fixed order: log current state, undo removals, add the
	 * remaining entries, force the global and fixed entries, then log state again. Each successful
	 * add counts once. For example, a package whitelist of three entries with one status-1 entry
	 * yields at most two counted adds.
	 */
	private int applyInstallPolicy(ApplicationPolicy applicationPolicy,
								   List<AppPolicyEntry> whiteList, List<AppPolicyEntry> blackList,
								   List<AppPolicyEntry> sigWhiteList, List<AppPolicyEntry> sigBlackList,
								   HashMap<String, Boolean> policyMap)
	{
		int numSuccess = 0;

		// The before and after snapshots bracket every change so the log shows the list contents
		// on both sides of the update.
		List<AppControlInfo> appPkgBlackList = applicationPolicy.getAppPackageNamesAllBlackLists();
		if (appPkgBlackList != null && appPkgBlackList.size() > 0)
		{
			for (AppControlInfo info : appPkgBlackList)
			{
				LogUtil.debug(TAG, "getAppPackageNamesAllBlackLists before apply: " + info.entries);
			}
		}

		List<AppControlInfo> appPkgWhiteList = applicationPolicy.getAppPackageNamesAllWhiteLists();
		if (appPkgWhiteList != null && appPkgWhiteList.size() > 0)
		{
			for (AppControlInfo info : appPkgWhiteList)
			{
				LogUtil.debug(TAG, "getAppPackageNamesAllWhiteLists before apply:" + info.entries);
			}
		}

		List<AppControlInfo> appSigBlackList = applicationPolicy.getAppSignaturesAllBlackLists();
		if (appSigBlackList != null && appSigBlackList.size() > 0)
		{
			for (AppControlInfo info : appSigBlackList)
			{
				LogUtil.debug(TAG, "getAppSignaturesAllBlackLists before apply:" + info.entries);
			}
		}

		List<AppControlInfo> appSigWhiteList = applicationPolicy.getAppSignaturesAllWhiteLists();
		if (appSigWhiteList != null && appSigWhiteList.size() > 0)
		{
			for (AppControlInfo info : appSigWhiteList)
			{
				LogUtil.debug(TAG, "getAppSignaturesAllWhiteLists before apply:" + info.entries);
			}
		}

		// These must run before extractPackageNames, which copies every remaining entry; otherwise
		// status-1 entries would be added back right after being removed.
		removePackageNamesFromWhiteList(applicationPolicy, whiteList);
		removeSignaturesFromWhiteList(applicationPolicy, sigWhiteList);
		removePackageNamesFromBlackList(applicationPolicy, blackList);
		removeSignaturesFromBlackList(applicationPolicy, sigBlackList);

		// Signature lists go through the same helper, so their packageName fields supply the
		// signature values passed below.
		List<String> whitePkgList = extractPackageNames(whiteList);
		List<String> whiteSigList = extractPackageNames(sigWhiteList);
		List<String> blackPkgList = extractPackageNames(blackList);
		List<String> blackSigList = extractPackageNames(sigBlackList);

		final int APP_LIST_SIZE = whitePkgList.size();
		final int APP_SIG_WHITE_LIST = whiteSigList.size();
		final int APP_VIRUS_LIST_SIZE = blackPkgList.size();
		final int APP_VIRUS_SIG_LIST_SIZE = blackSigList.size();

		LogUtil.debug(TAG, "applyPolicyForInstall whiteListSize:" + APP_LIST_SIZE
				+ ", blackListSize=" + APP_VIRUS_LIST_SIZE
				+ ", signatureWhiteListSize:" + APP_SIG_WHITE_LIST
				+ ", signatureBlackListSize:" + APP_VIRUS_SIG_LIST_SIZE);

		// Runs on every call, even when all four input lists are empty, and its result is not
		// added to numSuccess.
		addOwnPackageToBlackList(applicationPolicy);

		if (APP_LIST_SIZE > 0)
		{
			for (String appString : whitePkgList)
			{
				boolean result = applicationPolicy.addAppPackageNameToWhiteList(appString);
				LogUtil.debug(TAG, "addAppPackageNameToWhiteList: " + appString + ",result=" + result);
				if (policyMap != null)
				{
					policyMap.put("knox_application_app_install_whitelist" + appString, result);
				}
				if (result)
				{
					numSuccess++;
				}
			}
		}

		if (APP_SIG_WHITE_LIST > 0)
		{
			for (String appString : whiteSigList)
			{
				boolean result = applicationPolicy.addAppSignatureToWhiteList(appString);
				LogUtil.debug(TAG, "addAppSignatureToWhiteList: " + appString + ",result=" + result);
				if (policyMap != null)
				{
					// Package and signature whitelist results share one key prefix, so an equal
					// string in both lists keeps only the later signature result.
					policyMap.put("knox_application_app_install_whitelist" + appString, result);
				}
				if (result)
				{
					numSuccess++;
				}
			}
		}

		if (APP_VIRUS_LIST_SIZE > 0)
		{
			for (String appString : blackPkgList)
			{
				boolean result = applicationPolicy.addAppPackageNameToBlackList(appString);
				LogUtil.debug(TAG, "addAppPackageNameToBlackList: " + appString + ",result=" + result);
				if (policyMap != null)
				{
					policyMap.put("knox_application_app_install_blacklist" + appString, result);
				}
				if (result)
				{
					numSuccess++;
				}
			}
		}

		if (APP_VIRUS_SIG_LIST_SIZE > 0)
		{
			for (String appString : blackSigList)
			{
				boolean result = applicationPolicy.addAppSignatureToBlackList(appString);
				LogUtil.debug(TAG, "addAppSignatureToBlackList: " + appString + ",result=" + result);
				if (policyMap != null)
				{
					policyMap.put("knox_application_app_install_blacklist" + appString, result);
				}
				if (result)
				{
					numSuccess++;
				}
			}
		}

		// ensure all global apps are added to white list
		addGlobalAppsToWhiteList(applicationPolicy);

		// Uninstallation of this one fixed package is disabled on every install-policy run; the
		// value read back is only logged, not counted or mapped.
		applicationPolicy.setApplicationUninstallationDisabled("com.telravio.sso.samsung");
		boolean uninstallationEnabled = applicationPolicy.getApplicationUninstallationEnabled("com.telravio.sso.samsung");
		LogUtil.debug(TAG, "disabledGlobalAppUninstallation for global app: com.telravio.sso.samsung" +
				", uninstallation is allowed: " + uninstallationEnabled);

		// The list variables are reused to take the snapshot after the changes.
		appPkgBlackList = applicationPolicy.getAppPackageNamesAllBlackLists();
		if (appPkgBlackList != null && appPkgBlackList.size() > 0)
		{
			for (AppControlInfo info : appPkgBlackList)
			{
				LogUtil.debug(TAG, "getAppPackageNamesAllBlackLists after apply:" + info.entries);
			}
		}

		appPkgWhiteList = applicationPolicy.getAppPackageNamesAllWhiteLists();
		if (appPkgWhiteList != null && appPkgWhiteList.size() > 0)
		{
			for (AppControlInfo info : appPkgWhiteList)
			{
				LogUtil.debug(TAG, "getAppPackageNamesAllWhiteLists after apply:" + info.entries);
			}
		}

		appSigBlackList = applicationPolicy.getAppSignaturesAllBlackLists();
		if (appSigBlackList != null && appSigBlackList.size() > 0)
		{
			for (AppControlInfo info : appSigBlackList)
			{
				LogUtil.debug(TAG, "getAppSignaturesAllBlackLists after apply:" + info.entries);
			}
		}

		appSigWhiteList = applicationPolicy.getAppSignaturesAllWhiteLists();
		if (appSigWhiteList != null && appSigWhiteList.size() > 0)
		{
			for (AppControlInfo info : appSigWhiteList)
			{
				LogUtil.debug(TAG, "getAppSignaturesAllWhiteLists after apply:" + info.entries);
			}
		}

		return numSuccess;
	}

	/**
	 * Both lists are sent in single batch calls, so one result covers the whole batch. For
	 * example, two remaining whitelist entries with a true result add 2; a false result adds 0 and
	 * maps both packages to false.
	 */
	private int applyCacheClearPolicy(ApplicationPolicy applicationPolicy,
									  List<AppPolicyEntry> whiteList, List<AppPolicyEntry> blackList,
									  HashMap<String, Boolean> policyMap)
	{
		int numSuccess = 0;
		// Removal must come first, since it also strips status-1 entries from the lists extracted
		// just below.
		removeClearCacheWhiteListEntries(applicationPolicy, whiteList);
		removeClearCacheBlackListEntries(applicationPolicy, blackList);
		List<String> white = extractPackageNames(whiteList);
		List<String> black = extractPackageNames(blackList);
		final int APP_LIST_SIZE = white.size();
		final int APP_VIRUS_LIST_SIZE = black.size();
		LogUtil.debug(TAG, "whiteListSize:" + APP_LIST_SIZE + ", blackListSize=" + APP_VIRUS_LIST_SIZE);

		if (APP_LIST_SIZE > 0)
		{
			boolean result = applicationPolicy.addPackagesToClearCacheWhiteList(white);
			LogUtil.debug(TAG, "addPackagesToClearCacheWhiteList: " + result);
			if (result)
			{
				// Counts by list size because the batch call gives one result for all its
				// packages.
				numSuccess += APP_LIST_SIZE;
			}
			if (policyMap != null)
			{
				for (String appString : white)
				{
					policyMap.put("knox_application_cache_clearable_whitelist" + appString, result);
				}
			}
		}

		if (APP_VIRUS_LIST_SIZE > 0)
		{
			boolean result = applicationPolicy.addPackagesToClearCacheBlackList(black);
			LogUtil.debug(TAG, "addPackagesToClearCacheBlackList: " + result);
			if (result)
			{
				numSuccess += APP_VIRUS_LIST_SIZE;
			}
			if (policyMap != null)
			{
				for (String appString : black)
				{
					policyMap.put("knox_application_cache_clearable_blacklist" + appString, result);
				}
			}
		}

		return numSuccess;
	}

	/**
	 * Same batch pattern as the cache policy, applied to the clear-data whitelist and blacklist.
	 */
	private int applyDataClearPolicy(ApplicationPolicy applicationPolicy,
									 List<AppPolicyEntry> whiteList, List<AppPolicyEntry> blackList,
									 HashMap<String, Boolean> policyMap)
	{
		int numSuccess = 0;
		removeClearDataWhiteListEntries(applicationPolicy, whiteList);
		removeClearDataBlackListEntries(applicationPolicy, blackList);
		List<String> white = extractPackageNames(whiteList);
		List<String> black = extractPackageNames(blackList);
		final int APP_LIST_SIZE = white.size();
		final int APP_VIRUS_LIST_SIZE = black.size();
		LogUtil.debug(TAG, "whiteListSize:" + APP_LIST_SIZE + ", blackListSize=" + APP_VIRUS_LIST_SIZE);

		if (APP_LIST_SIZE > 0)
		{
			boolean result = applicationPolicy.addPackagesToClearDataWhiteList(white);
			LogUtil.debug(TAG, "addPackagesToClearDataWhiteList: " + result);
			if (result)
			{
				numSuccess += APP_LIST_SIZE;
			}
			if (policyMap != null)
			{
				for (String appString : white)
				{
					policyMap.put("knox_application_data_clearable_whitelist" + appString, result);
				}
			}
		}

		if (APP_VIRUS_LIST_SIZE > 0)
		{
			boolean result = applicationPolicy.addPackagesToClearDataBlackList(black);
			LogUtil.debug(TAG, "addPackagesToClearDataBlackList: " + result);
			if (result)
			{
				numSuccess += APP_VIRUS_LIST_SIZE;
			}
			if (policyMap != null)
			{
				for (String appString : black)
				{
					policyMap.put("knox_application_data_clearable_blacklist" + appString, result);
				}
			}
		}

		return numSuccess;
	}

	/**
	 * Status-1 entries re-enable the app and are not counted; any other entry disables it and
	 * counts when setDisableApplication returns true.
	 */
	private int applyAppEnableState(ApplicationPolicy applicationPolicy,
									List<AppPolicyEntry> disabledApps, HashMap<String, Boolean> map)
	{
		int numSuccess = 0;

		if (disabledApps != null && disabledApps.size() > 0)
		{
			for (AppPolicyEntry entry : disabledApps)
			{
				if (entry.status == 1)
				{
					final boolean RESULT_ENABLE = applicationPolicy.setEnableApplication(entry.packageName);
					LogUtil.debug(TAG, "setEnableApplication:" + entry.packageName + ", result=" + RESULT_ENABLE);
				} else
				{
					final boolean RESULT_DISABLE = applicationPolicy.setDisableApplication(entry.packageName);
					LogUtil.debug(TAG, "Disable application " + entry.packageName
							+ ", result=" + RESULT_DISABLE);

					if (map != null)
					{
						map.put("knox_application_disabled" + entry.packageName, RESULT_DISABLE);
					}
					if (RESULT_DISABLE)
					{
						numSuccess++;
					}
				}
			}
		}

		return numSuccess;
	}

	/**
	 * Works on the container configuration policy rather than the application policy. The current
	 * install whitelist is read only for logging.
	 */
	private int applyInstallWhiteList(ContainerConfigurationPolicy configPolicy,
									  List<AppPolicyEntry> installWhiteApps, HashMap<String, Boolean> auditLog)
	{
		int numSuccess = 0;

		List<String> inWhiteApps = configPolicy.getPackagesFromInstallWhiteList();
		LogUtil.debug(TAG, "getPackagesFromInstallWhiteList:" + inWhiteApps);

		if (installWhiteApps != null && installWhiteApps.size() > 0)
		{
			for (AppPolicyEntry entry : installWhiteApps)
			{
				if (entry.status == 1)
				{
					boolean removePackageResult = configPolicy.removePackageFromInstallWhiteList(entry.packageName);
					LogUtil.debug(TAG, "removePackageFromInstallWhiteList:" + entry.packageName + ", result=" + removePackageResult);
				} else
				{
					boolean addPackageResult = configPolicy.addPackageToInstallWhiteList(entry.packageName);
					LogUtil.debug(TAG, "addPackageToInstallWhiteList " + entry.packageName
							+ ", result=" + addPackageResult);

					if (auditLog != null)
					{
						auditLog.put("knox_application_install_app_whitelist" + entry.packageName, addPackageResult);
					}
					if (addPackageResult)
					{
						numSuccess++;
					}
				}
			}
		}

		return numSuccess;
	}

	/**
	 * The packageName field holds a flag string here: Boolean.parseBoolean yields true only for
	 * "true" in any case, and anything else, including null, yields false. Status 1 resets the
	 * flag to false.
	 */
	private int applyMoveAppsToContainer(RCPPolicy rcpPolicy,
										 List<AppPolicyEntry> moveToAppList, HashMap<String, Boolean> auditLog)
	{
		int numSuccess = 0;

		if (moveToAppList != null)
		{
			for (AppPolicyEntry pack : moveToAppList)
			{
				if (pack.status == 1)
				{
					boolean result = rcpPolicy.allowMoveAppsToContainer(false);
					LogUtil.debug(TAG, "reset to default value : " + result);
				} else
				{
					boolean result = rcpPolicy.allowMoveAppsToContainer(Boolean.parseBoolean(pack.packageName));
					LogUtil.debug(TAG, "allowMoveAppsToContainer:" + pack.packageName + " result: " + result);

					if (auditLog != null)
					{
						// Every entry writes under the same key, so the map keeps only the last
						// non-status-1 entry's result.
						auditLog.put("knox_application_allow_move_app_to_container", result);
					}
					if (result)
					{
						numSuccess++;
					}
				}
			}
		}

		return numSuccess;
	}

	/**
	 * A null list gives an empty result. Every entry is copied, so
	 * callers must strip action-1 entries first.
	 */
	private List<String> extractPackageNames(List<AppPolicyEntry> packageList)
	{
		List<String> result = new ArrayList<>();
		if (packageList == null)
		{
			return result;
		}
		for (AppPolicyEntry entry : packageList)
		{
			result.add(entry.packageName);
		}
		return result;
	}

	/**
	 * Counts entries whose status is not 1, the additions apply() expects to succeed; null gives
	 * 0.
	 */
	private int countAddOperations(List<AppPolicyEntry> items)
	{
		int counter = 0;
		if (items != null)
		{
			for (AppPolicyEntry entry : items)
			{
				if (entry.status != 1)
				{
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * Counts the same way as countAddOperations; apply() uses it for the move-to-container list.
	 */
	private int countAddOperationsAlt(List<AppPolicyEntry> items)
	{
		int counter = 0;
		if (items != null)
		{
			for (AppPolicyEntry entry : items)
			{
				if (entry.status != 1)
				{
					counter++;
				}
			}
		}
		return counter;
	}

	/**
	 * An empty policy map allows the app.
	 */
	private boolean isChromeAllowed()
	{
		LogUtil.info(TAG, "this is a container chrome, check google app policy");
		Map<Integer, String> googlePlayPolicies = KnoxProviderUtils.getGooglePlayPolicies();

		if (googlePlayPolicies.size() == 0)
		{
			return true;
		}

		// With no entry under 5701, get returns null and Boolean.valueOf(null) gives false, so the
		// app stays disabled; only the string "true" in any case allows it.
		return Boolean.valueOf(googlePlayPolicies.get(5701));
	}

	/**
	 * Logs each entry as type-packageName-status after the message; null logs only the message.
	 */
	private void logEntryDetails(String message, List<AppPolicyEntry> entries)
	{
		LogUtil.debug(TAG, message);

		if (entries == null)
		{
			return;
		}

		for (AppPolicyEntry entry : entries)
		{
			LogUtil.debug(TAG, entry.type + "-" + entry.packageName + "-" + entry.status);
		}
	}

	/**
	 * Replaces the current config with a new AppListConfig, which updateAppState also relies on.
	 */
	@Override
	public void loadConfig()
	{
		setConfig(new AppListConfig());
	}

	/**
	 * Synchronized so that only one apply runs at a time on this instance; the helpers change the
	 * config's lists while they run.
	 */
	@Override
	public synchronized void apply()
	{
		AppListConfig appConfig = (AppListConfig) getConfig();

		try
		{
			KnoxContainerController controller = getController();
			KnoxContainerManager containerManager = controller.getContainerManager();
			// Without a container nothing is applied and a plain failure is reported.
			if (containerManager == null)
			{
				LogUtil.warn(TAG, "No container present to apply application policy");
				PolicyReporter.report("knox_application", false);
				return;
			}
			ApplicationPolicy applicationPolicy = containerManager.getApplicationPolicy();
			RCPPolicy rcpPolicy = containerManager.getRCPPolicy();
			ContainerConfigurationPolicy configPolicy = containerManager.getContainerConfigurationPolicy();
			// Shared audit map; each helper adds its own prefixed keys, and the whole map goes
			// into the final report.
			HashMap<String, Boolean> map = new HashMap<String, Boolean>();
			int numPoliciesUpdated = 0;

			List<AppPolicyEntry> disabledApps = appConfig.getDisabledApps();
			List<AppPolicyEntry> installWhiteApps = appConfig.getInstallWhitelistApps();
			List<AppPolicyEntry> addHomeShortcutApps = appConfig.getHomeShortcutApps();
			List<AppPolicyEntry> dataClearWhiteApps = appConfig.getDataClearableWhitelistApps();
			List<AppPolicyEntry> dataClearBlackApps = appConfig.getDataClearableBlacklistApps();
			List<AppPolicyEntry> cacheClearWhiteApps = appConfig.getCacheClearableWhitelistApps();
			List<AppPolicyEntry> cacheClearBlackApps = appConfig.getCacheClearableBlacklistApps();
			List<AppPolicyEntry> appsAllowMoveToContainer =
					appConfig.getMoveToContainerApps();
			List<AppPolicyEntry> appInstallPkgWhiteList = appConfig.getInstallPackageWhiteList();
			List<AppPolicyEntry> appInstallPkgBlackList = appConfig.getInstallPackageBlackList();
			List<AppPolicyEntry> appInstallSigWhiteList = appConfig.getInstallSignatureWhiteList();
			List<AppPolicyEntry> appInstallSigBlackList = appConfig.getInstallSignatureBlackList();
			List<AppPolicyEntry> disallowUninstallApps = appConfig.getUninstallDisallowedApps();

			// count the number of apps received with ADD action
			int totalNumPoliciesUpdated = countAddOperations(disabledApps) +
					countAddOperations(installWhiteApps) + countAddOperations(addHomeShortcutApps) +
					countAddOperations(dataClearWhiteApps) + countAddOperations(dataClearBlackApps) +
					countAddOperations(cacheClearWhiteApps) + countAddOperations(cacheClearBlackApps) +
					countAddOperationsAlt(appsAllowMoveToContainer) +
					countAddOperations(appInstallPkgWhiteList) + countAddOperations(appInstallPkgBlackList) +
					countAddOperations(appInstallSigWhiteList) + countAddOperations(appInstallSigBlackList) +
					countAddOperations(disallowUninstallApps);

			// These log the inputs before any helper removes status-1 entries from them.
			logEntryDetails("receivedDisabledApps:", disabledApps);
			logEntryDetails("receivedInstallAppWhitelistApps:", installWhiteApps);
			logEntryDetails("receivedKnoxAddHomeShortcutApps:", addHomeShortcutApps);
			logEntryDetails("receivedDataClearableWhitelistApps:", dataClearWhiteApps);
			logEntryDetails("receivedDataClearableBlacklistApps:", dataClearBlackApps);
			logEntryDetails("receivedCacheClearableWhitelistApps:", cacheClearWhiteApps);
			logEntryDetails("receivedCacheClearableBlacklistApps:", cacheClearBlackApps);
			logEntryDetails("allowMoveAppToContainer:", appsAllowMoveToContainer);
			logEntryDetails("appUninstallDisallowed:", disallowUninstallApps);

			// Logs the device's current clear-cache and clear-data lists before any change.
			logEntries("getPackagesFromClearCacheBlackList:", applicationPolicy.getPackagesFromClearCacheBlackList());
			logEntries("getPackagesFromClearCacheWhiteList:", applicationPolicy.getPackagesFromClearCacheWhiteList());
			logEntries("getPackagesFromClearDataBlackList:", applicationPolicy.getPackagesFromClearDataBlackList());
			logEntries("getPackagesFromClearDataWhiteList:", applicationPolicy.getPackagesFromClearDataWhiteList());

			// Each helper adds its success count. Comparing the sum with totalNumPoliciesUpdated
			// shows how many expected additions failed; status-1 entries are in neither number.
			numPoliciesUpdated += applyAppEnableState(applicationPolicy, disabledApps, map);

			numPoliciesUpdated += applyInstallWhiteList(
					configPolicy, installWhiteApps, map);

			numPoliciesUpdated += applyHomeShortcuts(applicationPolicy, addHomeShortcutApps, map);

			numPoliciesUpdated += applyDataClearPolicy(
					applicationPolicy, dataClearWhiteApps, dataClearBlackApps, map);

			numPoliciesUpdated += applyCacheClearPolicy(
					applicationPolicy, cacheClearWhiteApps, cacheClearBlackApps, map);

			numPoliciesUpdated += applyMoveAppsToContainer(
					rcpPolicy, appsAllowMoveToContainer, map);

			numPoliciesUpdated += applyInstallPolicy(applicationPolicy,
					appInstallPkgWhiteList, appInstallPkgBlackList,
					appInstallSigWhiteList, appInstallSigBlackList, map);

			numPoliciesUpdated += disallowAppUninstall(
					applicationPolicy, disallowUninstallApps, map);

			// Called with 1, the status value this class treats as a removal, after all helpers
			// have run.
			KnoxProviderUtils.deleteAppsByPolicyStatus(1);

			// Marked applied only on the success path; the no-container return and the
			// SecurityException path skip it.
			appConfig.setApplied(true);

			PolicyReporter.report("knox_application",
					totalNumPoliciesUpdated, numPoliciesUpdated, map);
		}
		catch (SecurityException se)
		{
			// Only SecurityException is caught; any other exception leaves apply() without a
			// report.
			LogUtil.warn(TAG, "Failed to apply application policy. \n" + se);
			PolicyReporter.report("knox_application", false);
		}
	}

	/**
	 * Works out whether the given package should be enabled and changes the container state only
	 * if it differs from what the policy reports.
	 */
	public void updateAppState(String packageName)
	{
		if (getController().getContainerManager() == null)
		{
			LogUtil.warn(TAG, "No container present to enable application:" + packageName);
			return;
		}
		ApplicationPolicy applicationPolicy = getController().getContainerManager().getApplicationPolicy();

		// Reloading replaces the config that apply() reads, so the disabled list below comes from
		// a new AppListConfig.
		loadConfig();

		List<AppPolicyEntry> disabledApps = ((AppListConfig) getConfig()).getDisabledApps();

		boolean enableApp = true;

		if (disabledApps != null && disabledApps.size() > 0)
		{
			LogUtil.debug(TAG, "Disable application policy present");
			for (AppPolicyEntry app : disabledApps)
			{
				// Matching ignores case and does not check status, so a status-1 entry still keeps
				// the app disabled.
				if (app.packageName.equalsIgnoreCase(packageName))
				{
					LogUtil.info(TAG, "Admin is set app to be disabled:" + packageName);
					enableApp = false;
					break;
				}
			}
		}

		// Only this one package, when not listed as disabled, goes through isChromeAllowed(); for
		// example, an empty policy map leaves enableApp true.
		if (StringUtils.equals(packageName, "com.android.chrome") && enableApp)
		{
			enableApp = isChromeAllowed();
		}
		// Skipping the call when the states already match avoids a redundant enable or disable on
		// the policy.
		if (enableApp != applicationPolicy.getApplicationStateEnabled(packageName))
		{
			//if the knox enabled state is different from the specified state
			boolean result = enableApp ? applicationPolicy.setEnableApplication(packageName) :
					applicationPolicy.setDisableApplication(packageName);
			LogUtil.info(TAG, "packageName: " + packageName +
					" enableApp: " + enableApp + "result: " + result);
		}
	}
}
