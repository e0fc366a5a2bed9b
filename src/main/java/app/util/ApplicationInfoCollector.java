/*
 * Builds a JSON array describing installed apps, and an MD5 fingerprint of such an array.
 * getApplicationBasicInfo first collects launchable, listed and Knox-container apps into a map
 * keyed by package name. Then, on devices where isSafeDevice holds and extra reporting is
 * requested, the put* methods add size and usage fields to entries already in that map; packages
 * missing from the map are ignored. Agent-service fields are written before the Knox ones, so for
 * a package both sources report, the Knox values remain. getHashedAppList does not use the map and
 * works on any array whose objects have Name, Identifier and Version keys.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.telravio.directcontrol.IdentityApplication;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.DBAdapter;
import app.knox.ContainerManagerBase;
import app.knox.KnoxContainerController;
import app.knox.aidl.AgentService;
import app.knox.aidl.AppUsageStats;
import app.log.LogUtil;
import app.policy6.SamsungAgentManager;

public final class ApplicationInfoCollector {
    private static final String tag = "ApplicationInfoCollector";
   
    /**
     * Stores one app as a JSON object with the keys Identifier, Version and Name, keyed by package
     * name, so a later call for the same package replaces the earlier entry. Version joins the
     * version name and code: "2.1" and 45 give "2.1 (45)", and a null version name gives "null
     * (45)" through string concatenation.
     */
    private static void putAppEntry(HashMap<String, JSONObject> apps, String packageName, String appVersion, int versionCode, String appName) throws JSONException {
    	JSONObject appInfo = new JSONObject();
    	appInfo.put("Identifier", packageName);
		appInfo.put("Version", appVersion + " (" + versionCode + ")");
		appInfo.put("Name", appName);
		
		apps.put(packageName, appInfo);
    }
    
	/**
	 * A RemoteException is logged and yields null, which callers treat as no data. The service
	 * must be non-null, since only RemoteException is caught here; the only caller passes a
	 * service already checked for null.
	 */
	private static AppUsageStats[] getAllAppLastUsage  (AgentService agentService) {
		LogUtil.debug(tag,"getAllAppLastUsage-begin");
		AppUsageStats[] lastUsageInfoArray = null;
		
		try
		{
			lastUsageInfoArray = agentService.getAllAppLastUsage();
		}
		catch (RemoteException e)
		{
			LogUtil.debug(tag, e.getMessage());
		}
		
    	LogUtil.debug(tag,"getAllAppLastUsage-end result: " + lastUsageInfoArray);
		return lastUsageInfoArray;
	}
    
    /**
     * Adds size and usage fields from the Knox container's ApplicationPolicy to apps already in
     * the map. It does nothing unless the policy manager is a KnoxContainerController with a
     * container manager. A SecurityException from any Knox call is logged and ends the loop,
     * keeping the entries filled so far. Each matched package costs four extra size queries.
     */
    private static void putKnoxAppLastUsage(Map<String, JSONObject> apps) throws JSONException {
    	LogUtil.debug(tag,"getAllAppLastUsageInMapKnox-begin");
    	try
    	{
			ContainerManagerBase policyManager = SamsungAgentManager.getInstance().getPolicyManager();
            if (policyManager instanceof KnoxContainerController)
            {
                KnoxContainerManager containerManager = ((KnoxContainerController)policyManager).getContainerManager();
                if(containerManager != null)
                {
                    ApplicationPolicy appPolicy = containerManager.getApplicationPolicy();
                    AppInfoLastUsage[] lastUsageInfoArray = appPolicy.getAllAppLastUsage();
                    if(lastUsageInfoArray != null)
                    {
                    	for (AppInfoLastUsage info : lastUsageInfoArray)
                    	{
                    		JSONObject appInfo = apps.get(info.packageName);
                    		if (appInfo != null)
                    		{
                    			appInfo.put("AppCacheSize", appPolicy.getApplicationCacheSize(info.packageName));
                    			appInfo.put("AppCodeSize", appPolicy.getApplicationCodeSize(info.packageName));
                    			appInfo.put("AppDataSize", appPolicy.getApplicationDataSize(info.packageName));
                    			appInfo.put("AppTotalSize", appPolicy.getApplicationTotalSize(info.packageName));
                    			appInfo.put("LastAppUsage", info.lastAppUsage);
                    			appInfo.put("LastLaunchTime", info.lastLaunchTime);
                    		}
                    	}
                    }
                }
            }
    	}
    	catch(SecurityException e)
    	{
			LogUtil.warnWithCause(tag, "getAllAppLastUsageInMapKnox", e);
    	}
    	LogUtil.debug(tag,"getAllAppLastUsageInMapKnox-end");
	}

    /**
     * Fills the same fields as the Knox variant, but from the agent service. Each record whose
     * package is already in the map gets four sizes, one remote call each, plus lastAppUsage and
     * lastLaunchTime. Null records and unknown packages are skipped, and a null record array
     * leaves the map unchanged.
     */
    private static void putAppLastUsage(Map<String, JSONObject> apps, AgentService agentService) throws JSONException {
    	LogUtil.debug(tag,"getAllAppLastUsageInMap-begin");
		AppUsageStats[] lastUsageInfoArray = getAllAppLastUsage(agentService);
		if (lastUsageInfoArray != null)
		{
			LogUtil.debug(tag, "lastUsageInfoArray.lenth: " + lastUsageInfoArray.length);
			if (agentService != null)
			{
				for (AppUsageStats info : lastUsageInfoArray)
				{
					if (null != info && apps.containsKey(info.packageName)) {
						JSONObject appInfo = apps.get(info.packageName);
			            // A failed size call stores -1 rather than leaving the key out.
			            appInfo.put("AppCacheSize", getApplicationCacheSize(info.packageName, agentService));
			            appInfo.put("AppCodeSize", getApplicationCodeSize(info.packageName, agentService));
			            appInfo.put("AppDataSize", getApplicationDataSize(info.packageName, agentService));
			            appInfo.put("AppTotalSize", getApplicationTotalSize(info.packageName, agentService));
                		appInfo.put("LastAppUsage", info.lastAppUsage);
                		appInfo.put("LastLaunchTime", info.lastLaunchTime);
					}
				}
			}
		}
    	LogUtil.debug(tag,"getAllAppLastUsageInMap-end");
	}
	
	/**
	 * Returns -1 if the remote call fails, so -1 in the output means unknown rather than empty.
	 * The code, data and total size getters below follow the same pattern.
	 */
	private static long getApplicationCacheSize(String packageName, AgentService agentService)
	{
    	LogUtil.debug(tag,"getApplicationCacheSize-begin " + "packageName: " + packageName);
		long result = -1;
		
		try
		{
			result = agentService.getApplicationCacheSize(packageName);
		}
		catch (RemoteException e)
		{
			LogUtil.debug(tag, e.getMessage());
		}
		
    	LogUtil.debug(tag,"getApplicationCacheSize-end result: " + result);
		return result;
	}
	
	private static long getApplicationCodeSize(String packageName, AgentService agentService)
	{
    	LogUtil.debug(tag,"getApplicationCodeSize-begin " + "packageName: " + packageName);
		long result = -1;
		try
		{
			result = agentService.getApplicationCodeSize(packageName);
		}
		catch (RemoteException e)
		{
			LogUtil.debug(tag, e.getMessage());
		}
    	LogUtil.debug(tag,"getApplicationCodeSize-end result: " + result);
		return result;
	}

	private static long getApplicationDataSize(String packageName, AgentService agentService)
	{
    	LogUtil.debug(tag,"getApplicationDataSize-begin " + "packageName: " + packageName);
		long result = -1;
		try
		{
			result = agentService.getApplicationDataSize(packageName);
		}
		catch (RemoteException e)
		{
			LogUtil.debug(tag, e.getMessage());
		}
    	LogUtil.debug(tag,"getApplicationDataSize-end result: " + result);
		return result;
	}
	
	private static long getApplicationTotalSize(String packageName, AgentService agentService)
	{
    	LogUtil.debug(tag,"getApplicationTotalSize-begin " + "packageName: " + packageName);
		long result = -1;
		try
		{
			result = agentService.getApplicationTotalSize(packageName);
		}
		catch (RemoteException e)
		{
			LogUtil.debug(tag, e.getMessage());
		}
    	LogUtil.debug(tag,"getApplicationTotalSize-end result: " + result);
		return result;
	}
	
	/**
	 * Unlike the last-usage fetch, this checks for a null service itself and also catches
	 * NullPointerException, returning null in every failure case. The "" + prefix makes a null
	 * exception message log as the text null.
	 */
	private static AppUsageStats[] getAvgNoAppUsagePerMonth(AgentService agentService)
	{
    	LogUtil.debug(tag,"getAvgNoAppUsagePerMonth-begin");
		AppUsageStats[] lastLaunchCountPerMonth = null;
		if (agentService != null)
		{
			try
			{
				lastLaunchCountPerMonth = agentService.getAvgNoAppUsagePerMonth();
			}
			catch (RemoteException e)
			{
				LogUtil.debug(tag, e.getMessage());
			}
			catch (NullPointerException e)
			{
				LogUtil.debug(tag, "" + e.getMessage());
			}
		}
    	LogUtil.debug(tag,"getAvgNoAppUsagePerMonth-end result: " + lastLaunchCountPerMonth);
		return lastLaunchCountPerMonth;
	}

	/**
	 * Writes each Knox record's launchCountPerMonth under LastCountPerMonth for packages already
	 * in the map. It calls getAllAppLastUsage again instead of reusing the result from
	 * putKnoxAppLastUsage, with the same guards and SecurityException handling.
	 */
	private static void putKnoxAvgNoAppUsagePerMonth(Map<String, JSONObject> apps) throws JSONException {
    	LogUtil.debug(tag,"getAvgNoAppUsagePerMonthInMapKnox-begin");
    	try
    	{
			ContainerManagerBase policyManager = SamsungAgentManager.getInstance().getPolicyManager();
            if (policyManager instanceof KnoxContainerController)
            {
                KnoxContainerManager containerManager = ((KnoxContainerController)policyManager).getContainerManager();
                if(containerManager != null)
                {
                    ApplicationPolicy appPolicy = containerManager.getApplicationPolicy();
                    AppInfoLastUsage[] lastUsageInfoArray = appPolicy.getAllAppLastUsage();
                    if(lastUsageInfoArray != null)
                    {
                    	for (AppInfoLastUsage info : lastUsageInfoArray)
                    	{
                    		JSONObject appInfo = apps.get(info.packageName);
                    		if (appInfo != null)
                    			appInfo.put("LastCountPerMonth", info.launchCountPerMonth);
                    	}
                    }
                }
            }
    	}
    	catch(SecurityException e)
    	{
			LogUtil.warnWithCause(tag, "getAvgNoAppUsagePerMonthInMapKnox", e);
    	}
    	LogUtil.debug(tag,"getAvgNoAppUsagePerMonthInMapKnox-end");
	}

	/**
	 * Copies launchCountPerMonth into LastCountPerMonth from the agent service for known packages
	 * and skips null records. A null array from the fetch leaves the map as it was.
	 */
	private static void putAvgNoAppUsagePerMonth(Map<String, JSONObject> apps, AgentService agentService) throws JSONException {
    	LogUtil.debug(tag,"getgetAvgNoAppUsagePerMonthInMap-begin");
		AppUsageStats[] lastLaunchCountPerMonth = getAvgNoAppUsagePerMonth(agentService);
		if (lastLaunchCountPerMonth != null)
		{
			LogUtil.debug(tag, "lastLaunchCountPerMonth.lenth: " + lastLaunchCountPerMonth.length);
			for (AppUsageStats info : lastLaunchCountPerMonth)
			{
				if (null != info && apps.containsKey(info.packageName))
				{
					JSONObject appInfo = apps.get(info.packageName);
					appInfo.put("LastCountPerMonth", info.launchCountPerMonth);
				}
			}
		}
    	LogUtil.debug(tag,"getgetAvgNoAppUsagePerMonthInMap-end");
	}

    /**
     * Collects the base entry for each app, first from PackageManager and then from the Knox
     * container. Knox IDs also go through putAppEntry, so a container app with the same package
     * name as a device app replaces that entry with the Knox name and version.
     */
    private static HashMap<String, JSONObject> getBasicApplicationInfo(SamsungAgentManager agentManager) throws JSONException {
    	Context context = IdentityApplication.getInstance();
        PackageManager pm = context.getPackageManager();
        LogUtil.info(tag, "getBasicApplicationInfo-getInstalledPackages: thread=" + Thread.currentThread().getId() + ", timestamp="
				+ System.currentTimeMillis());
        // Flags 0 requests no extra PackageInfo data; only packageName, the version fields and
        // applicationInfo are read below.
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        LogUtil.info(tag, "getBasicApplicationInfo-result: size=" + packages.size() + ", thread=" + Thread.currentThread().getId()
				+ ", timestamp=" + System.currentTimeMillis());

        // Build a list of all the apps.
        HashMap<String, JSONObject> apps = new HashMap<String, JSONObject>();
        // Mobile package whitelist
        HashMap<String, ?> mobileAppsMap = DBAdapter.getInstance().getMobileApps(null,
                            "recommended>0 ", null, "name");
		LogUtil.debug(tag, "MobileAppsMap: " + mobileAppsMap);

        for (int i = 0; i < packages.size(); i++) {
        	PackageInfo pkgInfo = packages.get(i);

        	// Only include launchable apps, whitelisted mobile apps and the SSO app.
        	if (pm.getLaunchIntentForPackage(pkgInfo.packageName) != null || (mobileAppsMap != null
        			&& mobileAppsMap.containsKey(pkgInfo.packageName)) ||
					"com.telravio.sso.samsung".equals(pkgInfo.packageName)) {
        		// loadLabel falls back to the package name when the app sets no label.
        		putAppEntry(apps, pkgInfo.packageName, pkgInfo.versionName, pkgInfo.versionCode, pkgInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
        	}
    	}
        
    	// Process any Knox apps.
	    if (agentManager.isKnoxSupported())
	    {
	    	try
	    	{
				ContainerManagerBase policyManager = SamsungAgentManager.getInstance().getPolicyManager();
                // A policy manager that is not a KnoxContainerController returns the
                // PackageManager-only map early.
                if (!(policyManager instanceof KnoxContainerController))
                	return apps;
                	
                KnoxContainerManager containerManager = ((KnoxContainerController)policyManager).getContainerManager();
                if(containerManager != null)
                {
                    ApplicationPolicy appPolicy = containerManager.getApplicationPolicy();
                    String[]  knoxApps = appPolicy.getInstalledApplicationsIDList();
                    // A null ID list adds nothing. A SecurityException from these calls is logged,
                    // and the map built so far is returned.
                    if (knoxApps != null)
                    {
        	    	    for (String app : knoxApps)
        	    	    {
        	    	    	putAppEntry(apps, app, appPolicy.getApplicationVersion(app), appPolicy.getApplicationVersionCode(app), appPolicy.getApplicationName(app));
        	    	    }
                    }
                }
	    	}
	    	catch(SecurityException e)
	    	{
				LogUtil.warnWithCause(tag, "getBasicApplicationInfo", e);
	    	}
    	}
    	
    	return apps;
	}


	/**
	 * Hashes an app array independently of its order. Each object becomes Name, Identifier and
	 * Version concatenated, e.g. "Maps", "com.example.maps" and "2.1 (45)" give
	 * "Mapscom.example.maps2.1 (45)". The strings are sorted by the default-locale Collator,
	 * joined with commas, UTF-8 encoded and digested. An object missing any of the three keys
	 * throws JSONException, and then, as with the other caught errors, the result is the empty
	 * string.
	 */
	public static String getHashedAppList(
			JSONArray appsArray) {
		final String f = "getHashedAppList";

		// A TreeSet with the Collator both orders the strings and keeps only one of any two that
		// the collator ranks equal, so identical apps count once.
		Collection<String> sortedAppStrings = new TreeSet<String>(Collator.getInstance());

		String result = "";

		try {
			for (int i = 0, size = appsArray.length(); i < size; i++) {
				JSONObject app = appsArray.getJSONObject(i);
				StringBuilder sb = new StringBuilder();
				sb.append("").append(app.get("Name")).append(app.get("Identifier")).append(app.get("Version"));
				sortedAppStrings.add(sb.toString());
			}
			String appList = StringUtils.join(sortedAppStrings.iterator(), ",");
			byte[] bytes = appList.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update("".getBytes(StandardCharsets.UTF_8));
			byte[] digest = md.digest(bytes);
			// Each digest byte becomes two lowercase hex digits. Masking with 0xff stops negative
			// bytes from sign-extending, so the 16-byte MD5 digest yields 32 characters.
			StringBuilder sb = new StringBuilder(2*digest.length);
            for (byte b : digest) {
                sb.append(String.format("%02x", b&0xff));
            }
            result = sb.toString();
		} catch (JSONException e) {
			LogUtil.error(tag, "error " + f + " JSONException:" + e);
		} catch (UnsupportedEncodingException e) {
			LogUtil.error(tag, "error " + f
					+ " UnsupportedEncodingException:" + e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(tag, "error " + f
					+ " NoSuchAlgorithmException:" + e);
		}

		return result;
	}

	/**
	 * Builds the base map, adds extra fields only when isSafeDevice is true, and returns the map's
	 * values as a JSONArray. HashMap gives no defined order, so two calls can list the same apps
	 * differently; the sorting in getHashedAppList makes its hash independent of that order.
	 */
	public static JSONArray getApplicationBasicInfo(boolean reportExtra) throws JSONException {
		SamsungAgentManager agentManager = SamsungAgentManager.getInstance();
    	
		HashMap<String, JSONObject> apps = getBasicApplicationInfo(agentManager);
		
		if (agentManager.isSafeDevice())
		{
			putApplicationBasicInfo(reportExtra, apps, agentManager);
		}
		
		JSONArray result = new JSONArray(apps.values());
        LogUtil.debug(tag, "getApplicationBasicInfoInMap-end " + "deviceInfo.size()" + apps.size());
		return result;
	}

	/**
	 * Adds usage and size fields only when reportExtra is true. Agent-service data is skipped when
	 * no service is bound. The Knox calls run afterwards when Knox is supported and overwrite the
	 * same keys for packages that both sources report.
	 */
	private static void putApplicationBasicInfo(boolean reportExtra,
			Map<String, JSONObject> apps, SamsungAgentManager agentManager) throws JSONException {
        LogUtil.debug(tag, "getApplicationBasicInfoInMap-begin " + "reportExtra: " + reportExtra);
        if (reportExtra) {
        	AgentService service = agentManager.getAgentService();
        	if (service != null)
        	{
                putAppLastUsage(apps, service);
                putAvgNoAppUsagePerMonth(apps, service);
        	}
            if (SamsungAgentManager.getInstance().isKnoxSupported())
            {
            	putKnoxAppLastUsage(apps);
                putKnoxAvgNoAppUsagePerMonth(apps);
            }
        }
	}
}
