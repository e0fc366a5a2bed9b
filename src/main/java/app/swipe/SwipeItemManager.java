package app.swipe;

/**
 * An adapter whose rows hold a SwipeLayout: the id of that layout in the row at a position.
 */
public interface SwipeItemManager {
    int getSwipeLayoutId(int position);
}
