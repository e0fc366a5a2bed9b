/*
 * Turns a Knox restriction payload dictionary into stored profile rows of type
 * ACTIVE_SYNC_POLICY_TYPE and reports whether they were applied. saveProfile reads the stored
 * values, clears the old rows through clearProfilePolicies, then addPolicyValues builds a row for
 * each payload key that the Knox API level supports and that is licensed or already stored, and
 * writes them with one insertAll. The AllowChangeDataSync array becomes allow and disallow
 * sub-value rows in a second table, whose status column marks entries named by the payload (0) or
 * left over from before (1). applyPolicyValue checks those sub-values against mapResponse, and
 * syncPolicy asks the Knox agent service to resync and broadcasts an update.
 */
package app.knox4;

import android.content.ContentValues;
import android.content.Intent;
import android.os.RemoteException;

import app.broadcast.LocalBroadcaster;
import app.knox.aidl.KnoxAgentService;
import app.knox5.KnoxApiLevel;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.policy6.PolicyComplianceChecker;
import app.policy6.SamsungAgentManager;
import app.policy7.JsonPolicy;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;
import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * There is a single instance, made by getInstance; database is inherited from KeyedPolicyHandler
 * and holds both the profile table and the sub-value table used here.
 */
public final class KnoxRestrictionManager extends KeyedPolicyHandler<SimplePolicy> {
	private static final String TAG = "KnoxRestrictionManager";

	/**
	 * Profile type of every profile row this class writes, reads or clears.
	 */
	private static final int ACTIVE_SYNC_POLICY_TYPE = 13;
	/**
	 * Passed to the Knox agent and put in the broadcast extra by syncPolicy.
	 */
	private static final int RESTRICTION_POLICY_TYPE = 103;

	/**
	 * Policy ids; they equal the ids in KnoxRestrictionMapping's keysMap and statusMap and become
	 * the policykey column of each row.
	 */
	private static final int KNOX_RESTRICTION_ALLOW_SHARE_LIST = 5201;
	private static final int KNOX_RESTRICTION_ALLOW_CAMERA = 5202;
	private static final int KNOX_RESTRICTION_USE_SECUREKEYPAD = 5203;
	private static final int KNOX_RESTRICTION_SET_SCREEN_CAPTURE = 5204;
	private static final int KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_CONTAINER = 5205;
	private static final int KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_OWNER = 5206;
	private static final int KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC = 5207;
	/**
	 * Has no payload key of its own: it collects the AllowChangeDataSync entries whose Allow is
	 * false.
	 */
	private static final int KNOX_RESTRICTION_SET_DISALLOW_CHANGE_DATA_SYNC = 5208;
	private static final int KNOX_RESTRICTION_ENABLE_BLUETOOTH = 5209;
	private static final int KNOX_RESTRICTION_ENABLE_NFC = 5210;
	private static final int KNOX_RESTRICTION_ALLOW_SDCARD_WHITELIST = 5211;
	private static final int KNOX_RESTRICTION_ENABLE_USB_ACCESS = 5212;
	private static final int KNOX_RESTRICTION_ALLOW_CONTACTS_SHARING = 5213;
	private static final int KNOX_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION = 5214;

	/**
	 * Table and column names for the profile rows and for the per-app data-sync sub-value rows.
	 */
	private static final String TABLE_PROFILE = "profile";
	private static final String TABLE_POLICY_SUB_VALUE = "policy_subValue_table";
	private static final String KEY_POLICY_VALUE = "policyvalue";
	private static final String KEY_POLICY_KEY = "policykey";
	private static final String KEY_PROFILE_TYPE = "profiletype";
	private static final String KEY_POLICY_SUB_VALUE = "policy_subvalue";
	private static final String KEY_POLICY_SUB_VALUE_STATUS = "policy_subvalue_status";

	/**
	 * Preference key that syncPolicy sets to true.
	 */
	private static final String IS_KNOX_RESTRICTION_POLICY_CHANGED = "KNOX_RESTRICTION_POLICY_CHANGED";
	private static final String ACTION_GROUP_POLICY_UPDATE = "ACTION_GROUP_POLICY_UPDATE";
	private static final String EXTRA_CONTENT_TYPE = "content type";

	/**
	 * Set on the first getInstance call; the private constructor leaves getInstance as the only
	 * creator.
	 */
	private static KnoxRestrictionManager instance;

	private KnoxRestrictionManager() {
	}

	/**
	 * Builds one profile row per supported payload key and inserts them all at the end.
	 * currentPolicy holds the values stored before saveProfile cleared them. With a Knox license
	 * the value comes from the payload; without one a key is kept only if it was stored before,
	 * and its old value is reused. Example: unlicensed, payload AllowCamera false, stored 5202 ->
	 * "true": the row keeps "true"; with nothing stored for 5202 no row is written.
	 */
	private void addPolicyValues(NSDictionary rootData, Map<Integer, String> currentPolicy) {
		final List<ContentValues> policyDataList = new ArrayList<>();
		// Read once, so every key in this pass uses the same license answer.
		final boolean knoxLicensed = LicenseStore.isKnoxLicensed();

		ContentValues values;
		NSObject dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_ALLOW_SHARE_LIST);
		// A key absent from the payload gets no row, and since saveProfile cleared the old rows
		// first it drops out of the profile.
		if ((dict != null) && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_ALLOW_SHARE_LIST))) {
			values = new ContentValues();
			if (knoxLicensed) {
				// Boolean payload values must be NSNumber or the cast throws; they are stored
				// as the text "true" or "false".
				values.put(KEY_POLICY_VALUE, String.valueOf(((NSNumber) dict).boolValue()));
			}
			else {
				// Without a license the stored text is reused as it is, whatever value the payload
				// carries.
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_ALLOW_SHARE_LIST));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_ALLOW_SHARE_LIST);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_ALLOW_CAMERA);
		if ((dict != null) && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_ALLOW_CAMERA))) {
			values = new ContentValues();
			if (knoxLicensed) {
				values.put(KEY_POLICY_VALUE, String.valueOf(((NSNumber) dict).boolValue()));
			}
			else {
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_ALLOW_CAMERA));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_ALLOW_CAMERA);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_USE_SECURE_KEYPAD);
		if ((dict != null) && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_USE_SECUREKEYPAD))) {
			values = new ContentValues();
			if (knoxLicensed) {
				values.put(KEY_POLICY_VALUE, String.valueOf(((NSNumber) dict).boolValue()));
			}
			else {
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_USE_SECUREKEYPAD));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_USE_SECUREKEYPAD);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_SET_SCREEN_CAPTURE);
		// Screen capture and both move-files keys also need isApiLevelAtLeast11; below that the
		// key is skipped even when licensed.
		if ((dict != null) && KnoxApiLevel.isApiLevelAtLeast11() && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_SET_SCREEN_CAPTURE))) {
			values = new ContentValues();
			if (knoxLicensed) {
				values.put(KEY_POLICY_VALUE, String.valueOf(((NSNumber) dict).boolValue()));
			}
			else {
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_SET_SCREEN_CAPTURE));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_SET_SCREEN_CAPTURE);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_ALLOW_MOVE_FILES_TO_CONTAINER);
		if ((dict != null) && KnoxApiLevel.isApiLevelAtLeast11() && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_CONTAINER))) {
			values = new ContentValues();
			if (knoxLicensed) {
				values.put(KEY_POLICY_VALUE, String.valueOf(((NSNumber) dict).boolValue()));
			}
			else {
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_CONTAINER));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_CONTAINER);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_ALLOW_MOVE_FILES_TO_OWNER);
		if ((dict != null) && KnoxApiLevel.isApiLevelAtLeast11() && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_OWNER))) {
			values = new ContentValues();
			if (knoxLicensed) {
				values.put(KEY_POLICY_VALUE, String.valueOf(((NSNumber) dict).boolValue()));
			}
			else {
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_OWNER));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_OWNER);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_ENABLE_BLUETOOTH);
		if (dict != null) {
			// The receipt is logged before the level 15 check, so the line appears even when the
			// key is then skipped.
			LogUtil.debug(TAG, "EnableBluetooth received");
			if (KnoxApiLevel.isApiLevelAtLeast15() && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_ENABLE_BLUETOOTH))) {
				values = new ContentValues();
				if (knoxLicensed) {
					values.put(KEY_POLICY_VALUE, String.valueOf(((NSNumber) dict).boolValue()));
				}
				else {
					values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_ENABLE_BLUETOOTH));
				}
				values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_ENABLE_BLUETOOTH);
				values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
				policyDataList.add(values);
			}
		}

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_ENABLE_NFC);
		if (dict != null) {
			LogUtil.debug(TAG, "EnableNFC received");
			if (KnoxApiLevel.isApiLevelAtLeast15() && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_ENABLE_NFC))) {
				values = new ContentValues();
				if (knoxLicensed) {
					values.put(KEY_POLICY_VALUE, String.valueOf(((NSNumber) dict).boolValue()));
				}
				else {
					values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_ENABLE_NFC));
				}
				values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_ENABLE_NFC);
				values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
				policyDataList.add(values);
			}
		}

		// The array-valued keys (SD card whitelist, USB access, other admin app installation)
		// store the JSON text PListUtils makes from the plist object, not true or false.
		final boolean apiLevelIs13 = KnoxApiLevel.isApiLevelAtLeast13();

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_SET_SD_CARD_ACCESS_WHITE_LIST);
		if (dict != null && apiLevelIs13 && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_ALLOW_SDCARD_WHITELIST))) {
			values = new ContentValues();
			if (knoxLicensed) {
				final String array = PListUtils.toJSONPropertyList(dict);
				LogUtil.debug(TAG, "array: " + array);
				values.put(KEY_POLICY_VALUE, array);
			}
			else {
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_ALLOW_SDCARD_WHITELIST));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_ALLOW_SDCARD_WHITELIST);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		// Data-sync rows are appended between the SD card and USB rows; their sub-values are
		// written to the database at once, before insertAll.
		addDataSyncPolicies(rootData, policyDataList);

		final boolean apiLevelIs17 = KnoxApiLevel.isApiLevelAtLeast17();

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_ENABLE_USB_ACCESS);
		if (dict != null && apiLevelIs17 && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_ENABLE_USB_ACCESS))) {
			values = new ContentValues();
			if (knoxLicensed) {
				final String array = PListUtils.toJSONPropertyList(dict);
				LogUtil.debug(TAG, "array: " + array);
				values.put(KEY_POLICY_VALUE, array);
			}
			else {
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_ENABLE_USB_ACCESS));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_ENABLE_USB_ACCESS);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		// Contacts sharing checks its level through isKeySupported and yields null when no row
		// applies.
		values = buildContactsSharingValues(rootData, currentPolicy, knoxLicensed);
		if (values != null) {
			policyDataList.add(values);
		}

		dict = rootData.objectForKey(KnoxRestrictionMapping.KEY_ALLOW_OTHER_ADMIN_APP_INSTALL);
		// Other admin app installation is gated on level 11, matching what isKeySupported reports
		// for this id.
		final boolean apiLevelAtLeast11 = KnoxApiLevel.isApiLevelAtLeast11();
		if (dict != null && apiLevelAtLeast11 && (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION))) {
			values = new ContentValues();
			if (knoxLicensed) {
				final String array = PListUtils.toJSONPropertyList(dict);
				LogUtil.debug(TAG, "array: " + array);
				values.put(KEY_POLICY_VALUE, array);
			}
			else {
				values.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION));
			}
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION);
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			policyDataList.add(values);
		}

		// Profile rows reach the database only here. An exception above means none are written,
		// although saveProfile has already cleared the old ones.
		database.insertAll(TABLE_PROFILE, policyDataList);
	}

	/**
	 * Splits the AllowChangeDataSync array into allow and disallow sub-value lists, each entry
	 * choosing a side by its Allow boolean. For each side whose list ends up non-empty, a profile
	 * row with value 0 is added and that id's sub-value rows are replaced in the database; a side
	 * with an empty list keeps the rows clearProfilePolicies marked with status 1. Nothing is done
	 * unless isApiLevelAbove11 holds.
	 */
	private void addDataSyncPolicies(NSDictionary rootDict, List<ContentValues> policyDataList) {
		final boolean isKnox2 = KnoxApiLevel.isApiLevelAbove11();
		final NSObject array = rootDict.objectForKey(KnoxRestrictionMapping.KEY_ALLOW_CHANGE_DATA_SYNC);
		if ((array == null) || !isKnox2) {
			LogUtil.info(TAG, "AllowChangeDataSync not exist or not support, isKnox2 " + isKnox2);
			return;
		}

		// Sub-values stored for each id before this payload; addAppSyncValues removes every one
		// the payload names, so what remains is marked with status 1.
		final HashMap<String, Integer> allow = database.getPolicySubValueStatus(KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC);
		final HashMap<String, Integer> disAllow = database.getPolicySubValueStatus(KNOX_RESTRICTION_SET_DISALLOW_CHANGE_DATA_SYNC);
		final List<ContentValues> allowProfileList = new ArrayList<>();
		final List<ContentValues> disAllowProfileList = new ArrayList<>();
		// The array must be an NSArray of NSDictionary entries, or the casts throw out of
		// saveProfile after the old rows were cleared.
		for (final NSObject dict : ((NSArray) array).getArray()) {
			final NSDictionary subDict = (NSDictionary) dict;
			// An entry without Allow is skipped, so neither side gets its apps.
			final NSObject isAllowed = subDict.objectForKey(KnoxRestrictionMapping.KEY_ALLOW);
			if (isAllowed != null) {
				if (((NSNumber) isAllowed).boolValue()) {
					addAppSyncValues(KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC, subDict, allowProfileList, allow);
				}
				else {
					addAppSyncValues(KNOX_RESTRICTION_SET_DISALLOW_CHANGE_DATA_SYNC, subDict, disAllowProfileList, disAllow);
				}
			}
			else {
				LogUtil.debug(TAG, "AllowChangeDataSync missing of Allow key");
			}
		}

		ContentValues values;
		if (!allowProfileList.isEmpty()) {
			values = new ContentValues();
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC);
			// The profile row for a data-sync side carries 0 as its value; the per-app detail
			// lives only in the sub-value table.
			values.put(KEY_POLICY_VALUE, 0);
			policyDataList.add(values);
			// Delete then insert, so the table holds for this id exactly the rebuilt list, both
			// status-0 and status-1 rows.
			database.deletePolicySubValues(KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC);
			database.insertPolicySubValues(allowProfileList);
		}

		if (!disAllowProfileList.isEmpty()) {
			values = new ContentValues();
			values.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);
			values.put(KEY_POLICY_KEY, KNOX_RESTRICTION_SET_DISALLOW_CHANGE_DATA_SYNC);
			values.put(KEY_POLICY_VALUE, 0);
			policyDataList.add(values);
			database.deletePolicySubValues(KNOX_RESTRICTION_SET_DISALLOW_CHANGE_DATA_SYNC);
			database.insertPolicySubValues(disAllowProfileList);
		}
	}

	/**
	 * Appends a status-0 row for each app of one entry, as "appName|syncProperty", and keeps the
	 * trailing status-1 rows in step with currentValues, which is shared by all entries of the
	 * same id and shrinks as names are matched. Example: stored {a|x, b|x}; entry one, AppNames
	 * [a] with SyncProperty x, leaves [a|x 0, b|x 1]; entry two, [b] with x, removes b|x from the
	 * map, drops the b|x 1 row and ends with [a|x 0, b|x 0].
	 */
	private void addAppSyncValues(int policyId, NSDictionary source, List<ContentValues> contentValuesList, Map<String, Integer> currentValues) {
		final NSObject appNames = source.objectForKey(KnoxRestrictionMapping.KEY_APP_NAMES);
		final NSObject syncProperty = source.objectForKey(KnoxRestrictionMapping.KEY_SYNC_PROPERTY);
		ContentValues values;
		if ((appNames != null) && (syncProperty != null)) {
			for (final NSObject appObj : ((NSArray) appNames).getArray()) {
				// Each app name must be a NSString or the cast throws.
				final NSString appNameWrapper = (NSString) appObj;
				final String appName = appNameWrapper.toString();
				// Same text as the stored sub-value, so a match removes the app from the leftovers
				// and no status-1 row is made for it.
				final String subValue = appName + "|" + syncProperty.toString();

				if (currentValues.containsKey(subValue)) {
					currentValues.remove(subValue);
				}

				values = new ContentValues();
				values.put(KEY_POLICY_KEY, policyId);
				values.put(KEY_POLICY_SUB_VALUE, appNameWrapper.toString() + "|" + syncProperty.toString());
				values.put(KEY_POLICY_SUB_VALUE_STATUS, 0);
				contentValuesList.add(values);
			}
		}
		else {
			// A malformed entry adds no status-0 rows but still reaches the rebuild below, so the
			// list gets status-1 rows for the stored sub-values left.
			LogUtil.debug(TAG, "AllowChangeDataSync missing of either AppNames or SyncProperty key");
		}

		// Status-1 rows added for an earlier entry are dropped and rebuilt from what is still left.
		for (int i = contentValuesList.size() - 1; i >= 0; i--) {
			if (Integer.valueOf(1).equals(contentValuesList.get(i).getAsInteger(KEY_POLICY_SUB_VALUE_STATUS))) {
				contentValuesList.remove(i);
			}
		}

		// Each remaining sub-value is named by no entry seen so far; a later entry can still
		// remove it.
		for (final String name : currentValues.keySet()) {
			values = new ContentValues();
			values.put(KEY_POLICY_KEY, policyId);
			values.put(KEY_POLICY_SUB_VALUE, name);
			values.put(KEY_POLICY_SUB_VALUE_STATUS, 1);
			contentValuesList.add(values);
		}
	}

	/**
	 * Returns the contacts-sharing profile row, or null when the key is absent,
	 * isApiLevelAtLeast20 is false, or Knox is unlicensed and nothing was stored for the key. The
	 * value is the payload as JSON text when licensed, else the stored text.
	 */
	private ContentValues buildContactsSharingValues(final NSDictionary rootData, final Map<Integer, String> currentPolicy, final boolean knoxLicensed) {
		final NSObject entriesAllowContactsSharing = rootData.objectForKey(KnoxRestrictionMapping.KEY_ALLOW_CONTACTS_SHARING);
		if (entriesAllowContactsSharing != null && isKeySupported(KNOX_RESTRICTION_ALLOW_CONTACTS_SHARING)) {
			if (knoxLicensed || currentPolicy.containsKey(KNOX_RESTRICTION_ALLOW_CONTACTS_SHARING)) {
				final ContentValues contentValues = new ContentValues();
				if (knoxLicensed) {
					final String array = PListUtils.toJSONPropertyList(entriesAllowContactsSharing);
					LogUtil.debug(TAG, "getAllowContactsSharingContentValues->array: " + array);
					contentValues.put(KEY_POLICY_VALUE, array);
				}
				else {
					contentValues.put(KEY_POLICY_VALUE, currentPolicy.get(KNOX_RESTRICTION_ALLOW_CONTACTS_SHARING));
				}

				contentValues.put(KEY_POLICY_KEY, KNOX_RESTRICTION_ALLOW_CONTACTS_SHARING);
				contentValues.put(KEY_PROFILE_TYPE, ACTIVE_SYNC_POLICY_TYPE);

				return contentValues;
			}
		}
		else {
			// Reached both when the key is absent and when the level check fails.
			LogUtil.debug(TAG, "getAllowContactsSharingContentValues->isSupported: false");
		}
		return null;
	}

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static KnoxRestrictionManager getInstance() {
		if (instance == null) {
			instance = new KnoxRestrictionManager();
		}
		return instance;
	}

	/**
	 * Sets status 1 on every sub-value row whose policykey equals the argument, so the rows stay
	 * in the table until addDataSyncPolicies replaces them.
	 */
	private void resetSubvalueStatus(int profileType) {
		final ContentValues values = new ContentValues();
		values.put(KEY_POLICY_SUB_VALUE_STATUS, 1);
		final String whereClause = KEY_POLICY_KEY + "=?";
		final String[] whereArgs = { Integer.toString(profileType) };
		// The count returned by updateTable is only logged.
		final long result = database.updateTable(TABLE_POLICY_SUB_VALUE, values, whereClause, whereArgs);
		LogUtil.debug(TAG, "Number of item updated: " + result);
	}

	@Override
	protected Map<String, PolicyMapping> getPolicyMappings() {
		return KnoxRestrictionMapping.getPayloads();
	}

	@Override
	protected Map<Integer, SimplePolicy> getPolicyValues(String payloadName) {
		// payloadName is not used: all stored profile policies of ACTIVE_SYNC_POLICY_TYPE are
		// returned for the single payload this handler maps.
		return database.getProfilePolicies(ACTIVE_SYNC_POLICY_TYPE);
	}

	/** @return true if the platform supports the Knox API key and/or our operation involving the key */
	@Override
	protected boolean isKeySupported(int id) {
		// Ids not listed, including 5201 to 5203 and the disallow id 5208, count as supported at
		// any level.
		switch (id) {
			case KNOX_RESTRICTION_SET_SCREEN_CAPTURE:
			case KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_CONTAINER:
			case KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_OWNER:
			case KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC:
				return KnoxApiLevel.isApiLevelAtLeast11();

			case KNOX_RESTRICTION_ENABLE_BLUETOOTH:
			case KNOX_RESTRICTION_ENABLE_NFC:
				return KnoxApiLevel.isApiLevelAtLeast15();

			case KNOX_RESTRICTION_ALLOW_SDCARD_WHITELIST:
				return KnoxApiLevel.isApiLevelAtLeast13();

			case KNOX_RESTRICTION_ENABLE_USB_ACCESS:
				return KnoxApiLevel.isApiLevelAtLeast17();

			// The highest gate here; addPolicyValues reaches it only through
			// buildContactsSharingValues.
			case KNOX_RESTRICTION_ALLOW_CONTACTS_SHARING:
				return KnoxApiLevel.isApiLevelAtLeast20();

			case KNOX_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION:
				return KnoxApiLevel.isApiLevelAtLeast11();

			default:
				return true;
		}
	}

	@Override
	protected JSONObject applyPolicyValue(int key, String payloadIdentifier, SimplePolicy currentUserVal, Map<String, Integer> mapResponse, PolicyMapping mapping) throws JSONException {

		// Only the allow data-sync id is handled here; the disallow side's outcome is folded into
		// the same answer.
		if (key == KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC) {
			// Until a container exists the result is Pending, whatever mapResponse holds.
			if (SamsungAgentManager.getInstance().isContainerCreated()) {
				// Both status names come from the mapping's id-to-value map; if either is missing
				// the result is NotValid.
				final String keySyncAllow = mapping.getIdToValueMap().get(KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC);
				final String keySyncDeny = mapping.getIdToValueMap().get(KNOX_RESTRICTION_SET_DISALLOW_CHANGE_DATA_SYNC);
				if (keySyncAllow != null && keySyncDeny != null) {
					boolean result = false;

					// A side with no stored sub-values is not checked, so with both sides empty
					// the result is Success; a failure on either side gives Failure.
					List<String> subValues = database.getPolicySubValues(KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC);
					if (!subValues.isEmpty()) {
						result = isFailedStatus(mapResponse.get(keySyncAllow));
					}

					subValues = database.getPolicySubValues(KNOX_RESTRICTION_SET_DISALLOW_CHANGE_DATA_SYNC);
					if (!subValues.isEmpty()) {
						result |= isFailedStatus(mapResponse.get(keySyncDeny));
					}

					return result
						? JsonPolicy.newDeepNestedObject("Failure", payloadIdentifier, "Failed to apply")
						: JsonPolicy.newNestedKeyedObject("Success", payloadIdentifier);
				}
				else {
					return JsonPolicy.newDeepNestedObject("NotValid", payloadIdentifier, "Format incorrect");
				}
			}
			else {
				return JsonPolicy.newDeepNestedObject("Pending", payloadIdentifier, "Pending as container not yet created");
			}
		}
		else {
			// Every other id uses the handling in KeyedPolicyHandler.
			return super.applyPolicyValue(key, payloadIdentifier, currentUserVal, mapResponse, mapping);
		}
	}

	/**
	 * Deletes all profile rows of ACTIVE_SYNC_POLICY_TYPE but only marks the data-sync sub-values
	 * with status 1 rather than deleting them.
	 */
	public void clearProfilePolicies() {
		database.deleteRows(
			TABLE_PROFILE,
			KEY_PROFILE_TYPE + "=?",
			new String[] {String.valueOf(ACTIVE_SYNC_POLICY_TYPE)}
		);

		resetSubvalueStatus(KNOX_RESTRICTION_SET_ALLOW_CHANGE_DATA_SYNC);
		resetSubvalueStatus(KNOX_RESTRICTION_SET_DISALLOW_CHANGE_DATA_SYNC);
	}

	@Override
	public void saveProfile(final NSDictionary rootDict) {
			// Stored values must be read before clearProfilePolicies deletes them, since
			// addPolicyValues reuses them when Knox is unlicensed.
			final Map<Integer, String> policy = database.getPolicyValueMap(ACTIVE_SYNC_POLICY_TYPE);
			clearProfilePolicies();
			addPolicyValues(rootDict, policy);
	}

	/**
	 * When device restriction policies exist, marks the Knox restriction policy as changed,
	 * notifies the Knox agent service and sends a local group policy update broadcast.
	 */
	public void syncPolicy() {
		// With no device restriction policies nothing happens, not even setting the flag.
		if (PolicyComplianceChecker.countDeviceRestrictionPolicies() > 0) {
			final IdentityApplication app = IdentityApplication.getInstance();
			// The flag is set before the service call, so it stays true even if the service is
			// null or the call throws.
			PrefUtils.setBoolean(IS_KNOX_RESTRICTION_POLICY_CHANGED, true);
			try {
				final KnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
				if (service != null) {
					LogUtil.debug(TAG, "syncKnoxRestrictionPolicy");
					service.syncKnoxPolicy(RESTRICTION_POLICY_TYPE);
					// The broadcast is sent only after syncKnoxPolicy returns; a RemoteException
					// skips it.
					LocalBroadcaster.getInstance(app).sendBroadcast(new Intent(ACTION_GROUP_POLICY_UPDATE).putExtra(EXTRA_CONTENT_TYPE, RESTRICTION_POLICY_TYPE));
				}

			}
			catch (RemoteException re) {
				LogUtil.debugException(TAG, re);
			}
		}
	}
}
