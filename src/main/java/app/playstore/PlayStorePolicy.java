/*
 * Holds the in-memory state of a single "AllowPlayStore" policy stored under profile type 24 and
 * under key 5701. saveProfile replaces the stored rows, and clearAndReload deletes them. Each then
 * calls updateState, which re-reads the value, looks up the Knox Play Store status and sends a
 * local broadcast so listeners refresh. The class is a lazily created singleton whose constructor
 * loads the state once.
 */
package app.playstore;

import android.content.ContentValues;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.DBAdapter;
import app.prefs.PrefUtils;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.util.SimplePolicy;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class PlayStorePolicy extends KeyedPolicyHandler<SimplePolicy>
{
	private static PlayStorePolicy instance = null;
	private String policyValue;
	private Integer enableSetting;
	private int enabledCount;



	private PlayStorePolicy()
	{
		// The inherited database field must be set before updateState runs, because updateState
		// reads through it.
		database = DBAdapter.getInstance();
		updateState();
	}



	public static PlayStorePolicy getInstance()
	{
		if(instance == null)
			instance = new PlayStorePolicy();

		return instance;
	}



	private void sendPolicyUpdateBroadcast()
	{
		Intent policyRefreshBroadcast = new Intent("ACTION_GROUP_POLICY_UPDATE");
		// Listeners read the "content type" extra, here 119, to tell which policy changed.
		policyRefreshBroadcast.putExtra("content type", 119);
		LocalBroadcastManager.getInstance(IdentityApplication.getInstance()).sendBroadcast(policyRefreshBroadcast);
	}



	@Override
	protected Map<String, PolicyMapping> getPolicyMappings()
	{
		return PlayStorePolicyDefinitions.getPolicyDefinitions();
	}



	@Override
	protected Map<Integer, SimplePolicy> getPolicyValues(String payloadName)
	{
		// The payload name is ignored, so every payload reads the same profile type 24 rows.
		return database.getProfilePolicies(24);
	}



	public Integer getEnableSetting()
	{
		return enableSetting;
	}



	public int getEnabledCount()
	{
		return enabledCount;
	}



	public String getPolicyValue()
	{
		return policyValue;
	}



	/**
	 * Clears only the cached fields; the database rows are kept and no broadcast is sent.
	 */
	public void reset2()
	{
		this.policyValue = null;
		this.enableSetting = null;
		this.enabledCount = 0;
	}



	public void clearAndReload()
	{
		DBAdapter.getInstance().deleteProfiles(24);
		updateState();
	}



	/**
	 * The plist value is stored as its string form; if "AllowPlayStore" is absent, the list stays
	 * empty and the delete below simply removes the old policy.
	 */
	public void saveProfile(NSDictionary plist)
	{
		NSObject allowPlayStorePolicy = plist.objectForKey("AllowPlayStore");
		List<ContentValues> policies = new ArrayList<ContentValues>();
		if(allowPlayStorePolicy != null)
		{
			ContentValues policyValues = new ContentValues();
			policyValues.put("policykey", 5701);
			policyValues.put("policyvalue", allowPlayStorePolicy.toString());
			policyValues.put("profiletype", 24);
			policies.add(policyValues);
		}

		DBAdapter adapter = DBAdapter.getInstance();
		// Deleting before inserting makes the save a full replacement, so at most one key 5701 row
		// is left.
		adapter.deleteProfiles(24);
		adapter.insertAll("profile", policies);
		PrefUtils.setBoolean("KNOX_GOOGLE_PLAY_CHANGED", true);
		updateState();
	}



	public void updateState()
	{
		Map<?, ?> applicationPolicies = database.getPolicyValueMap(24);
		// The cast assumes values are stored as strings, as saveProfile writes them.
		this.policyValue = (String) applicationPolicies.get(5701);

		this.enableSetting = null;
		this.enabledCount = 0;
		// A blank or missing value leaves enableSetting null and the count 0, and the status map
		// is not read. For example, value "true" with a status of 2 or 3 gives a count of 1, while
		// a status of 1 gives 0.
		if(StringUtils.isNotBlank(this.policyValue))
		{
			Map<?, ?> statusMap = database.getKnoxStatusMap("knox_googleplay");
			this.enableSetting = (Integer) statusMap.get("knox_googleplay_enable");
			if((this.enableSetting != null) && ((this.enableSetting == 3) || (this.enableSetting == 2)))
				this.enabledCount = 1;
		}

		sendPolicyUpdateBroadcast();
	}
}
