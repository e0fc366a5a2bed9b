/*
 * Clears the needsUpdate flag of one WebApp and persists the change. It updates the
 * WebAppRepository cached in IdentityLruCache under WEB_APPS_KEY, and the webapp table row with
 * the same rowkey. commitUpdateAndRefresh also sends setDeviceFlag to the server on a background
 * task. Both commit methods act only when the app is non-null and still flagged, so a repeated
 * call does nothing.
 */
package app.appmanager;

import app.api.ApiProvider;
import app.database.DBAdapter;
import app.database.ParserUtils;
import app.log.LogUtil;
import app.policy6.IdentityLruCache;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import com.telravio.directcontrol.IdentityApplication;

import java.io.IOException;

import org.json.JSONException;

import identity.sdk.ValidationException;

public class WebAppStatusUpdater {
    private WebApp webApp;

    public WebAppStatusUpdater(WebApp targetApp) {
        webApp = targetApp;
    }

    private boolean updateCache(WebApp appRecord) {
        boolean result = false;
        Object cached = IdentityLruCache.getInstance().get(IdentityLruCache.WEB_APPS_KEY);
        // instanceof already excludes null; if another type is cached, the cache is left untouched
        // and false is logged.
        if (null != cached && cached instanceof WebAppRepository) {
            result = ((WebAppRepository) cached).clearUpdateFlag(appRecord);
        }

        LogUtil.debug("WebAppUpdateStatus", "UpdateCache " + result);
        return result;
    }

    private long updateDatabase(WebApp appRecord) {
        final String CONDITION = "rowkey=?";
        // Writes all values from webAppToValues to rows whose rowkey equals the app's; the
        // returned count is only logged.
        long ret = DBAdapter.getInstance().updateTable("webapp", ParserUtils.webAppToValues(appRecord), CONDITION,
                new String[] { appRecord.rowKey });

        LogUtil.debug("WebAppUpdateStatus", "updateDB " + ret);
        return ret;
    }

    private void refreshStatusAsync() {
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                boolean ret = false;
                // ret stays false when webApp is null or any caught exception occurs; the result
                // is only logged.
                if (null != webApp) {
                    try {
                        ret = ApiProvider.getInstance(IdentityApplication.getInstance()).setDeviceFlag(webApp.rowKey, true);
                    } catch (IOException e) {
                        LogUtil.errorWithCause("WebAppUpdateStatus", e.getMessage(), e);
                    } catch (JSONException e) {
                        LogUtil.errorWithCause("WebAppUpdateStatus", e.getMessage(), e);
                    } catch (ValidationException e) {
                        LogUtil.errorWithCause("WebAppUpdateStatus", e.getMessage(), e);
                    }
                }
                LogUtil.debug("WebAppUpdateStatus", "Update webapp status: " + ret);
            }
        });
    }

    public void commitUpdate() {
        if (null != webApp && true == webApp.needsUpdate) {
            // The flag is cleared before the writes, so a repeated call stops at the check above.
            webApp.needsUpdate = false;

            updateCache(webApp);
            updateDatabase(webApp);
        }
    }

    public void commitUpdateAndRefresh() {
        if (null != webApp && true == webApp.needsUpdate) {
            webApp.needsUpdate = false;

            updateCache(webApp);
            updateDatabase(webApp);

            refreshStatusAsync();
        }
    }
}
