/*
 * Holds the string resource id AgentAdminReceiver uses for its disable-request warning.
 */
package app.knox5;

public final class StringRes {
    public static final int errorStringId;

    static {
        // string resource id
        errorStringId = 2131953469;
    }
}
