/*
 * Decides whether the installed-apps report should run, then either triggers it or clears its
 * cached state. reportInstalledApps asks shouldReportInstalledApps, which applies only when the
 * app acts as the MDM. In that case any one of three conditions is enough: stored policy 91
 * allowing reports, kiosk mode, or a non-empty cached app catalog.
 */
package app.policy3;

import app.appmanager.AppCatalog;
import appcache.AppCacheUtil;
import app.prefs.PrefUtils;
import app.security.MdmState;
import app.util.AppLockUtils;
import app.util.SimplePolicy;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;

import com.telravio.directcontrol.reporting.ReportingCache;
import com.telravio.directcontrol.reporting.ReportingManager;

import java.util.Map;

public class RestrictionReporter {
    
    /**
     * Defaults to true. Only a cached key 91 whose value is not "true" ignoring case, such as
     * "false", turns it off; a missing controller, cache or entry keeps true.
     */
    static boolean isAppsReportAllowedByPolicy(){
        boolean enableReport = true;
        AbstractPolicyController policyController = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.restrictions");
        if(policyController != null && policyController instanceof RestrictionPolicyController){
            RestrictionPolicyController restrictionPolicyController = (RestrictionPolicyController) policyController;
            Map<Integer, SimplePolicy> policys = restrictionPolicyController.getCachedPolicies();
            if(policys != null){
                SimplePolicy policy = policys.get(91);
                if(policy == null){
                    return enableReport;
                }
                enableReport = Boolean.valueOf(policy.policyValue);
            }
        }
        return enableReport;
    }

    public static boolean shouldReportInstalledApps() {
        if (MdmState.isAppAsMdm()) {
            if (isAppsReportAllowedByPolicy()) {
                return true;
            }
            // Kiosk mode or a cached app catalog still enables reporting when policy 91 is false.
            if (AppLockUtils.isKioskEnabled()) {
                return true;
            }

            AppCatalog appCatalog = AppCacheUtil.getMobileAppsFromCache();
            if ((appCatalog != null) && (appCatalog.size() > 0)) {
                return true;
            }
        }
        return false;
    }

    static boolean reportInstalledApps() {
        final boolean enableReport = shouldReportInstalledApps();

        // When reporting is off, any cached "Apps" entry and the last-reported preference are
        // removed and no report is triggered. Otherwise an app-change report is triggered.
        if (!enableReport) {     
            ReportingCache.getInstance().removeEntry("Apps");
            PrefUtils.remove("pref_last_apps_reported");
        } else {
            ReportingManager.getInstance().triggerReporting(ReportingManager.ReportEventType.APP_CHANGE);            
        }
        
        // Returns true on both paths, whether or not a report was triggered.
        return true;
    }
}
