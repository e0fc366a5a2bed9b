/*
 * Applies the Android for Work payload and reports on it. apply passes the first payload of a
 * command to the profile store and the system-app store. countCompliant recomputes pending and
 * applied state from AFW mode and the stored sub-value statuses for policy 2004.
 * buildPayloadResults sorts each payload key into Success, Pending, NotValid or NotRecognized.
 * hasPolicies and getCompliantCount read only the fields countCompliant last wrote, so they are
 * stale until it runs, and applyRemovals runs it after a profile removal.
 */
package afw;

import android.content.Context;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import app.database.DBAdapter;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.security.AfwUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import policy.AbstractPolicyController;

/**
 * <p>
 * Apply AFW policy, includes enable/disable AFW and manage system apps
 * </p>
 */
public class AfwCreationSystemAppManager extends AbstractPolicyController {

	/**
	 * Maps a payload identifier to the policy keys it may carry; it is filled once by
	 * initPolicyKeys, and getPolicyKeys returns null for an identifier not in it.
	 */
	private Map<String, List<String>> policyKeyMap;
	private AfwManager policyStore;
	private AfwSystemAppManager systemAppStore;
	/**
	 * pendingCount and appliedCount are each 0 or 1 after countCompliant, and their sum is what
	 * getCompliantCount returns.
	 */
	private int pendingCount;
	private int appliedCount;
	/**
	 * Written only by countCompliant and returned by hasPolicies.
	 */
	private boolean compliant;
	private boolean afwEnabled;

	public AfwCreationSystemAppManager() {
		policyKeyMap = new HashMap<String, List<String>>();
		policyStore = AfwManager.getInstance();
		systemAppStore = AfwSystemAppManager.getInstance();
		initPolicyKeys();
	}

	@Override
	public void reset() {
		// do nothing
	}

	private List<String> getPolicyKeys(String policyName) {
		return policyKeyMap.get(policyName);
	}

	@Override
	public void applyRemovals(String id) {
		// The store drops its profile state first, so the recount below sees the removal.
		policyStore.onProfileRemoved();
		countCompliant();
	}

	private void initPolicyKeys() {
		List<String> values = new ArrayList<String>();
		values.add("EnableManagedProfiles");
		values.add("EnabledSystemAppList");
		policyKeyMap.put("com.telravio.mobile.androidforwork.payload", values);
	}

	@Override
	public boolean apply(NSDictionary plistNode) {
		
		// Without the AFW entitlement no payload is applied and the result is false.
		if (!LicenseStore.isAfwEntitled()) {
			LogUtil.info("AfwCreationSystemAppManager", "the afw entitlement is false, return");
			return false;
		}
		
		boolean handled = false;
		NSArray contentArray = (NSArray) plistNode.objectForKey("content");
		// Only the first payload is handled; an empty array returns false before either store is
		// called.
		NSObject[] payloads = contentArray.getArray();
		if (payloads.length <= 0)
			return false;
		NSDictionary firstPayload = (NSDictionary) payloads[0];

		// The non-short-circuit |= makes both handlers run even when the first one handles the
		// payload; the result is true if either did.
		handled |= policyStore.handleEnableAfw(firstPayload);
		handled |= systemAppStore.handleEnableSystemApp(firstPayload);
		return handled;
	}

	public boolean markPending() {
		// pendingCount only moves from 0 to 1 here, so repeated calls never push it past 1; it
		// becomes pending when the AFW policy is on but the device is not yet in AFW mode.
		if (pendingCount <= 0) {
			Context context = IdentityApplication.getInstance();
			// mark pending until AFW is applied
			if (AfwUtils.isAfwPolicyEnabled(context)
					&& !AfwUtils.isAfwMode(context))
				pendingCount += 1;
		}
		return pendingCount > 0;
	}

	public boolean isAfwPolicyEnabled() {
		return policyStore.isGooglePlaySetupComplete();
	}

	@Override
	public void countCompliant() {
		LogUtil.info("AfwCreationSystemAppManager", "checkPolicyCompliance-begin");
		// Both counters are reset so each call reflects only the current state, not earlier calls.
		pendingCount = 0;
		appliedCount = 0;
		afwEnabled = AfwManager.getInstance().isAfwEnabled();
		boolean isAfw = AfwUtils
				.isAfwMode(IdentityApplication.getInstance());
		// Enabled in the store but not yet in AFW mode counts as one pending item: for example,
		// enabled and not in mode gives pending 1, applied 0, compliant false and a compliant
		// count of 1.
		if (afwEnabled && !isAfw)
			pendingCount++;

		// only if isAfw, and at least one has applied, we think we are applied
		// system app list
		compliant = false;
		if (isAfw) {
			DBAdapter db = DBAdapter.getInstance();
			Map<String, Integer> appPieceNames = db.getPolicySubValueStatus(2004);
			// Only a status equal to APPLIED's ordinal counts here, which is stricter than
			// buildPayloadResults, where any recorded status is enough.
			if (appPieceNames.containsValue(AfwManager.ProfileStatus.APPLIED.ordinal())) {
				compliant = true;
				appliedCount++;
			}
		}
	}

	@Override
	protected boolean checkPrecondition(NSDictionary payload) {
		return true;
	}

	@Override
	public boolean hasPolicies() {
		return compliant;
	}

	@Override
	public int getCompliantCount() {
		return pendingCount + appliedCount;
	}

	@Override
	protected JSONObject buildPayloadResults(NSObject[] payloads)
			throws JSONException {
		JSONObject output = new JSONObject();

		for (NSObject o : payloads) {
			String payload = getIdentifier(o);
			JSONObject entry = createResultTemplate(payload);
			// A blank identifier or a non-dictionary payload is marked NotValid and stored under
			// that identifier, which may itself be blank.
			if (StringUtils.isBlank(payload) || !(o instanceof NSDictionary)) {
				markNotValid(entry);
				output.put(payload, entry);
				continue;
			}

			List<String> policyKeys = getPolicyKeys(payload);
			// Identifiers absent from policyKeyMap get NotRecognized for the whole payload.
			if (policyKeys == null || policyKeys.size() <= 0) {
				markNotRecognized(entry);
			} else {
				if (isAllowed(payload)) {
					LogUtil.info("AfwCreationSystemAppManager",
							"the policy keys inside the payload can be parsed, should be PartiallyApplied first");

					NSDictionary payloadDict = (NSDictionary) o;
					Set<String> keySet = payloadDict.keySet();
					// Reserved keys are dropped so only policy keys are classified below.
					removeReservedKeys(keySet);

					for (String policyKey : keySet) {
						if (StringUtils.equals(policyKey,
								"EnableManagedProfiles")) {
							// EnableManagedProfiles is Success once the device is in AFW mode,
							// Pending while enabled but not yet in that mode, and NotValid when
							// AFW is not enabled.
							if (AfwManager.getInstance().isAfwEnabled()) {
								// enabled profile so far
								if (AfwUtils.isAfwMode(context)) {
									entry.getJSONObject("Result")
											.getJSONObject("Success")
											.put(policyKey, new JSONObject());
								} else {
									entry.getJSONObject("Result")
											.getJSONObject("Pending")
											.put(policyKey, new JSONObject());
								}
							} else {
								entry.getJSONObject("Result")
										.getJSONObject("NotValid")
										.put(policyKey, new JSONObject());
							}
						} else if (StringUtils
								.equals(policyKey,
										"EnabledSystemAppList")) {
							// Outside AFW mode the system app list cannot be checked yet, so it is
							// reported Pending.
							if (AfwUtils.isAfwMode(context)) {
								// check if system app list is applied
								DBAdapter db = DBAdapter.getInstance();
								Map<String, Integer> appPieceNames = db
										.getPolicySubValueStatus(2004);
								// any recorded app status counts as the
								// system app set being applied
								if (appPieceNames.size() > 0) {
									entry.getJSONObject("Result")
											.getJSONObject("Success")
											.put(policyKey, new JSONObject());
								} else {
									entry.getJSONObject("Result")
											.getJSONObject("NotValid")
											.put(policyKey, new JSONObject());
								}
							} else {
								entry.getJSONObject("Result")
										.getJSONObject("Pending")
										.put(policyKey, new JSONObject());
							}
						} else {
							// Any other key in a known payload is NotRecognized without affecting
							// the other keys.
							entry.getJSONObject("Result")
									.getJSONObject("NotRecognized")
									.put(policyKey, new JSONObject());
						}
					}

					// Runs after every key is classified, so the summary covers the whole entry.
					summarizeResult(entry);
				} else {
					markNotSupported(entry);
				}
			}

			// JSONObject.put replaces an earlier entry, so a repeated identifier keeps only its
			// last result.
			output.put(payload, entry);

		}

		return output;
	}

	@Override
	public JSONObject evaluatePolicy(NSObject payload, String payloadKey)
			throws JSONException {
		// Delegates to the base class evaluate with the same arguments.
		return evaluate(payload, payloadKey);
	}

	@Override
	public void loadPolicies() {
		// do nothing
	}


}
