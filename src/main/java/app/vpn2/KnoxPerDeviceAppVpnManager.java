/*
 * Keeps the per_device_app_vpn or per_device_app_vpn2 table in step with one payload that maps
 * packages to device VPN names, plus an optional all-device VPN stored under package "*".
 * saveProfile chooses the table from the payload identifier and calls applySettings. applySettings
 * inserts new or changed mappings and sets policy_status to 1 on replaced or unlisted rows, then a
 * preference flag records the change. The all-device entry is processed only on Knox API level 11
 * or higher, and most writes also need a Knox licence.
 */
package app.vpn2;

import android.content.ContentValues;
import app.knox5.KnoxApiLevel;
import app.license.LicenseStore;
import app.log.LogUtil;
import app.prefs.PrefUtils;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

public final class KnoxPerDeviceAppVpnManager extends KnoxVpnPayloadHandler {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static KnoxPerDeviceAppVpnManager manager = null;
    private KnoxPerDeviceAppVpnManager() {

    }

    /**
     * New rows start with policy_status 0; the caller has already marked any older row for the
     * same package.
     */
    private void addProfile(String tableName, String packageName, String vpnName){
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("vpn_name", vpnName);
        values.put("policy_status", 0);

        long result = database.insertRow(tableName, values);
        LogUtil.debug("KnoxPerDeviceAppVpnManager", "addOneProfile: " + result);
    }

    public static KnoxPerDeviceAppVpnManager getInstance(){
        if(manager == null) {
            manager = new KnoxPerDeviceAppVpnManager();
        }
        return manager;
    }

    /**
     * Marks every row except the "*" row, because the clause excludes that package name.
     */
    private void markAllAsDeleted(String tableName){
        String[] prm = new String[]{"*"};
        ContentValues values = new ContentValues();
        values.put("policy_status", 1);
        long result = database.updateTable(tableName, values, "package_name!=?", prm);
        LogUtil.debug("KnoxPerDeviceAppVpnManager", "markAllProfilesWithPackageNameAsDeleted: " + result);
    }
    
    /**
     * Matching both package and VPN limits the update to one mapping.
     */
    private void markOneProfileAsDeleted(String tableName, String packageName, String vpnName){
        String where = "package_name=? AND vpn_name=?";
        String[] prm = new String[]{packageName, vpnName};
        ContentValues values = new ContentValues();
        values.put("policy_status", 1);
        long result = database.updateTable(tableName, values, where, prm);
        LogUtil.debug("KnoxPerDeviceAppVpnManager", "markOneProfileAsDeleted: " + result);
    }

    /**
     * Marks only the all-device row, the counterpart of markAllAsDeleted.
     */
    private void markDeviceAnyAsDeleted(String tableName){
        String where = "package_name=?";
        String[] prm = new String[]{"*"};
        ContentValues values = new ContentValues();
        values.put("policy_status", 1);
        long result = database.updateTable(tableName,  values, where, prm);
        LogUtil.debug("KnoxPerDeviceAppVpnManager", "markProfileWithDeviceAnyAsDeleted: " + result);
    }

    /**
     * If the stored VPN differs, the old pair is marked and a new row is added. If it is the same,
     * nothing is written. If the package is absent, a row is added. Every write here needs a Knox
     * licence.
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
                LogUtil.debug("KnoxPerDeviceAppVpnManager", "the same pkg mapping to the same vpn is exist, so no need update");
            }
        }
        else if (!storedList.containsKey(packageName))
        {
            if (isKnoxActivated) {
                addProfile(tableName, packageName, vpnName);
            }
        }
    }

    /**
     * Overrides the parent's hook to return false for device-level payloads; KnoxPerAppVpnManager
     * does not override it.
     */
    @Override
    protected boolean shouldCheckSavedOwnership() {
        return false;
    }

	@Override
	Map<String, String> getVpnNameMap(boolean isPerAppVpn) {
		return isPerAppVpn ? database.getPerDeviceAppVpn2Map() : database.getPerDeviceAppVpnMap();
	}

	@Override
	Map<String, String> getPolicyKeyMap() {
		return VpnNameMappings.getPerDeviceVpnNames();
	}

	/**
	 * The "AllDeviceAppVpn" key, matched ignoring case, needs API level 11. Other keys need level
	 * 9 for per-app payloads and are always supported otherwise.
	 */
	@Override
	boolean isKeySupported(String profileId, boolean isPerAppVpn) {
		if (StringUtils.equalsIgnoreCase(profileId, "AllDeviceAppVpn")) {
			return KnoxApiLevel.isApiLevelAtLeast11();
		} else {
			return isPerAppVpn ? KnoxApiLevel.isApiLevelAtLeast9() : true;
		}
	}
	
    /**
     * True only if both payload parts are null and the selected table holds no mappings.
     */
    public boolean hasNoSettings(NSObject deviceApps, NSObject deviceAll, boolean isPerAppVpn) 
    {
        Map<String, String> currentDevicePerAppVPN = database.getPerDeviceAppVpnMap();
    	if (isPerAppVpn) {
    		currentDevicePerAppVPN = database.getPerDeviceAppVpn2Map();
    	}
    	
    	return deviceApps == null && deviceAll == null && currentDevicePerAppVPN.size() == 0;
    }

    /**
     * With no where clause, every row in the table is marked.
     */
    public void markProfileAsDeleted(String tableName) {
        ContentValues values = new ContentValues();
        values.put("policy_status", 1);
        long result = database.updateTable(tableName, values, null, null);
        LogUtil.debug("KnoxPerDeviceAppVpnManager", "markProfileAsDeleted: " + result);
    }
    
    /**
     * Example: stored {a:v1, *:w} with payload [{a,v2}] and all-device "w". Row (a,v1) is marked
     * and (a,v2) inserted, and "*" matches, so it is left as is; both keys leave the map, so the
     * final loop writes nothing.
     */
    public void applySettings(NSObject deviceApps, NSObject deviceAll, boolean isPerAppVpn){
        boolean isKnoxActivated = LicenseStore.isKnoxLicensed();

        String table = "per_device_app_vpn";
        Map<String, String> currentDevicePerAppVPN = database.getPerDeviceAppVpnMap();
    	if (isPerAppVpn) {
            table = "per_device_app_vpn2";
            currentDevicePerAppVPN = database.getPerDeviceAppVpn2Map();
        }
                
        if (deviceApps == null)
        {
            LogUtil.debug("KnoxPerDeviceAppVpnManager", "No Per-Device-App-Vpn settings.");
            if (isKnoxActivated) {
            	markAllAsDeleted(table);
            }
        }
        else
        {
            // deviceApps must be an array of dictionaries with "package" and "vpn"; other shapes
            // throw a ClassCastException or NullPointerException.
            NSObject[] plistObjects = ((NSArray) deviceApps).getArray();
            int arrLength = plistObjects.length;
            for (int i = 0; i < arrLength; ++i) {
                NSDictionary perDeviceAppVpnObj = (NSDictionary) plistObjects[i];
                String pkgName = perDeviceAppVpnObj.objectForKey("package").toString();
                updateProfile(table, currentDevicePerAppVPN, pkgName, perDeviceAppVpnObj.objectForKey("vpn").toString());
                // Dropping each handled package means the map ends up holding only mappings
                // missing from the payload.
                if(currentDevicePerAppVPN.containsKey(pkgName))
                {
                    currentDevicePerAppVPN.remove(pkgName);
                }
            }
        }
        
        // Below level 11, deviceAll is ignored and a stored "*" stays in the map, so the final
        // loop marks that row.
        if (KnoxApiLevel.isApiLevelAtLeast11()) {
            if (deviceAll == null) {
                LogUtil.debug("KnoxPerDeviceAppVpnManager", "No AllDeviceAppVpn settings");
                if (isKnoxActivated) {
                	markDeviceAnyAsDeleted(table);
                }
            } else {
                // "*" is the package name used for the all-apps VPN entry
                updateProfile(table, currentDevicePerAppVPN, "*", deviceAll.toString());
                if(currentDevicePerAppVPN.containsKey("*")) {
                    currentDevicePerAppVPN.remove("*");
                }
            }
        }
        
        // These leftover rows are marked even without a Knox licence.
        for(Map.Entry<String, String> profile : currentDevicePerAppVPN.entrySet())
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
        applySettings(payload.objectForKey("perDeviceAppVpn"), payload.objectForKey("AllDeviceAppVpn"), isPerAppVpn);
        // Set on every save, whatever the tables did.
        PrefUtils.setBoolean(isPerAppVpn ? "KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED" : "KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);
    }
}
