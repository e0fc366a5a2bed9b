/*
 * Supplies the group keys one item is filed under when grouping.
 */
package app.appmanager;

import java.util.Set;

public interface KeyExtractor<K, T> {
    Set<K> extractKeys(T item);
}
