/*
 * Shared string values naming two launch keys.
 */
package app.api;

public final class LaunchConstants {
    public static String launchNotifications = "LaunchNotificationsIfExists";
    public static String launchScreen = "LaunchScreen";
}
