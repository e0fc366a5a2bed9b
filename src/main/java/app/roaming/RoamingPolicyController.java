/*
 * Keeps roaming policies 601 to 604 in table 9. apply merges an incoming payload with the stored
 * rows, turns features back on for removed rows and writes back the merged list. loadPolicies
 * pushes stored values that are not yet applied to the device and records each result.
 * countCompliant caches the figures that hasPolicies and getCompliantCount return.
 */
package app.roaming;

import app.database.DBAdapter;
import app.log.LogUtil;
import policy.CachedPolicyController;
import app.policy6.SamsungAgentManager;
import app.util.SimplePolicy;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamingPolicyController extends CachedPolicyController
{
	/**
	 * Both fields are written only by countCompliant and keep their previous values until it runs
	 * again.
	 */
	private boolean policyExists;
	private int nonCompliantCount;

	/**
	 * Only the four names in RoamingPolicyKeys are read; other plist keys are ignored. Each policy
	 * keeps the plist value's string form and is created not yet applied.
	 */
	private List<SimplePolicy> parseRoamingPolicies(NSDictionary roamingPolicies)
	{
		LogUtil.debug("RoamingPolicyController", "getRoamingPolices-begin");

		List<SimplePolicy> list = new ArrayList<SimplePolicy>();

		Set<Map.Entry<Integer, String>> policySet = RoamingPolicyKeys.getPolicyNameById().entrySet();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, String> entry : policySet)
		{
			if (roamingPolicies.objectForKey(entry.getValue()) == null) continue;

			NSObject row = roamingPolicies.objectForKey(entry.getValue());
			sb.setLength(0);

			switch (entry.getKey())
			{
				case 601:
				case 602:
				case 603:
				case 604:
				{
					if (row != null)
					{
						sb.append(row.toString());
						SimplePolicy sp = new SimplePolicy(entry.getKey(), 9, sb.toString(), false, true);
						LogUtil.debug("RoamingPolicyController", sp.toString());
						list.add(sp);
					}
					break;
				}

				default:
				{
					break;
				}
			}
		}

		LogUtil.debug("RoamingPolicyController", "getRoamingPolices-end");

		return list;
	}



	/**
	 * Turns the policy's feature back on, whatever value was stored; for example, removing a 602
	 * row calls setRoamingPush(true).
	 */
	private void applyPolicy(SimplePolicy traverse)
	{
		RoamingManager manager = RoamingManagerFactory.getInstance();
		if (manager == null)
		{
			LogUtil.debug("RoamingPolicyController", "roamingmanager is null, maybe a non-safe device, return...");
			return;
		}
		switch (traverse.policyKey)
		{
			case 601:
			{
				boolean result = manager.setRoamingData(true);
				LogUtil.debug("RoamingPolicyController", "manager.setRoamingData(true): " + result);
				break;
			}

			case 602:
			{
				boolean result = manager.setRoamingPush(true);
				LogUtil.debug("RoamingPolicyController", "manager.setRoamingPush(true): " + result);
				break;
			}

			case 603:
			{
				boolean result = manager.setRoamingSync(true);
				LogUtil.debug("RoamingPolicyController", "manager.setRoamingSync(true): " + result);
				break;
			}

			case 604:
			{
				boolean result = manager.setRoamingVoiceCalls(true);
				LogUtil.debug("RoamingPolicyController", "manager.setRoamingVoiceCalls(true): " + result);
				break;
			}

			default:
			{
				LogUtil.debug("RoamingPolicyController", "object.mPolicyName is not found: " + traverse.policyKey);
				break;
			}
		}
	}



	/**
	 * Returns true and removes the match from nlist, so afterwards nlist holds only keys that had
	 * no stored row. Removing during the for-each is allowed only because the loop returns at
	 * once. Values compare case-insensitively, so "TRUE" against "true" keeps the applied flag.
	 */
	private boolean mergeExistingPolicy(SimplePolicy traverse, List<SimplePolicy> nlist)
	{
		for (SimplePolicy tp : nlist)
		{
			if (tp.policyKey == traverse.policyKey)
			{
				// same key with a different value: take the new value and mark it as not yet applied
				if (!tp.policyValue.equalsIgnoreCase(traverse.policyValue))
				{
					traverse.policyValue = tp.policyValue;
					traverse.policyResult = false;
				}
				nlist.remove(tp);
				return true;
			}
		}
		return false;
	}



	@Override
	public void reset()
	{
		// applyRemovals ignores its identifier, so this clears every roaming row.
		applyRemovals("com.telravio.mobile.roaming.safe");
	}



    @Override
	public void applyRemovals(String identifier)
	{
		LogUtil.debug("RoamingPolicyController", "resetRoamingPolicy--->Begin");
		DBAdapter adapter = DBAdapter.getInstance();
		// Every stored row is reverted before the table is emptied, so an empty table results in
		// no device calls.
		List<SimplePolicy> roaminglist = adapter.getPolicyList(9);
		LogUtil.debug("RoamingPolicyController", "roaminglist.size=" + roaminglist.size());
		for (SimplePolicy temp : roaminglist)
		{
			applyPolicy(temp);
		}
		adapter.deleteProfiles(9);
		LogUtil.debug("RoamingPolicyController", "resetRoamingPolicy--->End");
	}



	@Override
	public boolean apply(NSDictionary roamingPoliciesContent)
	{
	    // Unsupported devices return false before anything is read or written.
	    if (!isSupported())
		{
			LogUtil.info("RoamingPolicyController", "the safe entitlment is false");
			return false;
		}

		LogUtil.debug("RoamingPolicyController", "saveRoamingPolices-begin");

		// Assumes "content" is an NSArray; only its first dictionary is used, and an empty array
		// changes nothing yet still returns true.
		NSObject[] array = ((NSArray) roamingPoliciesContent.objectForKey("content")).getArray();

		if (array.length > 0)
		{
			NSDictionary roamingPolicies = (NSDictionary) array[0];
			DBAdapter adapter = DBAdapter.getInstance();
			List<SimplePolicy> olds = adapter.getPolicyList(9);
			List<SimplePolicy> news = parseRoamingPolicies(roamingPolicies);

			// For example, stored {601 false, 602 true} and incoming {601 true, 603 false} give
			// 601 updated to "true" and marked not applied, 602 dropped and setRoamingPush(true)
			// called, and 603 appended, so 601 and 603 are written.
			for (Iterator<SimplePolicy> ite = olds.iterator(); ite.hasNext();)
			{
				SimplePolicy traverse = ite.next();
				boolean exists = mergeExistingPolicy(traverse, news);
				if (!exists)
				{
					ite.remove();
					applyPolicy(traverse);
				}
			}
			olds.addAll(news);

			// The table is cleared first so the merged list replaces the stored rows instead of
			// adding to them.
			adapter.deleteProfiles(9);
			adapter.insertPolicies("profile", olds);
		}

		LogUtil.debug("RoamingPolicyController", "saveRoamingPolices-end");
		return true;
	}



	@Override
	protected int getTableId()
	{
		return 9;
	}



	@Override
	protected Map<String, Integer> getPolicyIndex(String payloadType)
	{
		return RoamingPolicyKeys.policyKeysByPayload.get(payloadType);
	}



	@Override
	public void countCompliant()
	{
		LogUtil.info("RoamingPolicyController", "checkRoamingNonCompilance-begin");

		// init the vars
		policyExists = false;
		nonCompliantCount = 0;

		SamsungAgentManager deviceState = SamsungAgentManager.getInstance();
		if (deviceState.isSafeDevice())
		{
			DBAdapter adapter = DBAdapter.getInstance();
			List<SimplePolicy> list = adapter.getPolicyList(9);

			if (list.size() > 0)
			{
				policyExists = true;
				//check the status
				for (SimplePolicy temp : list)
				{
					if ((temp.policyResult == false) && (temp.policySupported == true))
					{
						nonCompliantCount++;
					}
				}
			}
		}

		LogUtil.info("RoamingPolicyController", "mDoesPolicyExist: " + policyExists + " mNonCompliantPolicyNumber: " + nonCompliantCount);
	}



	@Override
	public boolean hasPolicies()
	{
		return this.policyExists;
	}



	/**
	 * Returns the count of supported, not-yet-applied rows from the last countCompliant.
	 */
	@Override
	public int getCompliantCount()
	{
		return this.nonCompliantCount;
	}



	@Override
	public JSONObject evaluatePolicy(NSObject object, String identifier) throws JSONException
	{
		return evaluate(object, identifier);
	}



	@Override
	public void loadPolicies()
	{
		LogUtil.debug("RoamingPolicyController", "loadRoamingPolicies--->Begin");
		DBAdapter adapter = DBAdapter.getInstance();
		List<SimplePolicy> roaminglist = adapter.getPolicyList(9);
		// On non-SAFE devices nothing is applied and nothing is written back.
		RoamingManager manager = RoamingManagerFactory.getInstance();
		if (manager == null)
		{
			LogUtil.debug("RoamingPolicyController", "roamingmanager is null, maybe a non-safe device, return...");
			return;
		}

		for (SimplePolicy temp : roaminglist)
		{
			// Skips unsupported rows and rows already applied, so a repeat call retries only
			// failed or new rows.
			if ((temp.policySupported != true) || (temp.policyResult == true)) continue;

			switch (temp.policyKey)
			{
				case 601:
					// Boolean.valueOf is true only for "true" in any letter case; any other value,
					// null included, disables the feature.
					temp.policyResult = manager.setRoamingData(Boolean.valueOf(temp.policyValue));
					break;

				case 602:
					temp.policyResult = manager.setRoamingPush(Boolean.valueOf(temp.policyValue));
					break;

				case 603:
					temp.policyResult = manager.setRoamingSync(Boolean.valueOf(temp.policyValue));
					break;

				case 604:
					temp.policyResult = manager.setRoamingVoiceCalls(Boolean.valueOf(temp.policyValue));
					break;

				default:
					LogUtil.debug("RoamingPolicyController", "unknown policy name: " + temp.policyKey);
					break;
			}
		}

		// The updated results are persisted so that later countCompliant calls see them.
		adapter.insertPolicies("profile", roaminglist);
		LogUtil.debug("RoamingPolicyController", "loadRoamingPolicies--->end");
	}
}
