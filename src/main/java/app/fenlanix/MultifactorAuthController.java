/*
 * Singleton policy handler for the multifactor authentication payload, stored as profile rows of
 * type 28. saveProfile reads the EnforceMultifactorAuthentication entry and replaces every type 28
 * row with at most one row keyed 6001. isEnabled asks the database whether that row exists, and
 * disable deletes all type 28 rows. The policy mappings come from FenlaNixPolicies, and values are
 * read from policyStore for type 28. syncPolicy then asks the Knox agent service to apply policy
 * 122.
 */
package app.fenlanix;

import android.content.ContentValues;
import android.os.RemoteException;

import app.database.DBAdapter;
import app.knox.aidl.KnoxAgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.util.SimplePolicy;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Map;

public final class MultifactorAuthController extends KeyedPolicyHandler<SimplePolicy> {

	private static MultifactorAuthController instance;

	private MultifactorAuthController() {
		// prevent instantiation
	}

	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static MultifactorAuthController getInstance() {
		if (null == instance) {
			instance = new MultifactorAuthController();
		}
		return instance;
	}

	@Override
	protected Map<String, PolicyMapping> getPolicyMappings() {
		return FenlaNixPolicies.getPayloads();
	}

	@Override
	protected Map<Integer, SimplePolicy> getPolicyValues(String payloadKey) {
		// Every payload key reads the same type 28 profile policies.
		return policyStore.getProfilePolicies(28);
	}

	public boolean isEnabled() {
		DBAdapter db = DBAdapter.getInstance();
		return db.hasProfile(28, 6001);
	}

	public void disable() {
		DBAdapter db = DBAdapter.getInstance();
		db.deleteProfiles(28);
	}

	/**
	 * Process the Multifactor Authentication Payload
	 */
	public void saveProfile(NSDictionary hashmapWrapper) {

		NSObject object = hashmapWrapper.objectForKey("EnforceMultifactorAuthentication");

		ArrayList<ContentValues> profilesToSave = new ArrayList<ContentValues>();

		// When the key is missing the list stays empty, so the delete below clears the policy and
		// nothing is inserted.
		if (object != null) {
			ContentValues profile = new ContentValues();
			profile.put("policykey", 6001);
			// The value is stored as the string form of the plist object.
			profile.put("policyvalue", object.toString());
			profile.put("profiletype", 28);
			profilesToSave.add(profile);
		}

		DBAdapter db = DBAdapter.getInstance();
		// Deleting before inserting replaces earlier rows instead of adding to them; 6001 must
		// match FenlaNixPolicies.
		db.deleteProfiles(28);
		db.insertAll("profile", profilesToSave);
	}

	public void syncPolicy() {
		SamsungAgentManager sm = SamsungAgentManager.getInstance();
		KnoxAgentService knoxAgentService = sm.getKnoxAgentService();
		// With no agent service connected, the sync is skipped and nothing is logged.
		if (knoxAgentService != null) {
			try {
				// The sync result is only logged. A RemoteException is logged and not rethrown.
				LogUtil.debug("KnoxMultifactorAuthenticationController", "result=" + knoxAgentService.syncKnoxPolicy(122));
			} catch (RemoteException e) {
				LogUtil.warnWithCause("KnoxMultifactorAuthenticationController", "syncMFAPolicy exception", e);
			}
		}

	}

}
