package app.swipe;

/**
 * An adapter that can close the swiped-open rows it shows.
 */
public interface ItemStateListener {
    default void closeAllItems() {
    }
}
