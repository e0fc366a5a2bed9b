/*
 * Turns a profile property list into a JSON status report for a policy controller and supplies the
 * helpers that subclasses use to fill it. evaluate reads the profile's id, optional hash and
 * content array, and marks the report NotValid or Pending when the checks fail. Otherwise it
 * passes the content array to the subclass's buildPayloadResults and rolls each payload's Status
 * up into one profile Status. The shared settings, context and database singletons are fetched
 * when an instance is built, and policyDb and policyStore point at the same adapter as database.
 */
package policy;

import android.content.Context;

import app.database.DBAdapter;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.policy6.MdmSettings;
import app.policy6.SamsungAgentManager;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is the shape of the subclass's cache; the field has no initializer, so it is null until a
 * subclass fills it.
 */
public abstract class AbstractPolicyController<T> {
	protected T cache;
	protected SamsungAgentManager settings = SamsungAgentManager.getInstance();
	protected Context context = IdentityApplication.getInstance();
	protected MdmSettings store = MdmSettings.getInstance(context);
	protected DBAdapter database = DBAdapter.getInstance();
	protected DBAdapter policyDb = database;
	protected DBAdapter policyStore = database;
	
	/**
	 * Written into the JSON "Status" field as the constant's name() string, so renaming a constant
	 * changes the reported text.
	 */
	public enum Status {
		Applied,
		PartiallyApplied,
		NotApplied
	}
	
	/**
	 * Returns true for every uuid unless a subclass overrides it.
	 */
	public boolean isEnabled(String uuid) {
		return true;
	}
	
	/**
	 * Each name is written next to Status NotApplied by the mark and result helpers below.
	 */
	public enum FailureCode {
		NotRecognized,
		NotSupported,
		NotValid,
		Pending,
		Failed
	}
	public abstract void loadPolicies();
	
	public abstract int getCompliantCount();
	public abstract void countCompliant();
	public abstract boolean hasPolicies();
	public void refresh() {
		
	}
	
	public void load(File file) {
		
	}
	
	/**
	 * Removes every policy this controller holds (on a cross-dependency conflict and when all
	 * policies are cleared).
	 */
	public void reset() {
		
	}
	
	public void checkPolicy() {
		
	}
	
	public T getCache() {
		return cache;
	}
		
	/**
	 * When this returns false, evaluate reports the whole profile as Pending and never builds
	 * payload results.
	 */
	protected abstract boolean checkPrecondition(NSDictionary hashmap);

	public abstract boolean apply(NSDictionary hashmap);
	public abstract void applyRemovals(String uuid);
	
	public abstract JSONObject evaluatePolicy(NSObject plist, String timestamp) throws JSONException;
	
	/**
	 * Each value in the returned object must be an object holding a "Status" string, because
	 * computeStatusFromPayloads reads it with getString, which throws when the key is missing.
	 */
	protected abstract JSONObject buildPayloadResults(NSObject[] item) throws JSONException;

	
	/**
	 * True only for a dictionary with a non-blank id, a non-blank timestamp and a non-empty
	 * "content" array; for example, id "a" with two content items but an empty timestamp gives
	 * false.
	 */
	private boolean hasValidContent(NSObject plist, String timestamp) {
		boolean valid = false;
		
		if (plist instanceof NSDictionary) {
			NSDictionary hwp = (NSDictionary)plist;
			String uuid = "";
			String hash = "";

			if (hwp.objectForKey("id") != null) {
				uuid = ((NSString)hwp.objectForKey("id")).toString();
			}
			
			if (hwp.objectForKey("Hash") != null) {
				// read but not used in the check
				hash = ((NSString)hwp.objectForKey("Hash")).toString();
			}
			
			NSObject[] items = hwp.objectForKey("content") != null ? ((NSArray)hwp.objectForKey("content")).getArray() : null;
			if (StringUtils.isNotBlank(uuid) && StringUtils.isNotBlank(timestamp) && items != null && items.length > 0) {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * The answer comes entirely from the license store, so an unlicensed device fails this check
	 * whatever the profile contains.
	 */
	protected boolean isSupported() {
		return LicenseStore.isSafeLicensed();
	}
	
	protected boolean isAllowed(String uuid) {
		return true;
	}
	
	/**
	 * Applied needs every payload to be Applied and at least one payload; for example, 2 of 3
	 * gives PartiallyApplied, and an empty Payloads object (0 of 0) also gives PartiallyApplied.
	 */
	protected void computeStatusFromPayloads(JSONObject profile) throws JSONException {
		JSONObject payloads = profile.getJSONObject("Payloads");
		int total = payloads.length();
		Iterator<String> keys = payloads.keys();
		int applied = 0;
		while (keys.hasNext()) {
			if (StringUtils.equals(payloads.getJSONObject(keys.next()).getString("Status"), Status.Applied.name())) {
				applied++;
			}
		}
		LogUtil.info(AbstractPolicyController.class.getSimpleName(), "number of payloads in the profile: " + total + " applied: " + applied);
		if (applied == total && applied > 0) {
			profile.put("Status", Status.Applied.name());
		} else {
			profile.put("Status", Status.PartiallyApplied.name());
		}
	}
	
	protected void markNotSupported(JSONObject results) throws JSONException {
		results.put("Status", Status.NotApplied.name());
		results.put("FailureCode", FailureCode.NotSupported.name());
	}
	
	protected void markNotValid(JSONObject results) throws JSONException {
		results.put("Status", Status.NotApplied.name());
		results.put("FailureCode", FailureCode.NotValid.name());
	}
	
	protected void markNotRecognized(JSONObject results) throws JSONException {
		results.put("Status", Status.NotApplied.name());
		results.put("FailureCode", FailureCode.NotRecognized.name());
	}
	
	protected void markPending(JSONObject results) throws JSONException {
		results.put("Status", Status.NotApplied.name());
		
		results.put("FailureCode", FailureCode.Pending.name());
	}	
	
	/**
	 * Strips metadata keys from the given set in place, so that only setting keys are left to be
	 * classified.
	 */
	protected void removeReservedKeys(Set<String> keys) {
		keys.remove("uuid");
		keys.remove("version");
		keys.remove("description");
		keys.remove("id");
		keys.remove("type");
		keys.remove("name");
	}
	
	/**
	 * All six category objects are created empty up front, because summarizeResult reads each one
	 * with getJSONObject, which throws on a missing key.
	 */
	protected JSONObject createResultTemplate(String uuid) throws JSONException {
		JSONObject profile = new JSONObject();
		profile.put("Identifier", uuid);
		JSONObject result = new JSONObject();
		
		result.put("Success", new JSONObject());
		result.put("Failure", new JSONObject());
		result.put("Pending", new JSONObject());
		result.put("NotValid", new JSONObject());
		result.put("NotSupported", new JSONObject());
		result.put("NotRecognized", new JSONObject());
		
		profile.put("Result", result);
		
		return profile;
	}
	
	protected JSONObject resultNotValid() throws JSONException {
		JSONObject item = new JSONObject();
		item.put("Status", Status.NotApplied.name());
		item.put("FailureCode", FailureCode.NotValid.name());
		
		return item;
	}

	/**
	 * These static builders return new standalone result objects with the same Status and
	 * FailureCode pairs that the mark helpers write into an existing object.
	 */
	public static JSONObject resultNotRecognized() throws JSONException {
		JSONObject item = new JSONObject();
		item.put("Status", Status.NotApplied.name());
		item.put("FailureCode", FailureCode.NotRecognized.name());
		
		return item;
	}

	public static JSONObject resultNotRecognizedWithId(String uuid) throws JSONException {
		JSONObject item = new JSONObject();
		item.put("Identifier", uuid);
		item.put("Status", Status.NotApplied.name());
		item.put("FailureCode", FailureCode.NotRecognized.name());
		
		return item;
	}

	public static JSONObject resultNotSupportedWithId(String uuid) throws JSONException {
		JSONObject item = new JSONObject();
		item.put("Identifier", uuid);
		item.put("Status", Status.NotApplied.name());
		item.put("FailureCode", FailureCode.NotSupported.name());
		
		return item;
	}
	
	public static JSONObject resultPending() throws JSONException {
		JSONObject item = new JSONObject();
		item.put("Status", Status.NotApplied.name());
		item.put("FailureCode", FailureCode.Pending.name());
		
		return item;
	}
	
	/**
	 * Counts the keys in each category; nothing is written when "Result" is absent.
	 */
	protected void summarizeResult(JSONObject root) throws JSONException {
		JSONObject result = root.optJSONObject("Result");
		if (result != null) {
			int success = result.getJSONObject("Success").length();
			int failure = result.getJSONObject("Failure").length();
			int pending = result.getJSONObject("Pending").length();
			int notValid = result.getJSONObject("NotValid").length();
			int notSupported = result.getJSONObject("NotSupported").length();
			int notRecognized = result.getJSONObject("NotRecognized").length();

			LogUtil.info(AbstractPolicyController.class.getSimpleName(), "success: " + success + " failure: " + failure + " pending: " + pending +
					" notValid: " + notValid + " notSupported: " + notSupported + " notRecognized:" + notRecognized);

			// PartiallyApplied unless every setting succeeded
			LogUtil.info(AbstractPolicyController.class.getSimpleName(), "default value set to PartiallyApplied");
			root.put("Status", Status.PartiallyApplied.name());

			if (success > 0) {
				// The counts are never negative, so their bitwise OR is zero only when every count
				// is zero; for example, success 3 and pending 1 gives 1, so the status stays
				// PartiallyApplied.
				int unfinished = failure | pending | notValid | notSupported | notRecognized;
				if (unfinished == 0) {
					LogUtil.info(AbstractPolicyController.class.getSimpleName(), "All the policies are applied, set the status to Applied");
					root.put("Status", Status.Applied.name());
				}
			} else {
				root.put("Status", Status.PartiallyApplied.name());
			}
		}
	}
	
	/**
	 * Identifier, Timestamp and, when present, Hash are always written, so even invalid or pending
	 * results carry them. The validity check runs before the cast to NSDictionary.
	 */
	protected JSONObject evaluate(NSObject element, String timestamp) throws JSONException {
		// uuid, hash, timestamp
		JSONObject profile = new JSONObject();
		// getIdentifier returns an empty string instead of null, so Identifier is written even for
		// a malformed element.
		String uuid = getIdentifier(element);
		profile.put("Identifier", uuid);
		profile.put("Timestamp", timestamp);
		String sig = getHash(element);
		if (sig != null) {
			profile.put("Hash", sig);
		}

		if (hasValidContent(element, timestamp)) {
			// The cast holds because hasValidContent returns true only for an NSDictionary.
			NSDictionary wrapper = (NSDictionary)element;
			if (checkPrecondition(wrapper)) {
				NSObject[] payloads = ((NSArray)wrapper.objectForKey("content")).getArray();
				profile.put("Payloads", buildPayloadResults(payloads));

				computeStatusFromPayloads(profile);
			} else {
				markPending(profile);
			}
		} else {
			markNotValid(profile);
		}
		return profile;
	}
	
	public String getDescription() {
		return null;
	}
	
	/**
	 * Reads the lowercase "hash" key and returns null when it is absent, so evaluate leaves out
	 * the Hash field; a non-dictionary element only logs an error.
	 */
	protected String getHash(NSObject element) {
		String hash = null;
		if (element instanceof NSDictionary) {
			NSDictionary wrapper = (NSDictionary)element;
			if (wrapper.objectForKey("hash") != null) {
				hash = ((NSString)wrapper.objectForKey("hash")).toString();
				LogUtil.info(AbstractPolicyController.class.getSimpleName(), "get the hash: " + hash);
			}
		} else {
			LogUtil.error(AbstractPolicyController.class.getSimpleName(), "Should not reach here");
		}
		return hash;
	}
	
	/**
	 * Returns an empty string for a non-dictionary or a missing id; callers test for that with
	 * isBlank.
	 */
	protected String getIdentifier(NSObject element) {
		String id = "";
		if (element instanceof NSDictionary) {
			NSDictionary wrapper = (NSDictionary)element;
			if (wrapper.objectForKey("id") != null) {
				id = ((NSString)wrapper.objectForKey("id")).toString();
			}
		}
		return id;
	}
}
