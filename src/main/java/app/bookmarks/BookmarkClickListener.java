package app.bookmarks;

import android.preference.Preference;

import asynctask.AbstractDialogPreference;
import app.shortcut.ShortcutSyncProvider;

/**
 * Asks for this bookmark's home-screen shortcut when its preference is clicked and returns whatever
 * addBookmarkShortcut reports.
 */
public class BookmarkClickListener extends AbstractDialogPreference {
    private Bookmark bookmark;

    public BookmarkClickListener(Bookmark bookmark){
        this.bookmark = bookmark;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return ShortcutSyncProvider.getInstance().addBookmarkShortcut(this.bookmark);
    }
}
