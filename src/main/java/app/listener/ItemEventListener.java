package app.listener;

/**
 * How many swiped rows of a list may stay open: one (Single) or any number (Multiple).
 */
public enum ItemEventListener {
    Single,
    Multiple
}
