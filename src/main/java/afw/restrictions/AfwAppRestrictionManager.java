/*
 * Applies a managed-profile app-restriction payload to one package through DevicePolicyManager and
 * keeps a row per package in the afw_apprestrictions table. apply reads the first config entry,
 * converts its content dictionary to JSON and compares it with the stored row. It pushes
 * restrictions to the platform only when they changed or earlier keys failed, then records which
 * keys could not be converted. countCompliant caches row and error counts for hasPolicies and
 * getCompliantCount, and buildPayloadResults reads the stored rows back to report Success, Failure
 * or NotValid per payload.
 */
package afw.restrictions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.DBAdapter;
import app.database.DbUtils;
import app.log.LogUtil;
import app.security.AfwUtils;
import app.broadcast.LocalBroadcaster;
import policy.AbstractPolicyController;

/**
 * Platform restrictions and the database row are kept in step: every path that sets or clears
 * restrictions for a package also inserts, updates or deletes its row.
 */
public class AfwAppRestrictionManager extends AbstractPolicyController {
	private DevicePolicyManager policyManager;
	/**
	 * Set only by countCompliant; true when the table held at least one row at the last count.
	 */
	private boolean recordsPresent;
	/**
	 * Number of rows whose error_keys column was non-empty at the last countCompliant run.
	 */
	private int errorCount;
	private ComponentName adminComponent;
	private LocalBroadcaster settingsStore;

	/**
	 * Resolves the device policy service and this app's admin component once from the application
	 * instance; every later platform call uses them.
	 */
	public AfwAppRestrictionManager() {
		policyManager = (DevicePolicyManager) IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = DAReceiver.getComponentName(IdentityApplication.getInstance());
		settingsStore = LocalBroadcaster.getInstance(IdentityApplication.getInstance());
	}

	/**
	 * Returns a JSON object holding each restriction entry that addToBundle rejected, keyed by its
	 * identifier, so the caller can store it. Each value in the input must itself be an object
	 * with optional Type and Value strings, e.g. {"max":{"Type":"integer","Value":"5"}} yields an
	 * int 5 under "max".
	 */
	private JSONObject applyRestrictions(String packageName, String jsonRestriction) {
		JSONObject errKeys = new JSONObject();
		Bundle restrictionBundle = new Bundle();
		// On empty input nothing is sent to the platform and an empty error object is returned, so
		// existing restrictions are left as they were.
		if (StringUtils.isEmpty(jsonRestriction)) {
			LogUtil.warn("AfwAppRestrictionManager", "Cannot apply policy, empty restrictions sent for packageName:" + packageName);
			return errKeys;
		}
		try {
			JSONObject jo = new JSONObject(jsonRestriction);
			Iterator<String> restrictionKeys = jo.keys();
			while (restrictionKeys.hasNext()) {
				String restrictionIdentifier = restrictionKeys.next();
				JSONObject restrictionObject = (JSONObject) jo.get(restrictionIdentifier);
				if (restrictionObject != null) {
					String restrictionType = restrictionObject.optString("Type", null);
					String restrictionValue = restrictionObject.optString("Value", null);
					// A failed entry is recorded but does not stop the loop; the remaining keys
					// are still added.
					if (!addToBundle(restrictionIdentifier, restrictionValue, restrictionType, restrictionBundle)) {
						errKeys.put(restrictionIdentifier, restrictionObject);
					}
				}
			}
		} catch (JSONException jsonException) {
			LogUtil.error("AfwAppRestrictionManager", "Json exception :" + jsonRestriction);
			LogUtil.error("AfwAppRestrictionManager", jsonException.getMessage());
		}
		// Clearing first and then setting the new bundle makes the new bundle the whole
		// restriction set rather than a merge with keys from before.
		policyManager.setApplicationRestrictions(adminComponent, packageName, null);
		policyManager.setApplicationRestrictions(adminComponent, packageName, restrictionBundle);
		LogUtil.info("AfwAppRestrictionManager", "Application restriction applied for package:" + packageName + " errorKeys:" + errKeys.length());
		return errKeys;
	}

	/**
	 * Returns null for a null or empty value, which addToBundle treats as a multiselect failure.
	 */
	private String[] splitValues(String value) {
		String[] values = null;

		if (StringUtils.isNotEmpty(value)) {
			// StringUtils.split treats each '|' as a separator and merges adjacent ones, so "a||b"
			// and "a|b" both give ["a","b"].
			values = StringUtils.split(value, "||");
		}
		return values;
	}

	private boolean isAfwPayload(String payloadId) {
		return StringUtils.equals(payloadId, "com.telravio.mobile.application.restrictions.androidforwork.payload");
	}

	/**
	 * Returns false when the type is missing or unknown, or when conversion throws; the caller
	 * then lists the key as an error. The bundle is changed only for accepted entries.
	 */
	private boolean addToBundle(String restrictionIdentifier, String restrictionValue, String restrictionType, Bundle bundle) {
		boolean added = true;
		if (StringUtils.isEmpty(restrictionType)) {
			LogUtil.debug("AfwAppRestrictionManager", "No type assigned, cannot insert to bundle:" + restrictionIdentifier);
			return false;
		}
		try {
			switch (restrictionType) {
				case "string":
					bundle.putString(restrictionIdentifier, restrictionValue);
					break;
				case "bool":
					// Boolean.valueOf is true only for "true" in any case; any other text or null
					// gives false and is not reported as an error.
					bundle.putBoolean(restrictionIdentifier, Boolean.valueOf(restrictionValue));
					break;
				case "integer":
					// A non-numeric or missing value throws NumberFormatException here, caught
					// below, so "abc" marks the key as failed.
					bundle.putInt(restrictionIdentifier, Integer.parseInt(restrictionValue));
					break;
				case "multiselect":
					String[] selected = splitValues(restrictionValue);
					if (selected != null) {
						bundle.putStringArray(restrictionIdentifier, selected);
					} else {
						LogUtil.warn("AfwAppRestrictionManager", "Multi select value format not recognized");
						added = false;
					}
					break;
				// Hidden entries reach the app as plain strings; only the settings dialog treats
				// them differently.
				case "hidden":
					bundle.putString(restrictionIdentifier, restrictionValue);
					break;
				default:
					LogUtil.warn("AfwAppRestrictionManager", "Could not identify type:" + restrictionType + " for" + restrictionIdentifier);
					added = false;
					break;
			}
		} catch (Exception e) {
			LogUtil.errorWithCause("AfwAppRestrictionManager", "Error populating bundle", e);
			added = false;
		}
		return added;
	}

	/**
	 * Stores an empty string rather than null in error_keys when there are no errors, which
	 * AppRestriction.hasErrors and countCompliant both read as no errors.
	 */
	private void insertRow(String packageName, String appName, String restrictions, JSONObject errorKeys) {
		DBAdapter adapter = DBAdapter.getInstance();
		ContentValues values = new ContentValues();
		values.put("packagename", packageName);
		values.put("app_name", appName);
		values.put("restrictions", restrictions);
		values.put("error_keys", "");
		if (errorKeys != null && errorKeys.length() > 0) {
			values.put("error_keys", errorKeys.toString());
		}
		long rowNo = adapter.insertRow("afw_apprestrictions", values);
		LogUtil.info("AfwAppRestrictionManager", "App restriction Inserted row :" + rowNo + " package:" + packageName);
	}

	/**
	 * Same columns as insertRow, matched by package name; a stale error list is replaced with an
	 * empty string once every key converts.
	 */
	private void updateRow(String packageName, String appName, String restrictions, JSONObject errorKeys) {
		DBAdapter adapter = DBAdapter.getInstance();
		String whereClause = "packagename=?";
		String[] whereArgs = new String[]{packageName};
		ContentValues values = new ContentValues();
		values.put("packagename", packageName);
		values.put("app_name", appName);
		values.put("restrictions", restrictions);
		values.put("error_keys", "");
		if (errorKeys != null && errorKeys.length() > 0) {
			values.put("error_keys", errorKeys.toString());
		}
		long count = adapter.updateTable("afw_apprestrictions", values, whereClause, whereArgs);
		LogUtil.info("AfwAppRestrictionManager", "App restriction Updated row :" + count + " package:" + packageName);
	}

	@Override
	public void reset() {

	}

	/**
	 * Returns false only when the inherited store reports no entitlement; otherwise it returns
	 * true whatever happens to individual keys.
	 */
	@Override
	public boolean apply(NSDictionary plistDict) {
		boolean success = true;
		if (!store.isEntitled()) {
			LogUtil.debug("AfwAppRestrictionManager", "the payload is not saved as the afw profile is not created or entitlement is false");
			return false;
		}

		// Only the first element of the content array is handled; an empty array leaves
		// restrictions and table untouched.
		NSArray contentArray = (NSArray) plistDict.objectForKey("content");
		NSObject[] configs = contentArray.getArray();
		if (configs.length > 0) {
			NSDictionary appRestriction = (NSDictionary) configs[0];
			String packageName = appRestriction.objectForKey("appPackageId").toString();
			String appName = appRestriction.objectForKey("appName").toString();
			LogUtil.info("AfwAppRestrictionManager", "Afw App restriction policy received for:" + appName + "packagename:" + packageName + " generatedDate:" + appRestriction.objectForKey("generatedDate").toString());
			// This JSON string is both what applyRestrictions parses and what is compared with the
			// stored value to detect a change.
			String restrictions = PListUtils.toJSONPropertyList((NSDictionary) appRestriction.objectForKey("content"));
			JSONObject errKeys;
			DBAdapter adapter = DBAdapter.getInstance();
			String selections = "packagename=?";
			String[] selectionArgs = new String[]{packageName};
			String storedRestrictions = null;
			String storedAppName = null;
			String storedErrorKeys = null;
			// At most the first matching row is read, since rows are keyed by package name.
			Cursor cursor = adapter.queryCursor("afw_apprestrictions", null, selections, selectionArgs, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					storedRestrictions = cursor.getString(DbUtils.getColumnIndex(cursor, "restrictions"));
					storedAppName = cursor.getString(DbUtils.getColumnIndex(cursor, "app_name"));
					storedErrorKeys = cursor.getString(DbUtils.getColumnIndex(cursor, "error_keys"));
				}
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}

			LogUtil.debug("AfwAppRestrictionManager", "Stored App restrictions:" + storedRestrictions + " for:" + packageName);
			if (StringUtils.isNotEmpty(storedRestrictions)) {
				// Skipping requires both identical JSON and no stored errors, so resending the
				// same payload retries keys that failed last time.
				if (StringUtils.equals(restrictions, storedRestrictions) && StringUtils.isEmpty(storedErrorKeys)) {
					LogUtil.info("AfwAppRestrictionManager", "Restrictions already applied, do nothing");
					// Only a rename is written back here; restrictions are not re-pushed to the
					// platform.
					if (!StringUtils.equals(appName, storedAppName)) {
						String whereClause = "packagename=?";
						String[] whereArgs = new String[]{packageName};
						ContentValues values = new ContentValues();
						values.put("packagename", packageName);
						values.put("app_name", appName);
						long count = adapter.updateTable("afw_apprestrictions", values, whereClause, whereArgs);
						LogUtil.info("AfwAppRestrictionManager", "App name Updated row :" + count + " package:" + packageName);
					}
				} else {
					errKeys = applyRestrictions(packageName, restrictions);
					updateRow(packageName, appName, restrictions, errKeys);
				}

			} else {
				// No stored restrictions means a first application for this package, so a new row
				// is inserted.
				errKeys = applyRestrictions(packageName, restrictions);
				insertRow(packageName, appName, restrictions, errKeys);
			}

		}
		return success;
	}

	/**
	 * Clears the package's restrictions on the platform, then drops its row so later payloads for
	 * it are treated as new.
	 */
	@Override
	public void applyRemovals(String removalsQuery) {
		// the package name follows a fixed 60 character prefix
		String packageName = StringUtils.substring(removalsQuery, 60);
		policyManager.setApplicationRestrictions(adminComponent, packageName, null);
		DBAdapter adapter = DBAdapter.getInstance();
		String whereClause = "packagename=?";
		String[] whereArgs = new String[]{packageName};
		long count = adapter.deleteRows("afw_apprestrictions", whereClause, whereArgs);
		LogUtil.debug("AfwAppRestrictionManager", "App restriction Deleted row :" + count + " package:" + packageName);
	}

	/**
	 * A null package name loads every row; any other value, including "", loads only rows with
	 * exactly that name. The list is empty when nothing matches or the query returns no cursor.
	 */
	public List<AppRestriction> loadRestrictions(String packageName) {
		List<AppRestriction> appRestrictions = new ArrayList<>();
		DBAdapter adapter = DBAdapter.getInstance();
		String selections = null;
		String[] selectionArgs = null;
		if (packageName != null) {
			selections = "packagename=?";
			selectionArgs = new String[]{packageName};
		}
		Cursor cursor = adapter.queryCursor("afw_apprestrictions", null, selections, selectionArgs, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					AppRestriction appRestriction = new AppRestriction(cursor);
					appRestrictions.add(appRestriction);
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return appRestrictions;
	}

	@Override
	public boolean hasPolicies() {
		return recordsPresent;
	}

	/**
	 * Recomputes both cached values from scratch on each call; hasPolicies and getCompliantCount
	 * return whatever the last run of this method left.
	 */
	@Override
	public void countCompliant() {
		recordsPresent = false;
		errorCount = 0;
		DBAdapter adapter = DBAdapter.getInstance();
		Cursor cursor = adapter.queryCursor("afw_apprestrictions", null, null, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				recordsPresent = true;
				do {
					String errKeys = cursor.getString(DbUtils.getColumnIndex(cursor, "error_keys"));
					if (StringUtils.isNotEmpty(errKeys)) {
						++errorCount;
					}
				} while (cursor.moveToNext());
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Payloads are accepted only while the device is in the managed-profile mode AfwUtils checks.
	 */
	@Override
	protected boolean checkPrecondition(NSDictionary plistDict) {
		return AfwUtils.isAfwMode(context);
	}

	/**
	 * Returns the count of rows with recorded error keys from the last countCompliant run.
	 */
	@Override
	public int getCompliantCount() {
		return errorCount;
	}

	@Override
	public void loadPolicies() {
	}


	/**
	 * Builds one result object per config, keyed by payload identifier, checking in order: invalid
	 * identifier or non-dictionary, unexpected identifier, not allowed, then the stored outcome.
	 */
	@Override
	protected JSONObject buildPayloadResults(NSObject[] configs) throws JSONException {
		JSONObject result = new JSONObject();
		//mark each payload
		for (NSObject p : configs) {
			//get payload ID
			String payloadId = getIdentifier(p);
			//init payload template
			JSONObject jo = createResultTemplate(payloadId);
			//check if payload have valid ID
			if (StringUtils.isBlank(payloadId) || !(p instanceof NSDictionary)) {
				markNotValid(jo);
			} else if (!isAfwPayload(payloadId)) {
				markNotRecognized(jo);
			} else if (!isAllowed(payloadId)) {
				markNotSupported(jo);
			} else {
				NSDictionary afwKeys = (NSDictionary) p;
				Set<String> settingList = afwKeys.keySet();

				removeReservedKeys(settingList);
				String packageName = "";
				// A missing appPackageId leaves the name as "", which only matches a row stored
				// with an empty package name.
				if (afwKeys.objectForKey("appPackageId") != null) {
					packageName = ((NSString) afwKeys.objectForKey("appPackageId")).toString();
				}
				List<AppRestriction> appRestrictions = loadRestrictions(packageName);
				try {
					// Outcome comes from the stored row, not from a fresh apply: no errors marks
					// Success, any recorded error key marks Failure.
					if (appRestrictions.size() > 0) {
						AppRestriction appRestriction = appRestrictions.get(0);
						if (!appRestriction.hasErrors()) {
							jo.getJSONObject("Result").getJSONObject("Success").put("appPackageId", new JSONObject());
						} else {
							jo.getJSONObject("Result").getJSONObject("Failure").put("appPackageId", new JSONObject());
						}
					} else {
						// No stored row for the package means the restriction was never applied,
						// reported as NotValid.
						jo.getJSONObject("Result").getJSONObject("NotValid").put("appPackageId", new JSONObject());
					}
				} catch (JSONException e) {
					LogUtil.errorException("AfwAppRestrictionManager", e);
				}
				summarizeResult(jo);
			}
			result.put(payloadId, jo);
		}
		return result;
	}

	/**
	 * Delegates to the inherited evaluate, which is expected to call back into
	 * buildPayloadResults.
	 */
	@Override
	public JSONObject evaluatePolicy(NSObject plistDict, String lastKnownUUID) throws JSONException {
		return evaluate(plistDict, lastKnownUUID);
	}
}
