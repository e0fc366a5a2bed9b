/*
 * Lazily creates one BookmarkShortcutSync shared by callers; synchronized so concurrent first
 * calls create only one.
 */
package app.shortcut;

public class ShortcutSyncProvider {

    public static synchronized ShortcutSync getInstance(){
        if (instance == null) {
            instance = new BookmarkShortcutSync();
        }
        return instance;
    }

    private static ShortcutSync instance;
}
