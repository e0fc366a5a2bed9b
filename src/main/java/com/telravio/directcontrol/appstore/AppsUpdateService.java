package com.telravio.directcontrol.appstore;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiProvider;
import app.api.IdentityApi;
import app.appmanager.AppCatalog;
import app.appmanager.AppTagManager;
import app.appmanager.AppsJsonParser;
import app.appmanager.AppsParseResult;
import app.appmanager.MobileApp;
import app.appmanager.WebApp;
import app.appmanager.WebAppRepository;
import app.broadcast.LocalBroadcaster;
import app.database.DBAdapter;
import app.database.ParserUtils;
import app.di2.ComponentHolder;
import app.log.LogUtil;
import app.policy6.IdentityLruCache;
import app.prefs.PrefUtils;
import identity.sdk.ServiceIdRegistry;
import app.device.model.JsonRecord;

import com.telravio.directcontrol.BaseJobService;
import com.telravio.directcontrol.IdentityApplication;

/**
 * The app catalogue (job 1001): fetches the user's web and mobile apps with their tags from the
 * server (getAllApps), stores them in the "webapp"/"mobileapp" tables, puts them in
 * IdentityLruCache and sends ACTION_APP_UPDATED. refreshUpdates only reloads the cache from the
 * tables; a failed fetch does the same, so the lists show what was stored last.
 */
public class AppsUpdateService extends BaseJobService {
    private static final String TAG = "AppsUpdateService";
    private static final String ACTION_RELOAD = "com.telravio.directcontrol.action.RELOAD_APPS";

    /** Fetches the catalogue (on a cache miss). */
    public static void fetchOnCacheMiss() {
        start(null);
    }

    /** Fetches the catalogue (pull to refresh of the mobile apps). */
    public static void startUpdate() {
        start(null);
    }

    /** Fetches the catalogue (pull to refresh of the web apps). */
    public static void refresh() {
        start(null);
    }

    /** Reloads the cache from the tables after a local change of an app's state. */
    public static void refreshUpdates() {
        start(ACTION_RELOAD);
    }

    private static void start(String action) {
        Context context = IdentityApplication.getInstance();
        Intent intent = new Intent(context, AppsUpdateService.class);
        intent.setAction(action);
        startService(context, AppsUpdateService.class,
                ServiceIdRegistry.serviceIds.get(AppsUpdateService.class.getSimpleName()), intent);
    }

    @Override
    protected void handleIntent(Intent intent) {
        if (!ACTION_RELOAD.equals(intent.getAction())) {
            try {
                fetchApps();
            } catch (Exception e) {
                LogUtil.errorWithCause(TAG, "Fetching apps failed", e);
            }
        }
        loadFromDatabase();
        LocalBroadcaster.getInstance(this).sendBroadcast(new Intent("com.telravio.directcontrol.action.ACTION_APP_UPDATED"));
    }

    private void fetchApps() throws Exception {
        IdentityApi api = ApiProvider.getInstance(this);
        String deviceId = ComponentHolder.getComponent().getDeviceInfo().getDeviceId();
        JsonRecord record = api.getAllApps(deviceId, "true");
        if (record == null || !record.visible || record.payload == null) {
            LogUtil.warn(TAG, "No apps in the answer");
            return;
        }
        AppsParseResult result = AppsJsonParser.parse(record.payload);
        DBAdapter db = DBAdapter.getInstance();
        db.deleteAll("webapp");
        for (WebApp app : result.webApps) {
            db.insertRow("webapp", ParserUtils.webAppToValues(app));
        }
        db.deleteAll("mobileapp");
        for (MobileApp app : result.mobileApps) {
            db.insertRow("mobileapp", ParserUtils.appToValues(app));
        }
        AppTagManager tags = AppTagManager.getInstance();
        tags.parseTags(record.info);
        tags.saveTags();
        tags.setDefaultTag(record.tag);
        PrefUtils.setBoolean("PREF_WEBAPP_ALLOW_PASSWORD_VIEW", record.selected);
        LogUtil.debug(TAG, "Stored " + result.webApps.size() + " web apps, " + result.mobileApps.size() + " mobile apps");
    }

    private void loadFromDatabase() {
        DBAdapter db = DBAdapter.getInstance();
        Cursor cursor = db.queryTable("webapp", null, null, null, "name");
        List<WebApp> webApps = ParserUtils.cursorToWebAppList(cursor);
        WebAppRepository repository = new WebAppRepository();
        repository.setApps(webApps != null ? webApps : new ArrayList<WebApp>());
        IdentityLruCache.getInstance().setWebApps(repository);
        List<MobileApp> mobileApps = ParserUtils.cursorToAppList(db.queryTable("mobileapp", null, null, null, "name"));
        IdentityLruCache.getInstance().setMobileApps(new AppCatalog(mobileApps != null ? mobileApps : new ArrayList<MobileApp>()));
    }
}
