package activity.behavior;

import ui.Cursor2;

/**
 * A behaviour handler: getPosition() is its id, advance() makes the handler one activity uses.
 */
public interface ActivityBehavior extends Cursor2 {
    ActivityLifecycleCallbacks getCallbacks();
}
