package ui;

public interface Cursor2 {
    /**
     * Returns a Cursor2 rather than void, so calls can be chained.
     */
    Cursor2 advance();
    int getPosition();
}
