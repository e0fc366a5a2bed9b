/*
 * Maps one payload identifier to a table of policy names and their numeric codes, filled once when
 * the class loads.
 */
package app.policy4;

import java.util.HashMap;
import java.util.Map;

public final class PolicyIdTable {
    /**
     * Public, static and mutable, so any class can read or change the shared table.
     */
    public static Map<String, Map<String, Integer>> policyPayloads = new HashMap<>();

    static {
        // The name and code pairs mirror ApplicationPolicyUtility.getPolicyNameMap with key and
        // value swapped. Code 826 is the one that AppBatteryOptPolicyHandler handles itself.
        Map<String, Integer> pairList = new HashMap<>();
        pairList.put("ApplicationNotificationMode", 822);
        pairList.put("AppPermissionBlackList", 824);
        pairList.put("SetAsManagedApp", 823);
        pairList.put("InstallationMode", 800);
        pairList.put("UninstallationMode", 801);
        pairList.put("AppWhitelist", 803);
        pairList.put("AppBlacklist", 802);
        pairList.put("ApplicationUninstallationDisabled", 811);
        pairList.put("ApplicationUninstallationEnabled", 810);
        pairList.put("AppSignatureBlacklist", 804);
        pairList.put("AppSignatureWhiteList", 805);
        pairList.put("ForceStopBlackList", 806);
        pairList.put("ForceStopWhiteList", 807);
        pairList.put("NotificationBlackList", 808);
        pairList.put("NotificationWhiteList", 809);
        pairList.put("ApplicationStateListEnable", 820);
        pairList.put("ApplicationStateListDisable", 821);
        pairList.put("DisableApplication", 813);
        pairList.put("EnableApplication", 812);
        pairList.put("WidgetBlackList", 814);
        pairList.put("WidgetWhiteList", 815);
        pairList.put("AddHomeShortcut", 816);
        pairList.put("DeleteHomeShortcut", 817);
        pairList.put("PermissionBlackList", 818);
        pairList.put("PermissionWhiteList", 819);
        pairList.put("AppBatteryOptWhiteList", 826);
        // Only this one identifier is registered, so Map.get with any other payload string returns
        // null.
        policyPayloads.put("com.telravio.mobile.app.safe.payload", pairList);
    }

}
