/*
 * Keeps Knox application policies as rows of the knox_application table, each holding a
 * policy_type, a policy_value and a policy_status, where status 1 means deleted and 0 means
 * active. saveProfile reads the active values into per-type sets, marks every row deleted, then
 * inserts new active rows from the plist profile; without a Knox license, a value is kept only if
 * it was already active. loadActivePolicies groups active rows by type for the base handler, and
 * applyPolicyValue turns per-package results into Success, Failure, NotValid or Pending.
 * requestSync and refreshKnoxPolicy set a changed flag in preferences and contact the Knox agent.
 */
package app.knox6;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.RemoteException;

import app.broadcast.LocalBroadcaster;
import app.knox.aidl.KnoxAgentService;
import app.knox5.KnoxApiLevel;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.policy.AppPolicyEntry;
import app.policy6.SamsungAgentManager;
import app.policy7.JsonPolicy;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class KnoxApplicationManager extends KeyedPolicyHandler<List<AppPolicyEntry>> {
	/**
	 * Created lazily by the first getInstance call and reused afterwards.
	 */
	private static KnoxApplicationManager instance = null;

	private KnoxApplicationManager() {}

	public static KnoxApplicationManager getInstance() {
		if (instance == null) {
			instance = new KnoxApplicationManager();
		}

		return instance;
	}

	@Override
	protected Map<String, PolicyMapping> getPolicyMappings() {
		return KnoxPolicyDefinitions.buildPolicyDefinitions();
	}

	@Override
	protected Map<Integer,List<AppPolicyEntry>> getPolicyValues(String type) {
		// The type argument is ignored; every active row is returned, grouped by policy type.
		return loadActivePolicies();
	}

	@Override
	protected JSONObject applyPolicyValue(int status, String type, List<AppPolicyEntry> values, Map<String, Integer> reverseIdMap, PolicyMapping definitions)
			throws JSONException {
		// Nothing is evaluated until the container exists, so the result stays Pending until then.
		if (SamsungAgentManager.getInstance().isContainerCreated()) {
			// The status is used as a key into the definition's id-to-value map; a status with no
			// entry yields NotValid.
			String policyId = definitions.getIdToValueMap().get(status);
			boolean failed = false;
			if (policyId != null) {
				for (AppPolicyEntry entry : values) {
					// Results are looked up by the policy id concatenated with the package name,
					// and one failed package marks the whole type as Failure.
					Integer knoxType = reverseIdMap.get(policyId + entry.packageName);
					if (isFailedStatus(knoxType)) {
						failed = true;
						break;
					}
				}
				if (failed)
					return JsonPolicy.newDeepNestedObject("Failure",type,"Failed to apply policy");
				else
					return JsonPolicy.newNestedKeyedObject("Success",type);
			} else
				return JsonPolicy.newDeepNestedObject("NotValid",type,"Invalid format");
		} else
			return JsonPolicy.newDeepNestedObject("Pending", type, "Pending container is not yet created");
	}

	/**
	 * With no where clause every row gets status 1; rows are kept, and later queries skip them
	 * through their policy_status<>1 filters.
	 */
	public void markDeleted() {
		ContentValues values = new ContentValues();
		values.put("policy_status", 1);
		LogUtil.debug("KnoxApplicationManager", "Mark knox application profile as deleted: " + database.updateTable("knox_application", values, null, null));
	}

	Map<Integer,List<AppPolicyEntry>> loadActivePolicies() {
		Map<Integer,List<AppPolicyEntry>> map = new HashMap<>();
		String[] args = {String.valueOf(1)};
		Cursor cursor = database.queryTable("knox_application", null, "policy_status<>?",args,  null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					AppPolicyEntry entry = new AppPolicyEntry(cursor);
					// Groups entries by type. For example, rows of types 1, 1 and 9 give {1: [a,
					// b], 9: [c]}.
					List<AppPolicyEntry> entryList = map.get(entry.type);
					if (entryList == null) {
						entryList = new ArrayList<>();
					}
					entryList.add(entry);
					map.put(entry.type, entryList);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return map;
	}

	@SuppressLint("Range")
	@Override
	public void saveProfile(NSDictionary entries) {
		// These sets keep the values that were active before this save; for an unlicensed device
		// they decide which incoming values may be stored.
		Set<String> disableApplication = new HashSet<>();
		Set<String> installApplication = new HashSet<>();
		Set<String> KnoxAddHomeShortcut = new HashSet<>();
		Set<String> appDataClearableWhitelist = new HashSet<>();
		Set<String> appCacheClearableWhitelist = new HashSet<>();
		Set<String> appDataClearableBlacklist = new HashSet<>();
		Set<String> appCacheClearableBlacklist = new HashSet<>();
		Set<String> appInstallWhitelist = new HashSet<>();
		Set<String> appInstallBlacklist = new HashSet<>();
		Set<String> appSignatureinstallWhitelist = new HashSet<>();
		Set<String> appSignatureinstallBlacklist = new HashSet<>();
		Set<String> disableApplicationUninstall = new HashSet<>();

		Cursor cursor = null;
		try {
			cursor = database.queryTable("knox_application", null, "policy_status<> 1", null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int policyType = cursor.getInt(cursor.getColumnIndex("policy_type"));
					String value = cursor.getString(cursor.getColumnIndex("policy_value"));
					switch (policyType) {
						case 1:
							disableApplication.add(value);
							break;
						case 2:
							installApplication.add(value);
							break;
						case 3:
							KnoxAddHomeShortcut.add(value);
							break;
						case 4:
							appDataClearableWhitelist.add(value);
							break;
						case 5:
							appDataClearableBlacklist.add(value);
							break;
						case 6:
							appCacheClearableWhitelist.add(value);
							break;
						case 7:
							appCacheClearableBlacklist.add(value);
							break;
						case 9:
							appInstallWhitelist.add(value);
							break;
						case 10:
							appInstallBlacklist.add(value);
							break;
						case 12:
							appSignatureinstallWhitelist.add(value);
							break;
						case 13:
							appSignatureinstallBlacklist.add(value);
							break;
						case 14:
							disableApplicationUninstall.add(value);
							break;
						// Type 8 and any unlisted type are not collected, because addBooleanPolicy
						// does not consult earlier values.
						default:
							break;
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Must follow the read above, since the read selects only rows not yet marked deleted;
		// calling it earlier would leave every set empty.
		markDeleted();

		List<ContentValues> contentValues = new ArrayList<>();
		// A licensed device stores every incoming value, while an unlicensed one stores only
		// values that were already active.
		boolean isLicensed = LicenseStore.isKnoxLicensed();
		addStringPolicies(entries, "DisableApplication", 1, contentValues,
				disableApplication, isLicensed);
		addStringPolicies(entries, "InstallApplication", 2, contentValues,
				installApplication, isLicensed);
		addStringPolicies(entries, "KnoxAddHomeShortcut", 3, contentValues,
				KnoxAddHomeShortcut, isLicensed);
		addStringPolicies(entries, "AppDataClearableWhitelist", 4, contentValues,
				appDataClearableWhitelist, isLicensed);
		addStringPolicies(entries, "AppCacheClearableWhitelist", 6, contentValues,
				appCacheClearableWhitelist, isLicensed);
		addStringPolicies(entries, "AppDataClearableBlacklist", 5, contentValues,
				appDataClearableBlacklist, isLicensed);
		addStringPolicies(entries, "AppCacheClearableBlacklist", 7, contentValues,
				appCacheClearableBlacklist, isLicensed);
		// Types 8 to 14 are written only at this API level, yet markDeleted has already retired
		// their old rows, so below this level they end up with no active rows.
		if (KnoxApiLevel.isApiLevelAtLeast11()) {
			addBooleanPolicy(entries, "AllowMoveAppToContainer", 8, contentValues,
					isLicensed);
			addStringPolicies(entries, "AppInstallWhitelist", 9, contentValues,
					appInstallWhitelist, isLicensed);
			addStringPolicies(entries, "AppInstallBlacklist", 10, contentValues,
					appInstallBlacklist, isLicensed);
			addStringPolicies(entries, "AppSignatureInstallWhitelist", 12, contentValues,
					appSignatureinstallWhitelist, isLicensed);
			addStringPolicies(entries, "AppSignatureInstallBlacklist", 13, contentValues,
					appSignatureinstallBlacklist, isLicensed);
			addStringPolicies(entries, "DisableApplicationUninstall", 14, contentValues,
					disableApplicationUninstall, isLicensed);
		}
		// New rows are inserted with status 0 and sit alongside the retired status-1 rows.
		database.insertAll("knox_application", contentValues);
	}
	
	public void requestSync() {
		LogUtil.debug("KnoxApplicationManager", "syncKnoxApplicationPolicy");
		// The flag is set before the agent call, so it stays set even when the agent is missing or
		// the call throws.
		PrefUtils.setBoolean("KNOX_APPLICATION_POLICY_CHANGED", true);
		try {
			KnoxAgentService agentService = SamsungAgentManager.getInstance().getKnoxAgentService();
			if(agentService != null) {
				agentService.syncKnoxPolicy(109);
				// The broadcast goes out only when an agent exists and the sync call returned
				// without a RemoteException.
				broadcastPolicyUpdate();
			}
		} catch (RemoteException e) {
			LogUtil.debugException("KnoxApplicationManager", e);
		}
		LogUtil.debug("KnoxApplicationManager", "syncKnoxApplicationPolicy end");
	}

	private void broadcastPolicyUpdate() {
		Intent knoxPolicyUpdateInit = new Intent("ACTION_GROUP_POLICY_UPDATE");
		knoxPolicyUpdateInit.putExtra("content type", 109);
		LocalBroadcaster.getInstance(IdentityApplication.getInstance()).sendBroadcast(knoxPolicyUpdateInit);
	}


	/**
	 * Does nothing below API level 11; otherwise it sets the changed flag and calls getStatus on
	 * the agent, discarding the result.
	 */
	public void refreshKnoxPolicy() {
		if(!KnoxApiLevel.isApiLevelAtLeast11()) {
			return;
		}
		PrefUtils.setBoolean("KNOX_APPLICATION_POLICY_CHANGED", true);
		KnoxAgentService agent = SamsungAgentManager.getInstance().getKnoxAgentService();
		if(agent != null) {
			try {
				agent.getStatus();
			} catch (RemoteException e) {
				LogUtil.warnException("KnoxApplicationManager", e);
			}
		}
	}

	private void addStringPolicies(NSDictionary root, String policyName,int policyType,
	                               List<ContentValues> values, Set<String> installed,boolean isLicensed) {
		// A missing key adds nothing; a present value is cast to an array of strings, so any other
		// plist type throws ClassCastException.
		NSObject plistObject = root.objectForKey(policyName);
		if (plistObject != null) {
			NSArray array = (NSArray) plistObject;
			for (NSObject value : array.getArray()) {
				NSString stringWrapper = (NSString) value;
				// For type 9 and value pkg, an unlicensed device keeps the value if the earlier
				// set holds either "pkg" or "9pkg".
				if (isLicensed || installed.contains(stringWrapper.toString()) || installed.contains(policyType+stringWrapper.toString())) {
					ContentValues contentValues = new ContentValues();
					contentValues.put("policy_type", policyType);
					contentValues.put("policy_value", stringWrapper.toString());
					contentValues.put("policy_status", 0);
					values.add(contentValues);
				}
			}
		}
	}

	private void addBooleanPolicy(NSDictionary root, String policyName, int policyType,
	                              List<ContentValues> values, boolean isLicensed) {
		NSObject plistObject = root.objectForKey(policyName);
		// Unlike string policies, a boolean policy is dropped entirely on an unlicensed device,
		// whatever its earlier value.
		if (plistObject != null && isLicensed) {
			boolean value = ((NSNumber) plistObject).boolValue();
			ContentValues contentValues = new ContentValues();
			contentValues.put("policy_type", policyType);
			// Stored as the text "true" or "false".
			contentValues.put("policy_value", Boolean.toString(value));
			contentValues.put("policy_status", 0);
			values.add(contentValues);
		}
	}
}
