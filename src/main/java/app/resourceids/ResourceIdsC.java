/*
 * Holds title and subtitle integer resource identifier constants.
 */
package app.resourceids;

public final class ResourceIdsC {

    public static final int titleResourceId = 2131952534;

    public static final int subtitleResourceId = 2131952536;

}
