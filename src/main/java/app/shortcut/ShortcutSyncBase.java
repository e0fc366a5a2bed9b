/*
 * Default implementation of ShortcutSync in which most operations do nothing and report success or
 * an empty result, leaving real work to subclasses. addBookmarkShortcuts loops over
 * addBookmarkShortcut, which throws here unless overridden. loadWebApps reads the web-app list
 * from the shared cache, or, on a miss, queries the database table ordered by name and stores the
 * result back through the cache.
 */
package app.shortcut;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;

import app.appmanager.WebApp;
import app.appmanager.WebAppRepository;
import app.bookmarks.Bookmark;
import app.database.DBAdapter;
import app.database.ParserUtils;
import app.policy6.IdentityLruCache;

import com.telravio.directcontrol.IdentityApplication;

import java.util.ArrayList;
import java.util.List;

public class ShortcutSyncBase implements ShortcutSync {
    Context context = IdentityApplication.getInstance();
    /**
     * The runtime class name is used, so each subclass logs under its own name.
     */
    protected final String tag = this.getClass().getSimpleName();

    @Override
    public void reset() {
    }

    @Override
    public void removeAllShortcuts() {
    }

    @Override
    public void scheduleUpdate() {
    }

    @Override
    public boolean addPhoneShortcut(String name, Intent intent, Bitmap bitmap) {
        return true;
    }

    @Override
    public boolean disablePhoneShortcut(String Id, Intent intent) {
       return true;
    }

    @Override
    public List<Bookmark> getPinnedBookmarks(List<Bookmark> bookmarks) {
        return new ArrayList<>();
    }

    @Override
    public boolean addBookmarkShortcuts(List<Bookmark> bookmarks) {
        // The &= operator does not short-circuit, so every bookmark is still tried after a
        // failure. Example: results true, false, true give false.
        boolean bOK = true;
        for (Bookmark bookmark : bookmarks) {
            bOK &= addBookmarkShortcut(bookmark);
        }
        return bOK;
    }

    @Override
    public boolean disableBookmarkShortcuts(List<Bookmark> bookmarks) {
        return true;
    }

    @Override
    public boolean updateBookmarkShortcuts(List<Bookmark> oldBookmarks, List<Bookmark> newBookmarks) {
        return true;
    }

    @Override
    public boolean addWebAppShortcut(WebApp app) {
        return true;
    }

    protected WebAppRepository loadWebApps() {
        Object result = IdentityLruCache.getInstance().get(IdentityLruCache.WEB_APPS_KEY);
        WebAppRepository webApps;
        if (result instanceof WebAppRepository) {
            webApps = (WebAppRepository)result;
        } else {
            // Rows are ordered by the name column before parsing.
            Cursor cursor = DBAdapter.getInstance().queryTable("webapp", null, null, null, "name");
            List<WebApp> list= ParserUtils.cursorToWebAppList(cursor);

            // A null parse result becomes an empty repository, which is still stored in the cache.
            list = list == null ? new ArrayList<>() : list;
            webApps= new WebAppRepository();
            webApps.setApps(list);
            IdentityLruCache.getInstance().setWebApps(webApps);
        }
        return  webApps;
    }

    @Override
    public boolean addBookmarkShortcut(Bookmark bookmark) {
        // Subclasses must override this before addBookmarkShortcuts can be used.
        throw new NullPointerException();
    }

    @Override
    public void updateLastWebApp(WebAppRepository webApps, String rowKey) {
    }

    @Override
    public void refreshShortcuts(WebAppRepository oldApps, WebAppRepository newApps) {

    }
}
