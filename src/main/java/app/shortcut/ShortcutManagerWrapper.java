package app.shortcut;

import android.content.IntentSender;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import app.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps ShortcutManager so platform exceptions are logged and turned into a false return or an
 * empty list instead of propagating to callers.
 */
public class ShortcutManagerWrapper {
    private ShortcutManager shortcutManager;
    protected final static String tag = "f";

    public ShortcutManagerWrapper(ShortcutManager shortcutManager) {
        this.shortcutManager = shortcutManager;
    }

    /**
     * Disables the specified shortcuts.
     */
    public boolean disableShortcuts(List<String> disabled_ids) {
        try {
            // The platform throws IllegalStateException while the user is locked, and
            // IllegalArgumentException for ids it refuses, such as immutable shortcuts.
            shortcutManager.disableShortcuts(disabled_ids);
            return true;
        } catch(IllegalArgumentException | IllegalStateException e) {
            LogUtil.errorWithCause(tag, "disableShortcuts", e);
            return false;
        }
    }

    /**
     * Enables the specified shortcuts.
     */
    public boolean enableShortcuts(List<String> enabled_ids) {
        try {
            shortcutManager.enableShortcuts(enabled_ids);
            return true;
        } catch(IllegalArgumentException | IllegalStateException e) {
            LogUtil.errorWithCause(tag, "enableShortcuts", e);
            return false;
        }
    }

    /**
     * Returns all dynamic shortcuts.
     */
    public List<ShortcutInfo> getDynamicShortcuts() {
        List<ShortcutInfo> dynamicShortcutInfos = null;
        try {
            // IllegalArgumentException and IllegalStateException are caught here. A null or failed
            // result becomes an empty list, so callers can call isEmpty without a null check.
            dynamicShortcutInfos = shortcutManager.getDynamicShortcuts();
        } catch (IllegalArgumentException | IllegalStateException e) {
            LogUtil.errorWithCause(tag, "getDynamicShortcuts", e);
        }
        return dynamicShortcutInfos == null ? new ArrayList<>() : dynamicShortcutInfos;
    }

    /**
     * Returns all pinned shortcuts.
     */
    public List<ShortcutInfo> getPinnedShortcuts() {
        List<ShortcutInfo> pinnedShortcutInfos = null;
        try {
            // Only IllegalStateException is caught here. A null or failed result becomes an empty
            // list.
            pinnedShortcutInfos = shortcutManager.getPinnedShortcuts();
        } catch (IllegalStateException e) {
            LogUtil.errorWithCause(tag, "getPinnedShortcuts", e);
        }
        return pinnedShortcutInfos == null ? new ArrayList<>() : pinnedShortcutInfos;
    }

    /**
     * Removes all dynamic shortcuts.
     */
    public boolean removeAllDynamicShortcuts() {
        try {
            shortcutManager.removeAllDynamicShortcuts();
            return true;
        } catch (IllegalStateException e) {
            LogUtil.errorWithCause(tag, "removeAllDynamicShortcuts", e);
            return false;
        }
    }

    /**
     * Asks the launcher to pin a shortcut
     * @return true if the launcher will accept the shortcut, false if the launcher doesn't
     * support this feature or refuses the request.
     */
    public boolean requestPinShortcut(ShortcutInfo shortcut, IntentSender callback) {
        try {
            return shortcutManager.requestPinShortcut(shortcut, callback);
        } catch(IllegalArgumentException | IllegalStateException e) {
            LogUtil.errorWithCause(tag, "requestPinShortcut", e);
            return false;
        }
    }

    /**
     * Publishes a new set of dynamic shortcuts, replacing any previous dynamic shortcuts.
     */
    public boolean setDynamicShortcuts(List<ShortcutInfo> dynamicShortcutInfos) {
        boolean bOK = true;
        try {
            // False means the platform refused the call, for example when rate-limited, or that an
            // exception was caught.
            bOK = shortcutManager.setDynamicShortcuts(dynamicShortcutInfos);
        } catch (IllegalArgumentException | IllegalStateException e) {
            LogUtil.errorWithCause(tag, "setDynamicShortcuts", e);
            bOK = false;
        }
        return bOK;
    }

    /**
     * Updates one or more shortcuts.
     * @return whether this operation was successful or not.
     */
    public boolean updateShortcuts(List<ShortcutInfo> shortcutInfos) {
        boolean bOK = true;
        try {
            // False means the platform refused the update or an exception was caught. Callers only
            // log the result.
            bOK = shortcutManager.updateShortcuts(shortcutInfos);
        } catch (IllegalArgumentException | IllegalStateException e) {
            LogUtil.errorWithCause(tag, "updateShortcuts", e);
            bOK = false;
        }
        return bOK;
    }
}
