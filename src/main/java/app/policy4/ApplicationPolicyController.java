/*
 * Stores, enforces and revokes the application-management policy group kept in table 12, acting
 * through an ApplicationPolicyManager obtained from PolicyManagerProvider and persisting each
 * policy as a SimplePolicy row through DBAdapter. apply flattens the first dictionary of a plist
 * payload into one comma-separated string per recognised key, reconciles those against the stored
 * rows (revoking dropped or changed ones) and rewrites the table. loadPolicies later enforces each
 * supported row whose result is still false. Home-shortcut keys 816 and 817 also keep per-item
 * status rows, so install, uninstall and re-apply events can act on single entries. hasPolicies
 * and getCompliantCount only report what the last countCompliant call computed.
 */
package app.policy4;

import android.content.ContentValues;
import android.content.Intent;

import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.util.GenericUtil;
import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import policy.CachedPolicyController;

public class ApplicationPolicyController extends CachedPolicyController {

	private static final String TAG = "ApplicationPolicyController";
	/**
	 * Maps each payload key name to its numeric policy key; filled once by initPolicyCodes from
	 * the constructor.
	 */
	private HashMap<String, Integer> policyCodes;
	/**
	 * Set only by countCompliant: true when table 12 held at least one row at that call.
	 */
	private boolean policyExists;
	/**
	 * Set only by countCompliant: the number of supported rows whose result was false.
	 */
	private int nonCompliantCount;
	private MdmSettings policyDatabase;
	
	public ApplicationPolicyController() {
		// Uses the application context from the IdentityApplication singleton, so construction
		// needs that application object to already exist.
		policyDatabase = MdmSettings.getInstance(IdentityApplication.getInstance().getApplicationContext());
		initPolicyCodes();
	}
	
	/**
	 * Mutates policySupported and policyResult on each row in place; loadPolicies calls this
	 * before deciding which rows to enforce.
	 */
	private void checkPoliciesForSupport(List<SimplePolicy> policies) {
		LogUtil.debug(TAG, "checkPolicyForSupport-begin");
		for (SimplePolicy policy : policies) {
			checkPolicySupport(policy);
		}
		LogUtil.debug(TAG, "checkPolicyForSupport-end");
	}

	/**
	 * Builds a map keyed by the package part of each item, keeping the whole item as the value.
	 * For example, "com.a|home1,com.b" gives {"com.a": "com.a|home1", "com.b": "com.b"}.
	 * StringUtils.split drops empty tokens, so ",," adds nothing. A repeated package keeps its
	 * first position in the LinkedHashMap but takes the later item as its value.
	 */
	private LinkedHashMap<String, String> convertStringToMap(String policyValue) {
		LinkedHashMap<String, String> policiesMap = new LinkedHashMap<>();
		List<String> list = Arrays.asList(StringUtils.split(policyValue, ","));

		for (String string : list) {
			String[] strings = StringUtils.split(string, "|");
			// A token made only of '|' characters splits into an empty array and is logged instead
			// of stored.
			if (strings.length >= 1) {
				policiesMap.put(strings[0], string);
			} else {
				LogUtil.debug(TAG, "convertStringToMap: subValue cannot be split by | ");
			}

		}
		return policiesMap;
	}

	/**
	 * Builds one per-item status row: status 1 for success, 0 for failure. getPolicySubValueStatus
	 * later reads these rows back as a map from item text to status.
	 */
	private ContentValues toContentValues(int policyKey, String policyValue, boolean policyResult) {
		ContentValues values = new ContentValues();
		values.put("policykey", Integer.valueOf(policyKey));
		values.put("policy_subvalue", policyValue);
		values.put("policy_subvalue_status", Integer.valueOf(policyResult ? 1 : 0));
		return values;
	}

	/**
	 * Case-insensitive membership test against the manager's current app-permission blacklist; a
	 * null array from the manager counts as not present.
	 */
	private boolean containsPackageIgnoreCase(ApplicationPolicyManager policyManager, String name) {
		String[] policyNames = policyManager.getAppPermissionsBlackList();
		if (policyNames != null) {
			for (String string : policyNames) {
				if (name.equalsIgnoreCase(string)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Walks every key in ApplicationPolicyUtility.getPolicyNameMap and emits one SimplePolicy,
	 * tagged with table id 12, for each name present in the dictionary. Each policy's value is the
	 * payload entry flattened into a string whose shape depends on the key. Names absent from the
	 * dictionary produce nothing, so the returned list holds only the keys the payload sets.
	 */
	private List<SimplePolicy> getApplicationPolicies(NSDictionary hashmapWrapper) {
		LogUtil.debug(TAG, "getApplicationPolicies-begin");

		List<SimplePolicy> policies = new ArrayList<>();
		Set<Map.Entry<Integer, String>> entrySet = ApplicationPolicyUtility.getPolicyNameMap().entrySet();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, String> entry : entrySet) {
			if (hashmapWrapper.objectForKey(entry.getValue()) != null) {
				NSObject valueObject = hashmapWrapper.objectForKey(entry.getValue());
				// The builder is shared across iterations, so it is cleared before each key to
				// keep values from running together.
				sb.setLength(0);
				switch (entry.getKey().intValue()) {
				// Scalar keys keep the value's toString; enforcePolicy later parses these three
				// with Integer.valueOf.
				case 800:
				case 801:
				case 822:
					if (valueObject != null) {
						sb.append(valueObject.toString());
					}
					break;
				// String arrays are joined with commas, e.g. ["a","b"] becomes "a,b". A value that
				// is not an NSArray of NSString fails the cast with ClassCastException.
				case 824:
				case 823:
				case 802:
				case 803:
				case 804:
				case 805:
				case 806:
				case 807:
				case 808:
				case 809:
				case 811:
				case 810:
				case 812:
				case 813:
				case 814:
				case 815:
				case 826:
					if (valueObject != null) {
						for (NSObject v : ((NSArray) valueObject).getArray()) {
							if (sb.length() > 0) {
								sb.append(",");
							}
							sb.append(((NSString) v).toString());
						}
					}
					break;
				// Each dictionary becomes "PkgNameList|Permission", e.g. {PkgNameList: "x",
				// Permission: "p"} gives "x|p". enforcePolicy splits the part before '|' by the
				// line separator and passes the part after it as a separate argument.
				case 818:
				case 819:
					if (valueObject != null) {
						for (NSObject v : ((NSArray) valueObject).getArray()) {
							if (sb.length() > 0) {
								sb.append(",");
							}
							NSDictionary dictionary = (NSDictionary) v;
							if (dictionary.objectForKey("PkgNameList") != null) {
								sb.append(dictionary.objectForKey("PkgNameList").toString());
							}
							if (dictionary.objectForKey("Permission") != null) {
								String appPermission = dictionary.objectForKey("Permission").toString();
								sb.append("|").append(appPermission);
							}
						}
					}
					break;
				// Each dictionary becomes "PkgName|HomePkgName", or just "PkgName" when no home
				// package is given; getHomePkgName then returns null for that item.
				case 816:
				case 817:
					if (valueObject != null) {
						for (NSObject v : ((NSArray) valueObject).getArray()) {
							if (sb.length() > 0) {
								sb.append(",");
							}
							NSDictionary dictionary = (NSDictionary) v;
							if (dictionary.objectForKey("PkgName") != null) {
								sb.append(dictionary.objectForKey("PkgName").toString());
							}
							if (dictionary.objectForKey("HomePkgName") != null) {
								String homePkgName = dictionary.objectForKey("HomePkgName").toString();
								sb.append("|").append(homePkgName);
							}
						}
					}
					break;
				// Array elements are joined by their toString, skipping null elements.
				case 820:
				case 821:
					if (valueObject != null) {
						for (NSObject v : ((NSArray) valueObject).getArray()) {
							if (v != null) {
								if (sb.length() > 0) {
									sb.append(",");
								}
								sb.append(v.toString());
							}
						}
					}
					break;
				// A key in the name map with no case here still yields a policy, with an empty
				// value, because the policy is built after the switch.
				default:
					LogUtil.debug(TAG, "entry.getKey() is unknown: " + entry.getKey());
					break;
				}
				SimplePolicy policy = new SimplePolicy(entry.getKey(),
						12, sb.toString(), false, true);
				policies.add(policy);
			}
		}

		LogUtil.debug(TAG, "getApplicationPolicies-end");
		return policies;
	}

	/**
	 * Returns the second '|' part, or null when the item has no home package.
	 */
	private String getHomePkgName(List<String> subValueArray) {
		return subValueArray.size() >= 2 ? subValueArray.get(1) : null;
	}

	/**
	 * Returns the first '|' part, or null for an empty list.
	 */
	private String getPkgName(List<String> subValueArray) {
		return subValueArray.size() >= 1 ? subValueArray.get(0) : null;
	}

	/**
	 * Synchronized on the controller, so concurrent install events and re-applies cannot
	 * interleave their delete-and-insert of status rows. An item already stored with status 1 is
	 * kept as a success without any manager call, unless isReApplyPolicy is set. Otherwise the
	 * item's shortcut is added (816) or deleted (817). Example: with value "a|h,b", where "a|h" is
	 * stored as 1, only b is tried. If addHomeShortcut fails for b, the rows become a|h=1 and b=0,
	 * and the policy result is false.
	 */
	private synchronized void applyHomeShortcutPolicy(DBAdapter dbAdapter, SimplePolicy policy,
			ApplicationPolicyManager safePolicyManager, boolean isReApplyPolicy) {
		List<String> subValues = splitToList(policy.policyValue, ",");
		HashMap<String, Integer> existingSubValues = dbAdapter.getPolicySubValueStatus(policy.policyKey);
		List<ContentValues> newSubValues = new ArrayList<>();
		boolean policyResult = true;

		for (String subValue : subValues) {
			boolean subValueResult = true;
			Integer valueStatus =  existingSubValues.get(subValue);
			if (valueStatus != null && valueStatus.intValue() == 1 && !isReApplyPolicy) {
				subValueResult = true;
			} else {
				// Each item has the form "package" or "package|homePackage".
				List<String> subValueArray = splitToList(subValue, "|");
				if (subValueArray != null) {
					String pkgName = getPkgName(subValueArray);
					String homeScreenPkgName = getHomePkgName(subValueArray);
					if (StringUtils.isNotBlank(pkgName)) {
						switch (policy.policyKey) {
						case 816:
							{
								LogUtil.info(TAG, "isReApplyPolicy: " + isReApplyPolicy);
								boolean pkgAlreadyInHome = false;
								// On re-apply, the shortcut is deleted first and pkgAlreadyInHome
								// stays false, so every listed shortcut is recreated.
								if (isReApplyPolicy) {
									safePolicyManager.deleteHomeShortcut(pkgName, homeScreenPkgName);
								} else {
									// On a normal apply, a shortcut that already exists counts as
									// a success without being added again.
									pkgAlreadyInHome = safePolicyManager.isHomeShortcutExist(pkgName, homeScreenPkgName);
								}
								if (!pkgAlreadyInHome){
									subValueResult = safePolicyManager.addHomeShortcut(pkgName, homeScreenPkgName);
								} else {
									LogUtil.info(TAG, "pkgName [" + pkgName + "] already exist in home [" + homeScreenPkgName + "]");
								}
								break;
							}
						case 817:
							{
								subValueResult = safePolicyManager.deleteHomeShortcut(pkgName, homeScreenPkgName);
								break;
							}
						default:
							break;
						}
					}
				}
			}
				// Items with a blank package name keep subValueResult true, so they never make the
				// policy fail.
				policyResult &= subValueResult;
				newSubValues.add(toContentValues(policy.policyKey, subValue, subValueResult));
		}
		// Deleting all rows for the key before inserting drops status rows for items the current
		// value no longer lists.
		dbAdapter.deletePolicySubValues(policy.policyKey);
		dbAdapter.insertPolicySubValues(newSubValues);
		policy.policyResult = policyResult;
	}

	/**
	 * Initialize the application policy codes.
	 *
	 */
	private void initPolicyCodes() {
		// The numbers are the same policy keys that the switches in getApplicationPolicies,
		// enforcePolicy and undoPolicy branch on.
		policyCodes = new HashMap<>();
		policyCodes.put("ApplicationNotificationMode", Integer.valueOf(822));
		policyCodes.put("AppPermissionBlackList", Integer.valueOf(824));
		policyCodes.put("SetAsManagedApp", Integer.valueOf(823));
		policyCodes.put("InstallationMode", Integer.valueOf(800));
		policyCodes.put("UninstallationMode", Integer.valueOf(801));
		policyCodes.put("AppWhitelist", Integer.valueOf(803));
		policyCodes.put("AppBlacklist", Integer.valueOf(802));
		policyCodes.put("ApplicationUninstallationDisabled", Integer.valueOf(811));
		policyCodes.put("ApplicationUninstallationEnabled", Integer.valueOf(810));
		policyCodes.put("AppSignatureBlacklist", Integer.valueOf(804));
		policyCodes.put("AppSignatureWhiteList", Integer.valueOf(805));
		policyCodes.put("ForceStopBlackList", Integer.valueOf(806));
		policyCodes.put("ForceStopWhiteList", Integer.valueOf(807));
		policyCodes.put("NotificationBlackList", Integer.valueOf(808));
		policyCodes.put("NotificationWhiteList", Integer.valueOf(809));
		policyCodes.put("ApplicationStateListEnable", Integer.valueOf(820));
		policyCodes.put("ApplicationStateListDisable", Integer.valueOf(821));
		policyCodes.put("DisableApplication", Integer.valueOf(813));
		policyCodes.put("EnableApplication", Integer.valueOf(812));
		policyCodes.put("WidgetBlackList", Integer.valueOf(814));
		policyCodes.put("WidgetWhiteList", Integer.valueOf(815));
		policyCodes.put("AddHomeShortcut", Integer.valueOf(816));
		policyCodes.put("DeleteHomeShortcut", Integer.valueOf(817));
		policyCodes.put("PermissionBlackList", Integer.valueOf(818));
		policyCodes.put("PermissionWhiteList", Integer.valueOf(819));
	}

	/**
	 * Calls removeAppPermissionFromBlackList for every name the manager reports that is not in the new list (compared
	 * ignoring case). It runs before the per-package loop for 824.
	 */
	private void removeUnlistedPackages(ApplicationPolicyManager policyManager, List<String> blackList) {
		// If the manager reports ["A","b"] and the new list is ["a"], only "b" is removed, because
		// the comparison ignores case. A null array removes nothing.
		String[] policyNames = policyManager.getAppPermissionsBlackList();
		if (policyNames != null) {
			for (String policyName : policyNames) {
				boolean remove = true;
				for (String blackListPkg : blackList) {
					if (policyName.equalsIgnoreCase(blackListPkg)) {
						remove = false;
						break;
					}
				}
				if (remove) {
					policyManager.removeAppPermissionFromBlackList(policyName);
				}
			}
		}
	}

	/**
	 * Removes the home shortcuts that the updated policy no longer lists, or lists with another home package.
	 * @param policy The updated {@link SimplePolicy} object.
	 */
	private void syncHomeShortcuts(SimplePolicy policy) {
		DBAdapter dbAdapter = DBAdapter.getInstance();
		ApplicationPolicyManager safePolicyManager = PolicyManagerProvider.getPolicyManager();

		LinkedHashMap<String, String> policiesMap = convertStringToMap(policy.policyValue);

		// Reads the stored 816 item rows; this runs only when an existing 816 policy's value
		// changed.
		HashMap<String, Integer> existingPolicies = dbAdapter.getPolicySubValueStatus(816);
		List<ContentValues> existingPolices = new ArrayList<>();
		for (Iterator<String> iterator = existingPolicies.keySet().iterator(); iterator.hasNext();) {
			String existPolicy = iterator.next();

			Integer existingStatus = existingPolicies.get(existPolicy);
			boolean existingStatusResult = existingStatus != null && existingStatus.intValue() == 1;

			boolean skipDBUpdate = false;
			// Rows stored with status 0 are kept unchanged and trigger no device call.
			if (existingStatusResult) {
				List<String> existPolicyArray = splitToList(existPolicy, "|");
				String existPkgName = getPkgName(existPolicyArray);
				String existHomePkgName = getHomePkgName(existPolicyArray);

				// Example: with stored "a|h1"=1 and new value "a|h2", the home parts differ, so
				// the (a, h1) shortcut is deleted and its row dropped. The later enforce then sees
				// "a|h2" as a new item and adds it.
				if (policiesMap.containsKey(existPkgName)) {
					String policyValue = policiesMap.get(existPkgName);
					List<String> subvalueArray = splitToList(policyValue, "|");
					String homePkgName = getHomePkgName(subvalueArray);

					if (!StringUtils.equals(existHomePkgName, homePkgName)){
						safePolicyManager.deleteHomeShortcut(existPkgName, existHomePkgName);
						skipDBUpdate = true;
					}
				}else{
					// A package the new value no longer lists loses its shortcut and its row.
					safePolicyManager.deleteHomeShortcut(existPkgName, existHomePkgName);
					skipDBUpdate = true;
				}
			}

			if (!skipDBUpdate) {
				existingPolices.add(toContentValues(816, existPolicy, existingStatusResult));
			}
		}
		// Rewrites the 816 rows with only the survivors; rows for newly listed items are created
		// later by applyHomeShortcutPolicy.
		dbAdapter.deletePolicySubValues(816);
		dbAdapter.insertPolicySubValues(existingPolices);
	}

	/**
	 * Does nothing when no manager is available. Rows marked unsupported are not undone, since
	 * nothing was enforced for them.
	 */
	private void revokePolicy(SimplePolicy simplePolicy) {
		ApplicationPolicyManager policyManager = PolicyManagerProvider.getPolicyManager();

		if (policyManager == null) {
			LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
			return;
		}

		DBAdapter dbAdapter = DBAdapter.getInstance();
		if (simplePolicy.policySupported) {
			undoPolicy(policyManager, dbAdapter, simplePolicy);
		}
	}

	/**
	 * Deletes only the shortcuts whose stored status is 1, then clears every 816 item row whether
	 * or not its shortcut was deleted.
	 */
	private void removeHomeShortcuts(ApplicationPolicyManager safePolicyManager, DBAdapter dbAdapter) {
		HashMap<String, Integer> existingPolicies = dbAdapter.getPolicySubValueStatus(816);
		for (String existPolicy : existingPolicies.keySet()) {
			Integer existingStatus = existingPolicies.get(existPolicy);
			boolean existingStatusResult = existingStatus != null && existingStatus.intValue() == 1;

			if (existingStatusResult) {
				List<String> existPolicyArray = splitToList(existPolicy, "|");
				if (existPolicyArray != null) {
					String pkgName = getPkgName(existPolicyArray);
					String homePkgName = getHomePkgName(existPolicyArray);
					if (StringUtils.isNotBlank(pkgName)) {
						{
							LogUtil.debug(TAG, "shortcut deleted package: " + pkgName + " home package: " + homePkgName);
							safePolicyManager.deleteHomeShortcut(pkgName, homePkgName);
						}
					}
				}
			}
		}
		dbAdapter.deletePolicySubValues(816);
	}

	/**
	 * For 816, a changed value is reconciled item by item, so unchanged shortcuts stay on the home
	 * screen. Any other key is fully undone before its new value is stored and later enforced.
	 */
	private void revokeChangedPolicy(SimplePolicy existingPolicy, SimplePolicy newPolicy) {
		if (existingPolicy.policyKey != 816) {
			revokePolicy(existingPolicy);
		} else {
			syncHomeShortcuts(newPolicy);
		}
	}

	/**
	 * Takes the policy with the same key out of the new policies and copies a changed value into the existing one.
	 *
	 * @return true if the new policies contained the key.
	 */
	private boolean updatePolicyInList(SimplePolicy existingPolicy, List<SimplePolicy> newPolicies) {
		for (SimplePolicy newPolicy : newPolicies) {
			if (newPolicy.policyKey == existingPolicy.policyKey) {
				// The comparison ignores case, so a value that differs only in letter case is
				// treated as unchanged and keeps its old text and result.
				if (!newPolicy.policyValue.equalsIgnoreCase(existingPolicy.policyValue)) {
					revokeChangedPolicy(existingPolicy, newPolicy);
					// Clearing the result makes loadPolicies enforce the new value.
					existingPolicy.policyValue = newPolicy.policyValue;
					existingPolicy.policyResult = false;
				}
				// Removing during the for-each is followed by an immediate return, so the
				// iteration never continues. The removal leaves only truly new keys in newPolicies
				// for apply to append.
				newPolicies.remove(newPolicy);
				return true;
			}
		}
		return false;
	}

	@Override
	public void reset() {
		// Revokes and deletes every table-12 policy through applyRemovals.
		applyRemovals("com.telravio.mobile.app.safe");
	}

	@Override
	public void applyRemovals(String packageName) {

		LogUtil.debug(TAG, "resetApplicationPolicySAFE-begin");
		DBAdapter dbAdapter = DBAdapter.getInstance();

		List<SimplePolicy> simplePolicies = dbAdapter.getPolicyList(12);
		for (SimplePolicy simplePolicy : simplePolicies) {
			// Each row is undone on the device before the table is cleared. When no manager is
			// available, revokePolicy skips the undo but the rows below are still deleted.
			revokePolicy(simplePolicy);
		}
		dbAdapter.deleteProfiles(12);
		LogUtil.debug(TAG, "resetApplicationPolicySAFE-end");
	}

	@Override
	public boolean apply(NSDictionary policiesDict) {
		LogUtil.debug(TAG, "saveApplicationPolicies-begin");

		// isSupported comes from the base controller; when it is false, nothing is stored and the
		// call returns false.
		if (!isSupported()) {
			LogUtil.info(TAG, "the safe entitlment is false");
			return false;
		}

		// The payload must hold a "content" array of dictionaries; a different type fails the
		// cast.
		NSArray array = (NSArray) policiesDict.objectForKey("content");
		for (NSObject v : array.getArray()) {
			NSDictionary appPolicy = (NSDictionary) v;

			DBAdapter dbAdapter = DBAdapter.getInstance();
			// The stored rows are read fresh for the reconciliation below.
			List<SimplePolicy> existingPolicies = dbAdapter.getPolicyList(12);
			List<SimplePolicy> newPolicies = getApplicationPolicies(appPolicy);

			Iterator<SimplePolicy> iterator = existingPolicies.iterator();
			while (iterator.hasNext()) {
				SimplePolicy existingPolicy = iterator.next();
				// Stored keys missing from the new payload are dropped from the list and undone on
				// the device; changed ones were already revoked inside updatePolicyInList.
				if (!updatePolicyInList(existingPolicy, newPolicies)) {
					iterator.remove();
					revokePolicy(existingPolicy);
				}
			}

			// New keys join with the result false that getApplicationPolicies gave them. apply
			// itself enforces nothing; loadPolicies enforces rows whose result is false.
			existingPolicies.addAll(newPolicies);
			dbAdapter.deleteProfiles(12);
			dbAdapter.insertPolicies("profile", existingPolicies);
		
		// Only the first dictionary in the content array is processed.
		break;
		}

		LogUtil.debug(TAG, "saveApplicationPolicies-end");
		return true;
	}

	@Override
	protected int getTableId() {
		// Table id 12 is the policy type used for every getPolicyList, deleteProfiles and
		// insertPolicies call in this controller.
		return 12;
	}

	@Override
	protected Map<String, Integer> getPolicyIndex(String payloadType) {
		return PolicyIdTable.policyPayloads.get(payloadType);
	}

	protected void enforcePolicy(ApplicationPolicyManager policyManager, DBAdapter dbAdapter,
			SimplePolicy policy) {
		// Each case writes its outcome to policy.policyResult; the caller persists it.
		switch (policy.policyKey) {
		case 800:
			{
				// The stored value must be a decimal integer; otherwise Integer.valueOf throws
				// NumberFormatException.
				policy.policyResult = (policyManager.setApplicationInstallationMode(Integer.valueOf(policy.policyValue)));
				break;
			}
		case 801:
			{
				policy.policyResult = (policyManager.setApplicationUninstallationMode(Integer.valueOf(policy.policyValue)));
				break;
			}
		// Items are applied one at a time. policyResult is overwritten on every item while
		// listResult ANDs them all. Example: results true then false give false. Results false
		// then true leave policyResult true but listResult false, so the final AND is false.
		case 802:
		case 803:
		case 804:
		case 805:
		case 810:
		case 811:
		case 812:
		case 813:
		case 823:
		case 824:
			{
				List<String> subValueArray = splitToList(policy.policyValue, ",");
				if (824 == policy.policyKey) {
					// For 824, entries that the new list does not name are removed from the device
					// list before the new entries are added.
					removeUnlistedPackages(policyManager, subValueArray);
				}
				boolean listResult = true;
				for (String subValue : subValueArray) {
					if (802 == policy.policyKey) {
						policy.policyResult = (policyManager.addAppPackageNameToBlackList(subValue));
					} else if (803 == policy.policyKey) {
						policy.policyResult = (policyManager.addAppPackageNameToWhiteList(subValue));
					} else if (811 == policy.policyKey) {
						policy.policyResult = (policyManager.setApplicationUninstallationDisabled(subValue));
					} else if (810 == policy.policyKey) {
						policy.policyResult = (policyManager.setApplicationUninstallationEnabled(subValue));
					} else if (824 == policy.policyKey) {
						if (!containsPackageIgnoreCase(policyManager, subValue)) {
							policy.policyResult = (policyManager.addAppPermissionToBlackList(subValue));
						} else {
							// An entry already on the device list is skipped, so it changes
							// neither policyResult nor listResult.
							continue;
						}
					} else if (804 == policy.policyKey) {
						policy.policyResult = (policyManager.addAppSignatureToBlackList(subValue));
					} else if (805 == policy.policyKey) {
						policy.policyResult = (policyManager.addAppSignatureToWhiteList(subValue));
					} else if (813 == policy.policyKey) {
						policy.policyResult = (policyManager.setDisableApplication(subValue));
					} else if (812 == policy.policyKey) {
						policy.policyResult = (policyManager.setEnableApplication(subValue));
					} else if (823 == policy.policyKey) {
						policy.policyResult = (policyManager.setAsManagedApp(subValue));
					}
					listResult &= policy.policyResult;
				}
				policy.policyResult &= listResult;
				break;
			}
		
		// These keys pass the whole list in a single call, so one result covers every item.
		case 806:
		case 807:
		case 808:
		case 809:
		case 814:
		case 815:
			{
				List<String> subValueArray = splitToList(policy.policyValue, ",");
				if (806 == policy.policyKey) {
					policy.policyResult = (policyManager.addPackagesToForceStopBlackList(subValueArray));
				} else if (807 == policy.policyKey) {
					policy.policyResult = (policyManager.addPackagesToForceStopWhiteList(subValueArray));
				} else if (808 == policy.policyKey) {
					policy.policyResult = (policyManager.addPackagesToNotificationBlackList(subValueArray));
				} else if (809 == policy.policyKey) {
					policy.policyResult = (policyManager.addPackagesToNotificationWhiteList(subValueArray));
				} else if (814 == policy.policyKey) {
					policy.policyResult = (policyManager.addPackagesToWidgetBlackList(subValueArray));
				} else if (815 == policy.policyKey) {
					policy.policyResult = (policyManager.addPackagesToWidgetWhiteList(subValueArray));
				}
				break;
			}
		case 816:
		case 817:
			{
				// Uses the status-tracking path with isReApplyPolicy false, so items already at
				// status 1 are not touched again.
				applyHomeShortcutPolicy(dbAdapter, policy, policyManager, false);
				break;
			}
		case 818:
		case 819:
			{
				List<String> subValueArray = splitToList(policy.policyValue, ",");
				// Only items that split into exactly two '|' parts are applied; other items are
				// skipped without affecting the result. policyResult is overwritten per item, so
				// it reflects the last applied item.
				for (String subValue : subValueArray) {
					List<String> subvalueArray = splitToList(subValue, "|");
					LogUtil.debug(TAG, "subValueArray.size(): " + subvalueArray.size());
					if (subvalueArray.size() == 2) {
						String packageName = subvalueArray.get(1);
						List<String> dataStringArray = splitToList(subvalueArray.get(0),
								System.getProperty("line.separator"));
						if (818 == policy.policyKey) {
							policy.policyResult = (policyManager.addPackagesToPermissionBlackList(packageName, dataStringArray));
						} else if (819 == policy.policyKey) {
							policy.policyResult = (policyManager.addPackagesToPermissionWhiteList(packageName, dataStringArray));
						}
					}
				}
				break;
		}
		case 822:
			{
				policy.policyResult = (policyManager
						.setApplicationNotificationMode(Integer.valueOf(policy.policyValue)));
				break;
			}
		case 820:
		case 821:

			{
				List<String> subValueArray = splitToList(policy.policyValue,",");
				if(subValueArray != null)

				{
					// The list is copied because the Arrays.asList list from splitToList is
					// fixed-size and its iterator cannot remove.
					List<String> policyList = new ArrayList<>(subValueArray);
					//filter the list to only include installed packages
					for (Iterator<String> iterator = policyList.iterator(); iterator.hasNext();) {
						String pkgName = iterator.next();
						if (!GenericUtil.isPackageInstalled(pkgName)) {
							iterator.remove();
						}
					}
					// When none of the listed packages is installed, there is nothing to change
					// and the policy counts as compliant.
					if (policyList.size() == 0) {
						policy.policyResult = true;
					} else {
						String[] pkgList = policyList.toArray(new String[policyList.size()]);
						String[] failedList = null;
						LogUtil.debug(TAG, " setApplicationStateList pkgList: "
								+ pkgList);
						if (821 == policy.policyKey) {
							failedList = policyManager.setApplicationStateList(pkgList, false);
						} else if (820 == policy.policyKey) {
							failedList = policyManager.setApplicationStateList(pkgList, true);
						}
						policy.policyResult = (failedList != null);
					}
				}
				break;
			}
		// Keys without a case leave policyResult unchanged.
		default:
			LogUtil.debug(TAG, "policy not found, policy=" + policy.policyKey + ", value="
					+ policy.policyValue);
			break;
		}
	}

	/**
	 * Runs for each stored policy when a package is installed; only 816 and 821 react.
	 */
	protected void applyPolicyForPackage(String packageName,
			ApplicationPolicyManager policyManager, DBAdapter dbAdapter, SimplePolicy policy) {
		switch (policy.policyKey) {
		case 816:
			{
				HashMap<String, Integer> pendingApp = dbAdapter.getPolicySubValueStatus(policy.policyKey);
				LogUtil.info(TAG, "the packages to be added to homescreen: " + pendingApp.keySet().toString());
				// Matches only when a stored item text equals the package name exactly. The whole
				// policy is then re-run, which retries just the items not at status 1; the row is
				// saved and a local update is broadcast.
				if (pendingApp.containsKey(packageName)) {
					applyHomeShortcutPolicy(dbAdapter, policy, policyManager, false);
					dbAdapter.insertPolicy("profile", policy);
					notifyPolicyUpdate();
				}
				return;
			}
		case 821:

			{
				List<String> subValueArray = splitToList(policy.policyValue,",");
				// The new package is handled only if the 821 list names it exactly; just that
				// package is passed to the manager.
				if(subValueArray.contains(packageName))

				{
					List<String> pkgList = new ArrayList<String>();
					pkgList.add(packageName);
					String[] pkgListArray = pkgList.toArray(new String[pkgList.size()]);
					String[] failedList = null;
					LogUtil.debug(TAG,
							" setApplicationStateList pkgList: "
							+ Arrays.toString(pkgListArray));
					if (821 == policy.policyKey) {
						failedList = policyManager.setApplicationStateList(pkgListArray, false);
					}
					else if (820 == policy.policyKey) {
						failedList = policyManager.setApplicationStateList(pkgListArray, true);
					}
					policy.policyResult = (failedList != null);
					dbAdapter.insertPolicy("profile",policy);
					notifyPolicyUpdate();
				}
				break;
			}
		default:
			break;
		}
	}

	public void onPackageInstalled(String pkgName) {
		LogUtil.debug(TAG, "applyWhenPackageIsInstalled-begin pkgName: " + pkgName);

		ApplicationPolicyManager policyManager = PolicyManagerProvider.getPolicyManager();
		// Without a manager, nothing is applied and no rows change.
		if (policyManager == null) {
			LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
			return;
		}

		DBAdapter dbAdapter = DBAdapter.getInstance();
		List<SimplePolicy> policies = dbAdapter.getPolicyList(12);
		for (SimplePolicy policy : policies) {
			LogUtil.debug(TAG, policy.toString());
			applyPolicyForPackage(pkgName, policyManager, dbAdapter, policy);
		}

		LogUtil.debug(TAG, "applyWhenPackageIsInstalled-end");
	}

	/**
	 * For 816, an uninstalled package that matches a stored item exactly has that item reset to
	 * status 0, so the next enforce adds its shortcut again. Example: rows {a=1, b=1} and
	 * uninstalling a give {a=0, b=1}. The policy result becomes false, and the row is saved and
	 * broadcast.
	 */
	public void onPackageUninstalled(String pkgName) {
		LogUtil.debug(TAG, "applyWhenPackageIsUninstalled-begin pkgName: " + pkgName);

		ApplicationPolicyManager policyManager = PolicyManagerProvider.getPolicyManager();
		if (policyManager == null) {
			LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
			return;
		}

		DBAdapter dbAdapter = DBAdapter.getInstance();
		List<SimplePolicy> policies = dbAdapter.getPolicyList(12);
		for (SimplePolicy policy : policies) {
			LogUtil.debug(TAG, policy.toString());
			switch (policy.policyKey) {
			case 816:
				Map<String, Integer> pendingApp = dbAdapter.getPolicySubValueStatus(policy.policyKey);
				if (pendingApp.containsKey(pkgName)) {
					List<ContentValues> cvList = new ArrayList<>();
					for (Map.Entry<String, Integer> entry : pendingApp.entrySet()) {
						Integer status = entry.getValue();
						if(entry.getKey().equals(pkgName))
							status = 0;
						// Every other item is copied with its existing status, because the rewrite
						// below replaces all rows for the key.
						ContentValues cv = new ContentValues();
						cv.put("policykey", policy.policyKey);
						cv.put("policy_subvalue", entry.getKey());
						cv.put("policy_subvalue_status", status);
						cvList.add(cv);
					}

					if (cvList.size() > 0) {
						dbAdapter.deletePolicySubValues(policy.policyKey);
						dbAdapter.insertPolicySubValues(cvList);
						policy.policyResult = false;
						dbAdapter.insertPolicy("profile", policy);
						notifyPolicyUpdate();
					}
				}
				break;
			default:
				break;
			}

		}

		LogUtil.debug(TAG, "applyWhenPackageIsUninstalled-end");
	}



	protected void checkPolicySupport(SimplePolicy policy) {

		// Only 805 and 826 change here; every other key keeps the support flag and result it was
		// stored with.
		switch (policy.policyKey) {
			case 805:
			{
				// 805 is marked unsupported below the API level that KnoxApiLevel.isApiLevelBelow6
				// checks, and its result is cleared.
				if (KnoxApiLevel.isApiLevelBelow6()) {
					policy.policySupported = false;
					policy.policyResult = false ;
				} else {
					policy.policySupported = true;
				}
				break;
			}

			case 826:
				{
					// 826 is always marked unsupported, with result false, so it is never
					// enforced, undone or counted as non-compliant.
					policy.policySupported = (false);
					policy.policyResult = (policy.policySupported);
					break;
				}

		}
	}

	/* @see policy.CachedPolicyController#countCompliant() */
	@Override
	public void countCompliant() {
		LogUtil.info(TAG, "checkPolicyCompliance-begin");
		// Both fields are reset first, so an empty table reports no policies and a count of zero.
		policyExists = false;
		nonCompliantCount = 0;
		List<SimplePolicy> policyList = DBAdapter.getInstance().getPolicyList(12);
		int size = policyList.size();
		if(size > 0)
		{
			policyExists = true;
			for (SimplePolicy p : policyList) {
				// Unsupported rows are never counted, even though their result is false.
				if (p.policySupported && (!p.policyResult)) {
					nonCompliantCount ++;
				}
			}
		}
		LogUtil.info(TAG, "mDoesPolicyExist: " + policyExists + " mNonCompliantPolicyNumber: " + nonCompliantCount);
	}

	/**
	 * Split to a list using the corresponding separator
	 * @param str
	 * @param separator
	 *
	 * @return The list .
	 */
	protected List<String> splitToList(String str, String separator) {
		LogUtil.debug(TAG, "convertToStringArray--->Begin,  str=" + str);
		// StringUtils.split treats each character of the separator as a delimiter and drops empty
		// tokens; for example "a,,b" gives [a, b]. The returned Arrays.asList list is fixed-size.
		String[] arr = StringUtils.split(str, separator);
		LogUtil.debug(TAG, "arr" + Arrays.toString(arr));
		List<String> array = Arrays.asList(arr);
		LogUtil.debug(TAG, "array" + array);
		LogUtil.debug(TAG, "convertToStringArray--->End");
		return array;
	}

	/* @see policy.CachedPolicyController#hasPolicies() */
	@Override
	public boolean hasPolicies() {
		// Reflects the last countCompliant call; it stays false until that method runs.
		return policyExists;
	}

	/* @see policy.CachedPolicyController#getCompliantCount() */
	@Override
	public int getCompliantCount() {
		// Returns nonCompliantCount, the number of supported rows with a false result as of the
		// last countCompliant call.
		return nonCompliantCount;
	}	

	protected void notifyPolicyUpdate() {
		// Sent through LocalBroadcastManager, so only receivers registered in this app process get
		// it.
		Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
		intent.putExtra("content type",
				20);
		androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(IdentityApplication.getInstance()).sendBroadcast(
				intent);
	}
	
	/**
	 * For every 816 row, recreates each listed shortcut regardless of its stored status. Only the
	 * item status rows are written; the policy row's updated result is not stored here.
	 */
	public void reApplyShortcutPolicies(){
		LogUtil.debug(TAG, "reApplyApplicationShortCutPolicies-begin");
		
		ApplicationPolicyManager secPolicyManager = PolicyManagerProvider.getPolicyManager();
		if (secPolicyManager == null) {
			LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
			return;
		}
		DBAdapter dbAdapter = DBAdapter.getInstance();
		List<SimplePolicy> policies = dbAdapter.getPolicyList(12);
		for (SimplePolicy policy : policies) {
			LogUtil.debug(TAG, policy.toString());
			if(policy.policyKey == 816){
				LogUtil.debug(TAG, "Application shortcut policy found.");
				applyHomeShortcutPolicy(dbAdapter, policy, secPolicyManager, true);
			}
		}
	}

	/**
	 * Undo the specified policy.
	 *
	 * @param policyManager The {@link ApplicationPolicyManager} object.
	 * @param dbAdapter The {@link DBAdapter} object.
	 * @param policy The {@link SimplePolicy} object.
	 */
	protected void undoPolicy(ApplicationPolicyManager policyManager,
							  DBAdapter dbAdapter, SimplePolicy policy) {
		// Unlike enforcePolicy, the undo calls' return values are not stored in
		// policy.policyResult.
		switch (policy.policyKey) {
			case 800:

				// The installation mode is set back to the value 1.
				policyManager.setApplicationInstallationMode(1);

				break;
			case 801:

				policyManager.setApplicationUninstallationMode(1);

				break;
			case 802:
			case 803:
			case 804:
			case 805:
			case 810:
			case 811:
			case 812:
			case 813:
			case 823:
			case 824:
			{
				List<String> subValueArray = splitToList(policy.policyValue, ",");
				// List keys are undone one entry at a time, each with its own manager call.
				for (String pkgName : subValueArray) {
					if (802 == policy.policyKey) {
						policyManager.removeAppPackageNameFromWhiteList(pkgName);
					} else if (803 == policy.policyKey) {
						policyManager.removeAppSignatureFromWhiteList(pkgName);
					} else if (811 == policy.policyKey) {
						policyManager.setApplicationUninstallationEnabled(pkgName);
					} else if (824 == policy.policyKey) {
						policyManager.removeAppPermissionFromBlackList(pkgName);
					} else if (804 == policy.policyKey) {
						policyManager.removeAppSignatureFromBlackList(pkgName);
					} else if (805 == policy.policyKey) {
						policyManager.removeAppSignatureFromWhiteList(pkgName);
					} else if (813 == policy.policyKey) {
						policyManager.setEnableApplication(pkgName);
					} else if (812 == policy.policyKey) {
						policyManager.setEnableApplication(pkgName);
					} else if (823 == policy.policyKey) {
						policyManager.setAsManagedApp(pkgName);
					}
				}
				break;
			}
			case 806:
			case 807:
			case 808:
			case 809:
			case 814:
			case 815:
			{
				// These keys pass the whole list in one removal call; the returned flag is only
				// logged.
				List<String> subValueArray = splitToList(policy.policyValue, ",");
				if (806 == policy.policyKey) {
					boolean retValue = policyManager.removePackagesFromForceStopBlackList(subValueArray);
					LogUtil.debug(TAG, "removePackagesFromForceStopBlackList: " + retValue);
				} else if (807 == policy.policyKey) {
					boolean retValue = policyManager.removePackagesFromForceStopWhiteList(subValueArray);
					LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList: " + retValue);
				} else if (808 == policy.policyKey) {
					boolean retValue = policyManager.removePackagesFromNotificationBlackList(subValueArray);
					LogUtil.debug(TAG, "removePackagesFromNotificationBlackList: " + retValue);
				} else if (809 == policy.policyKey) {
					boolean retValue = policyManager.removePackagesFromNotificationWhiteList(subValueArray);
					LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList: " + retValue);
				} else if (814 == policy.policyKey) {
					boolean retValue = policyManager.removePackagesFromWidgetBlackList(subValueArray);
					LogUtil.debug(TAG, "removePackagesFromWidgetBlackList: " + retValue);
				} else if (815 == policy.policyKey) {
					boolean retValue = policyManager.removePackagesFromWidgetWhiteList(subValueArray);
					LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList: " + retValue);
				}
				break;
			}
			case 816:
			{
				// Only shortcuts whose items have status 1 are deleted from the device; then the
				// 816 item rows are cleared.
				removeHomeShortcuts(policyManager, dbAdapter);
				break;
			}
			case 817:

				// Only the stored item rows are cleared; no device call is made for 817.
				dbAdapter.deletePolicySubValues(policy.policyKey);

				break;
			case 818:

				// The permission lists are cleared as a whole rather than per stored item.
				policyManager.clearPackagesFromPermissionBlackList();

				break;
			case 819:

				policyManager.clearPackagesFromPermissionWhiteList();

				break;
			case 822:
				// The notification mode is set back to the value 3.
				policyManager.setApplicationNotificationMode(3);

				break;
			case 820:
			case 821:
			{
				// Both 820 and 821 are restored by passing true for every listed package that is
				// still installed.
				List<String> subValueArray = splitToList(policy.policyValue, ",");
				//filter the list to only include installed packages
				List<String> actualList = new ArrayList<>();
				for (String pkgName : subValueArray) {
					if (GenericUtil.isPackageInstalled(pkgName)) {
						actualList.add(pkgName);
					}
				}
				String[] pkgList = null;
				String[] failedList = null;
				// When none of the listed packages is installed, no manager call is made and both
				// arrays stay null in the log.
				if (actualList.size() > 0) {
					pkgList = actualList.toArray(new String[actualList.size()]);
					failedList = policyManager.setApplicationStateList(pkgList, true);
				}
				LogUtil.debug(TAG,
						"restore-setApplicationStateList pkgList: "
								+ pkgList + " " +failedList);
				break;
			}

			default:
				LogUtil.debug(TAG, "policy not found, policy=" + policy.policyKey + ", value="+ policy.policyValue);
				break;
		}
	}
	
	public void resetPoliciesRemovedFromGpo(){

		LogUtil.debug(TAG, "resetApplicationPolicySAFEForGPRemovedFromGpo-begin");
		DBAdapter dbAdapter = DBAdapter.getInstance();

		// Rows for 801 are undone, then their value is rewritten to "1" instead of being deleted,
		// so the row itself stays in the table.
		List<SimplePolicy> simplePolicies = dbAdapter.getPoliciesByTypeAndKey(12, 801);
		for (SimplePolicy simplePolicy : simplePolicies) {
			revokePolicy(simplePolicy);
		}
		ContentValues values = new ContentValues();
		values.put("policyvalue", Integer.toString(1));
		dbAdapter.updatePolicy(801, values);
		
		// Rows for 810 are undone and then deleted from table 12.
		simplePolicies = dbAdapter.getPoliciesByTypeAndKey(12, 810);
		for (SimplePolicy simplePolicy : simplePolicies) {
			revokePolicy(simplePolicy);
		}
		dbAdapter.deleteProfile(12, 810);
		LogUtil.debug(TAG, "resetApplicationPolicySAFEForGPRemovedFromGpo-end");
	}

	@Override
	public JSONObject evaluatePolicy(NSObject generalPayload, String policyValue)
			throws JSONException {

		// Delegates to evaluate from the base controller.
		return evaluate(generalPayload, policyValue);
	}

	@Override
	public void loadPolicies(){
		LogUtil.debug(TAG, "loadApplicationPolicies-begin");
		
		ApplicationPolicyManager policyManager = PolicyManagerProvider.getPolicyManager();
		
		// Without a manager, returns before reading or writing any rows.
		if (policyManager == null) {
			LogUtil.debug(TAG, "ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
			return;
		}
		
		DBAdapter dbAdapter = DBAdapter.getInstance();
		List<SimplePolicy> simplePolicies = dbAdapter
				.getPolicyList(12);
		// The support flags must be set before the loop below reads them.
		checkPoliciesForSupport(simplePolicies);
		for (SimplePolicy simplePolicy : simplePolicies) {
			LogUtil.debug(TAG, simplePolicy.toString());
			// Rows that already succeeded are not sent to the manager again; unsupported rows are
			// skipped.
			if (!simplePolicy.policyResult) {
				if (simplePolicy.policySupported) {
					enforcePolicy(policyManager, dbAdapter, simplePolicy);
				}
			}
		}
		// Writes back every row, including the support flags and results changed above.
		dbAdapter.insertPolicies("profile", simplePolicies);
		LogUtil.debug(TAG, "loadApplicationPolicies-end");
	}
}
