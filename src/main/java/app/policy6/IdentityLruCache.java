/*
 * Process-wide LRU cache that holds the app catalog and the web app repository under two fixed
 * integer keys. One instance is created lazily with double-checked locking, and the volatile field
 * makes the fully built object visible to other threads. LruCache's default sizing counts each
 * entry as one, so both entries fit in the ten slots. A low-memory callback drops everything.
 */
package app.policy6;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import androidx.collection.LruCache;

import app.appmanager.WebAppRepository;
import app.appmanager.AppCatalog;

import app.log.LogUtil;

public final class IdentityLruCache extends LruCache<Integer, Object> implements ComponentCallbacks {
        public static final int MOBILE_APPS_KEY;
        public static final int WEB_APPS_KEY;
    private static volatile IdentityLruCache instance;

    static {
        WEB_APPS_KEY = -1587671723;
        MOBILE_APPS_KEY = 1877714083;
    }

    private IdentityLruCache() {
        this(10);
    }

    private IdentityLruCache(int maxSize) {
        super(maxSize);
    }

    public static IdentityLruCache getInstance() {
        if (instance == null) {
            synchronized (IdentityLruCache.class) {
                if (instance == null) {
                    instance = new IdentityLruCache(10);
                }
                // Logs whenever the first check found no instance, whether or not this thread
                // created it.
                LogUtil.debug("IdentityLruCache", "checkCacheCreated");
            }
        }
        return instance;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
        evictAll();
    }

    public void setMobileApps(AppCatalog appCatalog) {
        LogUtil.debug("IdentityLruCache", "checkSetMobileAppsFromDatabase->" + appCatalog.size());
        // put replaces any catalog already stored under this key, and the size call above fails
        // before it on a null catalog.
        put(MOBILE_APPS_KEY, appCatalog);
    }

    public void setWebApps(WebAppRepository repository) {
        LogUtil.debug("IdentityLruCache", "checkSetWebAppsFromDatabase->" + repository.count());
        put(WEB_APPS_KEY, repository);
    }
}
