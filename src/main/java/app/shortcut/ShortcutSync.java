package app.shortcut;

import android.content.Intent;
import android.graphics.Bitmap;

import app.appmanager.WebApp;
import app.appmanager.WebAppRepository;
import app.bookmarks.Bookmark;

import java.util.List;

public interface ShortcutSync {
    /**
     * Ordinals serve as launcher ranks and names serve as shortcut ids for the shortcuts built
     * from these kinds. Reordering or renaming a constant changes both.
     */
    enum ShortcutKind {
        Notifications, LastSecondWebApp, LastWebApp, SendMFACode
    }

    // remove all shortcuts
    void removeAllShortcuts();

    // schedule a shortcut update in the background
    void scheduleUpdate();

    void reset();

    // add a bookmark shortcut
    boolean addBookmarkShortcut(Bookmark bookmark);

    // add bookmark shortcuts
    boolean addBookmarkShortcuts(List<Bookmark> bookmarks);

    // disable bookmark shortcuts
    boolean disableBookmarkShortcuts(List<Bookmark> bookmarks);

    boolean disablePhoneShortcut(String Id, Intent intent);
    // add phone shortcut
    boolean addPhoneShortcut(String name, Intent intent, Bitmap bitmap);

    // enable, disable or update pinned bookmark shortcuts
    boolean updateBookmarkShortcuts(List<Bookmark> oldBookmarks, List<Bookmark> newBookmarks);

    // get the bookmarks that have pinned shortcuts
    List<Bookmark> getPinnedBookmarks(List<Bookmark> newBookmarks);

    boolean addWebAppShortcut(WebApp app);

    // record the last opened web app
    void updateLastWebApp(WebAppRepository webApps, String rowKey);

    /**
     * Enables or disables pinned web app shortcuts by comparing the two repositories, then
     * rebuilds the dynamic shortcuts from newApps.
     */
    void refreshShortcuts(WebAppRepository oldApps, WebAppRepository newApps);

}
