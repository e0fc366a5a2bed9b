/*
 * Holds the WebApp list passed to setApps and answers lookups, searches and filtered queries over
 * it. Queries build a list of AppFilter objects and hand it, with the list, to ItemFilters.
 * queryWithFilters adds a description filter, a hidden-item filter and a tag's approved-name
 * filter as needed. When highlightByTag is set, it groups items by the tag sets from
 * TagSetResolver, ordered by AppTagManager's comparator. clearUpdateFlag and updateStatus change
 * matching entries in place, matched by rowKey.
 */
package app.appmanager;

import android.text.TextUtils;

import app.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;

public class WebAppRepository {

    private List<WebApp> apps;

    /**
     * A null or blank key returns null without scanning. For any other key, setApps must already
     * have supplied a non-null list.
     */
    public WebApp findByRowKey(String rowKey) {
        if (StringUtils.isNoneBlank(rowKey)) {
            for (WebApp app : this.apps) {
                if (app.rowKey.equals(rowKey)) {
                    return app;
                }
            }
        }

        return null;
    }

    /**
     * NameFilter matches rowKey, ignoring case, not the description.
     */
    public List<WebApp> search(String name) {
        ArrayList<AppFilter<WebApp>> itemFilters = new ArrayList<AppFilter<WebApp>>();

        itemFilters.add(new NameFilter(name));

        return ItemFilters.filterItems(itemFilters, this.apps);
    }

    /**
     * nameNeedle is matched against description. The approved-name filter is added only when
     * getTag returns a tag whose appNames is non-null.
     */
    public List<BaseListAdapter.ListItem> queryWithFilters(String nameNeedle, boolean hiddenItemsIncluded, boolean highlightByTag, String tag) {
        AppTagManager tagInstance = AppTagManager.getInstance();

        List<AppFilter<WebApp>> itemFilters = new ArrayList<AppFilter<WebApp>>();

        if (!TextUtils.isEmpty(nameNeedle)) {
            itemFilters.add(new DescriptionFilter(nameNeedle));
        }

        if (!hiddenItemsIncluded) {
            itemFilters.add(new HiddenAppFilter());
        }

        WebAppTag criteria = tagInstance.getTag(tag);

        if (null != criteria && null != criteria.appNames) {
            itemFilters.add(new ApprovedNameFilter(criteria.appNames));
        }

        // With highlightByTag, each app is grouped under the tag set TagSetResolver returns for
        // it. Otherwise ItemFilters.toGroupedList is used.
        return highlightByTag ? ItemFilters.groupItems(this.apps, itemFilters, new TagSetResolver(criteria), tagInstance
                .getComparator()) : ItemFilters.toGroupedList(this.apps, itemFilters);
    }

    /**
     * Stops at the first matching rowKey and returns true. A null argument, a null list or no
     * match returns false.
     */
    public boolean clearUpdateFlag(WebApp appToUpdate) {
        if (appToUpdate != null && this.apps != null) {
            for (WebApp app : this.apps) {
                if (app.rowKey.equals(appToUpdate.rowKey)) {
                    app.needsUpdate = false;
                    return true;
                }
            }
        }

        return false;
    }

    public void setApps(List<WebApp> apps) {
        this.apps = apps;
    }

    /**
     * A null or empty list both give 0.
     */
    public int count() {
        return this.apps == null || this.apps.size() == 0 ? 0 : this.apps.size();
    }

    /**
     * Copies only username and locked onto the first stored app with the same rowKey.
     */
    public void updateStatus(WebApp app) {
        if (null != app) {
            for (WebApp a : apps) {
                if (a.rowKey.equals(app.rowKey)) {
                    a.username = app.username;
                    a.locked = app.locked;
                    break;
                }
            }
        }
    }

    /**
     * Matches entries that are neither installed nor system.
     */
    class HiddenAppFilter implements AppFilter<WebApp> {

        @Override
        public boolean apply(WebApp obj) {
            return !obj.installed && !obj.system;
        }
    }

    class DescriptionFilter implements AppFilter<WebApp> {
        private String needle = null;

        DescriptionFilter(String needle) {
            this.needle = needle;
        }

        @Override
        public boolean apply(WebApp obj) {
            // StringUtils.containsIgnoreCase returns false when the description or the needle is
            // null.
            return StringUtils.containsIgnoreCase(obj.description, this.needle);
        }
    }

    class ApprovedNameFilter implements AppFilter<WebApp> {
        JSONArray names;

        public ApprovedNameFilter(JSONArray names) {
            this.names = names;
        }

        @Override
        public boolean apply(WebApp obj) {
            if (null != this.names) {
                for (int i = 0, size = this.names.length(); i < size; i++) {
                    // Each array entry is compared with rowKey ignoring case, so "Mail" in
                    // appNames matches rowKey "mail".
                    if (obj.rowKey.equalsIgnoreCase(this.names.optString(i))) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    class NameFilter implements AppFilter<WebApp> {
        private String needle = null;

        NameFilter(String needle) {
            this.needle = needle;
        }

        @Override
        public boolean apply(WebApp obj) {
            return StringUtils.containsIgnoreCase(obj.rowKey, this.needle);
        }
    }

    /**
     * The tags requested from AppTagManager are recent, unless recent is the active tag, plus
     * allusertags always. includeUserTag is false when there is no active tag or it is
     * allusertags. Example: a null activeTag gives {recent, allusertags} with includeUserTag
     * false.
     */
    class TagSetResolver implements KeyExtractor<WebAppTag, WebApp> {
        final WebAppTag recentTag = new WebAppTag("webapp", "recent");

        final WebAppTag allUserTags = new WebAppTag("webapp", "allusertags");

        Map<String, Set<WebAppTag>> tagsByApp;

        boolean includeUserTag = true;

        public TagSetResolver(WebAppTag activeTag) {
            Set<WebAppTag> tags = new HashSet<WebAppTag>();

            if (null == activeTag || !recentTag.equals(activeTag)) {
                tags.add(recentTag);
            }

            tags.add(allUserTags);
            includeUserTag = !(null == activeTag || allUserTags.equals(activeTag));

            tagsByApp = AppTagManager.getInstance().getAppsByTag(tags, activeTag, includeUserTag);
        }

        @Override
        public Set<WebAppTag> extractKeys(WebApp data) {
            Set<WebAppTag> associatedTags = tagsByApp.get(data.rowKey);

            if (null == associatedTags) {
                associatedTags = new HashSet<WebAppTag>();
            }

            // If the manager did not include user tags and the app has only dynamic tags or none,
            // a user-kind tag is added. It is named after userTag, or empty when userTag is null.
            // Example: {recent} with userTag "work" becomes {recent, work/webapp/user}.
            if (!includeUserTag && hasOnlyDynamicTags(associatedTags)) {
                String tag = data.userTag;

                if (tag == null) {
                    tag = StringUtils.EMPTY;
                }

                associatedTags.add(new WebAppTag("webapp", tag, "user"));
            }

            return associatedTags;
        }

        /**
         * A null or empty set counts as only dynamic.
         */
        boolean hasOnlyDynamicTags(Set<WebAppTag> tags) {
            if (null != tags) {
                Iterator<WebAppTag> it = tags.iterator();

                while (it.hasNext()) {
                    if (!it.next().isDynamic()) {
                        return false;
                    }
                }
            }

            return true;
        }
    }
}
