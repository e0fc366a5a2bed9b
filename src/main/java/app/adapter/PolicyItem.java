/*
 * Holds one policy row: key, title, description, icon type, optional intent and click callback,
 * and sort order. Sorting uses order and then title, while equality and hashing depend only on
 * key. PolicyAdapter relies on that for its duplicate checks and removal.
 */
package app.adapter;

import android.content.Intent;

public class PolicyItem implements Comparable<PolicyItem> {
    public interface ClickCallback {
        void onClick();
    }

    public String key;
    public String title;
    public String description;
    public int iconType;
    public Intent intent;
    public int order;
    public ClickCallback clickCallback;

    @Override
    public int compareTo(PolicyItem data) {
        // A null argument sorts before this item.
        if( data == null ) return 1;
        
        // Lower order sorts first, and ties fall back to title. For example, (0, Z) precedes (1,
        // A).
        if( order == data.order ) {
            return title.compareTo(data.title);
        }
        return order - data.order;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object != null && object instanceof PolicyItem) {
            PolicyItem that = (PolicyItem) object;
            equal = this.key.equals(that.key);
        }

        return equal;
    }

    @Override
    public int hashCode() {
        return key == null ? 0 : key.hashCode();
    }
}
