/*
 * Converts booleans to 1 or 0 and back; only positive ints read as true.
 */
package app.log;

public final class IntBoolConverter {
    public static int toInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean toBoolean(int value) {
        return value > 0;
    }
}
