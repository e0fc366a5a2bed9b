package activity.behavior;

import ui.BehaviorFactory;

/**
 * A behaviour handler: getBehaviorId() is its id, obtain() makes the handler one activity uses.
 */
public interface ActivityBehavior extends BehaviorFactory {
    ActivityLifecycleCallbacks getCallbacks();
}
