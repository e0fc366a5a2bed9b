/*
 * Holds one int resource identifier, assigned once in a static initializer.
 */
package app.resource;

public final class ResourceIds {
    public static final int layoutId;

    static {
        layoutId = 2131362062;
    }
}
