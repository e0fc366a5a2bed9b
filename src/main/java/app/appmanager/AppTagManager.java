/*
 * Keeps one lazily created, shared cache of web-app tags. The cache is filled either from the
 * "app_tag" table rows whose category is "webapp" or from a JSON array of tag objects. parseTags
 * replaces the cache from JSON; saveTags must follow it to persist that cache, since it rewrites
 * the whole table from it. The read methods reload from the table whenever the cache is null. The
 * class also looks up tags by name, builds an app-name-to-tags index and a list of title items,
 * and tracks the current tag in memory with a preference fallback.
 */
package app.appmanager;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.directcontrol.activity.view.SelectableTitle;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.DBAdapter;
import app.database.ParserUtils;
import app.log.LogUtil;
import app.prefs.PrefUtils;

public class AppTagManager {
    private static final String TAG = "AppTagManager";
    private String currentTag;
    private List<WebAppTag> tags;
    private Comparator<WebAppTag> tagComparator = (left, right) -> compareTags(left, right);
    private DBAdapter database = DBAdapter.getInstance();
    private static AppTagManager instance = null;

    private AppTagManager() {
    }

    public static AppTagManager getInstance() {
        if (instance == null) {
            instance = new AppTagManager();
        }
        return instance;
    }

    /**
     * Returns 0 when either tag is null. A null kind on either side skips the kind step, so only
     * the groups decide. For example, kinds "a" and "a" tie, so groups "x" and "y" give a negative
     * result and "x" sorts first. If either group is null, the result stays at the kind
     * comparison.
     */
    private static int compareTags(WebAppTag left, WebAppTag right) {
        int ret = 0;
        if (left == null || right == null) {
            return 0;
        }
        if (!(left.kind == null || right.kind == null)) {
            ret = Collator.getInstance().compare(left.kind, right.kind);
        }
        if (ret == 0 && left.group != null && right.group != null) {
            ret = Collator.getInstance().compare(left.group, right.group);
        }
        return ret;
    }

    /**
     * Lists with zero or one element are left as they are.
     */
    private void sortTags(List<? extends WebAppTag> items) {
        if (items != null && items.size() > 1) {
            Collections.sort(items, getComparator());
        }
    }

    /**
     * Drops the cache and empties the table, so the next read loads an empty tag list until new
     * tags are parsed and saved.
     */
    public void reset() {
        if (tags != null) {
            tags.clear();
            tags = null;
        }
        this.database.deleteAll("app_tag");
    }

    /**
     * Matches tagName against each tag's group field, not its label. Returns the first match in
     * cache order, or null when tagName is null or nothing matches.
     */
    public WebAppTag getTag(String tagName) {
        if (tags == null) {
            tags = loadTags();
        }
        if (!(tags == null || tagName == null)) {
            for (WebAppTag tag : tags) {
                if (tagName.equals(tag.group)) {
                    return tag;
                }
            }
        }
        return null;
    }

    /**
     * Inverts the tag-to-apps relation into a map from app name to its set of tags. For example,
     * tag A listing ["mail","crm"] and tag B listing ["mail"] give "mail" to {A, B} and "crm" to
     * {A}. Blank names are skipped, and tags without an app list add nothing.
     */
    public Map<String, Set<WebAppTag>> getAppsByTag(Set<WebAppTag> invisibleTags, WebAppTag selectedTag, boolean enabledOnly) {
        if (tags == null) {
            tags = loadTags();
        }
        Map<String, Set<WebAppTag>> webApps = new HashMap<>();
        if (tags != null) {
            for (WebAppTag tag : tags) {
                // A tag is used only if it is not invisible and, when enabledOnly is set, it is the selected tag
                boolean skip = false;
                if (invisibleTags != null && invisibleTags.contains(tag)) {
                    skip = true;
                }
                if (!skip && enabledOnly) {
                    skip = !tag.equals(selectedTag);
                }
                if (!skip && tag.appNames != null) {
                    int len = tag.appNames.length();
                    for (int i = 0; i < len; i++) {
                        String name = tag.appNames.optString(i);
                        if (!StringUtils.isBlank(name)) {
                            Set<WebAppTag> tagSet = webApps.get(name);
                            if (tagSet == null) {
                                tagSet = new HashSet<>();
                            }
                            tagSet.add(tag);
                            webApps.put(name, tagSet);
                        }
                    }
                }
            }
        }
        return webApps;
    }

    /**
     * The in-memory value set by setCurrentTag wins. The stored preference is read only while that
     * value is null, so setDefaultTag alone does not change the result once a current tag is set.
     */
    public String getCurrentTag() {
        String tag = this.currentTag;
        if (tag == null) {
            tag = PrefUtils.getString("PREF_APP_TAG_KEY", null);
        }
        LogUtil.debug(TAG, "getCurrentTag : " + tag);
        return tag;
    }

    public Comparator<WebAppTag> getComparator() {
        return this.tagComparator;
    }

    /**
     * Always replaces the cache with a fresh list, even when the query returns no cursor, so the
     * result is empty rather than null. Rows keep the order the query returns, because no sort is
     * applied here.
     */
    public synchronized List<WebAppTag> loadTags() {
        this.tags = new ArrayList<>();
        String[] selectionArgs = {"webapp"};
        Cursor cur = this.database.queryTable("app_tag", null, "category=?", selectionArgs, null);
        if (cur != null) {
            if (cur.moveToFirst()) {
                do {
                    this.tags.add(ParserUtils.cursorToCategory(cur));
                } while (cur.moveToNext());
            }
            if (!cur.isClosed()) {
                // Closed only after every row has been converted into a tag.
                cur.close();
            }
        }
        return this.tags;
    }

    /**
     * The caller's item always comes first, followed by one entry per cached tag with group as key
     * and label as text. The last argument is 1 for dynamic tags and 0 otherwise.
     */
    public List<SelectableTitle.SelectableItem> toSelectableTitles(SelectableTitle.SelectableItem tdapUserTag) {
        List<SelectableTitle.SelectableItem> selectableTitles = new ArrayList<>();
        selectableTitles.add(tdapUserTag);
        if (this.tags == null) {
            this.tags = loadTags();
        }
        if (this.tags != null) {
            for (WebAppTag tag : this.tags) {
                if (tag.isDynamic()) {
                    selectableTitles.add(new SelectableTitle.SelectableItem(tag.group, tag.label, 1));
                } else {
                    selectableTitles.add(new SelectableTitle.SelectableItem(tag.group, tag.label, 0));
                }
            }
        }
        return selectableTitles;
    }

    /**
     * Replaces the cache before reading, so a null array leaves an empty cache. A non-object
     * element makes getJSONObject throw and leaves the cache partly filled. Missing string keys
     * become empty strings through optString, while a missing "appkeys" leaves a null app list,
     * which getAppsByTag tolerates.
     */
    public List<WebAppTag> parseTags(JSONArray appTags) throws JSONException {
        this.tags = new ArrayList<>();
        LogUtil.debug(TAG, "Tags " + appTags);
        if (appTags != null) {
            int size = appTags.length();
            LogUtil.debug(TAG, "number of tags: " + size);
            for (int i = 0; i < size; i++) {
                JSONObject tagjson = appTags.getJSONObject(i);
                // This "webapp" category matches the filter that loadTags uses, so saved tags are
                // found again on reload.
                WebAppTag tag = new WebAppTag("webapp");
                tag.kind = tagjson.optString("type");
                tag.group = tagjson.optString("tagname");
                tag.label = tagjson.optString("tagdisplayname");
                tag.appNames = tagjson.optJSONArray("appkeys");
                this.tags.add(tag);
            }
            sortTags(this.tags);
        }
        return this.tags;
    }

    /**
     * Deletes every row first, then inserts one row per cached tag; with a null cache the table
     * ends up empty.
     */
    public synchronized void saveTags() {
        this.database.deleteAll("app_tag");
        if (this.tags != null) {
            for (WebAppTag tag : this.tags) {
                ContentValues values = ParserUtils.categoryToValues(tag);
                this.database.insertRow("app_tag", values);
            }
        }
    }

    /**
     * Sets only the in-memory value; nothing is persisted.
     */
    public void setCurrentTag(String newTag) {
        this.currentTag = newTag;
    }

    public void setDefaultTag(String newTag) {
        LogUtil.debug(TAG, "setDefaultTag: " + newTag);
        PrefUtils.setString("PREF_APP_TAG_KEY", newTag);
    }
}
