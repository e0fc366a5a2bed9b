package app.policy7;

import app.policy6.SamsungAgentManager;
import app.prefs.PrefUtils;

/**
 * Derives Knox status codes from stored preferences. Both queries return 0 while the Knox agent is
 * not ready. isKnoxModeActivated may rewrite activation preferences as a side effect.
 */
public final class KnoxStatusChecker {

    private static KnoxStatusChecker instance;

    private KnoxStatusChecker() { /* hidden */ }

    public static KnoxStatusChecker getInstance() {
        if (instance == null) {
            instance = new KnoxStatusChecker();
        }

        return instance;
    }

    /**
     * Check pending policy status.
     *
     * @return 1 if Knox policies wait for Knox mode activation, 0 otherwise
     */
    public int getPolicyPendingState() {
        if (!SamsungAgentManager.getInstance().isKnoxAgentReady()) {
            return 0;
        }

        boolean isPolicyAvailable = PrefUtils.getBoolean("PREF_IS_KNOX_POLICY_PRESENT", false);
        boolean isKnoxActivated = KlmsActivator.isKnoxModeActivated();

        // A stored Knox policy counts as a created container, even if KnoxContainerCreate is 0.
        boolean isContainerCreated = (PrefUtils.getInt("KnoxContainerCreate", 0) != 0) || isPolicyAvailable;

        int stateValue = 0;

        if (isContainerCreated && !isKnoxActivated) {
            stateValue = 1;
        }

        return stateValue;
    }

    /**
     * Check the container status, optionally considering container ownership.
     *
     * @return 0 if no container applies, 1 if Knox activation is pending,
     *         2 if the container is not owned, 3 if the container is ready
     */
    public int getContainerState(boolean consiberOwnership) {
        if (!SamsungAgentManager.getInstance().isKnoxAgentReady()) {
            return 0;
        }

        // Only this branch can return 2. An owned container counts as created even if
        // KnoxContainerCreate is 0.
        if (consiberOwnership) {

            boolean isContainerOwned = PrefUtils.getBoolean("KnoxContainerOwned", false);
            boolean isKnoxActivated = KlmsActivator.isKnoxModeActivated();

            boolean isContainerCreated = (PrefUtils.getInt("KnoxContainerCreate", 0) != 0) || isContainerOwned;

            if (isContainerCreated) {
                if (!isKnoxActivated) {
                    return 1;
                } else if (!isContainerOwned) {
                    return 2;
                } else {
                    // Knox container found and owned.
                    return 3;
                }
            }

        } else {
            boolean isPolicyAvailable = PrefUtils.getBoolean("PREF_IS_KNOX_POLICY_PRESENT", false);
            boolean isKnoxActivated = KlmsActivator.isKnoxModeActivated();

            // Without ownership, a present Knox policy alone decides the result: 1 if not
            // activated, otherwise 3.
            if (isPolicyAvailable) {
                if (!isKnoxActivated) {
                    return 1;
                } else
                    return 3;
            }
        }

        return 0;
    }
}
