/*
 * Holds three fixed integer constants and has no behavior.
 */
package app.resids;

public final class ResourceIds {
    public static final int firstResId = 2130968627;
    public static final int secondResId = 2130969235;
    public static final int thirdResId = 2130969503;
}
