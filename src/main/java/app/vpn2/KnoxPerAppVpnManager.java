/*
 * Keeps the per_app_vpn or per_app_vpn2 table in step with one profile payload that maps app
 * packages to VPN names, plus an optional all-apps VPN stored under package "*". saveProfile picks
 * the table from the payload identifier. applySettings then compares the payload with the stored
 * rows, inserts new mappings and sets policy_status to 1 on rows that changed or are no longer
 * listed. Finally saveProfile sets a preference flag. Most writes happen only while LicenseStore
 * reports a Knox licence, and the base class reads the same tables back through getVpnNameMap to
 * report status.
 */
package app.vpn2;

import android.content.ContentValues;
import app.database.DBAdapter;
import app.knox5.KnoxApiLevel;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import java.util.Map;

public final class KnoxPerAppVpnManager extends KnoxVpnPayloadHandler {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static KnoxPerAppVpnManager manager = null;
    private KnoxPerAppVpnManager() {

    }

    /**
     * Inserts a live row with policy_status 0. An older row for the package is not touched here;
     * updateProfile marks it before calling this.
     */
    private void addProfile(String tableName, String packageName, String vpnName){
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("vpn_name", vpnName);
        values.put("policy_status", 0);

        long result = database.insertRow(tableName, values);
        LogUtil.debug("KnoxPerAppVpnManager", "addOneProfile: " + result);
    }

    public static KnoxPerAppVpnManager getInstance(){
        if(manager == null) {
            manager = new KnoxPerAppVpnManager();
        }
        return manager;
    }

    /**
     * The "!=" clause with "*" marks every per-app row but spares the all-apps row, which
     * markContainerAnyAsDeleted handles separately.
     */
    private void markAllAsDeleted(String tableName){
        String[] prm = new String[]{"*"};
        ContentValues values = new ContentValues();
        values.put("policy_status", 1);
        long result = database.updateTable(tableName, values, "package_name!=?", prm);
        LogUtil.debug("KnoxPerAppVpnManager", "markAllProfilesWithPackageNameAsDeleted: " + result);
    }
    
    /**
     * Both columns must match, so only this exact package and VPN pair is marked, and rows for the
     * same package under other VPNs are left alone.
     */
    private void markOneProfileAsDeleted(String tableName, String packageName, String vpnName){
        String where = "package_name=? AND vpn_name=?";
        String[] prm = new String[]{packageName, vpnName};
        ContentValues values = new ContentValues();
        values.put("policy_status", 1);
        long result = database.updateTable(tableName, values, where, prm);
        LogUtil.debug("KnoxPerAppVpnManager", "markOneProfileAsDeleted: " + result);
    }

    private void markContainerAnyAsDeleted(String tableName){
        String where = "package_name=?";
        String[] prm = new String[]{"*"};
        ContentValues values = new ContentValues();
        values.put("policy_status", 1);
        long result = database.updateTable(tableName, values, where, prm);
        LogUtil.debug("KnoxPerAppVpnManager", "markProfileWithContainerAnyAsDeleted: " + result);
    }

    /**
     * A different stored VPN means the old pair is marked and a new row is added, the same VPN
     * means nothing is written, and an absent package means a row is added. Writes happen only
     * under a Knox licence, and the map is not changed here.
     */
    private void updateProfile(String tableName, Map<String, String> storedList, String packageName, String vpnName){
        boolean isKnoxActivated = LicenseStore.isKnoxLicensed();
        if (storedList.containsKey(packageName))
        {
            if (!storedList.get(packageName).equals(vpnName)) {
            	if (isKnoxActivated) {
	                markOneProfileAsDeleted(tableName, packageName, storedList.get(packageName));
	                addProfile(tableName, packageName, vpnName);
            	}
            }
            else
            {
                LogUtil.debug("KnoxPerAppVpnManager", "the same pkg mapping to the same vpn is exist, so no need update");
            }
        }
        else if (!storedList.containsKey(packageName))
        {
        	if (isKnoxActivated) {
        		addProfile(tableName, packageName, vpnName);
        	}
        }
    }

	@Override
	Map<String, String> getVpnNameMap(boolean isPerAppVpn) {
		return isPerAppVpn ? database.getPerAppVpn2Map() : database.getPerAppVpnMap();
	}

	@Override
	Map<String, String> getPolicyKeyMap() {
		return VpnNameMappings.getPerAppVpnNames();
	}

	@Override
	boolean isKeySupported(String profileId, boolean isPerAppVpn) {
		return isPerAppVpn ? KnoxApiLevel.isApiLevelAtLeast9() : true;
	}
	
    /**
     * True only when both payload parts are absent and the chosen table has no stored mappings.
     */
    public boolean hasNoSettings(NSObject perAppVpn, NSObject allAppVpn, boolean isPerAppVpn) 
    {
        Map<String, String> currentPerAppVPN = database.getPerAppVpnMap();
    	if (isPerAppVpn) {
    		currentPerAppVPN = database.getPerAppVpn2Map();
    	}
    	
    	return perAppVpn == null && allAppVpn == null && currentPerAppVPN.size() == 0;
    }

    /**
     * A null where clause updates every row of the table, the all-apps row included.
     */
    public void markProfileAsDeleted(String tableName)
    {
        ContentValues values = new ContentValues();
        values.put("policy_status", 1);
        long result = database.updateTable(tableName, values, null, null);
        LogUtil.debug("KnoxPerAppVpnManager", "markProfileAsDeleted: " + result);
    }
    
    /**
     * Example: stored {a:v1, b:v2, *:w}, payload [{a,v1},{c,v3}] and all-apps "w2". Row a is kept,
     * c is inserted, (*,w) is marked and (*,w2) inserted, and the final loop marks b, the only key
     * left in the map.
     */
    public void applySettings(NSObject perAppVpn, NSObject allAppVpn, boolean isPerAppVpn){
        DBAdapter dbAdapter = DBAdapter.getInstance();
        boolean isKnoxActivated = LicenseStore.isKnoxLicensed();

        String table = "per_app_vpn";
        Map<String, String> currentPerAppVPN = dbAdapter.getPerAppVpnMap();
    	if (isPerAppVpn) {
            table = "per_app_vpn2";
            currentPerAppVPN = dbAdapter.getPerAppVpn2Map();
        }
    	
        if (perAppVpn == null)
        {
            LogUtil.debug("KnoxPerAppVpnManager", "No Per-App-Vpn settings.");
            if (isKnoxActivated) {
            	markAllAsDeleted(table);
            }
        }
        else
        {
            // perAppVpn must be an array of dictionaries each holding "package" and "vpn"; another
            // shape throws a ClassCastException or NullPointerException here.
            NSObject[] plistObjects = ((NSArray) perAppVpn).getArray();
            int arrLength = plistObjects.length;
            for (int i = 0; i < arrLength; ++i)
            {
                NSDictionary perAppVpnObj = (NSDictionary) plistObjects[i];
                String pkgName = perAppVpnObj.objectForKey("package").toString();
                updateProfile(table, currentPerAppVPN, pkgName, perAppVpnObj.objectForKey("vpn").toString());
                // Removing handled packages leaves only the stored mappings the payload no longer
                // lists.
                if(currentPerAppVPN.containsKey(pkgName))
                {
                    currentPerAppVPN.remove(pkgName);
                }
            }
        }
        
        if (allAppVpn == null)
        {
            LogUtil.debug("KnoxPerAppVpnManager", "No AllAppVpn settings");
            if (isKnoxActivated) {
            	markContainerAnyAsDeleted(table);
            }
        }
        else
        {
            // "*" is the package name used for the all-apps VPN entry
            updateProfile(table, currentPerAppVPN, "*", allAppVpn.toString());
            if(currentPerAppVPN.containsKey("*"))
            {
                currentPerAppVPN.remove("*");
            }
        }
        
        // This loop marks the leftover rows whether or not Knox is licensed.
        for(Map.Entry<String, String> profile : currentPerAppVPN.entrySet())
        {
            markOneProfileAsDeleted(table, profile.getKey(), profile.getValue());
        }
    }

    /**
     * Syncs the tables with one payload of the profile and flags the change, so the container
     * re-applies its VPN mappings.
     */
    @Override
    public void saveProfile(NSDictionary payload) {
        boolean isPerAppVpn = isPerAppPayload(getIdentifier(payload));
        applySettings(payload.objectForKey("perAppVpn"), payload.objectForKey("AllAppVpn"), isPerAppVpn);
        // The flag is set even when the tables did not change.
        PrefUtils.setBoolean(isPerAppVpn ? "KNOX_PERAPPVPN2_POLICY_CHANGED" : "KNOX_PERAPPVPN_POLICY_CHANGED", true);
    }
}
