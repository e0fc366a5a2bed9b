/*
 * Three consecutive integer constants, each one greater than the last.
 */
package app.resources2;

/**
 * Holds resource identifiers.
 */
public final class ResourceIds {
    public static final int firstId = 0x7f07037a;
    public static final int secondId = 0x7f07037b;
    public static final int thirdId = 0x7f07037c;
}
