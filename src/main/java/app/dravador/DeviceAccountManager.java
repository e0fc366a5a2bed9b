/*
 * Stores the Knox device account whitelist and blacklist in the knox_account_policy table and
 * reads them back as policy values keyed by list type. saveProfile replaces the table with up to
 * two fresh rows and raises a preference flag. clearAccountPolicy marks every row with status 4
 * instead of removing it, and getPolicyValues skips rows so marked. The KeyedPolicyHandler base
 * receives its payload definitions from DeviceAccountKeys.
 */
package app.dravador;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import app.database.DBAdapter;
import app.log.LogUtil;
import app.policy7.KeyedPolicyHandler;
import app.policy7.PolicyMapping;
import app.prefs.PrefUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PListUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the Knox device account policies:
 *  knox_device_account_blacklist
 *  knox_device_account_whitelist
 */
public final class DeviceAccountManager extends KeyedPolicyHandler<String> { 

    private static DeviceAccountManager instance;
    private DeviceAccountManager() {}
	
    /**
     * The single instance is created on the first call and returned on every later one.
     */
    public static DeviceAccountManager getInstance() {
    	if (instance == null) {
    		instance = new DeviceAccountManager();
    	}
    	return instance;
    }

    @Override
    protected Map<String, PolicyMapping> getPolicyMappings() {
    	return DeviceAccountKeys.getPayloadDefinitions();
    }
    
    @Override
    @SuppressLint("Range")
    protected Map<Integer, String> getPolicyValues(String dummy) {
	  // The argument is not read. Every non-deleted row contributes, and a later row of the same
	  // type overwrites an earlier one; after clearAccountPolicy the map comes back empty.
	  Map<Integer, String> result = new HashMap<Integer, String>();
	  // rows with status 4 are marked as deleted
	  String[] selectionArgs = { 
	     String.valueOf(4),  
	  };
	  Cursor cursor = database.queryTable("knox_account_policy", null,
	      "status <>?", selectionArgs, null);
	  if (cursor != null) {
	     if (cursor.moveToFirst()) {
	        do {
	           int type = cursor.getInt(cursor.getColumnIndex("type"));
	           String list = cursor.getString(cursor.getColumnIndex("list"));
	           result.put(type, list);
	        } while (cursor.moveToNext());
	     }
	     if (!cursor.isClosed()) {
	        cursor.close();
	     }
	  }
	  return result;
    }
    
    public void clearAccountPolicy() {
       ContentValues values = new ContentValues();
       // mark all rows as deleted
       values.put("status", Integer.valueOf(4));
       // A null where clause and null args make the update reach every row.
       DBAdapter.getInstance().updateTable("knox_account_policy", 
    		   values, null, null);
    }
    
    public void saveProfile(NSDictionary payload) {
    	  LogUtil.debug("DeviceAccountManager", "saveProfile-start");
    	  NSArray whiteList = (NSArray)payload.objectForKey
    			  ("ContainerAccountsAdditionWhiteList");
    	  NSArray blackList = (NSArray)payload.objectForKey
    			  ("ContainerAccountsAdditionBlackList");
          DBAdapter db = DBAdapter.getInstance();
          // Rows are removed outright before inserting. A payload with neither list therefore
          // leaves the table empty, yet the changed flag below is still set.
          db.deleteAll("knox_account_policy");
          ContentValues values;
          if (blackList != null) {
             values = new ContentValues();
             // The array is stored as its JSON property list text with status 1, and
             // getPolicyValues returns that text unchanged as the list string.
             values.put("list", PListUtils.toJSONPropertyList(blackList));
             values.put("status", Integer.valueOf(1));
             values.put("type", DeviceAccountKeys.TYPE_BLACKLIST);
             db.insertRow("knox_account_policy", values);
          }
                    
          if (whiteList != null) {
              values = new ContentValues();
              values.put("list", PListUtils.toJSONPropertyList(whiteList));
              values.put("status", Integer.valueOf(1));
              values.put("type", DeviceAccountKeys.TYPE_WHITELIST);
              db.insertRow("knox_account_policy", values);
           }
          
           PrefUtils.setBoolean("KNOX_DEVICE_ACCOUNT_CHANGED", true);
      	   LogUtil.debug("DeviceAccountManager", "saveProfile-end");
     }
    
}
