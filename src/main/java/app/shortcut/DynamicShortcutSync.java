/*
 * Maintains web-app launcher shortcuts: pinned ones are enabled or disabled as apps appear in or
 * leave a WebAppRepository, and the dynamic list is rebuilt from the last two opened web apps plus
 * fixed notifications and MFA entries. The last two row keys persist in preferences through
 * ShortcutInfos, and updateLastWebApp shifts them before each rebuild. Enabling only happens while
 * isDynamicAllowed holds; scheduleUpdate runs on a background executor and either rebuilds when
 * allowed and no dynamic shortcuts exist, or calls the subclass hook clearShortcutsOnDisable when
 * not allowed but some remain.
 */
package app.shortcut;

import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import app.appmanager.WebApp;
import app.appmanager.WebAppRepository;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;
import app.log.LogUtil;
import app.util.AppLockUtils;

import com.telravio.directcontrol.IdentityApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DynamicShortcutSync extends ShortcutSyncBase {
    /**
     * Both fields are set at construction from the application instance and are shared with
     * subclasses.
     */
    protected Context appContext = IdentityApplication.getInstance();
    protected ShortcutManagerWrapper shortcutManager = new ShortcutManagerWrapper(
            appContext.getSystemService(ShortcutManager.class));

    private boolean hasDynamicShortcuts() {
        // The wrapper returns an empty list on error, so a failed query reads as having no dynamic
        // shortcuts.
        return !shortcutManager.getDynamicShortcuts().isEmpty();
    }

    /**
     * Update dynamic shortcuts.
     */
    private void updateDynamicShortcuts(WebAppRepository webApps) {
        // Either lookup may give null; the branches below cover each case. Example: last is null
        // and second is found, so the second takes the LastWebApp id and rank.
        WebApp lastWebApp = webApps.findByRowKey(ShortcutInfos.getLastWebApp());
        WebApp lastSecondWebApp = webApps.findByRowKey(ShortcutInfos.getLastSecondWebApp());
        List<ShortcutInfo> dynamicShortcutInfos = new ArrayList<>();
        if (lastWebApp != null) {
            dynamicShortcutInfos.add(ShortcutInfos.createLastWebAppShortcut(appContext, lastWebApp));
            if (lastSecondWebApp != null) {
                dynamicShortcutInfos.add(ShortcutInfos.createLastSecondWebAppShortcut(appContext, lastSecondWebApp));
            }
        } else if (lastSecondWebApp != null) {
            // use the second last web app as the last one when there is no last web app
            dynamicShortcutInfos.add(ShortcutInfos.createLastWebAppShortcut(appContext, lastSecondWebApp));
        }
        // add other shortcuts
        dynamicShortcutInfos.add(ShortcutInfos.createNotificationsShortcut(appContext));
        dynamicShortcutInfos.add(ShortcutInfos.createSendMfaShortcut(appContext));
        LogUtil.info(tag, "updateDynamicShortcuts list: " + dynamicShortcutInfos.size());
        if (!dynamicShortcutInfos.isEmpty()) {
            // Setting dynamic shortcuts replaces the whole previous dynamic set, so a web app that
            // is no longer last drops out.
            shortcutManager.setDynamicShortcuts(dynamicShortcutInfos);
        }
    }

    /**
     * Sync pinned web app shortcuts: enable or disable
     */
    private void syncPinnedShortcuts(WebAppRepository oldApps, WebAppRepository newApps) {
        // Shortcut ids are compared with web-app row keys. A null newApps enables nothing and a
        // null oldApps disables nothing; only currently enabled shortcuts are disabled, and ids
        // found in neither repository are left untouched.
        List<String> disabled_ids = new ArrayList<>();
        List<String> enabled_ids = new ArrayList<>();
        List<ShortcutInfo> app_shortcuts = shortcutManager.getPinnedShortcuts();
        for (ShortcutInfo shortcutInfo : app_shortcuts) {
            String id = shortcutInfo.getId();
            if (newApps != null && newApps.findByRowKey(id) != null) {
                // enable
                if (!shortcutInfo.isEnabled()) {
                    enabled_ids.add(id);
                }
            } else if (oldApps != null && oldApps.findByRowKey(id) != null && shortcutInfo.isEnabled()) {
                // disable
                disabled_ids.add(id);
            }
        }
        // Enabling uses the same login and unlock gate as the bookmark path.
        if (!enabled_ids.isEmpty() && isDynamicAllowed()) {
            shortcutManager.enableShortcuts(enabled_ids);
        }
        if (!disabled_ids.isEmpty()) {
            shortcutManager.disableShortcuts(disabled_ids);
        }
    }

    /**
     * ShortcutSync methods
     */
    @Override
    public void refreshShortcuts(WebAppRepository oldApps, WebAppRepository newApps) {
        // Pinned shortcuts are synced first; newApps must be non-null here because
        // updateDynamicShortcuts dereferences it, although syncPinnedShortcuts itself accepts
        // null.
        syncPinnedShortcuts(oldApps, newApps);
        updateDynamicShortcuts(newApps);
    }

    @Override
    public void updateLastWebApp(WebAppRepository webApps, String rowKey) {
        // Example: stored last is "A" and "B" opens, so last becomes B, second becomes A, and the
        // list is rebuilt. Opening "b" while last is "B" changes nothing, since the comparison
        // ignores case. With no stored last, only last is set and second keeps its value.
        String lastWebAppRowKey = ShortcutInfos.getLastWebApp();
        if (StringUtils.isBlank(lastWebAppRowKey)) {
            ShortcutInfos.setLastWebApp(rowKey);
            updateDynamicShortcuts(webApps);
        } else if (!StringUtils.equalsIgnoreCase(rowKey, lastWebAppRowKey)) {//update if change
            ShortcutInfos.setLastWebApp(rowKey);
            ShortcutInfos.setLastSecondWebApp(lastWebAppRowKey);
            updateDynamicShortcuts(webApps);
        } else {
            LogUtil.debug(tag, "No changed on lastWebApp " + rowKey);
        }
    }

    /**
     * An empty exception list disables every enabled pinned shortcut, phone and bookmarks
     * included, unlike clearShortcutsOnDisable, which keeps the phone shortcut.
     */
    @Override
    public void removeAllShortcuts() {
        // disable all pinned app shortcuts
        disableShortcutsExcept(new ArrayList<>());
        // clear dynamic shortcuts
        shortcutManager.removeAllDynamicShortcuts();
    }

    @Override
    public void scheduleUpdate() {
        // The checks below run on the executor's thread, not on the caller's.
        TaskExecutor.getInstance().submit(new Runnable() {
            @Override
            @BackgroundTask
            public void run() {
                if (isDynamicAllowed()) {
                    // A rebuild only happens when the dynamic list is empty, so an existing
                    // dynamic set is not refreshed by this path.
                    if (!hasDynamicShortcuts()) {
                        refreshWebAppShortcuts();
                    }
                } else if (hasDynamicShortcuts()) {
                    clearShortcutsOnDisable();
                }
            }
        });
    }

    /**
     * Methods to be called by subclass
     */
    // call when schedule update
    protected void refreshWebAppShortcuts() {
        // sync pinned shortcuts
        syncPinnedShortcuts(null, loadWebApps());
        // update dynamic shortcuts
        updateDynamicShortcuts(loadWebApps());
    }

    /**
     * Dynamic and re-enabled shortcuts are allowed only for a logged-in user whose app is not
     * locked.
     */
    protected boolean isDynamicAllowed() {
        return AppLockUtils.isLoggedIn() && !AppLockUtils.isAppLocked();
    }

    // implemented by subclasses
    protected void clearShortcutsOnDisable() {
        // The base version throws; BookmarkShortcutSync overrides it, and scheduleUpdate calls it
        // when shortcuts are not allowed but dynamic ones exist.
        throw new NullPointerException();
    }

    // disable pinned shortcuts except the given ids
    protected void disableShortcutsExcept(List<String> ids) {
        // disable all pinned app shortcuts
        List<String> disabled_ids = new ArrayList<>();
        // Ids are matched exactly with contains, and only enabled shortcuts are collected, so ones
        // already disabled are not sent again.
        List<ShortcutInfo> shortcutInfos = shortcutManager.getPinnedShortcuts();
        for (ShortcutInfo shortcutInfo : shortcutInfos) {
            if (shortcutInfo.isEnabled() && !ids.contains(shortcutInfo.getId())) {
                disabled_ids.add(shortcutInfo.getId());
            }
        }
        if (!disabled_ids.isEmpty())
            shortcutManager.disableShortcuts(disabled_ids);
    }
}
