package app.database;

/**
 * Util to convert boolean to integer or back.
 *
 */
public final class BoolUtils {
    /**
     * Convert the boolean to int
     *
     * @param in
     *            boolean
     * @return integer
     */
    public static int boolToInt(boolean in) {
        return (in ? 1 : 0);
    }

    /**
     * Convert the integer to boolean
     *
     * @param in
     *            integer
     * @return boolean
     */
    public static boolean intToBool(int in) {
        // Only positive values are true. Zero and negatives, e.g. -1, give false.
        return (in > 0 ? true : false);
    }

}
