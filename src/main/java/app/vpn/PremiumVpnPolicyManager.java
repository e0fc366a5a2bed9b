/*
 * Stores and syncs one Knox VPN setting, policy code 825 ("VPNModeOfOperation"), for the payload
 * type "com.telravio.profile.vpn.knox.general.payload". saveProfile replaces the stored row for
 * code 825 in the "profile" table with a fresh one (profile type 19, result false) and raises a
 * preference flag. getPolicyValues reads rows of profile type 19 back. syncKnoxPolicy asks the
 * Knox agent service to sync code 825, but only when a live row exists whose result is not 1.
 * resetProfiles marks rows with profile type -1, which hides them from syncKnoxPolicy until
 * saveProfile writes a new row.
 */
package app.vpn;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.RemoteException;

import app.database.DBAdapter;
import app.knox.aidl.KnoxAgentService;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;
import app.util.SimplePolicy;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.HashMap;
import java.util.Map;

public final class PremiumVpnPolicyManager extends KeyedPolicyHandler<SimplePolicy>{

	private static PremiumVpnPolicyManager instance;

	private PremiumVpnPolicyManager() {}

	/**
	 * Synchronized so that two threads calling this at the same time still share one lazily
	 * created instance.
	 */
	public static synchronized PremiumVpnPolicyManager getInstance() {
		if (null == instance) {
			instance = new PremiumVpnPolicyManager();
		}
		return instance;
	}

	@Override
	protected Map<String, PolicyMapping> getPolicyMappings() {
		// build Knox VPN code/name/handler mappings
		Map<String, Integer> premiumVpnPolicies = new HashMap<>();
		premiumVpnPolicies.put("VPNModeOfOperation", 825);
		Map<String, PolicyMapping> knoxKeyedPolicies = new HashMap<>();
		// Only the middle slot of the mapping is filled; it maps the payload key
		// "VPNModeOfOperation" to code 825.
		knoxKeyedPolicies.put("com.telravio.profile.vpn.knox.general.payload",
				new PolicyMapping(null, premiumVpnPolicies, null));
		return knoxKeyedPolicies;
	}

	@Override
	protected Map<Integer, SimplePolicy> getPolicyValues(String type){
		// The type argument is ignored; every call returns the rows under profile type 19, the
		// same type saveProfile writes.
		return database.getProfilePolicies(19);
	}

	@SuppressLint("Range")
	public void syncKnoxPolicy(){
		final String LOGTAG = "PremiumVpnPolicyManager";
		DBAdapter dbAdapter = DBAdapter.getInstance();

		// Starting at 1 means that a null cursor, or no matching row, is treated as already
		// synced, and the agent is not called.
		int policyResult = 1;

		String strSQL = "policykey = 825 and profiletype <> -1";
		Cursor cursor = dbAdapter.queryTable("profile", null, strSQL, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				policyResult = cursor.getInt(cursor.getColumnIndex("policyresult"));
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		// A row written by saveProfile carries policyresult false, so it fails this test and
		// reaches the agent call below.
		if(policyResult == 1 ) {
			return;
		}
		KnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
		boolean result = false;
		if(knoxAgentService != null){
			try {
				result = knoxAgentService.syncKnoxPolicy(825);
			} catch (RemoteException e) {
				LogUtil.debug(LOGTAG, "syncKnoxPolicy="+e );
			}
		}
		LogUtil.debug(LOGTAG, "result="+result);
	}

	public void resetProfiles() {
		DBAdapter dbAdapter = DBAdapter.getInstance();
		ContentValues cv = new ContentValues();
		// The rows are relabelled instead of deleted, so the "profiletype <> -1" filter in
		// syncKnoxPolicy skips them.
		cv.put("profiletype", -1);
		String whereClause = "policykey = 825";
		dbAdapter.updateTable("profile", cv, whereClause, null);
		LogUtil.debug("PremiumVpnPolicyManager", "resetProfiles--end");
	}

	@Override
	public void saveProfile(NSDictionary payloadContentDict) {
		NSObject vpnModeobj = payloadContentDict.objectForKey("VPNModeOfOperation");

		if (vpnModeobj != null) {
			LogUtil.debug("PremiumVpnPolicyManager", "obj.toString:"
					+ vpnModeobj.toString());
			// Boolean.valueOf is true only for the text "true" in any letter case; any other text,
			// such as "1", gives false and is stored as 0.
			Boolean vpnModeOfOperation = Boolean.valueOf(vpnModeobj.toString());

			DBAdapter dbAdapter = DBAdapter.getInstance();
			final String table = "profile";

			String whereClause = "policykey = 825";
			// Deleting before inserting keeps at most one row for code 825. If the insert then
			// fails, no row is left.
			dbAdapter.deleteRows(table, whereClause, null);

			ContentValues cv = new ContentValues();
			cv.put("policykey", 825);
			cv.put("policyvalue", vpnModeOfOperation ? 1 : 0);
			cv.put("profiletype", 19);
			cv.put("policyresult", false);

			// insertRow returns -1 on failure; that outcome is only logged, and the flag below is
			// still set.
			boolean success = dbAdapter.insertRow(table, cv) != -1;
			LogUtil.debug("PremiumVpnPolicyManager", "saveProfile success:" + success);
			// The Knox provider reports this flag, so the container applies the new mode.
			PrefUtils.setBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", true);
		}

	}
}
