/*
 * Keeps the common restriction profile (profile type 2) in the profile table and applies its rows
 * to the device through RestrictionPolicyMap. apply stores one row per restriction found in the
 * payload plus four metadata rows. loadPolicies reads those rows, decides per key whether the
 * device supports it, applies the supported ones and writes the results back. refresh reloads the
 * cache and counts supported rows whose result is still false. Clearing first sets each supported
 * stored restriction back to true on the device, then deletes the rows.
 */
package app.policy3;

import android.content.ContentValues;
import android.content.Context;
import android.os.Build;

import app.database.DBAdapter;
import app.log.LogUtil;
import app.policy6.ProfileInfo;
import app.policy6.SamsungAgentManager;
import app.security.AfwUtils;
import app.util.SimplePolicy;

import policy.CachedPolicyController;

import com.telravio.directcontrol.IdentityApplication;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class RestrictionPolicyController extends CachedPolicyController {
    
	/**
	 * Set only by refresh: the number of cached policies that are supported but whose policyResult
	 * is false.
	 */
	private int pendingPolicyCount;
    
	/**
	 * Returns the controller's own cache map, so changes made through it change the cache.
	 */
	public Map<Integer, SimplePolicy> getCachedPolicies() {
		return cache;
	}
	
	@Override
    protected int getTableId() {
    	return 2;
    }

	private void clearPoliciesByType(int type) {
        LogUtil.debug("RestrictionPolicyController", "clearPolicy: " + type);
        DBAdapter dbAdapter = DBAdapter.getInstance();
         // The rows are read before the delete below so their keys are known when resetting; rows
         // marked unsupported are not sent to the device.
         List<SimplePolicy> policies = dbAdapter.getPolicyList(type);
        for (SimplePolicy policy: policies) {
        	if (policy.policySupported)
                RestrictionPolicyMap.setPolicyValue(policy.policyKey, true, RestrictionPolicyProvider.getSettings());
        }
        int deleted = DBAdapter.getInstance().deleteRows
        		("profile", "profiletype=?", 
        		new String[] { String.valueOf(type) });
        LogUtil.debug("RestrictionPolicyController", 
        		"clearPolicy size: " + policies.size() + " row deleted: " + deleted);
	}

    private void clearRestrictionPolicy() {
        LogUtil.debug("RestrictionPolicyController", "clearRestrictionPolicy");
        clearPoliciesByType(2);
	}
    
    @SuppressWarnings("deprecation")
	private void loadCommonPolicies() {
        LogUtil.debug("RestrictionPolicyController", "loadCommonRestrictionPolicies-begin");
    	DBAdapter dbAdapter = DBAdapter.getInstance();
        List<SimplePolicy> policies = dbAdapter.getPolicyList(2);
        Context context = IdentityApplication.getInstance().getApplicationContext();
        boolean isSafe = SamsungAgentManager.getInstance().isSafeDevice();
        for (SimplePolicy policy: policies) {
            LogUtil.debug("RestrictionPolicyController", "object: " +  policy.toString());
        	// Every row starts supported; only keys 21, 22 to 25 and 53 can turn unsupported
        	// below.
        	policy.policySupported = true;
        	switch (policy.policyKey) {
        	   case 21: {
        		   // On a device that is not a safe device, key 21 is unsupported when not in AFW
        		   // mode on API level 29 (Q) or higher. Example: non-safe, no AFW, API 30 gives
        		   // unsupported, so it is not applied and refresh does not count it.
        		   if (!SamsungAgentManager.getInstance().isSafeDevice()) {
        		      if (!AfwUtils.isAfwMode(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        			     policy.policySupported = false;
        		      } else {
        		     	 policy.policySupported = true;
        		      }
        		   }
        		   AfwUtils.isProfileOwner(context);
        		   break;
        	   }
        	   // profile metadata entries are not device policies
        	   case 22: 
        	   case 23:
        	   case 24:
        	   case 25: {
        		   policy.policySupported = false;
        		   break;
           	   }
        	   case 53: {
        		   // Key 53 stays supported only when the app is device owner or the device is a
        		   // safe device.
        		   if (!AfwUtils.isDeviceOwner(context) && !isSafe) {
        			 policy.policySupported = false;
        		   }
        		   break;
        	   }
        	}
        	RestrictionSettings settings = RestrictionPolicyProvider.getSettings();
        	if (policy.policySupported) {
        	   // Boolean.valueOf enables only for "true" in any case, and the device call's
        	   // outcome becomes policyResult.
        	   boolean value = Boolean.valueOf(policy.policyValue);
               policy.policyResult = RestrictionPolicyMap.setPolicyValue(policy.policyKey, value, settings);			              
         	} 
         }
        // The rows, now carrying support flags and results, go back to the profile table through
        // insertPolicies.
        dbAdapter.insertPolicies("profile", policies);
        LogUtil.debug("RestrictionPolicyController", "loadCommonRestrictionPolicies-end");
    }
    
  
    private void saveRestrictionPayload(NSDictionary payload) {
        LogUtil.debug("RestrictionPolicyController", "saveRestrictionProfilePayload-begin");
        NSArray wrapper = (NSArray)payload.objectForKey("content");
        LogUtil.info("RestrictionPolicyController", "the common restriction payload has number of contents: " 
                + wrapper.getArray().length);
        // Only the first entry of "content" is read, and it must be a dictionary; an empty array
        // changes nothing.
        if (wrapper.getArray().length > 0) {
            NSDictionary capability = (NSDictionary)wrapper.getArray()[0];
            ProfileInfo profile = new ProfileInfo(payload);
            // Existing type 2 rows are cleared before any new row is known. A payload naming no
            // table policy still clears them and then returns early below with nothing stored.
            clearRestrictionPolicy();
            Object[][] policyTable = RestrictionPolicyMap.getPolicyTable();
            DBAdapter dbAdapter = DBAdapter.getInstance();
            List<ContentValues> valuesArray = new ArrayList<ContentValues>();
            for (int index = 0; index < policyTable.length; index++) {
               Object[] items = policyTable[index];
               String policyName = (String)items[0];
               int policyKey = (Integer)items[1];
               // Each policy table row pairs a payload name with a key, and names missing from the
               // payload get no row. A present value is read as an NSNumber and stored as "true"
               // or "false", with result false until loadPolicies applies it.
               if (capability.objectForKey(policyName) != null) {
            	   LogUtil.debug("RestrictionPolicyController", "policyName:" + policyName + "  policyKey:" + policyKey);
                   boolean policyEnabled = ((NSNumber)capability.objectForKey(policyName)).boolValue();
                   ContentValues values = new ContentValues();                                     
                   values.put("policykey", Integer.valueOf(policyKey));
                   values.put("policyvalue", String.valueOf(policyEnabled));
                   values.put("profiletype", Integer.valueOf(2));
                   values.put("policyresult", false);
                   values.put("policysupport", true);
                   valuesArray.add(values);
        	   } 
            }
            LogUtil.debug("RestrictionPolicyController", "valuesArray.size(): " + valuesArray.size());
            if (valuesArray.isEmpty()) {
            	return;
            }
            
            // profile metadata: name, identifier, version and removal flag
            ContentValues values = new ContentValues();                                
            // loadCommonPolicies marks these four rows unsupported, so they are never sent to the
            // device or counted by refresh.
            values.put("policykey", Integer.valueOf(22));
            values.put("policyvalue", profile.getDisplayName());
            values.put("profiletype", Integer.valueOf(2));
            valuesArray.add(values);
            values = new ContentValues();                                 
            values.put("policykey", Integer.valueOf(23));
            values.put("policyvalue", profile.getIdentifier());
            values.put("profiletype", Integer.valueOf(2));
            valuesArray.add(values);
            values = new ContentValues();                         	
            values.put("policykey", Integer.valueOf(24));
            values.put("policyvalue", profile.getVersion());
            values.put("profiletype", Integer.valueOf(2));
            valuesArray.add(values);
            values = new ContentValues();                     
            values.put("policykey", Integer.valueOf(25));
            values.put("policyvalue", String.valueOf(profile.isRemovalDisallowed()));
            values.put("profiletype", Integer.valueOf(2));
            valuesArray.add(values);
            dbAdapter.insertAll("profile", valuesArray);
       }
       LogUtil.debug("RestrictionPolicyController", "saveRestrictionProfilePayload-end");
    }
    
  @Override
  public void reset() {
	  applyRemovals("com.telravio.mobile.restrictions");
   }

   @Override
   public void applyRemovals(String payloadType) {
      clearRestrictionPolicy();
   }
   
   @Override
   public boolean apply(NSDictionary payload) {
	  LogUtil.debug("RestrictionPolicyController", "savePolicy-begin");
      saveRestrictionPayload(payload);
      LogUtil.debug("RestrictionPolicyController", "savePolicy-end");
      return true;
   }

   @Override
   public boolean hasPolicies() {
	   return cache != null && cache.size() > 0;
   }

    @Override
   public JSONObject evaluatePolicy(NSObject payload, String payloadType) throws JSONException {		
	   return evaluate(payload, payloadType);	
    }

   @Override
    public int getCompliantCount() {
	   // Returns the count from the last refresh, or zero if refresh has not run on this instance.
	   return pendingPolicyCount;
   }
    
	@Override
	protected Map<String, Integer> getPolicyIndex(String payloadType) {
		return RestrictionPolicyMap.payloadPolicies.get(payloadType);
	}
	
	@Override
	public void loadPolicies() {
	   LogUtil.debug("RestrictionPolicyController", "loadRestrictionPolicies-start");
	   loadCommonPolicies();
	   LogUtil.debug("RestrictionPolicyController", "loadRestrictionPolicies-end");
	}
	
	@Override
	public void refresh() {
		// The count restarts from zero and is rebuilt from the reloaded cache. Example: one
		// supported row with result false, one supported with result true and one unsupported with
		// result false give a count of 1.
		pendingPolicyCount = 0;
		cache = database
				.getProfilePolicies(2);
		if (cache != null) {
		   Map<Integer, SimplePolicy> map = 
	      				cache;
		   Iterator<SimplePolicy> iter = map.values().iterator();
		   while (iter.hasNext()) {
				SimplePolicy p = iter.next();
				if (p.policySupported) {
					if (!p.policyResult) pendingPolicyCount++;
					}
				}
		   }	
	    }
	
		@Override
		public void load(File checkPointFolder) {
            // Reloads the cache without recounting pendingPolicyCount; the folder argument is not
            // read.
            cache = database
          				.getProfilePolicies(2);
		}
	
}
