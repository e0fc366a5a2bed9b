/*
 * Holds two integer resource identifier constants.
 */
package app.resourceids;

public final class ResourceIdsB {

    public static final int firstResourceId = 2131231384;

    public static final int secondResourceId = 2131231385;


}
