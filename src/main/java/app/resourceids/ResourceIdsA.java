/*
 * Holds one integer resource identifier constant.
 */
package app.resourceids;

public final class ResourceIdsA {

    public static final int resourceId = 2131100441;
}
