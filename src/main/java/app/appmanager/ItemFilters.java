/*
 * Filters lists with AppFilter predicates and can group the matches into list-adapter rows.
 * filterItems returns the matching items themselves. groupItems wraps them as
 * BaseListAdapter.ListItem rows, either flat in input order or as sorted groups, each preceded by
 * a header row.
 */
package app.appmanager;

import app.adapter.BaseListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ItemFilters {

    /**
     * Keeps input order; a null list yields an empty list.
     */
    public static <T> ArrayList<T> filterItems(List<AppFilter<T>> filters, List<T> resources) {
        ArrayList<T> filteredList = new ArrayList<T>();
        if (resources != null) {
            for (T resource : resources) {
                if (matchesAll(filters, resource)) {
                    filteredList.add(resource);
                }
            }
        }
        return filteredList;
    }

    public static <K, T> ArrayList<BaseListAdapter.ListItem> groupItems(List<T> resources, List<AppFilter<T>> filters, KeyExtractor<K, T> keyExtractor, Comparator<K> keyComparator) {
        ArrayList<BaseListAdapter.ListItem> filteredList = new ArrayList<BaseListAdapter.ListItem>();
        if (resources != null) {
            // The TreeMap sorts groups by keyComparator, or by the keys' natural order when the
            // comparator is null.
            Map<K, ArrayList<BaseListAdapter.ListItem>> map = new TreeMap<K, ArrayList<BaseListAdapter.ListItem>>(keyComparator);
            for (T resource : resources) {
                if (matchesAll(filters, resource)) {
                    if (keyExtractor != null) {
                        // An item is added once under every key it returns, so it can appear in
                        // several groups, or in none when the set is empty.
                        Set<K> keys = keyExtractor.extractKeys(resource);
                        for (K key : keys) {
                            ArrayList<BaseListAdapter.ListItem> list = map.get(key);
                            if (list == null) {
                                list = new ArrayList<BaseListAdapter.ListItem>();
                            }
                            list.add(new BaseListAdapter.ListItem(resource));
                            map.put(key, list);
                        }
                    } else { // No grouping.
                        filteredList.add(new BaseListAdapter.ListItem(resource));
                    }
                }
            }
            // Groups are emitted in key order, each header followed by its items in input order.
            for (Object key : map.keySet()) {
                // header entry for the group
                filteredList.add(new BaseListAdapter.ListItem(1, key));
                filteredList.addAll((Collection<BaseListAdapter.ListItem>) map.get(key));
            }
        }
        return filteredList;
    }

    public static <T> ArrayList<BaseListAdapter.ListItem> toGroupedList(List<T> resources, List<AppFilter<T>> filters) {
        return groupItems(resources, filters, null, null);
    }

    /**
     * A null item fails when at least one filter is present; with an empty filter list every item
     * passes, null included.
     */
    private static <T> boolean matchesAll(List<AppFilter<T>> filters, T resource) {
        for (AppFilter<T> filter : filters) {
            if (resource == null || !filter.apply(resource)) {
                return false;
            }
        }
        return true;
    }
}
