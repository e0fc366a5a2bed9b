/*
 * Keeps launcher shortcuts for bookmarks, the phone entry and web apps in step with the bookmark
 * policy and the login state, on top of the web-app handling in DynamicShortcutSync. New shortcuts
 * are not pinned here directly: startShortcutService hands a built ShortcutInfo to a foreground
 * service as an intent extra. Pinned shortcuts are paired with bookmarks by an id equal to the
 * bookmark name, then enabled, disabled, or rebuilt when the URL differs. Every shortcut manager
 * call goes through the inherited wrapper field, which turns caught exceptions into false or an
 * empty list.
 */
package app.shortcut;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;

import app.appmanager.WebApp;
import app.bookmarks.Bookmark;
import app.bookmarks.BookmarksPolicy;
import app.database.DBAdapter;
import app.log.LogUtil;
import policy.AbstractPolicyController;
import policy2.PolicyManagerHolder;
import app.task2.BackgroundTask;
import app.task2.TaskExecutor;

import com.telravio.directcontrol.appmgmt.ShortcutForegroundService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BookmarkShortcutSync extends DynamicShortcutSync {

    @Override
    public boolean addPhoneShortcut(String name, Intent intent, Bitmap icon) {
        // Pinned shortcuts are scanned for the fixed phone id so that an already pinned phone
        // shortcut is only re-enabled, and the service is not asked to pin a second copy.
        boolean bExists = false;
        List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
        for (ShortcutInfo shortcutInfo : pinnedShortcuts) {
            if (StringUtils.equals(ShortcutInfos.PHONE_SHORTCUTINFO_ID, shortcutInfo.getId())) {
                bExists = true;
                break;
            }
        }

        // The result is true whenever the service start is requested, because startShortcutService
        // returns true without waiting for the pin outcome.
        if (!bExists)
            return startShortcutService(ShortcutInfos.createPhoneShortcut(appContext, name, intent, icon));
        // False here means the wrapper caught an exception from the enable call.
        return shortcutManager.enableShortcuts(Arrays.asList(ShortcutInfos.PHONE_SHORTCUTINFO_ID));
    }

    @Override
    public boolean disablePhoneShortcut(String Id, Intent intent) {
        // Both parameters are ignored; the fixed phone id is always the one disabled.
        return shortcutManager.disableShortcuts(Arrays.asList(ShortcutInfos.PHONE_SHORTCUTINFO_ID));
    }

    /**
     * Bookmark shortcut related
     */
    @Override
    public boolean addBookmarkShortcut(Bookmark bookmark) {
        LogUtil.info(tag, "createBookmarkShortcut name: " + bookmark.getName() + " url: " + bookmark.getUrl());
        // The shortcut id is the bookmark name, so two bookmarks with the same name map to one
        // shortcut id.
        return startShortcutService(ShortcutInfos.createBookmarkShortcutInfo(appContext, bookmark));
    }

    private List<Bookmark> getBookmarks() {
        // A null or non-bookmark policy fails the instanceof test below, so the caller gets an
        // empty list rather than null.
        AbstractPolicyController controller = PolicyManagerHolder.getManager().getPolicy("com.telravio.mobile.bookmarks.safe");
        List<Bookmark> bookmarkList=new ArrayList<>();
        if (controller instanceof BookmarksPolicy){
            BookmarksPolicy bookmarksPolicy = (BookmarksPolicy) controller;
            bookmarkList = bookmarksPolicy.getBookmarks();
        }
        return bookmarkList;
    }

    @Override
    public boolean disableBookmarkShortcuts(List<Bookmark> bookmarks) {
        // Ids are bookmark names, matching the id that createBookmarkShortcutInfo gives each
        // bookmark shortcut.
        List<String> disabled_ids = new ArrayList<>();
        for (Bookmark bookmark : bookmarks) {
            disabled_ids.add(bookmark.getName());
        }
        return shortcutManager.disableShortcuts(disabled_ids);
    }

    private boolean startShortcutService(ShortcutInfo shortcutInfo) {
        // ShortcutInfo is Parcelable, so it travels whole inside the intent extra for the service
        // to pin.
        appContext.startForegroundService(new Intent(appContext, ShortcutForegroundService.class)
                .setAction("com.telravio.directcontrol.appmgmt.ShortcutForegroundService.ACTION_CREATE_SHORTCUT")
                .putExtra("com.telravio.directcontrol.appmgmt.ShortcutForegroundService.EXTRA_SHORTCUT", shortcutInfo));
        return true;
    }

    @Override
    public boolean updateBookmarkShortcuts(List<Bookmark> oldBookmarks, List<Bookmark> newBookmarks) {
        List<String> enabled_ids = new ArrayList<>();
        List<String> disabled_ids = new ArrayList<>();
        List<ShortcutInfo> updatedBookmarkShortcutInfos = new ArrayList<>();

        // Only pinned shortcuts are examined. An id naming a new bookmark is enabled if disabled
        // and rebuilt if its URL differs; an id naming only an old bookmark is disabled; phone and
        // web-app ids match neither and are left alone. Example: old [A, B], new [A] with A's URL
        // changed, both pinned and enabled, gives one update for A and a disable for B.
        List<ShortcutInfo> pinnedShortcuts = shortcutManager.getPinnedShortcuts();
        for (ShortcutInfo shortcutInfo : pinnedShortcuts) {
            Bookmark bookmark = ShortcutInfos.findBookmark(newBookmarks, shortcutInfo);
            if (bookmark != null) {
                // enable bookmark shortcuts
                if (!shortcutInfo.isEnabled()) {
                    enabled_ids.add(shortcutInfo.getId());
                }
                // update bookmark shortcuts
                if (ShortcutInfos.isBookmarkChanged(bookmark, shortcutInfo)) {
                    updatedBookmarkShortcutInfos.add(ShortcutInfos.createBookmarkShortcutInfo(appContext, bookmark));
                }
            } else if (ShortcutInfos.findBookmark(oldBookmarks, shortcutInfo) != null){
                // disable bookmark shortcuts
                disabled_ids.add(shortcutInfo.getId());
            }
        }

        // Enabling waits until the user is logged in and the app is unlocked, while disabling and
        // updating below run regardless.
        if (!enabled_ids.isEmpty() && isDynamicAllowed()) {
            boolean enabled = shortcutManager.enableShortcuts(enabled_ids);
            LogUtil.info(tag, "enableShortcuts bookmarks: " + enabled);
        }

        if (!disabled_ids.isEmpty()) {
            boolean disabled = shortcutManager.disableShortcuts(disabled_ids);
            LogUtil.info(tag, "disableShortcuts bookmarks: " + disabled);
        }

        if (!updatedBookmarkShortcutInfos.isEmpty()) {
            boolean updated = shortcutManager.updateShortcuts(updatedBookmarkShortcutInfos);
            LogUtil.info(tag, "updateShortcuts bookmarks: " + updated);
        }

        // Always true; the outcome of each manager call is only logged.
        return true;
    }

    @Override
    public List<Bookmark> getPinnedBookmarks(List<Bookmark> newBookmarks) {
        // Results follow the order of pinned shortcuts, and only bookmarks that have a pinned
        // shortcut are returned.
        List<Bookmark> validBookmarks = new ArrayList<>();
        List<ShortcutInfo> shortcutInfos = shortcutManager.getPinnedShortcuts();
        for (ShortcutInfo shortcutInfo : shortcutInfos) {
            Bookmark bookmark = ShortcutInfos.findBookmark(newBookmarks, shortcutInfo);
            if (bookmark != null) {
                validBookmarks.add(bookmark);
            }
        }
        return validBookmarks;
    }

    @Override
    public boolean addWebAppShortcut(WebApp webApp) {
        // The database flag below is set on a background task whatever happens to the later pin
        // request.
        boolean bOK = startShortcutService(ShortcutInfos.createWebAppShortcut(appContext, webApp));
        TaskExecutor.getInstance().submitWithContext(appContext, new Runnable() {
                            @Override
                            @BackgroundTask
                            public void run() {
                                DBAdapter.getInstance().updateWebAppShortcut(webApp.rowKey, true);
                            }
                        });

        return bOK;
    }

    @Override
    protected void clearShortcutsOnDisable() {
        // disable all pinned shortcuts except the phone shortcut
        disableShortcutsExcept(Arrays.asList(ShortcutInfos.PHONE_SHORTCUTINFO_ID));
        // clear all dynamic shortcuts
        shortcutManager.removeAllDynamicShortcuts();
    }

    /**
     * Passing an empty old list means no bookmark shortcut is disabled here; current policy
     * bookmarks are only enabled or updated before the parent handles web apps.
     */
    @Override
    protected void refreshWebAppShortcuts() {
        // update bookmark shortcuts
        updateBookmarkShortcuts(new ArrayList<>(), getBookmarks());
        // other app shortcuts
        super.refreshWebAppShortcuts();
    }
}
