/*
 * Builds the policy mapping for one payload identifier. It links the payload key
 * "EnforceMultifactorAuthentication" to policy id 6001, and that id to the policy name
 * "knox_multi_factor_authentication_enable". Each call returns new maps.
 */
package app.fenlanix;

import app.policy7.PolicyMapping;

import java.util.HashMap;
import java.util.Map;

/**
 * For Knox Multifactor Authentication
 *
 */
public class FenlaNixPolicies {

	public static Map<String, PolicyMapping> getPayloads() {
		Map<String, PolicyMapping> payloads = new HashMap<>();
		payloads.put(
			"com.telravio.mobile.multifactorauthentication.knox.payload",
			new PolicyMapping("knox_multi_factor_authentication", getPolicyKeys(), getPolicyNames()));

		return payloads;
	}

	public static Map<Integer, String> getPolicyNames() {
		Map<Integer, String> names = new HashMap<>();
		names.put(6001, "knox_multi_factor_authentication_enable");
		return names;
	}

	public static Map<String, Integer> getPolicyKeys() {
		Map<String, Integer> keys = new HashMap<>();
		// The id 6001 must match getPolicyNames and the policykey written by
		// MultifactorAuthController.saveProfile.
		keys.put("EnforceMultifactorAuthentication", 6001);
		return keys;
	}
}
