/*
 * Handles an always-on VPN payload. apply stores the first entry of the payload's AlwaysOnVPN
 * array as a SimplePolicy under category 34. loadPolicies pushes it to the device policy service
 * and records whether it took effect, and applyRemovals clears it. The inherited cache holds the
 * current policy and is read by compliance counting and by buildPayloadResults, which sorts each
 * payload key into a result bucket. apply, load and loadPolicies return early outside AFW mode.
 */
package afw;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import app.log.LogUtil;
import app.security.AfwUtils;
import app.util.GenericUtil;
import app.util.SimplePolicy;
import policy.AbstractPolicyController;

import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AfwVpnManager extends AbstractPolicyController<SimplePolicy> {
	/**
	 * Set by countCompliant: 0 when no policy is cached or the cached one succeeded, 1 when it
	 * failed.
	 */
	private int complianceState;
	/**
	 * Maps a payload identifier to the keys this controller recognises; the constructor fills it
	 * with a single identifier.
	 */
	private Map<String, List<String>> payloadKeyMap = new HashMap<>();

	public AfwVpnManager() {
		super();
		initPayloadKeys();
	}

	@Override
	protected boolean checkPrecondition(NSDictionary props) {
		return AfwUtils.isAfwMode((context));
	}

	/**
	 * Converts each array item to a JSON property list but returns only the first; an empty array
	 * gives null.
	 */
	private SimplePolicy buildProfile(NSObject[] content) {
		List<SimplePolicy> results = new ArrayList<>();
		for(NSObject vpn: content) {
			SimplePolicy result = new SimplePolicy();
			result.policyValue = PListUtils.toJSONPropertyList(vpn);
			result.policySupported = true;
			result.policyCategory = 34;
			results.add(result);
		}
		return results.size() > 0 ? results.get(0) : null;
	}

	@Override
	public void reset() {
	}

	@Override
	public void applyRemovals(String payloadIdentifier) {
		DevicePolicyManager manager = (DevicePolicyManager) IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName component = DAReceiver.getComponentName(IdentityApplication.getInstance());
		try {
			manager.setAlwaysOnVpnPackage(component, null, false);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.errorException("AfwVPNManager", e);
		}
		database.deleteProfiles(34);
		cache = null;
	}

	@Override
	public boolean apply(NSDictionary wrapper) {
		if(!AfwUtils.isAfwMode(context)) {
			LogUtil.info("AfwVPNManager", "The afw or DO is not created, skip saving");
    		return true;
    	}
		boolean succ = false;
		NSObject[] content = ((NSArray) wrapper.objectForKey("content")).getArray();
        if(content.length > 0) {
            cache = buildProfile(((NSArray)(((NSDictionary)content[0]).objectForKey("AlwaysOnVPN"))).getArray());
            database.insertPolicy("profile", cache);
            succ = (cache != null);
        }
        return succ;
	}

	@Override
	public void countCompliant() {
		LogUtil.info("AfwVPNManager", "checkPolicyCompliance-begin");
		complianceState = 0;
		if(cache != null) {
			complianceState = cache.policyResult ? 0: 1;
		}
	}

	@Override
	public boolean hasPolicies() {
		return cache != null;
	}

    @Override
    public int getCompliantCount() {
        return complianceState;
    }

    @Override
	protected JSONObject buildPayloadResults(NSObject[] payloadContent) throws JSONException {
    	JSONObject payloadResults = new JSONObject();
        for (NSObject payloadConf : payloadContent) {
			String curPayloadId = getIdentifier(payloadConf);
			JSONObject curResults = createResultTemplate(curPayloadId);
			if (!StringUtils.isBlank(curPayloadId) && payloadConf instanceof NSDictionary) {//Identifier key can't find
				List<String> curPayloadKeys = getPayloadKeys(curPayloadId);
				if (curPayloadKeys != null && curPayloadKeys.size() > 0) {//can't find payload keys from known keys
					if(isAllowed(curPayloadId)) {
						LogUtil.info("AfwVPNManager", "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
						NSDictionary payload = (NSDictionary) payloadConf;
						removeReservedKeys(payload.keySet());
						for (String key: payload.keySet()) {//loop payload keys from container
							if(StringUtils.equals(key, "AlwaysOnVPN")) {
								// No cache gives NotValid, an unsupported cache gives
								// NotSupported, and policyResult picks Success or Failure.
								if(cache != null) {
									if(cache.policySupported) {
										if(cache.policyResult) {
											curResults.getJSONObject("Result").getJSONObject("Success").put(key, new JSONObject());
										} else {
											curResults.getJSONObject("Result").getJSONObject("Failure").put(key, new JSONObject());
										}
									} else {
										curResults.getJSONObject("Result").getJSONObject("NotSupported").put(key, new JSONObject());
									}
								} else {
									curResults.getJSONObject("Result").getJSONObject("NotValid").put(key, new JSONObject());
								}
							} else {
								curResults.getJSONObject("Result").getJSONObject("NotRecognized").put(key, new JSONObject());
							}
						}
						summarizeResult(curResults);
					} else {
						markNotSupported(curResults);
					}
				} else {
					markNotRecognized(curResults);
				}
			} else {
				markNotValid(curResults);
			}
            payloadResults.put(curPayloadId, curResults);
        }
		return payloadResults;
	}

	@Override
	public JSONObject evaluatePolicy(NSObject plistObject, String identifier) throws JSONException {
		return evaluate(plistObject, identifier);
	}

	@Override
	public void load(File f) {
		// Restores only the first stored category 34 policy. With no stored rows the cache keeps
		// its current value.
		if(!AfwUtils.isAfwMode(context)) {
			LogUtil.info("AfwVPNManager", "The afw or DO is not created, skip initializing");
    		return;
    	}
		List<SimplePolicy> state = database.getPolicyList(34);
		if(state != null && state.size() > 0) {
			cache = state.get(0);
		}
	}

	@Override
	public void loadPolicies() {
		if(!AfwUtils.isAfwMode(context)) {
			LogUtil.info("AfwVPNManager", "The afw or DO is not created, skip saving");
    		return;
    	}
		DevicePolicyManager manager = (DevicePolicyManager) IdentityApplication.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName component = DAReceiver.getComponentName(IdentityApplication.getInstance());
		if(cache != null && cache.policySupported) {
			JSONObject profile;
			try {
				// A JSONException here, before policyResult is reset, keeps the previous result;
				// exceptions thrown later leave it false.
				profile = new JSONObject(cache.policyValue);
				String alwaysOnApp = profile.getString("VPNClientPackage");
				boolean installed = GenericUtil.isPackageInstalled(alwaysOnApp);
				cache.policyResult = false;
				if (installed) {
					String vpnPackage3 = manager.getAlwaysOnVpnPackage(component);
					if (StringUtils.equals(vpnPackage3, alwaysOnApp)) {
						cache.policyResult = true;
					} else {
						manager.setAlwaysOnVpnPackage(component, null, false);
						manager.setAlwaysOnVpnPackage(component, alwaysOnApp, profile.optBoolean("LockdownEnabled", false));
						cache.policyResult = true;
					}
				}
			} catch (JSONException e) {
				LogUtil.errorException("AfwVPNManager", e);
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.warnException("AfwVPNManager", e);
			} catch (UnsupportedOperationException e) {
				LogUtil.warnException("AfwVPNManager", e);
			}
			// The result is saved as the single category 34 row after every attempt, including
			// failures caught above.
			database.deleteProfiles(34);
			database.insertPolicy("profile", cache);
		}

	}
	private List<String> getPayloadKeys(String identifier) {
		return payloadKeyMap.get(identifier);
	}

	private void initPayloadKeys() {
		List<String> payloadKeyList = new ArrayList<>();
		payloadKeyList.add("AlwaysOnVPN");
		payloadKeyMap.put("com.telravio.mobile.vpn.androidforwork.payload", payloadKeyList);
	}
}
