/*
 * Holds one process-wide ProfileController built lazily with a new PolicyControllerRegistry; the
 * volatile field and double-checked locking on the class keep concurrent first calls from creating
 * two.
 */
package policy2;

import app.policy6.ProfileController;
import app.di2.ComponentHolder;

public class PolicyManagerHolder {
    private static volatile ProfileController manager;

    public static ProfileController getManager() {
        if (manager == null) {
            synchronized (PolicyManagerHolder.class) {
                if (manager == null) {
                    manager = new ProfileController(ComponentHolder.getComponent().getContext(), new PolicyControllerRegistry(
                            ComponentHolder.getComponent().getDeviceInfo()));
                }
            }
        }

        return manager;
    }
}
