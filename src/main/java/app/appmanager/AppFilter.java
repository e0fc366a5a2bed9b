package app.appmanager;

/**
 * One condition of a list filter (ItemFilters): true keeps the item.
 */
public interface AppFilter<T> {
    boolean apply(T item);
}
