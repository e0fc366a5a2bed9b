/*
 * Holds the Application for code that has no Context of its own. getInstance lazily creates the
 * single instance, and setApplication must be called before requireApplication, which otherwise
 * throws IllegalStateException.
 */
package app.knox5;

import android.app.Application;

/**
 * Class used as singleton to hold the Application.
 */
public final class SamsungAgent {

    private static SamsungAgent instance = null;
    private Application application;

    private SamsungAgent() {
    }

    /**
     * Fails in two separate ways: no instance exists yet, or an instance exists but its
     * application was never set or was set to null.
     */
    public static Application requireApplication() {
        if (instance == null) {
            throw new IllegalStateException("SamsungAgent is not created");
        } else if (instance.getApplication() == null) {
            throw new IllegalStateException("SamsungAgent is not initialized properly");
        }
        return instance.getApplication();
    }

    public static SamsungAgent getInstance() {
        if (instance == null) {
            instance = new SamsungAgent();
        }
        return instance;
    }

    public Application getApplication() {
        return application;
    }

    public void setApplication(Application agentApplication) {
        this.application = agentApplication;
    }
}
