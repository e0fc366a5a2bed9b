package app.resources2;

/**
 * Holds a resource identifier.
 */
public final class LayoutIds {
    /**
     * Compile-time constant, so callers inline the value and must be recompiled if it changes.
     */
    public static final int layoutId = 0x7f0403f6;
}
