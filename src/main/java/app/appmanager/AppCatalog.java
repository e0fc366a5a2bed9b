/*
 * Keeps its own list of mobile apps, filled from the list given to the constructor, and offers
 * lookups and a filtered display listing over it. Lookups by package name or row key scan the list
 * in order and return the first app whose field matches exactly. filterApps builds its filters: a
 * case-insensitive name filter when search text is given, then a kiosk-mode filter that is always
 * added. It passes them to ItemFilters.groupItems together with a StateCollector and a Boolean
 * comparator that puts true before false.
 */
package app.appmanager;

import android.text.TextUtils;

import app.adapter.BaseListAdapter;
import app.knox5.KnoxApiLevel;
import app.log.LogUtil;
import app.util.AppLockUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AppCatalog {
    /**
     * The constructor copies the given elements into this list. getApps hands out this same list,
     * so callers who change it change the catalog.
     */
    private List<MobileApp> apps = new ArrayList<>();

    /**
     * The argument must not be null, since ArrayList.addAll throws a NullPointerException on a
     * null collection.
     */
    public AppCatalog(List<MobileApp> apps) {
        this.apps.addAll(apps);
    }

    /**
     * Case-insensitive substring match on the display name; a null one never matches.
     */
    class NameFilter implements AppFilter<MobileApp> {
        private String text;


        NameFilter(String text) {
            this.text = text;
        }

        @Override
        public boolean apply(MobileApp app) {
            return StringUtils.containsIgnoreCase(app.displayName, text);
        }
    }

    class KioskModeFilter implements AppFilter<MobileApp> {
        @Override
        public boolean apply(MobileApp app) {
            // Secure apps are dropped whether or not kiosk mode is on.
            if (app.secure)
                return false;
            if (AppLockUtils.isKioskEnabled()) {
                // in kiosk mode, hide apps with status 0 and, where the Knox API level allows, apps with install target 1
                if (app.status == 0 || (KnoxApiLevel.isApiLevelAtLeast11() && app.installTarget == 1)) {
                    LogUtil.debug("Skipping app due to kiosk mode:", app.displayName);
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Sorts true before false. For example (true, false) gives Boolean.compare(false, true), which
     * is negative, so true comes first. If either value is null the two count as equal.
     */
    private static int compareDescending(Boolean i, Boolean j) {
        if (i == null || j == null)
            return 0;
        return Boolean.compare(j, i);
    }

    /**
     * For an app, looks up a set in states by package name, or starts a new empty set when none is
     * there, and adds the app's required flag.
     */
    private class StateCollector implements KeyExtractor<Boolean, MobileApp> {
        Map<String, Set<Boolean>> states = new HashMap<>();

        @Override
        public Set<Boolean> extractKeys(MobileApp app) {
            Set<Boolean> s = states.get(app.packageName);
            if (s == null)
                s = new HashSet<>();
            s.add(app.required);
            return s;
        }
    }

    /**
     * Returns the first app whose package name equals the identifier exactly, case included.
     * Returns null for a blank identifier or when no app matches.
     */
    public MobileApp findByPackage(String identifier) {
        if (null == this.apps || StringUtils.isBlank(identifier))
            return null;

        for (MobileApp app : this.apps) {
            if (StringUtils.equals(app.packageName, identifier))
                return app;
        }
        return null;
    }

    /**
     * The app with this row key, or null for a blank key or when none has it.
     */
    public MobileApp findByRowKey(String rowKey) {
        if (null == this.apps || StringUtils.isBlank(rowKey))
            return null;

        for (MobileApp app : this.apps) {
            if (StringUtils.equals(app.rowKey, rowKey))
                return app;
        }
        return null;
    }

    public List<MobileApp> getApps() {
        return apps;
    }

    /**
     * @return List of the filtered ListItems
     */
    public List<BaseListAdapter.ListItem> filterApps(String searchText) {
        List<AppFilter<MobileApp>> filters = new ArrayList<>();
        // Null or empty search text adds no name filter, so only the kiosk rules narrow the list.
        if (!TextUtils.isEmpty(searchText)) {
            filters.add(new NameFilter(searchText));
        }
        filters.add(new KioskModeFilter());

        return ItemFilters.groupItems(apps, filters, new StateCollector(), comparator);
    }

    public int size() {
        // Returns 0 when the list is null.
        return apps == null || apps.size() == 0 ? 0: apps.size();
    }

    /**
     * Set when the object is built and passed to groupItems by filterApps.
     */
    private Comparator<Boolean> comparator = (Boolean i, Boolean j) -> compareDescending(i, j);

}
