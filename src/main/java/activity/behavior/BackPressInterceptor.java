package activity.behavior;

/**
 * An activity that handles back itself; while enabled, the login redirect applies to it.
 */
public interface BackPressInterceptor {
    boolean isEnabled();
}
