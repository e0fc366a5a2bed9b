package app.resource.ids;

/**
 * Compile-time constant, so classes that reference it inline the value and must be recompiled when
 * it changes.
 */
public final class ResourceIdFirst {
    // Android resource id
    public static final int value = 2130969006;
}
