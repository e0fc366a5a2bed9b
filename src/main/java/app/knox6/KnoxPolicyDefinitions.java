/*
 * Builds fresh maps that describe the Knox application payload for KnoxApplicationManager. The
 * payload key maps to a PolicyMapping for the knox_application table, built from the
 * plist-key-to-type map and the type-to-status-message map below. Both maps use the same type
 * numbers as the switch in KnoxApplicationManager.saveProfile, and neither map has an entry for
 * 11.
 */
package app.knox6;

import java.util.HashMap;
import java.util.Map;

import app.policy7.PolicyMapping;

public class KnoxPolicyDefinitions {

	public static Map<String,PolicyMapping> buildPolicyDefinitions() {
		Map<String,PolicyMapping> commands = new HashMap<>();
		commands.put("com.telravio.mobile.app.knox.payload", new PolicyMapping("knox_application",buildPolicyTypeIds(),buildStatusMessages()));
		return commands;
	}

	/**
	 * Keys are policy_type numbers and values are message keys; types 12 and 13 reuse the messages
	 * of types 9 and 10.
	 */
	public static Map<Integer,String> buildStatusMessages() {
		Map<Integer,String> messages = new HashMap<>();
		messages.put(1,"knox_application_disabled");
		messages.put(2,"knox_application_install_app_whitelist");
		messages.put(3,"knox_application_add_home_shortcut");
		messages.put(4,"knox_application_data_clearable_whitelist");
		messages.put(6,"knox_application_cache_clearable_whitelist");
		messages.put(5,"knox_application_data_clearable_blacklist");
		messages.put(7,"knox_application_cache_clearable_blacklist");
		messages.put(8,"knox_application_allow_move_app_to_container");
		messages.put(9,"knox_application_app_install_whitelist");
		messages.put(10,"knox_application_app_install_blacklist");
		messages.put(14,"knox_application_app_uninstall_disallowed");
		messages.put(12, "knox_application_app_install_whitelist");
		messages.put(13, "knox_application_app_install_blacklist");
		return messages;
	}

	/**
	 * The names are the plist keys read in saveProfile, and each number is the policy_type stored
	 * with that key's values, so both sides must change together.
	 */
	public static Map<String,Integer> buildPolicyTypeIds() {
		Map<String, Integer> typeIds = new HashMap<>();
		typeIds.put("DisableApplication", 1);
		typeIds.put("InstallApplication", 2);
		typeIds.put("KnoxAddHomeShortcut", 3);
		typeIds.put("AppDataClearableWhitelist", 4);
		typeIds.put("AppCacheClearableWhitelist", 6);
		typeIds.put("AppDataClearableBlacklist", 5);
		typeIds.put("AppCacheClearableBlacklist", 7);
		typeIds.put("AllowMoveAppToContainer", 8);
		typeIds.put("AppInstallWhitelist", 9);
		typeIds.put("AppInstallBlacklist", 10);
		typeIds.put("AppSignatureInstallWhitelist", 12);
		typeIds.put("AppSignatureInstallBlacklist", 13);
		typeIds.put("DisableApplicationUninstall", 14);
		return typeIds;
	}

}
