/*
 * Reads the web and mobile app lists from the shared IdentityLruCache singleton and, on a miss,
 * asks AppsUpdateService to fetch them instead of waiting for the result. The getters return the
 * cached object only when it has the expected type. Otherwise they start the fetch and return
 * null, so a caller sees data only on a later call.
 */
package appcache;

import com.telravio.directcontrol.appstore.AppsUpdateService;

import app.appmanager.WebAppRepository;
import app.appmanager.AppCatalog;

import app.policy6.IdentityLruCache;

import app.log.LogUtil;

/**
 * Looks for application information in the cache.
 * If there is none, we'll do an update
 */
public class AppCacheUtil {
    private static String LOG_PROPERTY = "AppCacheUtil";

    /**
     * Only checks the cache; unlike the getters it never starts a fetch on a miss.
     */
    public static boolean hasWebAppsInCache() {
        Object information = IdentityLruCache.getInstance().get(IdentityLruCache.WEB_APPS_KEY);
        return information != null && information instanceof WebAppRepository;
    }

    public static AppCatalog getMobileAppsFromCache() {
        LogUtil.debug(LOG_PROPERTY, "getMobileAppsFromCache");
        Object information = IdentityLruCache.getInstance().get(IdentityLruCache.MOBILE_APPS_KEY);
        if (information != null && information instanceof AppCatalog) {
            LogUtil.debug(LOG_PROPERTY, "getMobileAppsFromCache returning apps from cache");
            return (AppCatalog)information;
        }
        // A cache miss still returns null to this caller after AppsUpdateService.fetchOnCacheMiss() is invoked,
        // so callers must handle null.
        AppsUpdateService.fetchOnCacheMiss();
        return null;
    }

    public static WebAppRepository getWebAppsFromCache() {
        LogUtil.debug(LOG_PROPERTY, "getWebAppsFromCache");
        Object information = IdentityLruCache.getInstance().get(IdentityLruCache.WEB_APPS_KEY);
        if (information != null && information instanceof WebAppRepository) {
            LogUtil.debug(LOG_PROPERTY, "getWebAppsFromCache returning apps from cache");
            return (WebAppRepository)information;
        }

        AppsUpdateService.fetchOnCacheMiss();
        return null;    }

    /**
     * Fetches only when the key is absent; a value of the wrong type counts as present here,
     * though both getters treat it as a miss.
     */
    public static void syncWebAppsToCache()
    {
        if (IdentityLruCache.getInstance().get(IdentityLruCache.WEB_APPS_KEY) == null) {
            LogUtil.debug(LOG_PROPERTY, "sync web apps to cache");
            AppsUpdateService.fetchOnCacheMiss();
        }
    }
}
