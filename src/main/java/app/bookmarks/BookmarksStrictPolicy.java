/*
 * Variant that does not track saved names: success means every bookmark in the policy is currently
 * pinned. A policy change hands the old and new lists together to updateBookmarkShortcuts. The
 * parent's clear-and-recreate pass is switched off.
 */
package app.bookmarks;

import app.shortcut.ShortcutSyncProvider;
import app.util.SimplePolicy;

import java.util.ArrayList;
import java.util.List;

public class BookmarksStrictPolicy extends BookmarksPolicy {

    @Override
    protected boolean isLoadable(SimplePolicy policy) {
        // Compares counts: 3 listed bookmarks with 2 pinned gives false, and an empty list gives 0
        // == 0, which is true.
        List<Bookmark> bookmarksToAdd = BookmarksPolicyUtils.parseBookmarks(policy.policyValue);

        // Check if all the bookmarks are currently present
        policy.policyResult = ShortcutSyncProvider.getInstance().getPinnedBookmarks(bookmarksToAdd).size() == bookmarksToAdd.size();
        return policy.policyResult;
    }

    @Override
    protected void onPolicyChanged(SimplePolicy currentPolicy, SimplePolicy newPolicy) {
        // A missing side becomes an empty list, so a first install sends ([], new) and a removal
        // sends (old, []).
        List<Bookmark> currentBookmarks = currentPolicy == null ? new ArrayList<Bookmark>() : BookmarksPolicyUtils.parseBookmarks(currentPolicy.policyValue);
        List<Bookmark> newBookmarks = newPolicy == null ? new ArrayList<Bookmark>() : BookmarksPolicyUtils.parseBookmarks(newPolicy.policyValue);

        ShortcutSyncProvider.getInstance().updateBookmarkShortcuts(currentBookmarks, newBookmarks);
    }

    @Override
    public void loadPolicies() {
        for (SimplePolicy policy : getPolicyMap().values()) {
            if (policy.policySupported) {
                isLoadable(policy);
                savePolicy(policy);
            }
        }
    }

    /**
     * Left empty so the parent's prepareRemoval-then-recreate loop never runs for this policy.
     */
    @Override
    public void applyEnabledPolicies() {
    }
}
