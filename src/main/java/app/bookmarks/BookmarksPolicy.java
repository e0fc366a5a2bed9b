/*
 * Turns the managed bookmark list (policy key 1300 in table 36, stored as a JSON string) into
 * home-screen shortcuts through ShortcutSyncProvider. The names of bookmarks already turned into
 * shortcuts are kept in the preference set "pref_list_of_bookmarks_already_created". isLoadable
 * adds shortcuts only for names missing from that set. prepareRemoval empties the set and disables
 * the listed shortcuts. As a result, applyEnabledPolicies clears and then recreates every
 * shortcut, while loadPolicies and policy changes add only new names.
 */
package app.bookmarks;

import app.log.LogUtil;
import app.prefs.PrefUtils;
import app.shortcut.ShortcutSyncProvider;
import app.util.SimplePolicy;

import com.dd.plist.PListUtils;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import policy.CachedPolicyController;

public class BookmarksPolicy extends CachedPolicyController {

    @Override
    public void reset() {
        applyRemovals("com.telravio.mobile.bookmarks.safe");
    }

    @Override
    protected int getTableId() {
        return 36;
    }

    @Override
    protected SimplePolicy createPolicy(int policyId, NSObject value) {
        // Only key 1300 is converted, from the plist value to a JSON string; any other key yields
        // null, so no policy object is created for it.
        String jsonValue = null;
        switch (policyId) {
            case 1300 :
                jsonValue = PListUtils.toJSONPropertyList(value);
                break;
            default :
                break;
        }
        return (jsonValue != null) ? new SimplePolicy(policyId, 36, jsonValue, false, true) : null;
    }

    @Override
    protected Map<String, Integer> getPolicyIndex(String groupPolicyKey) {
        return BookmarksPolicyUtils.getPolicyIds();
    }

    @Override
    protected boolean isLoadable(SimplePolicy policy) {
        // The bookmark name decides whether a bookmark counts as new. With a saved set {"A"} and a
        // policy listing A and B, only B gets a shortcut and the set becomes {"A","B"}. When the
        // saved set is empty, the whole list is sent, duplicates included.
        if (policy.policyKey == 1300) {
            List<Bookmark> bookmarks = BookmarksPolicyUtils.parseBookmarks(policy.policyValue);
            Set<String> savedBookmarksNames = PrefUtils.getStringSet("pref_list_of_bookmarks_already_created", new HashSet<String>());
            if (savedBookmarksNames.isEmpty()) {
                for (Bookmark bookmark : bookmarks) {
                    savedBookmarksNames.add(bookmark.getName());
                }
                PrefUtils.setStringSet("pref_list_of_bookmarks_already_created", savedBookmarksNames);
                policy.policyResult = ShortcutSyncProvider.getInstance().addBookmarkShortcuts(bookmarks);
            }
            else {
                List<Bookmark> bookmarksToAdd = new ArrayList<>();
                boolean newBookmarksAdded = false;
                for (Bookmark bookmark : bookmarks) {
                    if (!savedBookmarksNames.contains(bookmark.getName())) {
                        savedBookmarksNames.add(bookmark.getName());
                        bookmarksToAdd.add(bookmark);
                        newBookmarksAdded = true;
                    }
                }
                // If nothing is new, policyResult keeps its previous value, and that is what the
                // method returns; keys other than 1300 also return their stored result untouched.
                if (newBookmarksAdded) {
                    PrefUtils.setStringSet("pref_list_of_bookmarks_already_created", savedBookmarksNames);
                    policy.policyResult = ShortcutSyncProvider.getInstance().addBookmarkShortcuts(bookmarksToAdd);
                }
            }
        }
        return policy.policyResult;
    }

    @Override
    protected void onPolicyChanged(SimplePolicy currentPolicy, SimplePolicy newPolicy) {
        // Only the outgoing policy's shortcuts are disabled and the saved names cleared; the
        // incoming policy is not used here.
        if (currentPolicy != null) {
            prepareRemoval(currentPolicy);
        }
    }

    @Override
    protected boolean prepareRemoval(SimplePolicy policy) {
        if (policy.policyKey != 1300) {
            return false;
        }
        List<Bookmark> bookmarks = BookmarksPolicyUtils.parseBookmarks(policy.policyValue);
        // Clearing the saved names makes the next isLoadable call treat every bookmark as new.
        PrefUtils.setStringSet("pref_list_of_bookmarks_already_created", new HashSet<String>());
        ShortcutSyncProvider.getInstance().disableBookmarkShortcuts(bookmarks);
        return true;
    }

    public List<Bookmark> getBookmarks() {
        SimplePolicy bookmarks = getPolicyMap().get(1300);
        if (bookmarks != null) {
            return BookmarksPolicyUtils.parseBookmarks(bookmarks.policyValue);
        }
        // If no 1300 policy is stored, this gives an empty list.
        return new ArrayList<>();
    }

    public void applyEnabledPolicies() {
        for (SimplePolicy policy : getPolicyMap().values()) {
            if (policy.policySupported) {
                // Clean the shortcuts before processing them again
                prepareRemoval(policy);
                // prepareRemoval has just emptied the saved names, so this call recreates every
                // bookmark in the policy.
                if (isLoadable(policy)) {
                    savePolicy(policy);
                }
                else {
                    LogUtil.info(logTag, "Policy: " + policy.policyKey + " failed to load.");
                }
            }
        }
    }

    @Override
    public void loadPolicies() {
        for (SimplePolicy policy : getPolicyMap().values()) {
            if (policy.policySupported) {
                // Unlike applyEnabledPolicies, nothing is cleared first, and the policy is saved
                // even when isLoadable returns false, so only bookmarks missing from the saved
                // names get shortcuts.
                isLoadable(policy);
                savePolicy(policy);
            }
        }
    }

}
