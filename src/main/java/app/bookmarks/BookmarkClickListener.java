package app.bookmarks;

import android.preference.Preference;

import asynctask.AbstractDialogPreference;
import app.shortcut.ShortcutSyncProvider;

/**
 * Opens this bookmark when its preference is clicked and returns whatever openBookmark reports.
 */
public class BookmarkClickListener extends AbstractDialogPreference {
    private Bookmark bookmark;

    public BookmarkClickListener(Bookmark bookmark){
        this.bookmark = bookmark;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return ShortcutSyncProvider.getInstance().openBookmark(this.bookmark);
    }
}
